// Stands for Google Play services' SearchableField: the fields a query can filter on (the title).
package com.google.android.gms.drive.query;

public class SearchableField {
    public static final String TITLE = "title";
}
