package com.lorvivel.command;

/**
 * Base of the data collectors: start2/stop2 run the collection, and the end of a run (finished or
 * failed) is passed on to the listener, if one is set.
 */
public abstract class BaseCollector implements ScanListener {

    protected boolean running;
    private ScanListener listener;

    public abstract boolean start2();

    public abstract void stop2();

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void onFinished() {
        running = false;
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onError(int error, String description) {
        running = false;
        if (listener != null) {
            listener.onError(error, description);
        }
    }
}
