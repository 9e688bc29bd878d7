/*
 * Receives a sync's outcome: full success, partial failure with the records that completed, or
 * error.
 */
package com.lorvivel.command;

import java.util.List;

public abstract interface EngagementSyncCallback {

    public abstract void onSuccess(List<EngagementRecord> complete);

    public abstract void onPartialFailure(List<EngagementRecord> complete);

    public abstract void onError();
}
