package com.lorvivel.command;

import android.content.DialogInterface;

public final class BleScanDismissClickListener implements DialogInterface.OnClickListener {
    final BleScanScheduler scheduler;
    
    public BleScanDismissClickListener(final BleScanScheduler scheduler) {
        this.scheduler = scheduler;
    }
    
    /**
     * Dismissing does nothing, so no scan is scheduled.
     */
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
    }
}
