/*
 * Connects Unity code to Health Connect: it checks and requests the permission to read steps,
 * reads step records for a time range, and opens the related settings or store pages. Results are
 * reported through OnSuccessResult and OnErrorResult callbacks. Health Connect's Kotlin suspend
 * functions are called from Java by passing a Continuation whose resumeWith receives either the
 * value or a Result.Failure. A permission request goes through HealthConnectPermissionsFragment,
 * and if the request does not report the permission as granted, it falls back to the
 * granted-permissions query. Every method reads UnityPlayer.currentActivity, so an activity must
 * be current.
 */
package com.drariro.healthconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.impl.HealthConnectClientUpsideDownImpl;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import com.drariro.healthconnect.callbacks.HasReadStepsPermissionCallback;
import com.drariro.healthconnect.callbacks.ReadStepsRecordsCallback;
import com.drariro.healthconnect.data.ReadStepsResponse;
import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public class HealthConnectUser {
    /**
     * This client is shared by all instances. It is created lazily and cleared whenever the SDK
     * reports that it is not available.
     */
    private static HealthConnectClient healthConnectClient;
    private static final KClass<StepsRecord> stepsRecordKClass = JvmClassMappingKt.getKotlinClass(StepsRecord.class);
    private static final String readStepsPermissionName = HealthPermission.getReadPermission(stepsRecordKClass);
    /**
     * Passed as the data-origin filter. An empty set places no limit on the origin of the records.
     */
    private static final Set<DataOrigin> emptyDataOriginSet = Collections.emptySet();

    /**
     * The SDK status is checked on every call, so a provider that becomes unavailable drops the
     * cached client. A later call then creates a new client once the provider is back.
     */
    @Nullable
    private HealthConnectClient internalGetHealthConnectClient() {
        int status = HealthConnectClient.getSdkStatus(UnityPlayer.currentActivity.getApplication());
        if (status != HealthConnectClient.SDK_AVAILABLE) {
            if (healthConnectClient != null) healthConnectClient = null;
            return null;
        }

        if (healthConnectClient == null) {
            healthConnectClient = HealthConnectClient.getOrCreate(UnityPlayer.currentActivity.getApplication());
        }
        return healthConnectClient;
    }

    public void hasReadStepsPermissionAsync(final HasReadStepsPermissionCallback callback) {
        HealthConnectClient internalClient = internalGetHealthConnectClient();
        if (internalClient == null) {
            callback.OnErrorResult("The Health Connect client is not available right now.");
            return;
        }

        try {
            ReceiveGrantedPermissionsContinuation continuation;

            // With the upside-down implementation, the granted health permissions are read from
            // this app's package info instead of the permission controller.
			if (internalClient instanceof HealthConnectClientUpsideDownImpl)
			{
				// With GET_PERMISSIONS, requestedPermissions and requestedPermissionsFlags are
				// parallel arrays, and the flags at index i tell whether permission i is granted.
				PackageInfo self = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
				Set<String> permissions = new HashSet<>();

				// Taking the shorter length keeps the index inside both arrays.
				int numPermissions = Math.min(self.requestedPermissions.length, self.requestedPermissionsFlags.length);
				for (int i = 0; i < numPermissions; ++i) {
					String permissionName = self.requestedPermissions[i];

					// If this is an "android.permission.health" permission that is granted, then we add it
					if (permissionName.startsWith("android.permission.health.") && (self.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) > 0)
					{
						permissions.add(permissionName);
					}
				}
				// Here resumeWith is called directly with the set, so the callback runs
				// synchronously on the calling thread.
				continuation = new ReceiveGrantedPermissionsContinuation(callback);
				continuation.resumeWith(permissions);
			}
            else
			{
			    // Normal version of Health Connect
				continuation = new ReceiveGrantedPermissionsContinuation(callback);
				// The Java call to the suspend function passes the continuation as its last
				// argument. The result arrives later through resumeWith.
				internalClient.getPermissionController().getGrantedPermissions(continuation);
			}
        } catch (Exception e) {
            callback.OnErrorResult(getExceptionString(e));
        }
    }

    public void requestReadStepsPermissionAsync(final HasReadStepsPermissionCallback callback) {

        HealthConnectClient internalClient = internalGetHealthConnectClient();
        if (internalClient == null) {
            if (callback != null) {
                callback.OnErrorResult("The Health Connect client is not available right now.");
            }
            return;
        }

        try {
            Set<String> desiredPermissions = new HashSet<>();
            desiredPermissions.add(readStepsPermissionName);
            // If every requested permission is in the returned set, the result is true at once.
            // Otherwise the current grant state is queried, which may still report true or false.
            HealthConnectPermissionsFragment fragment = new HealthConnectPermissionsFragment(desiredPermissions, grantedPermissions -> {
                if (callback != null) {
                    if (grantedPermissions.containsAll(desiredPermissions)) {
                        callback.OnSuccessResult(true);
                    } else {
                        hasReadStepsPermissionAsync(callback);
                    }
                }
            });
            fragment.start();
        } catch (Exception e) {
            if (callback != null) {
                callback.OnErrorResult(getExceptionString(e));
            }
        }
    }

    public void readStepsRecordsAsync(final ReadStepsRecordsCallback callback, final long startTimeMillis, final long endTimeMillis) {
        HealthConnectClient internalClient = internalGetHealthConnectClient();
        if (internalClient == null) {
            if (callback != null) {
                callback.OnErrorResult("The Health Connect client is not available right now.");
            }
            return;
        }

        // With a null callback, nothing is read.
        if (callback == null) {
            return;
        }

        TimeRangeFilter timeRangeFilter = TimeRangeFilter.between(Instant.ofEpochMilli(startTimeMillis), Instant.ofEpochMilli(endTimeMillis));
        // The arguments are the record type, time range, origin filter, ascending order, a page
        // size of 1000 and no page token. Only the first page is read, so at most 1000 records are
        // returned, oldest first.
        ReadRecordsRequest<StepsRecord> request = new ReadRecordsRequest<>(stepsRecordKClass, timeRangeFilter, emptyDataOriginSet, true, 1000, null);

        internalClient.readRecords(request, new Continuation<ReadRecordsResponse<StepsRecord>>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                // A Kotlin Result reaches Java either as the plain value or as a Result.Failure
                // that holds the exception.
                if (result instanceof Result.Failure) {
                    Throwable err = ((Result.Failure) result).exception;
                    callback.OnErrorResult(getExceptionString(err));
                } else {
                    @SuppressWarnings("unchecked")
                    ReadRecordsResponse<StepsRecord> response = (ReadRecordsResponse<StepsRecord>) result;
                    // The requested start and end times are passed along with the records, so the
                    // callback receives the range that was asked for.
                    ReadStepsResponse finalResponse = new ReadStepsResponse(startTimeMillis, endTimeMillis, response);
                    callback.OnSuccessResult(finalResponse);
                }
            }
        });
    }

    /**
     * Returns the raw status code, for example HealthConnectClient.SDK_AVAILABLE. Callers compare
     * it against the HealthConnectClient constants.
     */
    public int getSdkStatus() {
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        return HealthConnectClient.getSdkStatus(applicationContext);
    }

    /**
     * The text is the message followed by a newline and the full stack trace. String.valueOf turns
     * a null message into the text "null".
     */
    public static String getExceptionString(Throwable err) {
        StringWriter writer = new StringWriter();
        writer.write(String.valueOf(err.getMessage()));
        writer.write('\n');
        err.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    /**
     * Joins the entries in iteration order, for example ["a", "b", "c"] gives "a, b, c". An empty
     * collection gives an empty string.
     */
    public static String createCommaSeparatedString(Collection<String> permissions) {
        StringBuilder rString = new StringBuilder();
        boolean first = true;
        Iterator<String> iterator = permissions.iterator();
        while (iterator.hasNext()) {
            String cur = iterator.next();
            if (first) {
                rString.append(cur);
                first = false;
            } else {
                rString.append(", ");
                rString.append(cur);
            }
        }
        return rString.toString();
    }

    /**
     * Turns a granted-permissions set into a yes or no answer for the step-read permission, and
     * turns a failure into an error string.
     */
    private static class ReceiveGrantedPermissionsContinuation implements Continuation<Set<String>> {

        private final HasReadStepsPermissionCallback callback;

        public ReceiveGrantedPermissionsContinuation(HasReadStepsPermissionCallback callback) {
            this.callback = callback;
        }

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            if (result instanceof Result.Failure) {
                Throwable err = ((Result.Failure) result).exception;
                callback.OnErrorResult(getExceptionString(err));
            } else {
                @SuppressWarnings("unchecked")
                Set<String> grantedPermissions = (Set<String>) result;
                // The result is true only when the step-read permission string is in the granted
                // set. Other granted permissions are ignored.
                callback.OnSuccessResult(grantedPermissions.contains(readStepsPermissionName));
            }
        }
    }

    /**
     * First looks for an activity that can handle the market URI and belongs to
     * com.android.vending, and opens it directly through an explicit component. If no such
     * activity exists, it opens the store web page through a generic view intent.
     */
    public void openPlayStoreForAppId(String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        boolean usedPlayStore = false;
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                // The flags start the store in its own task, reset that task if needed and clear
                // any activities above the target.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.setComponent(name);
                UnityPlayer.currentActivity.startActivity(intent);
                usedPlayStore = true;
                break;
            }
        }

        if (!usedPlayStore) {
            // A new task is needed because the activity may be started outside the normal flow of
            // the current task.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));

            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            UnityPlayer.currentActivity.startActivity(browserIntent);
        }
    }

    /**
     * Below Android 14 (UPSIDE_DOWN_CAKE), and only if the client is available, this opens the
     * Health Connect application through its settings action. In every other case it opens this
     * app's system details page.
     */
    public void openHealthConnectSettings() {
        // On API level 33 and lower with an available client, open the Health Connect application
        // through its settings action; otherwise open this app's details settings screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && internalGetHealthConnectClient() != null) {
            olderAndroidTakeUserToHealthConnectApplication();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + applicationContext.getPackageName()));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With NO_HISTORY and EXCLUDE_FROM_RECENTS, the settings screen is not kept in the
            // back stack or in the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // Started from the application context, so the NEW_TASK flag above is required.
            applicationContext.startActivity(intent);
        }
    }

    public void openGoogleFitSettings() {
        // A null launch intent means the package is not installed or has no launcher activity.
        Intent launchIntent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.fitness");
        if (launchIntent != null) {
            UnityPlayer.currentActivity.getApplicationContext().startActivity(launchIntent);
        } else {
            // Without a launchable fitness app, the user is sent to its store listing.
            openPlayStoreForAppId("com.google.android.apps.fitness");
        }
    }

    /**
     * Uses the same launch-intent lookup as openGoogleFitSettings, so true here means that method
     * will launch the app and not the store.
     */
    public boolean isGoogleFitInstalled() {
        Intent launchIntent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.fitness");
        return (launchIntent != null);
    }

    // NOTE: Used on API level 33 and lower.
    private void olderAndroidTakeUserToHealthConnectApplication() {
        // The action string comes from the Health Connect client library, which keeps it matched
        // to the provider on older Android versions.
        Intent intent = new Intent(HealthConnectClient.Companion.getHealthConnectSettingsAction());
        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        applicationContext.startActivity(intent);
    }
}
