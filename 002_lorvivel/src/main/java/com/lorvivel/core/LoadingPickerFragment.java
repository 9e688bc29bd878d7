/*
 * Adds a BaseSearchParams loader to PickerFragment. The view starts with an empty query, and each
 * loadData call shows the progress bar and gives the query to the loader. A single granted
 * permission result for request code 1789 reruns the last query.
 */
package com.lorvivel.core;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

public abstract class LoadingPickerFragment extends PickerFragment {

    /**
     * Subclasses must assign this before onViewCreated runs, because loadData uses it immediately.
     */
    protected BaseSearchParams loader;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData("");
    }

    public void loadData(String query) {
        progressBar.setVisibility(View.VISIBLE);
        loader.setQuery(query);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1789 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Repeats the query stored on the loader, so the search the permission blocked is
            // retried unchanged.
            loadData(loader.query);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
