/*
 * Lists delivery methods; each prints as its lowercase name, so WEBHOOK prints "webhook".
 */
package com.lorvivel.sdk.object;

public enum SubscriptionMethod {
    PUSH,WEBHOOK,ALL;

    @Override
    public final String toString() {
        return this.name().toLowerCase();
    }
}
