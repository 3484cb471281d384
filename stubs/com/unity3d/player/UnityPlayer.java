// Stand-in for the Unity engine's player view: a plain black view that records the activity hosting it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    /** The activity the game's scripts reach the bridge through. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        // Stays black; Unity renders the game.
        setBackgroundColor(Color.BLACK);
        if (context instanceof Activity) currentActivity = (Activity) context;
    }
}
