/*
 * Stand-in for DBFlow 3's Delete (not served by any registry).
 */
package com.raizlabs.android.dbflow.sql.language;

public class Delete {
    public <T> From<T> from(Class<T> table) {
        return new From<>("DELETE", table);
    }
}
