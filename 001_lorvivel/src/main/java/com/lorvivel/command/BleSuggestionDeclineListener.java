package com.lorvivel.command;

import android.content.DialogInterface;

/**
 * "No" of the device picker's Bluetooth suggestion: closes the dialog; the picker goes on with the
 * wifi scan alone.
 */
final class BleSuggestionDeclineListener implements DialogInterface.OnClickListener {
    final BleScanScheduler scheduler;

    BleSuggestionDeclineListener(BleScanScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
