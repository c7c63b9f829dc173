/*
 * Stand-in for DBFlow 3's Condition (not served by any registry): column = value.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class Condition implements SQLCondition {
    private final String column;
    private final Object value;

    public Condition(String column, Object value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public String getQuery() {
        return value == null ? column + " IS NULL" : column + "=?";
    }

    /**
     * Booleans are stored as 1/0, so they are bound the same way.
     */
    @Override
    public void appendArgs(List<String> args) {
        if (value instanceof Boolean) {
            args.add((Boolean) value ? "1" : "0");
        } else if (value != null) {
            args.add(String.valueOf(value));
        }
    }
}
