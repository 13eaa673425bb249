/*
 * The game's launcher activity. It creates the Unity player, which makes this activity
 * UnityPlayer.currentActivity, and shows it. HealthConnectPermissionsFragment pauses and resumes
 * the player through getUnityPlayer() while the permission request is shown.
 */
package com.drariro.monsterwalk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.unity3d.player.UnityPlayer;

public class MonsterWalkUnityPlayerActivity extends AppCompatActivity {

    private UnityPlayer unityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unityPlayer = new UnityPlayer(this);
        setContentView(unityPlayer);
    }

    public UnityPlayer getUnityPlayer() {
        return unityPlayer;
    }
}
