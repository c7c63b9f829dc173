/*
 * Stand-in for DBFlow 3's ModelAdapter (not served by any registry): the generated subclasses
 * describe a table; save and delete here write it with SQLite.
 */
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract void updateAutoIncrement(T model, Number id);

    public abstract Number getAutoIncrementingId(T model);

    public abstract String getAutoIncrementingColumnName();

    public abstract IProperty[] getAllColumnProperties();

    public abstract void bindToInsertValues(ContentValues values, T model);

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int start);

    public abstract void bindToStatement(DatabaseStatement statement, T model);

    public abstract String getInsertStatementQuery();

    public abstract String getCompiledStatementQuery();

    public abstract String getCreationQuery();

    public abstract void loadFromCursor(Cursor cursor, T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract ConditionGroup getPrimaryConditionClause(T model);

    public abstract T newInstance();

    public abstract BaseProperty getProperty(String name);

    /**
     * Updates the row when it exists, else inserts it and writes the new id back into the model.
     */
    public void save(T model) {
        DatabaseWrapper wrapper = databaseDefinition.getWritableDatabase();
        SQLiteDatabase db = wrapper.getDatabase();
        ContentValues values = new ContentValues();
        // When the update changes no row, this stub stops, whereas DBFlow's save falls back to an
        // insert.
        if (exists(model, wrapper)) {
            bindToContentValues(values, model);
            ConditionGroup where = getPrimaryConditionClause(model);
            db.update(getTableName(), values, where.getQuery(), where.getArgs());
        } else {
            bindToInsertValues(values, model);
            // insertOrThrow raises an SQLException when the insert fails, whereas DBFlow's
            // compiled insert returns -1 and leaves the id unset.
            long id = db.insertOrThrow(getTableName(), null, values);
            updateAutoIncrement(model, id);
        }
    }

    public void delete(T model) {
        ConditionGroup where = getPrimaryConditionClause(model);
        // The model keeps its id after the delete here, whereas DBFlow resets the auto-increment
        // id to 0.
        databaseDefinition.getWritableDatabase().getDatabase()
                .delete(getTableName(), where.getQuery(), where.getArgs());
    }

    public DatabaseWrapper getWritableDatabase() {
        return databaseDefinition.getWritableDatabase();
    }
}
