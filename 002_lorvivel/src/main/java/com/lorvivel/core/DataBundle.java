package com.lorvivel.core;

import java.util.List;

/**
 * The input of one tracker run: the recognised activities, or the router the phone connected to.
 */
public class DataBundle {
    private List<ActivityRecord2> activities;
    private RouterData routerData;

    public List<ActivityRecord2> getActivities() {
        return activities;
    }

    public void setActivities(List<ActivityRecord2> activities) {
        this.activities = activities;
    }

    public RouterData getRouterData() {
        return routerData;
    }

    public void setRouterData(RouterData routerData) {
        this.routerData = routerData;
    }
}
