/*
 * Runs a small proxy on loopback for each test and points the JVM's proxy ports at it, so the
 * activity's update check and APK download are answered from an in-memory map of URL to bytes. For
 * HTTPS requests the proxy answers CONNECT and wraps the socket in server-side TLS, using a key
 * generated once for the class. The client's default SSL socket factory is swapped for one that
 * trusts that key and is restored afterwards. The tests serve an update XML and check which dialog
 * takes the place of login, what its buttons do, and that getFileFromServer writes the APK while
 * reporting progress.
 */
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

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The update server on loopback. The code's fixed URL reaches it through the JVM's proxy settings: plain HTTP, or
 * CONNECT and then TLS with a certificate for update.example that the tests trust. The JDK's TLS serves both sides.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateCheckTest extends ActivityTest {
    /**
     * The same keystore supplies both the key managers and the trust managers, so the server's
     * self-signed certificate is trusted by the client factory built from this context.
     */
    private static SSLContext tls;
    /**
     * Response bodies are keyed by full URL, scheme included. A URL with no entry gets a 404 with
     * an empty body.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private ServerSocket server;
    private SSLSocketFactory defaultSocketFactory;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        // A file name made unique by nanoTime avoids clashes between runs. The file is deleted as
        // soon as the keystore is loaded.
        File store = new File(System.getProperty("java.io.tmpdir"), "update-" + System.nanoTime() + ".p12");
        // keytool from the running JDK generates an RSA key pair with a self-signed certificate.
        // Its SAN matches the host name, which HTTPS hostname verification checks.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.getPath(), "-storepass", "changeit", "-alias", "update", "-keyalg", "RSA",
                "-dname", "CN=update.example", "-ext", "SAN=dns:update.example").inheritIO().start();
        // keytool must exit with 0. Any other code means the keystore may not exist.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(store, "changeit".toCharArray());
        store.delete();
        // SunJSSE is named explicitly so the JDK's TLS runs on both sides, which fits with
        // Conscrypt being turned off for this class.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX", "SunJSSE");
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and the socket binds to loopback only.
        server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Connections are served one at a time. Once stopServer closes the socket, accept
            // throws, the catch swallows it, and this check ends the loop.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception closed) {
                }
            }
        }).start();
        // HTTP and HTTPS requests both go through the same proxy port.
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The previous factory is kept so that stopServer can restore it for other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stopServer() throws IOException {
        server.close();
        // Both proxy ports are moved off the closed server's port.
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyPort", "9");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
    }

    /** As a proxy: a plain request names the whole URL; "CONNECT host:443" is followed by the request over TLS. */
    private void serve(Socket socket) throws IOException {
        // The second word of the request line is the absolute URL for a plain request, or host:443
        // for CONNECT.
        String url = readHead(socket.getInputStream()).split(" ")[1];
        if (url.endsWith(":443")) {
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // This overload creates a server-mode TLS socket on top of the existing connection.
            // null means no bytes were read ahead, and true closes the underlying socket along
            // with it.
            socket = tls.getSocketFactory().createSocket(socket, null, true);
            url = "https://" + url.substring(0, url.length() - 4) + readHead(socket.getInputStream()).split(" ")[1];
        }
        byte[] body = files.get(url);
        OutputStream out = socket.getOutputStream();
        // An exact Content-Length and Connection: close let the client read the whole body and
        // then stop.
        out.write(((body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0" : "HTTP/1.1 200 OK\r\nContent-Length: " + body.length)
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body == null ? new byte[0] : body);
        socket.close();
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Headers are read one byte at a time up to the blank line, so no byte after the head is
        // consumed.
        while (head.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0) {
                // Hitting end of stream before the blank line aborts only this connection, because
                // the accept loop swallows the exception.
                throw new EOFException();
            }
            head.append((char) b);
        }
        return head.toString();
    }

    /**
     * Publishes an update entry for one package. In these tests version 1.0 brings up the update
     * dialog and 0.9 does not, and force decides whether the cancel button is shown.
     */
    private void serveUpdate(String packageName, String version, boolean force) {
        files.put("https://update.example/APKCheckUpdate.xml", ("<apps><app package=\"" + packageName + "\" url=\"http://update.example/new.apk\""
                + " desc=\"Bug fixes\" title=\"New version\" download=\"Download\" cancel=\"Later\">"
                + "<version name=\"" + version + "\" force=\"" + force + "\"/></app></apps>").getBytes(StandardCharsets.UTF_8));
    }

    private MainUnityPlayerActivity launchAndLogin() throws Exception {
        MainUnityPlayerActivity activity = launchAndInit();
        // The test waits for the update check to finish so that SdkLogin acts on its result.
        waitFor(() -> activity.hasCheckFinish);
        activity.SdkLogin();
        // Depending on the served XML, either the update dialog or the login dialog appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    @Test
    public void dueUpdateShowsTheUpdateDialogInsteadOfLogin() throws Exception {
        serveUpdate("com.dorbebex.tkhero", "1.0", false);
        MainUnityPlayerActivity activity = launchAndLogin();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog is the latest dialog of any kind, so no login dialog opened after it.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("New version", shadowOf(dialog).getTitle().toString());
        // The update is not forced, so the cancel button stays visible.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button opens the APK URL with ACTION_VIEW and finishes the
        // activity.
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
        // When no served update applies, login goes on to DJSDKDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DJSDKDialog);
    }

    @Test
    public void getFileFromServerDownloadsUpdateApkWithProgress() throws Exception {
        byte[] apk = new byte[5000];
        // A non-zero last byte makes the comparison check the file's contents and not just its
        // length.
        apk[4999] = 7;
        files.put("http://update.example/new.apk", apk);
        // External storage is marked as mounted before the download writes to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProgressDialog progress = new ProgressDialog(launch());

        // The download runs on the test thread and writes update.apk to external storage before
        // the call returns.
        SGSdkBaseActivity.getFileFromServer("http://update.example/new.apk", progress);
        assertArrayEquals(apk, Files.readAllBytes(Environment.getExternalStorageDirectory().toPath().resolve("update.apk")));
        // The bar's maximum and its final progress both equal the body's length of 5000 bytes.
        assertEquals(5000, progress.getMax());
        assertEquals(5000, progress.getProgress());
    }
}
