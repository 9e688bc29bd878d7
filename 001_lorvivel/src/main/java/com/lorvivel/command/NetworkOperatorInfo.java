/*
 * Carrier info read from the registered network through the inherited telephony manager: its
 * display name and its numeric MCC+MNC code.
 */
package com.lorvivel.command;

import android.content.Context;

public final class NetworkOperatorInfo extends CarrierInfo {

	public NetworkOperatorInfo(Context context) {
		super(context);
	}

	@Override public final String getCarrierName() {
		return telephonyManager.getNetworkOperatorName();
	}

	@Override public final String getCarrierId() {
		return telephonyManager.getNetworkOperator();
	}

}
