package com.lorvivel.resources.authentication;

/**
 * What an anonymous authentication hands back: the user's lorvivel id.
 */
public class AnonymousAuthenticateData {
    public final String lorvivelId;

    public AnonymousAuthenticateData(String lorvivelId) {
        this.lorvivelId = lorvivelId;
    }
}
