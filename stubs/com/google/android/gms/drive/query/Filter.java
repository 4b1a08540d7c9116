// Stands for Google Play services' query Filter: a field that must equal a value.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filter {
    private final String field;
    private final String value;

    Filter(String field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        // Only title filters can match, so a filter on any other field matches nothing, where the
        // real filter compares that field.
        return SearchableField.TITLE.equals(field) && value.equals(metadata.getTitle());
    }
}
