/*
 * Base for commands whose sends are throttled by the time since the last send, the charging state
 * and the connection. isSendAllowedSince makes the decision. Each refusal after its first check
 * stores the command as pending, with a logged reason.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public abstract class SendThrottledCommand extends ServiceCommand {

    public SendThrottledCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public SendThrottledCommand(Context context, JSONObject json) {
        super(context, json);
    }

    /**
     * Order matters. When getShouldSendBackgroundLogForce is false, the method refuses without
     * queuing. Eight hours or more since the last send allows the send at once, and under three
     * hours defers it. Between the two, the device must be plugged in and connected to a router;
     * at five hours, for example, the result depends on those two checks.
     */
    protected final boolean isSendAllowedSince(long lastSent) {
        if (!UserSession.getInstance(context).getShouldSendBackgroundLogForce()) {
            return false;
        }
        long msSinceLast = System.currentTimeMillis() - lastSent;

        //log and sensors allowed to be sent on 8 hours
        if (msSinceLast >= (1000 * 3600 * 8)) {
            return true;
        //sent within the last 3 hours: deferred to the pending commands
        } else if (msSinceLast < (1000 * 3600 * 3)) {
            addPendingWithReason(
                    getClass().getSimpleName() +
                            " - Not sending file : it was sent in the last 3 hours");
            return false;
        }

        if (!NetworkUtils.isPluggedIn(context)) {
            addPendingWithReason(
                    getClass().getSimpleName() + " - Not sending sensors : not connected to power");
            return false;
        }

        if (!NetworkUtils.isConnectedToRouter2(context)) {
            addPendingWithReason(
                    getClass().getSimpleName() + " - Not sending log : no wifi connection");
            return false;
        }

        return true;
    }
}
