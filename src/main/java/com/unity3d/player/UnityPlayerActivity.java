package com.unity3d.player;

import android.os.Bundle;

import app.game.launch.GameContentActivity;

/** The Unity export's activity: it hosts the engine's view in the game content under the logo page. */
public class UnityPlayerActivity extends GameContentActivity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so the base activity has set up its window first.
        mUnityPlayer = new UnityPlayer(this);
        attachGameToWindows(mUnityPlayer);
        // Focus goes to the engine's view so that it receives key input.
        mUnityPlayer.requestFocus();
    }
}
