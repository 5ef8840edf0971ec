/*
 * Tests login through MainUnityPlayerActivity by waiting for a showing DJSDKDialog, typing an
 * account, pressing its button and reading the callbacks the game receives. The cases are: login
 * before init runs init, an empty account fails with a toast, SdkLoginEx passes its type on to
 * SignInService, and register and switch-user are called before init.
 */
package com.dorbebex.tkhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import channel.signin.SignInService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ActivityTest {

    private static DJSDKDialog waitForLoginDialog() throws InterruptedException {
        // Both checks are needed, because the latest dialog could be of another type, or could be
        // created but not yet shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DJSDKDialog && ShadowDialog.getLatestDialog().isShowing());
        return (DJSDKDialog) ShadowDialog.getLatestDialog();
    }

    /** The user types the account into the shown login dialog and presses its button. */
    private static DJSDKDialog signIn(String account) throws InterruptedException {
        DJSDKDialog dialog = waitForLoginDialog();
        ((EditText) dialog.findViewById(R.id.djsdk_account)).setText(account);
        dialog.findViewById(R.id.djsdk_login).performClick();
        return dialog;
    }

    @Test
    public void loginBeforeInitInitsThenSendsTheSignInToTheGame() throws Exception {
        MainUnityPlayerActivity activity = launch();
        activity.SdkLogin();
        DJSDKDialog dialog = signIn("alice");
        // Exactly one InitFinishCallBack shows that logging in before init ran init once.
        assertEquals(1, sent("InitFinishCallBack").size());

        JSONObject user = new JSONObject(sent("LoginSuccessCallBack").get(0));
        // The expected uid comes from calling SignInService directly. This relies on it returning
        // the same open ID for the same account and type.
        assertEquals(SignInService.signIn("alice", 0)[0], user.getString("uid"));
        assertFalse(user.getString("nickName").isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyAccountFailsAndTheDialogStays() throws Exception {
        MainUnityPlayerActivity activity = launchAndInit();
        activity.SdkLogin();
        DJSDKDialog dialog = signIn("");
        // Under plain SdkLogin, a failed sign-in keeps the dialog up for another attempt.
        assertEquals(activity.getString(R.string.sdk_login_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(sent("LoginSuccessCallBack").isEmpty());
    }

    @Test
    public void loginExSignsInWithItsTypeAndClosesOnFailure() throws Exception {
        MainUnityPlayerActivity activity = launchAndInit();
        activity.SdkLoginEx(2);
        // Unlike SdkLogin, a failed sign-in under SdkLoginEx closes the dialog.
        assertFalse(signIn("").isShowing());
        assertEquals(activity.getString(R.string.sdk_login_fail), ShadowToast.getTextOfLatestToast());

        activity.SdkLoginEx(2);
        signIn("alice");
        assertEquals(SignInService.signIn("alice", 2)[0], new JSONObject(sent("LoginSuccessCallBack").get(0)).getString("uid"));
    }

    @Test
    public void registerBeforeInitFailsAndSwitchUserLogsIn() throws Exception {
        MainUnityPlayerActivity activity = launch();
        activity.SdkUserRegister();
        // Registering before init produces exactly one LoginFailCallBack. SdkSwitchUser still
        // brings up the login dialog after that.
        assertEquals(1, sent("LoginFailCallBack").size());

        activity.SdkSwitchUser();
        waitForLoginDialog();
    }
}
