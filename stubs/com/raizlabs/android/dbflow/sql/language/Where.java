/*
 * Stand-in for DBFlow 3's Where (not served by any registry): builds the statement and runs it on
 * the table's database, with every value as a parameter.
 */
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {
    private final String statement;
    private final Class<T> table;
    private final ConditionGroup conditions = ConditionGroup.clause();
    private final List<String> orderBy = new ArrayList<>();
    private int limit = -1;
    private int offset = -1;

    Where(String statement, Class<T> table) {
        this.statement = statement;
        this.table = table;
    }

    public Where<T> where(SQLCondition... conditions) {
        for (SQLCondition condition : conditions) {
            this.conditions.and(condition);
        }
        return this;
    }

    public Where<T> and(SQLCondition condition) {
        conditions.and(condition);
        return this;
    }

    public Where<T> orderBy(OrderBy orderBy) {
        this.orderBy.add(orderBy.getQuery());
        return this;
    }

    public Where<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Where<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getQuery() {
        StringBuilder query = new StringBuilder(statement).append(" FROM ")
                .append(FlowManager.getTableName(table));
        if (!conditions.isEmpty()) {
            query.append(" WHERE ").append(conditions.getQuery());
        }
        if (!orderBy.isEmpty()) {
            query.append(" ORDER BY ").append(android.text.TextUtils.join(",", orderBy));
        }
        if (limit >= 0) {
            query.append(" LIMIT ").append(limit);
            // OFFSET is written only together with a LIMIT here, whereas DBFlow appends it
            // whenever it is set.
            if (offset >= 0) {
                query.append(" OFFSET ").append(offset);
            }
        }
        return query.toString();
    }

    private SQLiteDatabase database() {
        return FlowManager.getModelAdapter(table).getWritableDatabase().getDatabase();
    }

    public T querySingle() {
        // DBFlow adds LIMIT 1 to the statement, but this stub runs the query as built and keeps
        // only the first row it reads.
        List<T> list = query(true);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> queryList() {
        return query(false);
    }

    private List<T> query(boolean single) {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<T> result = new ArrayList<>();
        Cursor cursor = database().rawQuery(getQuery(), conditions.getArgs());
        try {
            while (cursor.moveToNext() && !(single && result.size() == 1)) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public long count(DatabaseWrapper wrapper) {
        return DatabaseUtils.longForQuery(wrapper.getDatabase(), getQuery(), conditions.getArgs());
    }

    public void execute() {
        database().execSQL(getQuery(), conditions.getArgs());
    }
}
