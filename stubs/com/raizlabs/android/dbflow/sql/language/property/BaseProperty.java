/*
 * Stand-in for DBFlow 3's BaseProperty (not served by any registry): a table column.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Condition;

public abstract class BaseProperty<P extends BaseProperty> implements IProperty {
    private final String columnName;

    protected BaseProperty(Class<?> table, String columnName) {
        this.columnName = columnName;
    }

    /**
     * The quoted column name, the key of ContentValues.
     */
    public String getCursorKey() {
        return QueryBuilder.quoteIfNeeded(columnName);
    }

    @Override
    public String getQuery() {
        return getCursorKey();
    }

    protected Condition condition(Object value) {
        return new Condition(getCursorKey(), value);
    }
}
