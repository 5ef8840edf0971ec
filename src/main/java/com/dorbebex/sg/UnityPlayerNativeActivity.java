package com.dorbebex.sg;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity 
{
    // The Unity player view is the activity's content.
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // super.onCreate must run first; Android throws when an activity's onCreate skips it.
        super.onCreate(savedInstanceState);
        setContentView(new UnityPlayer(this));
    }
}
