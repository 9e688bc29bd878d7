package com.lorvivel.command;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This base class reports placeholder carrier name and id. The getters are non-final and the
 * fields are protected, so subclasses can supply real values.
 */
public class CarrierInfo {
    protected TelephonyManager telephonyManager;
    protected Logger logger;

    public CarrierInfo(final Context context) {
        final Context appContext = context.getApplicationContext();
        logger = Logger.getInstance(appContext);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getCarrierName() {
        return "NOT AVAILABLE";
    }

    public String getCarrierId() {
        return "NOT AVAILABLE";
    }

    /**
     * Each key is written in its own try, so a failure on one key still leaves the others in the
     * result. putOpt skips null, so a getter returning null omits its key.
     */
    public JSONObject toJson() {
        final JSONObject result = new JSONObject();

        try {
            result.putOpt("carrier_name", getCarrierName());
        } catch (JSONException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.SYSTEM, "CarrierInfo", "toJson()", e);
        }

        try {
            result.putOpt("carrier_id", getCarrierId());
        } catch (JSONException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.SYSTEM, "CarrierInfo", "toJson()", e);
        }

        try {
            final String phoneTypeString;
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA: {
                    phoneTypeString = "CDMA";
                    break;
                }
                case TelephonyManager.PHONE_TYPE_GSM: {
                    phoneTypeString = "GSM";
                    break;
                }
                case TelephonyManager.PHONE_TYPE_SIP: {
                    phoneTypeString = "SIP";
                    break;
                }
                case TelephonyManager.PHONE_TYPE_NONE:
                // Any unrecognized phone type is reported as "NONE", the same as PHONE_TYPE_NONE.
                default: {
                    phoneTypeString = "NONE";
                    break;
                }
            }
            result.putOpt("phone_type", phoneTypeString);
        } catch (JSONException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.SYSTEM, "CarrierInfo", "toJson()", e);
        }
        return result;
    }
}
