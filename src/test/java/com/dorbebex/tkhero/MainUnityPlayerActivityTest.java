/*
 * Checks the activity's own behaviour: the Unity player as its content and the static instance,
 * the order of init's callbacks, the back-key quit menu, the splash progress bar, and the channel
 * constants with manifest meta-data lookup.
 */
package com.dorbebex.tkhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainUnityPlayerActivityTest extends ActivityTest {

    @Test
    public void startShowsThePlayerAndInitNotifiesTheGame() throws Exception {
        MainUnityPlayerActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // After launch, the static instance must point at this activity.
        assertSame(activity, MainUnityPlayerActivity.instance);

        activity.InitSDK();
        waitFor(() -> !sent("SdkFuncCallBack").isEmpty());
        // SdkFuncCallBack arrives before InitFinishCallBack. The next two lines confirm this by
        // finding no InitFinishCallBack yet and then waiting for it.
        assertEquals(Arrays.asList("{\"loginWndLogout\":true}"), sent("SdkFuncCallBack"));
        assertTrue(sent("InitFinishCallBack").isEmpty());
        waitFor(() -> !sent("InitFinishCallBack").isEmpty());

        activity.SdkLogout();
        settle();
        // Nobody has logged in, so after SdkLogout and a settled looper the game has received no
        // LogoutCallBack.
        assertTrue(sent("LogoutCallBack").isEmpty());
    }

    @Test
    public void backKeyOpensTheQuitMenuAndCancelKeepsTheGame() throws Exception {
        MainUnityPlayerActivity activity = launch();
        // Neither text that is not JSON nor a key other than back may open a dialog or throw.
        activity.SdkMsgHandle("not json");
        activity.SdkMsgHandle("{\"msg\":\"keyPressed\",\"key\":\"home\"}");
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.SdkMsgHandle("{\"msg\":\"keyPressed\",\"key\":\"back\"}");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_game_info), shadowOf(menu).getMessage().toString());
        // The negative button cancels the quit. The menu closes and the activity keeps running.
        menu.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(menu.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void splashShowsProgressAndFinishesOnceHidden() throws Exception {
        MainUnityPlayerActivity activity = launch();
        activity.Game_ShowSplashScreen();
        // The splash views are found by their tags on the window's decor view.
        waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("djsg_progressbar") != null);
        ProgressBar bar = activity.getWindow().getDecorView().findViewWithTag("djsg_progressbar");

        activity.Game_SplahScreenProgress(0.5f);
        // The progress is scaled by 1000, so 0.5 gives a bar value of 500.
        waitFor(() -> bar.getProgress() == 500);
        activity.Game_HideSplashScreen();
        waitFor(() -> !sent("SplashShowFinish").isEmpty());
        // Hiding the splash removes its image view and sends SplashShowFinish to the game.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("djsg_imageview0"));
    }

    @Test
    public void channelKeysAndManifestMeta() {
        MainUnityPlayerActivity activity = launch();
        assertEquals("txgpjp", activity.GetSDKChannel());
        assertEquals("YOUR_TD_KEY", activity.GetTDKey());

        Bundle metaData = new Bundle();
        metaData.putString("channel", "txgpjp");
        // This writes meta-data into the package info that Robolectric keeps, so getManifestMeta
        // reads it as if it came from the manifest.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("txgpjp", MainUnityPlayerActivity.getManifestMeta(activity, "channel"));
        // A missing key gives an empty string, not null.
        assertEquals("", MainUnityPlayerActivity.getManifestMeta(activity, "missing"));
    }
}
