/*
 * STAND-IN for Unity's player. Unity is the engine that hosts this plug-in and is not rebuilt
 * here; the game's build takes the real class from Unity's own jar. This holds only what the
 * project's code calls: the current activity, set when a player is created for it, and pause() and
 * resume(), whose state isPaused() shows.
 */
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    private boolean paused;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
