/*
 * Stand-in for DBFlow 3's SQLCondition (not served by any registry): a WHERE part whose values go
 * to SQLite as parameters.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLCondition {
    String getQuery();

    void appendArgs(List<String> args);
}
