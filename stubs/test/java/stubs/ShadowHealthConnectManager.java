/*
 * STAND-IN for Android's Health Connect service under Robolectric, which publishes none. Health
 * Connect is a platform service and is not rebuilt here. Before each test's application starts,
 * this publishes a "healthconnect" service, so that HealthConnectClient finds Health Connect. It
 * answers HealthConnectManager's record reads once the main looper runs, as the platform answers
 * over binder after the call has returned, from the records put in with insertSteps: those of the
 * asked type whose start time lies in the asked range (start inclusive, end exclusive), ordered by
 * start time as asked, at most a page of them, with no further page. Like Health Connect, it
 * refuses a read from an app that has not been granted the permission to read steps.
 * robolectric.properties names it as a shadow, and META-INF/services as a Robolectric plug-in.
 */
package stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthPermissions;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

@Implements(value = HealthConnectManager.class, isInAndroidSdk = false)
public class ShadowHealthConnectManager implements TestEnvironmentLifecyclePlugin {

    private static final List<IntervalRecord> records = new ArrayList<>();

    @Override
    public void onSetupApplicationState() {
        records.clear();
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class,
                ReflectionHelpers.createNullProxy(IHealthConnectService.class));
    }

    /** Stores a step record as Health Connect stores one that this app writes. */
    public static void insertSteps(Instant startTime, Instant endTime, long count) {
        DataOrigin origin = new DataOrigin.Builder().setPackageName(RuntimeEnvironment.getApplication().getPackageName()).build();
        Metadata metadata = new Metadata.Builder().setId(UUID.randomUUID().toString()).setDataOrigin(origin).build();
        records.add(new StepsRecord.Builder(metadata, startTime, endTime, count).build());
    }

    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        // Like the platform's service, which answers over binder once this call has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            Context context = RuntimeEnvironment.getApplication();
            PackageInfo self = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
            int index = Arrays.asList(self.requestedPermissions).indexOf(HealthPermissions.READ_STEPS);
            if (index < 0 || (self.requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                executor.execute(() -> callback.onError(new HealthConnectException(
                        HealthConnectException.ERROR_SECURITY, "Caller doesn't have " + HealthPermissions.READ_STEPS)));
                return;
            }
            ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
            TimeInstantRangeFilter range = (TimeInstantRangeFilter) filters.getTimeRangeFilter();
            Comparator<IntervalRecord> byStartTime = Comparator.comparing(IntervalRecord::getStartTime);
            List<T> found = records.stream()
                    .filter(record -> request.getRecordType().isInstance(record)
                            && !record.getStartTime().isBefore(range.getStartTime())
                            && record.getStartTime().isBefore(range.getEndTime()))
                    .sorted(filters.isAscending() ? byStartTime : byStartTime.reversed())
                    .limit(filters.getPageSize())
                    .map(request.getRecordType()::cast)
                    .collect(Collectors.toList());
            executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(found, -1)));
        });
    }
}
