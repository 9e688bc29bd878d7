package com.lorvivel.command;

import android.support.annotation.NonNull;

import com.lorvivel.networkproxy.sync.SyncType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Represents a group of {@link SyncType}s to be synced together.
 */
public final class SyncGroup {
    public boolean forceSync;
    public UUID groupId;
    public ArrayList<SyncType> syncTypes;
    public RequestIdCallback callback;

    /**
     * Types are kept in the given order, duplicates included. callback is set only by the public
     * constructor.
     */
    private SyncGroup(boolean forced, SyncType... types) {
        // Every group gets a fresh random id.
        groupId = UUID.randomUUID();
        forceSync = forced;
        syncTypes = new ArrayList<>(types.length);
        syncTypes.addAll(Arrays.asList(types));
    }

    public SyncGroup(boolean forceSync, RequestIdCallback requestIdCallback, @NonNull SyncType... syncTypes) {
        this(forceSync, syncTypes);
        callback = requestIdCallback;
    }
}
