/*
 * Picker base that keeps the current search text in pickerState and reloads it when the permission
 * request with code 1789 comes back granted. The view starts with an empty query. A subclass must
 * assign pickerState before onViewCreated.
 */
package com.lorvivel.command;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

public abstract class PrivacyPickerFragment extends PickerFragment {
    protected BaseSearchTask pickerState;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        loadFiltered("");
    }

    /**
     * Shows the progress bar and stores the query; pickerState must already be assigned.
     */
    public void loadFiltered(String value) {
        this.progressBar.setVisibility(View.VISIBLE);
        this.pickerState.query = value;
    }

    @Override
    public void onRequestPermissionsResult(int i, @NonNull String[] strArr, @NonNull int[] iArr) {
        if (i != 1789 || iArr.length != 1 || iArr[0] != 0) {
            super.onRequestPermissionsResult(i, strArr, iArr);
        } else {
            loadFiltered(this.pickerState.query);
        }
    }
}
