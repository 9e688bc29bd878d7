package com.lorvivel.command;

/**
 * Has no members. DevicesFetcherCallback only keeps a reference to it.
 */
public final class DevicesRequestExecutor
        {
        }
