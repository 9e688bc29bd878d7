package com.lorvivel.command;

import android.content.Context;
import android.os.Build;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the base telephony JSON with the SIM state and, on API 28 and later, the carrier id and
 * name.
 */
public final class GsmCarrierInfo extends CarrierInfo {
    @Override
    public final String getCarrierName() {
        return telephonyManager.getSimOperatorName();
    }

    @Override
    public final String getCarrierId() {
        return telephonyManager.getSimOperator();
    }

    public GsmCarrierInfo(Context context) {
        super(context);
    }

    @Override
    public final JSONObject toJson() {
        JSONObject sim_carrier_id = super.toJson();
        try {
            String str;
            // Cases 1 to 9 follow the TelephonyManager SIM_STATE_* codes. Zero and any unlisted
            // value map to "SIM_STATE_UNKNOWN".
            switch (telephonyManager.getSimState()) {
                case 1:
                    str = "SIM_STATE_ABSENT";
                    break;
                case 2:
                    str = "SIM_STATE_PIN_REQUIRED";
                    break;
                case 3:
                    str = "SIM_STATE_PUK_REQUIRED";
                    break;
                case 4:
                    str = "SIM_STATE_NETWORK_LOCKED";
                    break;
                case 5:
                    str = "SIM_STATE_READY";
                    break;
                case 6:
                    str = "SIM_STATE_NOT_READY";
                    break;
                case 7:
                    str = "SIM_STATE_PERM_DISABLED";
                    break;
                case 8:
                    str = "SIM_STATE_CARD_IO_ERROR";
                    break;
                case 9:
                    str = "SIM_STATE_CARD_RESTRICTED";
                    break;
                default:
                    str = "SIM_STATE_UNKNOWN";
                    break;
            }
            // A JSON failure is only logged, so the fields after it are still added.
            sim_carrier_id.putOpt("sim_state", str);
        } catch (JSONException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.SYSTEM, "GsmCarrierInfo", "toJson()", e);
        }
        // getSimCarrierId and getSimCarrierIdName exist only from API 28. Each field has its own
        // try, so one failure does not drop the other.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                sim_carrier_id.putOpt("sim_carrier_id", Integer.valueOf(telephonyManager.getSimCarrierId()));
            } catch (JSONException e2) {
                logger.log(Logger.Level.ERROR, Logger.Category.SYSTEM, "GsmCarrierInfo", "toJson()", e2);
            }
            try {
                sim_carrier_id.putOpt("sim_carrier_name", telephonyManager.getSimCarrierIdName());
            } catch (JSONException e3) {
                logger.log(Logger.Level.ERROR, Logger.Category.SYSTEM, "GsmCarrierInfo", "toJson()", e3);
            }
        }
        return sim_carrier_id;
    }
}
