/*
 * Stand-in for DBFlow 3's FlowManager (not served by any registry): loads the generated
 * GeneratedDatabaseHolder and hands out the databases and model adapters it registers.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public class FlowManager {
    private static final String HOLDER_CLASS = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static Context context;
    private static DatabaseHolder holder;

    /**
     * May be called again with a new context: the databases opened before are closed first.
     */
    public static synchronized void init(FlowConfig config) {
        if (holder != null) {
            for (DatabaseDefinition definition : holder.getDatabaseDefinitions()) {
                definition.close();
            }
        }
        context = config.context;
        try {
            holder = (DatabaseHolder) Class.forName(HOLDER_CLASS).newInstance();
        } catch (ReflectiveOperationException e) {
            // A holder class that cannot be loaded throws here, whereas DBFlow only logs a warning
            // and carries on.
            throw new IllegalStateException("Cannot load " + HOLDER_CLASS, e);
        }
        if (config.openDatabasesOnInit) {
            for (DatabaseDefinition definition : holder.getDatabaseDefinitions()) {
                definition.getWritableDatabase();
            }
        }
    }

    static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("FlowManager.init was not called");
        }
        return context;
    }

    public static String getTableName(Class<?> table) {
        return getModelAdapter(table).getTableName();
    }

    private static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        DatabaseDefinition definition = holder == null ? null : holder.getDatabaseForTable(table);
        if (definition == null) {
            throw new IllegalArgumentException("No database holds " + table.getName());
        }
        return definition;
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        // A registered database with no adapter for the class gives null here, whereas DBFlow
        // throws.
        return (ModelAdapter<T>) getDatabaseForTable(table).modelAdapters.get(table);
    }
}
