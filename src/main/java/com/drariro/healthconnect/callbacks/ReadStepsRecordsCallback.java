package com.drariro.healthconnect.callbacks;

import com.drariro.healthconnect.data.ReadStepsResponse;

/**
 * Implemented by the game's Unity scripts. Gets the step records read for a time range, or the
 * text of the error that ended the read.
 */
public interface ReadStepsRecordsCallback {
    void OnSuccessResult(ReadStepsResponse response);

    void OnErrorResult(String error);
}
