package com.quavotec.cooperTest.provider;

/**
 * Adds creation and modification timestamp columns to the Android _ID column shared by provider
 * tables.
 */
public interface BaseColumns extends android.provider.BaseColumns {

    /**
     * The timestamp for when the row was initially created
     * Zero-padded 20-digit string of milliseconds since epoch
     */
    String COLUMN_DATE_CREATED = "date_created";

    /**
     * The timestamp for when the row was last modified
     * Zero-padded 20-digit string of milliseconds since epoch
     */
    String COLUMN_DATE_MODIFIED = "date_modified";

}
