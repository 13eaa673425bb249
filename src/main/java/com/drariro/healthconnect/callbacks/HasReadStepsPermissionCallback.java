package com.drariro.healthconnect.callbacks;

/**
 * Implemented by the game's Unity scripts. Gets whether the permission to read steps is granted,
 * or the text of the error that kept the question from being answered.
 */
public interface HasReadStepsPermissionCallback {
    void OnSuccessResult(boolean hasPermission);

    void OnErrorResult(String error);
}
