/*
 * Wraps the VapScanner singleton as a ScanCollector, reporting completion through onFinished and
 * failures or cancellation through onError with fixed codes.
 */
package com.lorvivel.command;

import android.content.Context;

public final class VisibleApScanner extends ScanCollector {

    public VisibleApScanner(Context context) {
        super(context);
    }

    @Override
    public final void stop2() {
        VapScanner.getInstance().stopScan(context);
        this.onError(2097154, "Visible access points scan stopped/canceled");
    }

    @Override
    public final boolean startScan(boolean userInitiated) {
        this.running = true;
        boolean vapResult = VapScanner.getInstance().scan2(context, userInitiated, new SimpleCallback() {
            @Override
            public final void onComplete() {
                VisibleApScanner.this.onFinished();
            }
        });

        // A refused start is reported at once as an error, and the same false is returned to the
        // caller.
        if (!vapResult) {
            this.onError(2097153, "Unable to start visible access points scan");
        }

        return vapResult;
    }

    @Override
    public final boolean start2() {
            // start2 runs a scan that is not user initiated.
            return startScan(false);
    }
}
