/*
 * Stand-in for DBFlow 3's From (not served by any registry).
 */
package com.raizlabs.android.dbflow.sql.language;

public class From<T> extends Where<T> {
    From(String statement, Class<T> table) {
        super(statement, table);
    }
}
