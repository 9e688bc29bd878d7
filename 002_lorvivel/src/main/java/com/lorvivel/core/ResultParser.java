package com.lorvivel.core;

/**
 * A parsed server answer handed to a NodeRequester.NodeRequestCallback: the subclass reads the
 * body, and isSuccess tells whether it was a success answer that parsed.
 */
public abstract class ResultParser {
    protected boolean success = false;

    public abstract void parseResponse(String response, int statusCode);

    public boolean isSuccess() {
        return success;
    }
}
