/*
 * Stand-in for DBFlow 3's OrderBy (not served by any registry).
 */
package com.raizlabs.android.dbflow.sql.language;

public class OrderBy {
    private final String query;

    private OrderBy(String query) {
        this.query = query;
    }

    public static OrderBy fromString(String orderBy) {
        return new OrderBy(orderBy);
    }

    public static OrderBy fromNameAlias(NameAlias alias) {
        return new OrderBy(alias.getQuery());
    }

    public String getQuery() {
        return query;
    }
}
