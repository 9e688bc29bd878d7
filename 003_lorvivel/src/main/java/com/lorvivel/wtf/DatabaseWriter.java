package com.lorvivel.wtf;

import android.net.Uri;

/**
 * Reads a LorvivelContentProvider URI, content://AUTHORITY/TABLE?groupBy=..&having=..&limit=..
 */
public class DatabaseWriter {

    public static UriQueryParams parse(Uri uri) {
        UriQueryParams params = new UriQueryParams();
        params.table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        params.groupBy = uri.getQueryParameter("groupBy");
        params.having = uri.getQueryParameter("having");
        params.limit = uri.getQueryParameter("limit");
        return params;
    }
}
