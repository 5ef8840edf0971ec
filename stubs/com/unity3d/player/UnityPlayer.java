// Stand-in for the Unity engine (not rebuilt here): a plain view in place of the game's player, and
// UnitySendMessage, which logs each message to the game under the tag "Unity" as
// GameObject.Method(message), so that a run and a test can read what the game was told.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
