package com.lorvivel.resources.authentication;

/**
 * States of the anonymous authentication, reported to the AnonymousAuthenticationStateListener.
 */
public enum AuthenticationState {
    NotAuthenticated, AccessTokenRequested, AuthenticatedAnonymously, Authenticated, FailedReceivingAccessToken
}
