/*
 * Stand-in for DBFlow 3's NameAlias (not served by any registry).
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

public class NameAlias {
    private final String query;

    private NameAlias(String query) {
        this.query = query;
    }

    /**
     * The quoted names with the operation between them; a single name stands alone.
     */
    public static NameAlias joinNames(String operation, String... names) {
        StringBuilder query = new StringBuilder();
        for (String name : names) {
            if (query.length() > 0) {
                query.append(' ').append(operation).append(' ');
            }
            query.append(QueryBuilder.quoteIfNeeded(name));
        }
        return new NameAlias(query.toString());
    }

    public String getQuery() {
        return query;
    }
}
