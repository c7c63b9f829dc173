/*
 * Maps Worker objects to and from the `Worker` SQLite table for DBFlow's ModelAdapter. It writes
 * each field into ContentValues or a prepared statement, reads rows back from a Cursor, and
 * supplies the SQL that creates the table and inserts rows. The insert variants leave out `id` so
 * the database assigns it, and updateAutoIncrement writes the assigned value back into the model.
 * The full variants bind `id` first and then reuse the insert binding shifted by one position.
 * Column keys and typed properties come from Worker_Table, and existence and primary-key lookups
 * match on `id` alone.
 */
package com.meltevel.lokitime.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class Worker_Adapter extends ModelAdapter<Worker> {
  /**
   * Creates an Adapter for {@link Worker}
   */
  public Worker_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Worker> getModelClass() {
    return Worker.class;
  }

  @Override
  public final String getTableName() {
    return "`Worker`";
  }

  @Override
  public final void updateAutoIncrement(Worker model, Number id) {
    // Stores the row id the database assigned, narrowed to long, so a later exists() check or
    // update finds this row.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Worker model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return Worker_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Worker model) {
    // workerId and isBreak are put as plain numbers. Each string column gets an explicit putNull
    // when its field is null, so the key is always present and the column is written as SQL NULL.
    values.put(Worker_Table.workerId.getCursorKey(), model.workerId);
    if (model.firstName != null) {
      values.put(Worker_Table.firstName.getCursorKey(), model.firstName);
    } else {
      values.putNull(Worker_Table.firstName.getCursorKey());
    }
    if (model.lastName != null) {
      values.put(Worker_Table.lastName.getCursorKey(), model.lastName);
    } else {
      values.putNull(Worker_Table.lastName.getCursorKey());
    }
    values.put(Worker_Table.isBreak.getCursorKey(), model.isBreak);
    if (model.pin != null) {
      values.put(Worker_Table.pin.getCursorKey(), model.pin);
    } else {
      values.putNull(Worker_Table.pin.getCursorKey());
    }
    if (model.card_number != null) {
      values.put(Worker_Table.card_number.getCursorKey(), model.card_number);
    } else {
      values.putNull(Worker_Table.card_number.getCursorKey());
    }
    if (model.user_name != null) {
      values.put(Worker_Table.user_name.getCursorKey(), model.user_name);
    } else {
      values.putNull(Worker_Table.user_name.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, Worker model) {
    // Adds `id` on top of the insert values. ContentValues is keyed by name, so the order of puts
    // does not matter here.
    values.put(Worker_Table.id.getCursorKey(), model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Worker model, int start) {
    // Positions 1 to 7 plus start must follow the column order in getInsertStatementQuery. start
    // is 0 for a plain insert and 1 when called from bindToStatement. With start 1, workerId lands
    // at 2 and user_name at 8, matching the eight placeholders of getCompiledStatementQuery.
    statement.bindLong(1 + start, model.workerId);
    if (model.firstName != null) {
      statement.bindString(2 + start, model.firstName);
    } else {
      statement.bindNull(2 + start);
    }
    if (model.lastName != null) {
      statement.bindString(3 + start, model.lastName);
    } else {
      statement.bindNull(3 + start);
    }
    statement.bindLong(4 + start, model.isBreak);
    if (model.pin != null) {
      statement.bindString(5 + start, model.pin);
    } else {
      statement.bindNull(5 + start);
    }
    if (model.card_number != null) {
      statement.bindString(6 + start, model.card_number);
    } else {
      statement.bindNull(6 + start);
    }
    if (model.user_name != null) {
      statement.bindString(7 + start, model.user_name);
    } else {
      statement.bindNull(7 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Worker model) {
    // `id` takes position 1, so the remaining columns are bound with an offset of 1 to follow it.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // The column list omits `id` and must stay in the same order as the positions used in
    // bindToInsertStatement.
    return "INSERT INTO `Worker`(`workerId`,`firstName`,`lastName`,`isBreak`,`pin`,`card_number`,`user_name`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Same as the insert query but with `id` first, for use with bindToStatement.
    return "INSERT INTO `Worker`(`id`,`workerId`,`firstName`,`lastName`,`isBreak`,`pin`,`card_number`,`user_name`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // UNIQUE(`id`,`workerId`) ON CONFLICT REPLACE makes an insert that repeats an existing id and
    // workerId pair replace the old row instead of failing. Because `id` is autoincrement, such a
    // pair can only repeat when `id` is bound explicitly, as in the compiled statement.
    return "CREATE TABLE IF NOT EXISTS `Worker`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`workerId` INTEGER,`firstName` TEXT,`lastName` TEXT,`isBreak` INTEGER,`pin` TEXT,`card_number` TEXT,`user_name` TEXT, UNIQUE(`id`,`workerId`) ON CONFLICT REPLACE);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, Worker model) {
    // Each column is looked up by name. A column that is missing from the projection (-1) or holds
    // NULL resets the field to 0 or null, so a reused model keeps no stale values from a previous
    // row.
    int indexid = cursor.getColumnIndex("id");
    if(indexid != -1 && !cursor.isNull(indexid)) {
      model.id = cursor.getLong(indexid);
    } else {
      model.id = 0;
    }
    int indexworkerId = cursor.getColumnIndex("workerId");
    if(indexworkerId != -1 && !cursor.isNull(indexworkerId)) {
      model.workerId = cursor.getLong(indexworkerId);
    } else {
      model.workerId = 0;
    }
    int indexfirstName = cursor.getColumnIndex("firstName");
    if(indexfirstName != -1 && !cursor.isNull(indexfirstName)) {
      model.firstName = cursor.getString(indexfirstName);
    } else {
      model.firstName = null;
    }
    int indexlastName = cursor.getColumnIndex("lastName");
    if(indexlastName != -1 && !cursor.isNull(indexlastName)) {
      model.lastName = cursor.getString(indexlastName);
    } else {
      model.lastName = null;
    }
    int indexisBreak = cursor.getColumnIndex("isBreak");
    if(indexisBreak != -1 && !cursor.isNull(indexisBreak)) {
      model.isBreak = cursor.getInt(indexisBreak);
    } else {
      model.isBreak = 0;
    }
    int indexpin = cursor.getColumnIndex("pin");
    if(indexpin != -1 && !cursor.isNull(indexpin)) {
      model.pin = cursor.getString(indexpin);
    } else {
      model.pin = null;
    }
    int indexcard_number = cursor.getColumnIndex("card_number");
    if(indexcard_number != -1 && !cursor.isNull(indexcard_number)) {
      model.card_number = cursor.getString(indexcard_number);
    } else {
      model.card_number = null;
    }
    int indexuser_name = cursor.getColumnIndex("user_name");
    if(indexuser_name != -1 && !cursor.isNull(indexuser_name)) {
      model.user_name = cursor.getString(indexuser_name);
    } else {
      model.user_name = null;
    }
  }

  @Override
  public final boolean exists(Worker model, DatabaseWrapper wrapper) {
    // An id of 0 or below means the model was never inserted, and it is reported as absent without
    // running a query. Otherwise it counts the rows whose `id` matches.
    return model.id > 0 && new Select(Method.count()).from(Worker.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(Worker model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Only `id` identifies a row here; workerId takes no part in updates, deletes or existence
    // checks.
    clause.and(Worker_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final Worker newInstance() {
    return new Worker();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return Worker_Table.getProperty(name);
  }
}
