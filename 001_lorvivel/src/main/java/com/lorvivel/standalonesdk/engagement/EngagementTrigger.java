package com.lorvivel.standalonesdk.engagement;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.events.LorvivelEvent;

/**
 * Name and Lorvivel id are never null or empty once built: TextUtils.isEmpty treats both null and ""
 * as empty, and either is replaced with "Unknown".
 */
public class EngagementTrigger {

    private static final String TRIGGER_STUB = "Unknown";
    /**
     * Nothing reassigns this, so every trigger reports type "event", even one built from a plain
     * name.
     */
    private String mType = "event";
    private String mName;
    private String mLorvivelId;

    /**
     * Constructor for trigger that is not represented by LorvivelEvent
     */
    public EngagementTrigger (@NonNull String triggerName, @NonNull String lorvivelId) {

        if (TextUtils.isEmpty(triggerName)) {
            triggerName = TRIGGER_STUB;
        }
        if (TextUtils.isEmpty(lorvivelId)) {
            lorvivelId = TRIGGER_STUB;
        }

        mName = triggerName;
        mLorvivelId = lorvivelId;
    }

    /**
     * Constructor for trigger that represents LorvivelEvent
     */
    public EngagementTrigger (@NonNull LorvivelEvent event) {

        // Values taken from the event get the same "Unknown" fallback as the other constructor.
        String triggerName = event.getEventName();
        String lorvivelId = event.getLorvivelId();

        if (TextUtils.isEmpty(triggerName)) {
            triggerName = TRIGGER_STUB;
        }
        if (TextUtils.isEmpty(lorvivelId)) {
            lorvivelId = TRIGGER_STUB;
        }

        mName = triggerName;
        mLorvivelId = lorvivelId;
    }

    /**
     * Get the human readable name of this Engagement trigger
     *
     * @return the name of engagement trigger
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the type of this Engagement trigger
     *
     * @return the type of engagement trigger
     */
    public String getType() {
        return mType;
    }


    /**
     * The id which identifies the trigger.
     *
     * @return The Lorvivel id of the trigger
     */
    public String getLorvivelId() {
        return mLorvivelId;
    }
}
