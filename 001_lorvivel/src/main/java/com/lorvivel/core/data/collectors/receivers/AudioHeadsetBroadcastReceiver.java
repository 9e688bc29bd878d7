package com.lorvivel.core.data.collectors.receivers;

/**
 * Headset plug and unplug broadcasts become misc events of type "HEADSET_PLUG".
 */
public class AudioHeadsetBroadcastReceiver extends BaseBroadcastReceiver {

    @Override
    protected final String[] getActions() {
        return new String[]{"android.intent.action.HEADSET_PLUG"};
    }
}
