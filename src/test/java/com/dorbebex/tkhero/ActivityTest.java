package com.dorbebex.tkhero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Launches MainUnityPlayerActivity as Android does and reads what the game is sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTest {

    static MainUnityPlayerActivity launch() {
        // setup() runs create, start and resume, as Android does when the activity opens.
        return Robolectric.buildActivity(MainUnityPlayerActivity.class).setup().get();
    }

    /** The messages sent to the game's method, in order. */
    static List<String> sent(String method) {
        List<String> messages = new ArrayList<>();
        String prefix = "Game." + method + "(";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // A Unity log line reads Game.method(message), and this keeps what lies between the
            // parentheses: "Game.InitFinishCallBack(ok)" gives "ok". The "(" in the prefix stops
            // one method's name from matching a longer one.
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Work posted to the main looper runs only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // One last check after the deadline, so a condition that just came true still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets timers and threads that are already running post to the main looper, and runs it. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        // Waits real time, not looper time, so background threads get the time to post.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    static MainUnityPlayerActivity launchAndInit() throws InterruptedException {
        MainUnityPlayerActivity activity = launch();
        activity.InitSDK();
        waitFor(() -> !sent("InitFinishCallBack").isEmpty());
        return activity;
    }
}
