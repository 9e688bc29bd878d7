package com.lorvivel.wtf;

/**
 * What a LorvivelContentProvider URI names: the table (its first path segment) and the optional
 * groupBy, having and limit query parameters.
 */
public class UriQueryParams {
    public String table;
    public String groupBy;
    public String having;
    public String limit;
}
