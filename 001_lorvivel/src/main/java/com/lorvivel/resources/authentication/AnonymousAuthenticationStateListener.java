package com.lorvivel.resources.authentication;

/**
 * Told of each change of the anonymous authentication state.
 */
public interface AnonymousAuthenticationStateListener {
    void onStateChanged(AuthenticationState state);
}
