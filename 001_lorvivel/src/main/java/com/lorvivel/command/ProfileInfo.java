/*
 * Plain holder for a title, a subtitle and a URL.
 */
package com.lorvivel.command;

public final class ProfileInfo {
    public String subtitle;
    public String title;
    public String url;

    public ProfileInfo() {
        super();
    }

}
