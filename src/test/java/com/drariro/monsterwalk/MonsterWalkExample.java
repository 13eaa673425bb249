/*
 * Example, not a test: it does the part of the game's Unity scripts, which are not in this
 * project. It starts the game activity under Robolectric, puts a few step records into the Health
 * Connect stand-in, then calls HealthConnectUser as the scripts do and prints what each callback
 * receives. The README gives the command that runs it.
 */
package com.drariro.monsterwalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.health.connect.client.records.StepsRecord;

import com.drariro.healthconnect.HealthConnectUser;
import com.drariro.healthconnect.callbacks.HasReadStepsPermissionCallback;
import com.drariro.healthconnect.callbacks.ReadStepsRecordsCallback;
import com.drariro.healthconnect.data.ReadStepsResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ShadowHealthConnectManager;

@RunWith(RobolectricTestRunner.class)
public class MonsterWalkExample {

    private static final String READ_STEPS = "android.permission.health.READ_STEPS";

    @Test
    public void run() throws Exception {
        // setup() takes the activity to resumed, so its UnityPlayer exists and the activity is
        // UnityPlayer.currentActivity.
        MonsterWalkUnityPlayerActivity activity = Robolectric.buildActivity(MonsterWalkUnityPlayerActivity.class).setup().get();
        Instant day = Instant.parse("2026-12-01T00:00:00Z");
        // The records are inserted out of order. The read below covers one day from day, so the
        // 900-step record, which ends an hour before day, is left out, and 1200 then 2500 are
        // printed in start-time order.
        ShadowHealthConnectManager.insertSteps(day.plus(Duration.ofHours(18)), day.plus(Duration.ofHours(19)), 2500);
        ShadowHealthConnectManager.insertSteps(day.plus(Duration.ofHours(8)), day.plus(Duration.ofHours(9)), 1200);
        ShadowHealthConnectManager.insertSteps(day.minus(Duration.ofHours(2)), day.minus(Duration.ofHours(1)), 900);

        HealthConnectUser user = new HealthConnectUser();
        // Prints the numeric status constant.
        System.out.println("getSdkStatus: " + user.getSdkStatus());
        // This query is asked before any grant, so it is expected to answer false; it prints when
        // the looper next idles.
        user.hasReadStepsPermissionAsync(new Printer("hasReadStepsPermissionAsync"));

        user.requestReadStepsPermissionAsync(new Printer("requestReadStepsPermissionAsync"));
        // Runs the request's start, which launches the permission intent taken below.
        shadowOf(Looper.getMainLooper()).idle();
        // The permission screen, answered as a user who allows it; Android then records the grant.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The grant flag is set before the result is delivered, so later reads see READ_STEPS
        // granted, since ShadowHealthConnectManager checks that flag.
        PackageInfo self = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        self.requestedPermissionsFlags[Arrays.asList(self.requestedPermissions).indexOf(READ_STEPS)] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        // The names and results arrays are parallel: READ_STEPS, then granted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {READ_STEPS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        // Lets the request's callback print its answer.
        shadowOf(Looper.getMainLooper()).idle();

        Printer read = new Printer("readStepsRecordsAsync");
        // The range runs from day to one day later in epoch milliseconds, with the start inclusive
        // and the end exclusive.
        user.readStepsRecordsAsync(read, day.toEpochMilli(), day.plus(Duration.ofDays(1)).toEpochMilli());
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the read's answer. await's result is not checked, so with no answer the run
        // simply ends after ten seconds.
        read.answered.await(10, TimeUnit.SECONDS);
    }

    /**
     * Prints each answer tagged with the call that received it.
     */
    private static class Printer implements HasReadStepsPermissionCallback, ReadStepsRecordsCallback {
        private final String call;
        /**
         * Counted down by the record result or by an error; only the read's latch is awaited.
         */
        final CountDownLatch answered = new CountDownLatch(1);

        Printer(String call) {
            this.call = call;
        }

        @Override
        public void OnSuccessResult(boolean hasPermission) {
            System.out.println(call + ": OnSuccessResult(" + hasPermission + ")");
        }

        @Override
        public void OnSuccessResult(ReadStepsResponse response) {
            System.out.println(call + ": OnSuccessResult, " + response.records.size() + " records from "
                    + Instant.ofEpochMilli(response.startTimeMillis) + " to " + Instant.ofEpochMilli(response.endTimeMillis));
            for (StepsRecord record : response.records) {
                // Prints one line per record, with its interval and step count.
                System.out.println("  " + record.getStartTime() + " to " + record.getEndTime() + ": " + record.getCount() + " steps");
            }
            answered.countDown();
        }

        @Override
        public void OnErrorResult(String error) {
            System.out.println(call + ": OnErrorResult(" + error + ")");
            answered.countDown();
        }
    }
}
