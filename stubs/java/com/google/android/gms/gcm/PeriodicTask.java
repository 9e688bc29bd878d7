// Stand-in for the unserved Google Play services GCM library: a repeating task description, handed
// to GcmNetworkManager.schedule. Period and flex are in seconds.
package com.google.android.gms.gcm;

public class PeriodicTask {

    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    final String tag;
    final String serviceName;
    final long periodSeconds;
    final long flexSeconds;
    final int requiredNetwork;
    final boolean requiresCharging;
    final boolean updateCurrent;

    private PeriodicTask(Builder builder) {
        tag = builder.tag;
        serviceName = builder.service.getName();
        periodSeconds = builder.period;
        flexSeconds = builder.flex;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
        updateCurrent = builder.updateCurrent;
    }

    public static class Builder {
        private String tag;
        private Class<? extends GcmTaskService> service;
        private long period = -1;
        private long flex = -1;
        private int requiredNetwork;
        private boolean requiresCharging;
        private boolean updateCurrent;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setPeriod(long seconds) {
            this.period = seconds;
            return this;
        }

        public Builder setFlex(long seconds) {
            this.flex = seconds;
            return this;
        }

        public Builder setRequiredNetwork(int networkState) {
            this.requiredNetwork = networkState;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /**
         * Throws IllegalArgumentException when the tag, the service or the period is missing.
         */
        public PeriodicTask build() {
            if (tag == null || service == null || period <= 0) {
                throw new IllegalArgumentException("A periodic task needs a tag, a service and a period");
            }
            if (flex < 0) {
                flex = period;
            }
            return new PeriodicTask(this);
        }
    }
}
