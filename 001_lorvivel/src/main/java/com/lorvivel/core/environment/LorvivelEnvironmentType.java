package com.lorvivel.core.environment;

/**
 * The server environment a route belongs to. Stored by ordinal (UserSession ENV_ENVIRONMENT).
 */
public enum LorvivelEnvironmentType {
    PRODUCTION,
    STAGING
}
