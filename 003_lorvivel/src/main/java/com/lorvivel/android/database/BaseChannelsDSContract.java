package com.lorvivel.android.database;

public abstract class BaseChannelsDSContract {
    /**
     * Only two states. name() yields the lowercase strings "on" and "off".
     */
    public enum State {
        on,
        off
    }

}
