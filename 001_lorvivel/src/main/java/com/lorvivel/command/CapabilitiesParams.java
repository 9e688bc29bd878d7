/*
 * Adds a list of capability names to an intent under a capabilities extra key, after the app id
 * extra the base class puts; the list is kept exactly as the caller passed it.
 */
package com.lorvivel.command;

import android.content.Intent;

import java.util.ArrayList;

final public class CapabilitiesParams extends IntentParams {

    private ArrayList<String> capabilities;

    public CapabilitiesParams(String appId, ArrayList<String> capabilities) {
        super(appId);
        this.capabilities = capabilities;
    }

    @Override
    public void addExtras(Intent intent) {
        super.addExtras(intent);
        intent.putStringArrayListExtra("com.lorvivel.android.EXTRA_CAPABILITIES", capabilities);
    }


}
