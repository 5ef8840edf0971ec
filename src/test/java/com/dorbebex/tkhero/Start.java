package com.dorbebex.tkhero;

import android.app.Dialog;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (an example, not a test): Robolectric, the Android host, launches MainUnityPlayerActivity, and this
 * plays the part of the game's scripts only. Each call is a public method's name followed by its arguments, as
 * Unity's AndroidJavaObject.Call passes them; after each one it runs the main looper for a while and prints what
 * the game was sent, a toast and a dialog that showed. With no calls: Game_ShowSplashScreen InitSDK SdkLogin.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore takes no arguments for the test, so they travel in a system property, one per
        // line.
        System.setProperty("start.calls", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 1 when any test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String calls = System.getProperty("start.calls", "");
        // Each word is one argument in turn: the words SdkLoginEx and 2 call SdkLoginEx(2).
        Deque<String> words = new ArrayDeque<>(Arrays.asList(
                calls.isEmpty() ? new String[] {"Game_ShowSplashScreen", "InitSDK", "SdkLogin"} : calls.split("\n")));
        MainUnityPlayerActivity activity = Robolectric.buildActivity(MainUnityPlayerActivity.class).setup().get();
        while (!words.isEmpty()) {
            String name = words.poll();
            // The first public method with this name is used, inherited ones included; overloads
            // are not told apart.
            Method method = Arrays.stream(activity.getClass().getMethods()).filter(m -> m.getName().equals(name))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no public method " + name));
            Object[] values = new Object[method.getParameterCount()];
            for (int i = 0; i < values.length; i++) {
                String word = words.poll();
                Class<?> type = method.getParameterTypes()[i];
                // Only int and float are converted; any other parameter gets the word as a string.
                // A missing word gives null, and for int or float that throws.
                values[i] = type == int.class ? Integer.valueOf(word) : type == float.class ? Float.valueOf(word) : word;
            }
            System.out.println("> " + name + (values.length > 0 ? " " + Arrays.toString(values) : ""));
            Object answer = method.invoke(activity, values);
            if (answer != null) {
                System.out.println("  returns " + answer);
            }
            run();
        }
    }

    /**
     * What earlier calls already printed, so each call prints only what is new.
     */
    private int messagesPrinted;
    private int toastsPrinted;
    private Dialog dialogPrinted;

    /** Runs the main looper for a second and a half, then prints what came of it. */
    private void run() throws InterruptedException {
        ActivityTest.settle();
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; messagesPrinted < messages.size(); messagesPrinted++) {
            System.out.println("  game: " + messages.get(messagesPrinted).msg.trim());
        }
        if (ShadowToast.shownToastCount() > toastsPrinted) {
            toastsPrinted = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only when it is still showing and wasn't printed before.
        if (dialog != null && dialog != dialogPrinted && dialog.isShowing()) {
            dialogPrinted = dialog;
            System.out.println("  shows: " + dialog.getClass().getSimpleName());
        }
    }
}
