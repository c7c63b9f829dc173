/*
 * Translates between Break objects and rows of the `Break` table. Writes bind seven columns in a
 * fixed order (start, end, type, attendance_id, sync, sync_end, worker_id), either into
 * ContentValues or into statement slots, and the full form puts id in front of them. Reads look
 * each column up by name and fall back to null, 0 or false when it is absent. The column order in
 * the two INSERT strings and in the bind methods must stay in step.
 */
package com.meltevel.lokitime.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class Break_Adapter extends ModelAdapter<Break> {

  /**
   * Constructor that takes in the overall {@link com.raizlabs.android.dbflow.config.DatabaseDefinition}
   * so it can be referenced as necessary
   *
   * @param holder holder
   * @param databaseDefinition The overall database definition we reference
   */
  public Break_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Break> getModelClass() {
    return Break.class;
  }

  @Override
  public final String getTableName() {
    return "`Break`";
  }

  /**
   * Copies the row id the database assigned after an insert into the model, so later saves and
   * exists() see it as stored.
   */
  @Override
  public final void updateAutoIncrement(Break model, Number id) {
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Break model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return Break_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Break model) {
    // A null start or end becomes SQL NULL, not 0.
    if (model.start != null) {
      values.put(Break_Table.start.getCursorKey(), model.start);
    } else {
      values.putNull(Break_Table.start.getCursorKey());
    }

    if (model.end != null) {
      values.put(Break_Table.end.getCursorKey(), model.end);
    } else {
      values.putNull(Break_Table.end.getCursorKey());
    }

    values.put(Break_Table.type.getCursorKey(), model.type);

    // Only the attendance's id is written; the Attendance row itself is not saved here.
    if (model.attendance != null) {
      values.put(Break_Table.attendance_id.getCursorKey(), model.attendance.id);
    } else {
      values.putNull("`attendance_id`");
    }

    // Booleans are stored as 1 or 0; loadFromCursor treats only 1 as true.
    values.put(Break_Table.sync.getCursorKey(), model.sync ? 1 : 0);
    values.put(Break_Table.sync_end.getCursorKey(), model.sync_end ? 1 : 0); values.put(Break_Table.worker_id.getCursorKey(), model.workerId);

  }

  @Override
  public final void bindToContentValues(ContentValues values, Break model) {
    values.put(Break_Table.id.getCursorKey(), model.id);
    bindToInsertValues(values, model);
  }

  /**
   * Slots are offset by start: with 0, start goes to slot 1 and worker_id to slot 7, matching
   * getInsertStatementQuery; with 1, from bindToStatement, they move to slots 2 through 8 behind
   * id, matching getCompiledStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Break model, int start) {
    if (model.start != null) {
      statement.bindLong(1 + start, model.start);
    } else {
      statement.bindNull(1 + start);
    }

    if (model.end != null) {
      statement.bindLong(2 + start, model.end);
    } else {
      statement.bindNull(2 + start);
    }

    statement.bindLong(3 + start, model.type);

    if (model.attendance != null) {
      statement.bindLong(4 + start, model.attendance.id);
    } else {
      statement.bindNull(4 + start);
    }

    statement.bindLong(5 + start, model.sync ? 1L : 0L);
    statement.bindLong(6 + start, model.sync_end ? 1L : 0L); statement.bindLong(7 + start, model.workerId);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Break model) {
    // id takes slot 1, so the other columns are bound with an offset of 1.
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Break`(`start`,`end`,`type`,`attendance_id`,`sync`,`sync_end`,`worker_id`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Break`(`id`,`start`,`end`,`type`,`attendance_id`,`sync`,`sync_end`,`worker_id`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // UNIQUE(id) ON CONFLICT REPLACE makes an insert with an existing id replace that row, and the
    // foreign key cascades updates and deletes of an Attendance id to its breaks; the Attendance
    // table name is looked up through FlowManager on each call.
    return "CREATE TABLE IF NOT EXISTS `Break`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`start` INTEGER,`end` INTEGER,`type` INTEGER,`attendance_id` INTEGER,`sync` INTEGER,`sync_end` INTEGER,`worker_id` INTEGER, UNIQUE(`id`) ON CONFLICT REPLACE, FOREIGN KEY(`attendance_id`) REFERENCES "
        + FlowManager.getTableName(Attendance.class) + "(`id`) ON UPDATE CASCADE ON DELETE CASCADE);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, Break model) {
    // getColumnIndex gives -1 when the cursor lacks the column; a missing or NULL id becomes 0,
    // which exists() treats as not stored.
    int indexid = cursor.getColumnIndex("id");
    if (indexid != -1 && !cursor.isNull(indexid)) {
      model.id = cursor.getLong(indexid);
    } else {
      model.id = 0L;
    }

    int indexstart = cursor.getColumnIndex("start");
    if (indexstart != -1 && !cursor.isNull(indexstart)) {
      model.start = cursor.getLong(indexstart);
    } else {
      // Boxed fields keep null here, while the primitive fields below fall back to 0 or false.
      model.start = null;
    }

    int indexend = cursor.getColumnIndex("end");
    if (indexend != -1 && !cursor.isNull(indexend)) {
      model.end = cursor.getLong(indexend);
    } else {
      model.end = null;
    }

    int indextype = cursor.getColumnIndex("type");
    if (indextype != -1 && !cursor.isNull(indextype)) {
      model.type = cursor.getInt(indextype);
    } else {
      model.type = 0;
    }

    int indexattendance_id = cursor.getColumnIndex("attendance_id");
    if (indexattendance_id != -1 && !cursor.isNull(indexattendance_id)) {
      // Runs a separate select for each row loaded, so reading N breaks costs N extra queries; the
      // result is null if no Attendance has that id.
      model.attendance = new Select().from(Attendance.class).where()
    .and(Attendance_Table.id.eq(cursor.getLong(indexattendance_id)))
    .querySingle();
    }

    int indexsync = cursor.getColumnIndex("sync");
    if (indexsync != -1 && !cursor.isNull(indexsync)) {
      model.sync = cursor.getInt(indexsync) == 1;
    } else {
      model.sync = false;
    }

    int indexsync_end = cursor.getColumnIndex("sync_end");
    if (indexsync_end != -1 && !cursor.isNull(indexsync_end)) {
      model.sync_end = cursor.getInt(indexsync_end) == 1;
    } else {
      model.sync_end = false;
    }

    int indexworker_id = cursor.getColumnIndex("worker_id");
    if (indexworker_id != -1 && !cursor.isNull(indexworker_id)) {
      model.workerId = cursor.getLong(indexworker_id);
    } else {
      model.workerId = 0L;
    }

  }

  @Override
  public final boolean exists(Break model, DatabaseWrapper wrapper) {
    // An id of 0 or less returns false without querying; otherwise the rows with that id are
    // counted.
    return model.id > 0 && new Select(Method.count()).from(Break.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(Break model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(Break_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final Break newInstance() {
    return new Break();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return Break_Table.getProperty(name);
  }

}
