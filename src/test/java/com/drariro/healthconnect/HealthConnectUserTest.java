/*
 * Exercises HealthConnectUser as the Unity scripts call it, under Robolectric. Each test starts
 * the game activity, calls a method with an Answer that stores whichever callback fires, then
 * idles the main looper and checks the stored value. Grants are made by setting the granted flag
 * in the app's package info, which is the same flag ShadowHealthConnectManager checks before it
 * returns records. Permission requests are driven by taking the started ACTION_REQUEST_PERMISSIONS
 * intent and feeding a result back. The Play Store, settings and Google Fit tests read the next
 * started intent, with its data and flags.
 */
package com.drariro.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.StepsRecord;

import com.drariro.healthconnect.callbacks.HasReadStepsPermissionCallback;
import com.drariro.healthconnect.callbacks.ReadStepsRecordsCallback;
import com.drariro.healthconnect.data.ReadStepsResponse;
import com.drariro.monsterwalk.MonsterWalkUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.ShadowHealthConnectManager;

@RunWith(RobolectricTestRunner.class)
public class HealthConnectUserTest {

    /**
     * Must match the name in the package's requested permissions, since grantReadSteps looks it up
     * there, and it is also the name ShadowHealthConnectManager puts in its refusal text.
     */
    private static final String READ_STEPS = "android.permission.health.READ_STEPS";

    private final HealthConnectUser user = new HealthConnectUser();
    private ActivityController<MonsterWalkUnityPlayerActivity> controller;
    private MonsterWalkUnityPlayerActivity activity;

    @Before
    public void startActivity() {
        // setup() takes the activity through create, start and resume, so its UnityPlayer exists
        // and the activity is UnityPlayer.currentActivity before any test calls the user.
        controller = Robolectric.buildActivity(MonsterWalkUnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void withoutTheServiceEveryJobReportsHealthConnectUnavailable() throws Exception {
        // Withdrawing the service that ShadowHealthConnectManager publishes before each test makes
        // the client report SDK_UNAVAILABLE.
        ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, false);
        assertEquals(HealthConnectClient.SDK_UNAVAILABLE, user.getSdkStatus());

        String unavailable = "The Health Connect client is not available right now.";
        // Each call gets its own Answer, because each Answer holds a single future that keeps only
        // its first value.
        Answer hasPermission = new Answer(), request = new Answer(), read = new Answer();
        user.hasReadStepsPermissionAsync(hasPermission);
        user.requestReadStepsPermissionAsync(request);
        user.readStepsRecordsAsync(read, 0, 1);
        // All three jobs are expected to finish through OnErrorResult with this same text instead
        // of a success value.
        assertEquals(unavailable, hasPermission.get());
        assertEquals(unavailable, request.get());
        assertEquals(unavailable, read.get());
    }

    @Test
    public void withTheServiceTheSdkIsAvailable() {
        // With the published service left in place, the status is SDK_AVAILABLE.
        assertEquals(HealthConnectClient.SDK_AVAILABLE, user.getSdkStatus());
    }

    @Test
    public void hasReadStepsPermissionFollowsTheGrant() throws Exception {
        Answer before = new Answer(), after = new Answer();
        user.hasReadStepsPermissionAsync(before);
        grantReadSteps();
        user.hasReadStepsPermissionAsync(after);

        // The first query was issued before the grant, so it is expected to answer false even
        // though its value is read after grantReadSteps ran; the second query sees the flag and
        // answers true.
        assertEquals(false, before.get());
        assertEquals(true, after.get());
    }

    @Test
    public void allowedPermissionRequestPausesThenResumesThePlayer() throws Exception {
        Answer answer = new Answer();
        user.requestReadStepsPermissionAsync(answer);
        // showRequest idles the looper so the request starts, and it returns the permission intent
        // that was launched.
        Intent request = showRequest();
        // The player is expected to be paused as soon as the request is shown.
        assertTrue(activity.getUnityPlayer().isPaused());
        // The permission screen stops the game activity; a second request on its start would be
        // answered at once with nothing granted.
        controller.pause().stop().restart().start().resume();
        // The player must still be paused after the activity has been stopped and started again.
        assertTrue(activity.getUnityPlayer().isPaused());

        // Only the result intent grants here; the package flag is never set, so the true answer
        // comes from the request result.
        answerRequest(request, PackageManager.PERMISSION_GRANTED);

        assertEquals(true, answer.get());
        // Once answered, the player is resumed and the permissions fragment is removed from the
        // activity.
        assertFalse(activity.getUnityPlayer().isPaused());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void deniedPermissionRequestFallsBackToTheGrantQuery() throws Exception {
        Answer answer = new Answer();
        user.requestReadStepsPermissionAsync(answer);

        // The result reports a denial and no grant flag is set, so the answer is false.
        answerRequest(showRequest(), PackageManager.PERMISSION_DENIED);

        assertEquals(false, answer.get());
    }

    @Test
    public void permissionsFragmentRefusesAnEmptySetAndASecondStart() {
        // An empty permission set is refused at construction.
        assertThrows(IllegalArgumentException.class,
                () -> new HealthConnectPermissionsFragment(Collections.emptySet(), granted -> { }));

        HealthConnectPermissionsFragment fragment = new HealthConnectPermissionsFragment(Set.of(READ_STEPS), granted -> { });
        // The fragment is started without being attached to the activity; a second start throws
        // IllegalStateException.
        fragment.start();
        assertThrows(IllegalStateException.class, fragment::start);
    }

    @Test
    public void readStepsRecordsReturnsTheRecordsInTheRangeOldestFirst() throws Exception {
        Instant start = Instant.parse("2026-12-01T00:00:00Z"), end = Instant.parse("2026-12-02T00:00:00Z");
        // Of the four records, the one ending a minute before start lies wholly before the range,
        // and the one starting exactly at end is left out because the end is exclusive. The
        // 300-step and 200-step records were inserted out of order and are expected back as 200
        // then 300, sorted by start time.
        ShadowHealthConnectManager.insertSteps(start.minusSeconds(3600), start.minusSeconds(60), 100);
        ShadowHealthConnectManager.insertSteps(start.plusSeconds(7200), start.plusSeconds(9000), 300);
        ShadowHealthConnectManager.insertSteps(start, start.plusSeconds(600), 200);
        ShadowHealthConnectManager.insertSteps(end, end.plusSeconds(600), 400);
        // Granting after the inserts is enough, because ShadowHealthConnectManager checks the flag
        // only when the looper runs the read.
        grantReadSteps();

        Answer answer = new Answer();
        user.readStepsRecordsAsync(answer, start.toEpochMilli(), end.toEpochMilli());
        ReadStepsResponse response = (ReadStepsResponse) answer.get();

        // The response echoes the asked range as epoch milliseconds.
        assertEquals(start.toEpochMilli(), response.startTimeMillis);
        assertEquals(end.toEpochMilli(), response.endTimeMillis);
        assertEquals(Arrays.asList(200L, 300L), response.records.stream().map(StepsRecord::getCount).toList());
    }

    @Test
    public void readStepsRecordsWithoutTheGrantReportsTheError() throws Exception {
        Answer answer = new Answer();
        // The range from 0 to 1 ms holds no records, but the read is refused before any filtering
        // because READ_STEPS is not granted.
        user.readStepsRecordsAsync(answer, 0, 1);

        // contains is used because only the refusal message is checked, not the rest of the error
        // text.
        assertTrue(((String) answer.get()).contains("Caller doesn't have " + READ_STEPS));
    }

    @Test
    public void playStoreOpensInTheStoreAppElseOnTheWeb() throws Exception {
        // No app handles market links yet, so the store page opens as a web link with only
        // FLAG_ACTIVITY_NEW_TASK.
        user.openPlayStoreForAppId("com.example.game");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", web.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, web.getFlags());

        IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
        marketLinks.addDataScheme("market");
        // Registering an activity that handles VIEW on the market scheme makes the next call
        // target that component directly, with reset-task and clear-top flags added.
        ComponentName store = install("com.android.vending", marketLinks);
        user.openPlayStoreForAppId("com.example.game");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(store, market.getComponent());
        assertEquals("market://details?id=com.example.game", market.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP, market.getFlags());
    }

    @Test
    public void healthConnectSettingsOpenThisAppsDetailsOnAndroid14AndLater() {
        // The expected data is this app's package URI, and the app's package name in tests is
        // com.drariro.monsterwalk.
        user.openHealthConnectSettings();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.drariro.monsterwalk", settings.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, settings.getFlags());
    }

    @Test
    public void googleFitIsLaunchedWhenInstalledElseItsStorePageOpens() throws Exception {
        // Nothing is installed under the fitness package, so it reports not installed and opens
        // the web store page, since no market handler is registered in this test either.
        assertFalse(user.isGoogleFitInstalled());
        user.openGoogleFitSettings();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness",
                shadowOf(activity).getNextStartedActivity().getDataString());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity in that package makes it count as installed, and the next call
        // starts that component.
        ComponentName fit = install("com.google.android.apps.fitness", launcher);
        assertTrue(user.isGoogleFitInstalled());
        user.openGoogleFitSettings();
        assertEquals(fit, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void exceptionStringIsTheMessageThenTheStackTrace() {
        // The expected string is the message, a newline, then exactly what printStackTrace writes.
        Exception error = new IllegalStateException("broken");
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));

        assertEquals("broken\n" + trace, HealthConnectUser.getExceptionString(error));
        // A null message appears as the text "null".
        assertTrue(HealthConnectUser.getExceptionString(new IllegalStateException()).startsWith("null\njava.lang.IllegalStateException\n"));
    }

    @Test
    public void commaSeparatedStringJoinsTheEntries() {
        // Entries are joined with a comma and a space, and an empty list gives an empty string.
        assertEquals("a, b, c", HealthConnectUser.createCommaSeparatedString(Arrays.asList("a", "b", "c")));
        assertEquals("", HealthConnectUser.createCommaSeparatedString(Collections.emptyList()));
    }

    private ComponentName install(String packageName, IntentFilter filter) throws Exception {
        // Registers an activity named after the package and adds the filter so intent queries
        // resolve to it; the component is returned for comparison with the started intent.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    private void grantReadSteps() {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Sets the granted bit at READ_STEPS' index in the requested-permission flags, which is
        // the bit ShadowHealthConnectManager tests. If the package did not request the permission,
        // indexOf would give -1 and the array access would throw.
        info.requestedPermissionsFlags[Arrays.asList(info.requestedPermissions).indexOf(READ_STEPS)] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
    }

    /** Runs the fragment's start on the main thread and returns the permission request it launched. */
    private Intent showRequest() {
        shadowOf(Looper.getMainLooper()).idle();
        // If nothing was started for a result, the returned value is null and reading its intent
        // throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        return request;
    }

    private void answerRequest(Intent request, int result) {
        // Names and results are parallel arrays, the form a permission request result carries.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {READ_STEPS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Delivers the result to the activity, and idling then runs whatever it posts to the main
        // looper.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a callback receives: the success value, or the error text. */
    private static class Answer implements HasReadStepsPermissionCallback, ReadStepsRecordsCallback {
        /**
         * Holds a Boolean, a ReadStepsResponse or the error String, whichever callback fires
         * first; later completions are ignored, and callers cast the value.
         */
        private final CompletableFuture<Object> value = new CompletableFuture<>();

        @Override
        public void OnSuccessResult(boolean hasPermission) {
            value.complete(hasPermission);
        }

        @Override
        public void OnSuccessResult(ReadStepsResponse response) {
            value.complete(response);
        }

        @Override
        public void OnErrorResult(String error) {
            value.complete(error);
        }

        Object get() throws Exception {
            // Idling first runs work posted to the main looper, including the read answers
            // ShadowHealthConnectManager posts. The timed get then waits up to ten seconds and
            // throws TimeoutException if no callback fired.
            shadowOf(Looper.getMainLooper()).idle();
            return value.get(10, TimeUnit.SECONDS);
        }
    }
}
