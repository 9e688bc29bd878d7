/*
 * Session engagement: feature app_session, type SESSION. The boolean constructor sets the action
 * to session_start or session_end, while the no-argument constructor leaves the action unset.
 */
package com.lorvivel.command;

import com.lorvivel.core.engagement.LorvivelEngagementType;

public final class SessionEngagement extends FeatureEngagement {


    public SessionEngagement(){
        super();
        super.featureName = "app_session";
        // Overwrites the FEATURE type that the FeatureEngagement constructor set.
        super.type = LorvivelEngagementType.SESSION;
    }

    public SessionEngagement(boolean sessionStart){
        this();
        if(sessionStart){
            super.action = "session_start";
        }
        else{
            super.action = "session_end";
        }

    }

}
