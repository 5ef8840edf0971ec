package com.dorbebex.tkhero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dorbebex.sg.SGSdkBaseActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update server on loopback; the code's fixed URL reaches it through the JVM's HTTP proxy setting. */
public class UpdateCheckTest extends ActivityTest {
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("http.proxyPort", "9");
    }

    private void serveUpdate(String packageName, String version, boolean force) {
        files.put("/APKCheckUpdate.xml", ("<apps><app package=\"" + packageName + "\" url=\"http://update.example/new.apk\""
                + " desc=\"Bug fixes\" title=\"New version\" download=\"Download\" cancel=\"Later\">"
                + "<version name=\"" + version + "\" force=\"" + force + "\"/></app></apps>").getBytes(StandardCharsets.UTF_8));
    }

    private MainUnityPlayerActivity launchAndLogin() throws Exception {
        MainUnityPlayerActivity activity = launchAndInit();
        waitFor(() -> activity.hasCheckFinish);
        activity.SdkLogin();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    @Test
    public void dueUpdateShowsTheUpdateDialogInsteadOfLogin() throws Exception {
        serveUpdate("com.dorbebex.tkhero", "1.0", false);
        MainUnityPlayerActivity activity = launchAndLogin();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://update.example/new.apk", opened.getDataString());
    }

    @Test
    public void forcedUpdateHasNoCancel() throws Exception {
        serveUpdate("com.dorbebex.tkhero", "1.0", true);
        launchAndLogin();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void updateIsOnlyForThisPackageAndVersion() throws Exception {
        serveUpdate("com.dorbebex.tkhero", "0.9", true);
        launchAndLogin();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DJSDKDialog);
    }

    @Test
    public void getFileFromServerDownloadsUpdateApkWithProgress() throws Exception {
        byte[] apk = new byte[5000];
        apk[4999] = 7;
        files.put("/new.apk", apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProgressDialog progress = new ProgressDialog(launch());

        SGSdkBaseActivity.getFileFromServer("http://update.example/new.apk", progress);
        assertArrayEquals(apk, Files.readAllBytes(Environment.getExternalStorageDirectory().toPath().resolve("update.apk")));
        assertEquals(5000, progress.getMax());
        assertEquals(5000, progress.getProgress());
    }
}
