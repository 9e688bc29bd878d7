/*
 * Push engagement preset: the type is PUSH, and the feature name and action are both "push".
 */
package com.lorvivel.command;

import com.lorvivel.core.engagement.LorvivelEngagementType;

public final class PushEngagement extends TriggeredEngagement {

    public PushEngagement(){
        super();
        super.type = LorvivelEngagementType.PUSH;
        super.featureName = "push";
        super.action = "push";
    }
}
