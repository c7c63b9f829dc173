/*
 * Stand-in for DBFlow 3's QueryBuilder (not served by any registry).
 */
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {
    /**
     * Wraps a column name in backticks unless it already is, so keywords such as end stay names.
     */
    public static String quoteIfNeeded(String name) {
        if (name != null && !(name.startsWith("`") && name.endsWith("`"))) {
            return "`" + name.replace(".", "`.`") + "`";
        }
        return name;
    }
}
