package com.lorvivel.core.engagement;

/**
 * The kind of an engagement record. Rows store the ordinal; the upload form uses the lower-cased
 * name.
 */
public enum LorvivelEngagementType {
    ATTEMPT,
    FEATURE,
    SESSION,
    PUSH
}
