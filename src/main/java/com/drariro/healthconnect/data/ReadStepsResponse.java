package com.drariro.healthconnect.data;

import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.response.ReadRecordsResponse;

import java.util.List;

/**
 * The step records of one read, with the start and end times that were asked for, which the
 * Unity scripts read back from these fields.
 */
public class ReadStepsResponse {
    public final long startTimeMillis;
    public final long endTimeMillis;
    public final List<StepsRecord> records;

    public ReadStepsResponse(long startTimeMillis, long endTimeMillis, ReadRecordsResponse<StepsRecord> response) {
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.records = response.getRecords();
    }
}
