/*
 * Holds one environment route: the API and input base URLs, the environment type and whether the
 * route is trusted.
 */
package com.lorvivel.command;

import android.support.annotation.NonNull;

import com.lorvivel.core.environment.LorvivelEnvironmentType;

/**
 * Model class representing an environment route
 */
public final class EnvironmentRoute {
    public LorvivelEnvironmentType environmentType;
    public String inputUrl;
    public String apiUrl;
    /**
     * The constructor always overwrites this default.
     */
    public boolean isTrusted = true;

    public EnvironmentRoute(@NonNull String apiUrl,
            @NonNull String inputUrl,
            @NonNull LorvivelEnvironmentType environmentType,
            boolean isTrusted) {
        this.environmentType = environmentType;
        this.inputUrl = inputUrl;
        this.apiUrl = apiUrl;
        this.isTrusted = isTrusted;
    }
}
