package com.lorvivel.resources.data;

/**
 * Told when a picker (add device, missing data) closes: true when it added what was asked.
 */
public interface PickerCallback {

    void onResult(boolean result);
}
