package com.lorvivel.command;

import java.util.UUID;

/**
 * Told once every sync of a SyncGroup has ended, with the group's id.
 */
public interface RequestIdCallback {

    void onRequestId(UUID requestId);
}
