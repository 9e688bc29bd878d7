package com.lorvivel.command;

/**
 * valid starts true, and subclasses clear it when parsing fails.
 */
public abstract class ResponseHandler {

    protected boolean valid;

    public ResponseHandler() {
        this.valid = true;
    }

    public abstract void parseResponse(String jsonString, final int responseCode);

    public final boolean getValid() {
        return valid;
    }
}
