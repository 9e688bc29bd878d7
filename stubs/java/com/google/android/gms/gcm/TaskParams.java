// Stand-in for the unserved Google Play services GCM library: the parameters handed to
// GcmTaskService.onRunTask.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
