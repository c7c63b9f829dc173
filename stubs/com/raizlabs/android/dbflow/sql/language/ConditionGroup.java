/*
 * Stand-in for DBFlow 3's ConditionGroup (not served by any registry): conditions joined by AND.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

public class ConditionGroup implements SQLCondition {
    private final List<SQLCondition> conditions = new ArrayList<>();

    public static ConditionGroup clause() {
        return new ConditionGroup();
    }

    public ConditionGroup and(SQLCondition condition) {
        conditions.add(condition);
        return this;
    }

    boolean isEmpty() {
        return conditions.isEmpty();
    }

    @Override
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        for (SQLCondition condition : conditions) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append(condition.getQuery());
        }
        return query.toString();
    }

    @Override
    public void appendArgs(List<String> args) {
        for (SQLCondition condition : conditions) {
            condition.appendArgs(args);
        }
    }

    /**
     * DBFlow has no such method; it writes condition values into the SQL text instead of binding
     * them.
     */
    public String[] getArgs() {
        List<String> args = new ArrayList<>();
        appendArgs(args);
        return args.toArray(new String[args.size()]);
    }
}
