/*
 * Shows the Health Connect permission dialog over the current Unity activity by attaching this
 * fragment to a new full-screen container. The calls run in a fixed order: start() adds the
 * container and fragment on the UI thread, onCreate registers the result launcher, and the first
 * onStart pauses the Unity player and launches the request. The result handler passes the granted
 * set to the callback, removes the fragment and resumes the player. Each instance can be started
 * once.
 */
package com.drariro.healthconnect;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.health.connect.client.PermissionController;

import com.drariro.monsterwalk.MonsterWalkUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Set;

public class HealthConnectPermissionsFragment extends Fragment {

    private final Set<String> permissions;
    private final ActivityResultCallback<Set<String>> callback;

    /**
     * Set by start() so that a second call throws instead of adding the same fragment twice.
     */
    private boolean started = false;

    /**
     * Uses an empty permission set and a callback that ignores its result.
     */
    public HealthConnectPermissionsFragment() {
        this.permissions = Collections.emptySet();
        this.callback = grantedPermissions -> {
        };
    }

    /**
     * The set is the list of Health Connect permission strings to request; it must hold at least
     * one entry.
     */
    public HealthConnectPermissionsFragment(Set<String> permissions, ActivityResultCallback<Set<String>> callback) {
        if (permissions == null || permissions.isEmpty()) {
            throw new IllegalArgumentException("Permissions set cannot be null or empty.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }

        this.permissions = permissions;
        this.callback = callback;
    }

    private ActivityResultLauncher<Set<String>> launcher;

    /**
     * Set by the first onStart, so that a later start, such as the return from the permission
     * screen, does not pause the player and ask again.
     */
    private boolean launched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate so that it exists before onStart launches it.
        launcher =
                registerForActivityResult(
                        PermissionController.createRequestPermissionResultContract(),
                        grantedPermissions -> {
                            callback.onActivityResult(grantedPermissions);

                            AppCompatActivity cur = (AppCompatActivity) UnityPlayer.currentActivity;
                            // Removed only after the callback has run, so the callback sees the
                            // activity while the fragment is still attached.
                            cur.getSupportFragmentManager().beginTransaction().remove(this).commit();
                            ((MonsterWalkUnityPlayerActivity) UnityPlayer.currentActivity).getUnityPlayer().resume();
                        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (launched) {
            return;
        }
        launched = true;
        ((MonsterWalkUnityPlayerActivity) UnityPlayer.currentActivity).getUnityPlayer().pause();
        // The Unity player stays paused from here until the result handler resumes it.
        launcher.launch(permissions);
    }

    public void start() {

        if (started) {
            throw new IllegalStateException("Cannot start this fragment's operation because it has already been started.");
        }

        started = true;

        // Fragment transactions and view changes must happen on the main thread, and start() may
        // be called from another thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                AppCompatActivity cur = (AppCompatActivity) UnityPlayer.currentActivity;

                FrameLayout container = new FrameLayout(cur);
                int id = View.generateViewId();
                container.setId(id);
                // The container fills the content area and gets a generated id, which is then the
                // target of the fragment transaction.
                cur.addContentView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                cur.getSupportFragmentManager().beginTransaction().add(id, this).commit();
            } catch (Exception e) {
                HealthConnectUser.getExceptionString(e);
                // On failure the caller gets an empty set, so it sees the request as denied.
                callback.onActivityResult(Collections.emptySet());
            }
        });
    }
}
