/*
 * Maps Attendance objects to and from the SQLite table Attendance for DBFlow: it supplies the
 * table's SQL, binds model fields to statements or ContentValues, and fills a model back from a
 * Cursor. The insert path binds every column except id so that SQLite assigns it, and
 * updateAutoIncrement then writes that id back into the model. The compiled path binds id first
 * and reuses the same insert binder shifted by one position. Values are placed by position, so
 * column order in the SQL strings, the binders and Attendance_Table must stay in step. Reading
 * resolves worker_id into a Worker with a second query.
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

public final class Attendance_Adapter extends ModelAdapter<Attendance> {

  /**
   * The holder argument is not used; only the database definition is passed to ModelAdapter.
   */
  public Attendance_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super( databaseDefinition);
  }

  @Override
  public final Class<Attendance> getModelClass() {
    return Attendance.class;
  }

  @Override
  public final String getTableName() {
    return "`Attendance`";
  }

  /**
   * Receives the key SQLite generated on insert. Storing it lets exists and
   * getPrimaryConditionClause target this row afterwards.
   */
  @Override
  public final void updateAutoIncrement(Attendance model, Number id) {
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Attendance model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return Attendance_Table.getAllColumnProperties();
  }

  /**
   * Leaves out id so that the AUTOINCREMENT column picks the value. Each nullable field is written
   * as an explicit NULL rather than skipped, and booleans are stored as 1 or 0.
   */
  @Override
  public final void bindToInsertValues(ContentValues contentValues, Attendance model) {
    contentValues.put(Attendance_Table.remoteId.getCursorKey(), model.remoteId);
    if (model.check_in != null) {
      contentValues.put(Attendance_Table.check_in.getCursorKey(), model.check_in);
    } else {
      contentValues.putNull(Attendance_Table.check_in.getCursorKey());
    }
    if (model.check_out != null) {
      contentValues.put(Attendance_Table.check_out.getCursorKey(), model.check_out);
    } else {
      contentValues.putNull(Attendance_Table.check_out.getCursorKey());
    }
    contentValues.put(Attendance_Table.from_roster.getCursorKey(), model.from_roster);
    contentValues.put(Attendance_Table.type.getCursorKey(), model.type);
    if (model.total_lunch != null) {
      contentValues.put(Attendance_Table.total_lunch.getCursorKey(), model.total_lunch);
    } else {
      contentValues.putNull(Attendance_Table.total_lunch.getCursorKey());
    }
    if (model.total_break_morning != null) {
      contentValues.put(Attendance_Table.total_break_morning.getCursorKey(), model.total_break_morning);
    } else {
      contentValues.putNull(Attendance_Table.total_break_morning.getCursorKey());
    }
    if (model.total_break_evening != null) {
      contentValues.put(Attendance_Table.total_break_evening.getCursorKey(), model.total_break_evening);
    } else {
      contentValues.putNull(Attendance_Table.total_break_evening.getCursorKey());
    }
    if (model.total_business_trip != null) {
      contentValues.put(Attendance_Table.total_business_trip.getCursorKey(), model.total_business_trip);
    } else {
      contentValues.putNull(Attendance_Table.total_business_trip.getCursorKey());
    }
    if (model.total_sick_leave != null) {
      contentValues.put(Attendance_Table.total_sick_leave.getCursorKey(), model.total_sick_leave);
    } else {
      contentValues.putNull(Attendance_Table.total_sick_leave.getCursorKey());
    }
    if (model.total_personal_time != null) {
      contentValues.put(Attendance_Table.total_personal_time.getCursorKey(), model.total_personal_time);
    } else {
      contentValues.putNull(Attendance_Table.total_personal_time.getCursorKey());
    }
    contentValues.put(Attendance_Table.sync.getCursorKey(), model.sync ? 1 : 0);
    contentValues.put(Attendance_Table.sync_checkout.getCursorKey(), model.sync_checkout ? 1 : 0);
    // Only the Worker's id is stored, as the foreign key. A model without a worker gets NULL here.
    if (model.worker != null) {
      contentValues.put(Attendance_Table.worker_id.getCursorKey(), model.worker.id);
    } else {
      contentValues.putNull("`worker_id`");
    }
    if (model.site_id != null) {
      contentValues.put(Attendance_Table.site_id.getCursorKey(), model.site_id);
    } else {
      contentValues.putNull(Attendance_Table.site_id.getCursorKey());
    }
    contentValues.put(Attendance_Table.as_extra.getCursorKey(), model.as_extra ? 1 : 0);
    contentValues.put(Attendance_Table.is_time_update.getCursorKey(), model.is_time_update ? 1 : 0);
    if (model.check_in_image != null) {
      contentValues.put(Attendance_Table.check_in_image.getCursorKey(), model.check_in_image);
    } else {
      contentValues.putNull(Attendance_Table.check_in_image.getCursorKey());
    }
    if (model.check_out_image != null) {
      contentValues.put(Attendance_Table.check_out_image.getCursorKey(), model.check_out_image);
    } else {
      contentValues.putNull(Attendance_Table.check_out_image.getCursorKey());
    }
  }

  /**
   * Puts id first and then every other column, so the map covers the whole row.
   */
  @Override
  public final void bindToContentValues(ContentValues contentValues, Attendance model) {
    contentValues.put(Attendance_Table.id.getCursorKey(), model.id);
    bindToInsertValues(contentValues, model);
  }

  /**
   * Positions run from start+1 to start+19 in the column order of getInsertStatementQuery. With
   * start 0, remoteId binds at 1 and check_out_image at 19.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Attendance model, int start) {
    statement.bindLong(start + 1, model.remoteId);
    if (model.check_in != null) {
      statement.bindLong(start + 2, model.check_in);
    } else {
      statement.bindNull(start + 2);
    }
    if (model.check_out != null) {
      statement.bindLong(start + 3, model.check_out);
    } else {
      statement.bindNull(start + 3);
    }
    statement.bindLong(start + 4, model.from_roster);
    statement.bindLong(start + 5, model.type);
    // total_lunch comes before the break columns here, matching the SQL column list rather than
    // the order of the Attendance constructor parameters.
    if (model.total_lunch != null) {
      statement.bindLong(start + 6, model.total_lunch);
    } else {
      statement.bindNull(start + 6);
    }
    if (model.total_break_morning != null) {
      statement.bindLong(start + 7, model.total_break_morning);
    } else {
      statement.bindNull(start + 7);
    }
    if (model.total_break_evening != null) {
      statement.bindLong(start + 8, model.total_break_evening);
    } else {
      statement.bindNull(start + 8);
    }
    if (model.total_business_trip != null) {
      statement.bindLong(start + 9, model.total_business_trip);
    } else {
      statement.bindNull(start + 9);
    }
    if (model.total_sick_leave != null) {
      statement.bindLong(start + 10, model.total_sick_leave);
    } else {
      statement.bindNull(start + 10);
    }
    if (model.total_personal_time != null) {
      statement.bindLong(start + 11, model.total_personal_time);
    } else {
      statement.bindNull(start + 11);
    }
    // Booleans are bound as 1 or 0, which loadFromCursor reads back by comparing with 1.
    statement.bindLong(start + 12, model.sync ? 1L : 0L);
    statement.bindLong(start + 13, model.sync_checkout ? 1L : 0L);
    if (model.worker != null) {
      statement.bindLong(start + 14, model.worker.id);
    } else {
      statement.bindNull(start + 14);
    }
    if (model.site_id != null) {
      statement.bindLong(start + 15, model.site_id);
    } else {
      statement.bindNull(start + 15);
    }
    statement.bindLong(start + 16, model.as_extra ? 1L : 0L);
    statement.bindLong(start + 17, model.is_time_update ? 1L : 0L);
    if (model.check_in_image != null) {
      statement.bindString(start + 18, model.check_in_image);
    } else {
      statement.bindNull(start + 18);
    }
    if (model.check_out_image != null) {
      statement.bindString(start + 19, model.check_out_image);
    } else {
      statement.bindNull(start + 19);
    }
  }

  /**
   * id takes position 1 and the shared binder runs with start 1. So remoteId lands at 2 and
   * check_out_image at 20, matching the 20 placeholders of getCompiledStatementQuery.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, Attendance model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Nineteen placeholders, one per column besides id. Their order is the order
    // bindToInsertStatement binds in.
    return "INSERT INTO `Attendance`(`remoteId`,`check_in`,`check_out`,`from_roster`,`type`,`total_lunch`,`total_break_morning`,`total_break_evening`,`total_business_trip`,`total_sick_leave`,`total_personal_time`,`sync`,`sync_checkout`,`worker_id`,`site_id`,`as_extra`,`is_time_update`,`check_in_image`,`check_out_image`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Same as the insert query with id prepended, giving twenty placeholders.
    return "INSERT INTO `Attendance`(`id`,`remoteId`,`check_in`,`check_out`,`from_roster`,`type`,`total_lunch`,`total_break_morning`,`total_break_evening`,`total_business_trip`,`total_sick_leave`,`total_personal_time`,`sync`,`sync_checkout`,`worker_id`,`site_id`,`as_extra`,`is_time_update`,`check_in_image`,`check_out_image`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // id is the AUTOINCREMENT primary key. The UNIQUE pair on id and remoteId uses ON CONFLICT
    // REPLACE, so an insert that clashes with an existing pair replaces that row instead of
    // failing. worker_id references the Worker table's id, and the CASCADE clauses carry updates
    // or deletions of a Worker to its attendance rows when SQLite enforces foreign keys.
    return "CREATE TABLE IF NOT EXISTS `Attendance`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`remoteId` INTEGER,`check_in` INTEGER,`check_out` INTEGER,`from_roster` INTEGER,`type` INTEGER,`total_lunch` INTEGER,`total_break_morning` INTEGER,`total_break_evening` INTEGER,`total_business_trip` INTEGER,`total_sick_leave` INTEGER,`total_personal_time` INTEGER,`sync` INTEGER,`sync_checkout` INTEGER,`worker_id` INTEGER,`site_id` INTEGER,`as_extra` INTEGER,`is_time_update` INTEGER,`check_in_image` TEXT,`check_out_image` TEXT, UNIQUE(`id`,`remoteId`) ON CONFLICT REPLACE, FOREIGN KEY(`worker_id`) REFERENCES " + FlowManager.getTableName(Worker.class) + "(`id`) ON UPDATE CASCADE ON DELETE CASCADE);";
  }

  /**
   * For each column, a missing column (index -1) or a NULL value gives the field's default: 0 or
   * false for primitives, null for boxed and String fields.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, Attendance model) {
    int index_id = cursor.getColumnIndex("id");
    if(index_id != -1 && !cursor.isNull(index_id)) {
      model.id = cursor.getLong(index_id);
    } else {
      model.id = 0;
    }

    int index_remoteId = cursor.getColumnIndex("remoteId");
    if(index_remoteId != -1 && !cursor.isNull(index_remoteId)) {
      model.remoteId = cursor.getLong(index_remoteId);
    } else {
      model.remoteId = 0;
    }

    int index_check_in = cursor.getColumnIndex("check_in");
    if(index_check_in != -1 && !cursor.isNull(index_check_in)) {
      model.check_in = cursor.getLong(index_check_in);
    } else {
      model.check_in = null;
    }

    int index_check_out = cursor.getColumnIndex("check_out");
    if(index_check_out != -1 && !cursor.isNull(index_check_out)) {
      model.check_out = cursor.getLong(index_check_out);
    } else {
      model.check_out = null;
    }

    int index_from_roster = cursor.getColumnIndex("from_roster");
    if(index_from_roster != -1 && !cursor.isNull(index_from_roster)) {
      model.from_roster = cursor.getInt(index_from_roster);
    } else {
      model.from_roster = 0;
    }

    int index_type = cursor.getColumnIndex("type");
    if(index_type != -1 && !cursor.isNull(index_type)) {
      model.type = cursor.getInt(index_type);
    } else {
      model.type = 0;
    }

    int index_total_lunch = cursor.getColumnIndex("total_lunch");
    if(index_total_lunch != -1 && !cursor.isNull(index_total_lunch)) {
      model.total_lunch = cursor.getLong(index_total_lunch);
    } else {
      model.total_lunch = null;
    }

    int index_total_break_morning = cursor.getColumnIndex("total_break_morning");
    if(index_total_break_morning != -1 && !cursor.isNull(index_total_break_morning)) {
      model.total_break_morning = cursor.getLong(index_total_break_morning);
    } else {
      model.total_break_morning = null;
    }

    int index_total_break_evening = cursor.getColumnIndex("total_break_evening");
    if(index_total_break_evening != -1 && !cursor.isNull(index_total_break_evening)) {
      model.total_break_evening = cursor.getLong(index_total_break_evening);
    } else {
      model.total_break_evening = null;
    }

    int index_total_business_trip = cursor.getColumnIndex("total_business_trip");
    if(index_total_business_trip != -1 && !cursor.isNull(index_total_business_trip)) {
      model.total_business_trip = cursor.getLong(index_total_business_trip);
    } else {
      model.total_business_trip = null;
    }

    int index_total_sick_leave = cursor.getColumnIndex("total_sick_leave");
    if(index_total_sick_leave != -1 && !cursor.isNull(index_total_sick_leave)) {
      model.total_sick_leave = cursor.getLong(index_total_sick_leave);
    } else {
      model.total_sick_leave = null;
    }

    int index_total_personal_time = cursor.getColumnIndex("total_personal_time");
    if(index_total_personal_time != -1 && !cursor.isNull(index_total_personal_time)) {
      model.total_personal_time = cursor.getLong(index_total_personal_time);
    } else {
      model.total_personal_time = null;
    }

    int index_sync = cursor.getColumnIndex("sync");
    if(index_sync != -1 && !cursor.isNull(index_sync)) {
      // Any stored value other than exactly 1 reads as false.
      model.sync = cursor.getInt(index_sync) == 1;
    } else {
      model.sync = false;
    }

    int index_sync_checkout = cursor.getColumnIndex("sync_checkout");
    if(index_sync_checkout != -1 && !cursor.isNull(index_sync_checkout)) {
      model.sync_checkout = cursor.getInt(index_sync_checkout) == 1;
    } else {
      model.sync_checkout = false;
    }

    // Loads the Worker with one extra query per row. When worker_id is absent or NULL there is no
    // else branch, so model.worker keeps whatever value it had before.
    int index_worker_id = cursor.getColumnIndex("worker_id");
    if(index_worker_id != -1 && !cursor.isNull(index_worker_id)) {
      model.worker = new Select().from(Worker.class).where()
      .and(Worker_Table.id.eq(cursor.getLong(index_worker_id)))
      .querySingle();
    }

    int index_site_id = cursor.getColumnIndex("site_id");
    if(index_site_id != -1 && !cursor.isNull(index_site_id)) {
      model.site_id = cursor.getLong(index_site_id);
    } else {
      model.site_id = null;
    }

    int index_as_extra = cursor.getColumnIndex("as_extra");
    if(index_as_extra != -1 && !cursor.isNull(index_as_extra)) {
      model.as_extra = cursor.getInt(index_as_extra) == 1;
    } else {
      model.as_extra = false;
    }

    int index_is_time_update = cursor.getColumnIndex("is_time_update");
    if(index_is_time_update != -1 && !cursor.isNull(index_is_time_update)) {
      model.is_time_update = cursor.getInt(index_is_time_update) == 1;
    } else {
      model.is_time_update = false;
    }

    int index_check_in_image = cursor.getColumnIndex("check_in_image");
    if(index_check_in_image != -1 && !cursor.isNull(index_check_in_image)) {
      model.check_in_image = cursor.getString(index_check_in_image);
    } else {
      model.check_in_image = null;
    }

    int index_check_out_image = cursor.getColumnIndex("check_out_image");
    if(index_check_out_image != -1 && !cursor.isNull(index_check_out_image)) {
      model.check_out_image = cursor.getString(index_check_out_image);
    } else {
      model.check_out_image = null;
    }
  }

  /**
   * An id of 0 or less returns false without running the count query. This covers a model never
   * inserted, or one read from a cursor without an id column.
   */
  @Override
  public final boolean exists(Attendance model, DatabaseWrapper wrapper) {
    return model.id > 0 && new Select(Method.count()).from(Attendance.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  /**
   * Row identity here is the local id alone; remoteId takes no part in this clause.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(Attendance model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(Attendance_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final Attendance newInstance() {
    return new Attendance();
  }

  /**
   * Delegates to Attendance_Table.getProperty, which throws for unknown column names.
   */
  @Override
  public final BaseProperty getProperty(String columnName) {
    return Attendance_Table.getProperty(columnName);
  }
}
