/*
 * Shows no layout of its own. Depending on the STATE_ALERT extra, it either opens the location
 * permission dialog through StateAlertManager or starts the intent action that SensorsManager
 * gives for the STATE_INFO value. It then finishes itself once the permission answer or the
 * activity result comes back.
 */
package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.UserSession;

public class TransparentPermissionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // An absent extra falls back to the None ordinal, which matches neither branch below.
        int stateAlert = getIntent().getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.None.ordinal());

        if (stateAlert == Consts.LorvivelStateAlert.Permission.ordinal()) {
            StateAlertManager.getInstance().openPermissionDialog(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"});
        } else if (stateAlert == Consts.LorvivelStateAlert.Sensor.ordinal()) {
            try {
                // STATE_INFO defaults to -1. If resolving or starting the action throws, the
                // activity finishes instead of waiting for a result. Request code 10112 is the one
                // onActivityResult checks.
                startActivityForResult(new Intent(SensorsManager.getInstance().getSensorAction(getIntent().getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1))), 10112);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
	}
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {

        // Once the system will no longer show a rationale for the first permission, the session
        // stops offering the location permission dialog.
        if (permissions.length > 0 && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                permissions[0]))
            UserSession.getInstance(this).setShouldDisplayPermissionLocationDialog(false);

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LorvivelController lorvivelController = LorvivelController.getInstance();
            Context appContext = this.getApplicationContext();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is marked handled whether it was granted or not, and then the activity
        // closes.
        UserSession.getInstance(this).setPermissionHandled(true);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result for request 10112 closes the activity; other request codes are ignored.
        switch(requestCode) {
            case 10112:
                finish();
                break;
        }
    }
}
