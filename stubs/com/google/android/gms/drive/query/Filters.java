// Stands for Google Play services' Filters: builds query filters.
package com.google.android.gms.drive.query;

public class Filters {

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
