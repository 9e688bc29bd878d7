package com.lorvivel.android.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.AuthenticateManager;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.command.ResponseListener;

public class PushRequestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        if(!"action.alarm.retry_push_request".equals(intent.getAction())){
            return;
        }

        String requestCode = intent.getStringExtra("REQUEST_CODE");

        AuthenticateManager.getInstance().schedulePushRequestAlarm(context.getApplicationContext());

        AuthenticateManager.getInstance().sendPushRequest(context, requestCode, new ResponseListener() {
            @Override
            public void onResultSuccess(BaseResponseData baseResponseData, Object params) {
                Logger.log(context, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                        "PushRequestReceiver", "sendPushRequest()", "Success");
            }

            @Override
            public void onResultError(String error, Object params) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                        "PushRequestReceiver", "sendPushRequest()", "Faield: " + error);
            }
        });
    }
}
