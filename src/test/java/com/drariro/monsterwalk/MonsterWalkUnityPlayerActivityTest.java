/*
 * Checks that starting the game activity creates its UnityPlayer, shows it as the content view's
 * first child, and makes the activity UnityPlayer.currentActivity.
 */
package com.drariro.monsterwalk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonsterWalkUnityPlayerActivityTest {

    @Test
    public void startingTheActivityCreatesAndShowsItsUnityPlayer() {
        MonsterWalkUnityPlayerActivity activity = Robolectric.buildActivity(MonsterWalkUnityPlayerActivity.class).setup().get();

        UnityPlayer player = activity.getUnityPlayer();
        assertNotNull(player);
        assertSame(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The UnityPlayer constructor sets currentActivity, so this holds once onCreate has run.
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
