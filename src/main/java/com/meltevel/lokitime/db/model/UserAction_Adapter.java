/*
 * Translates between UserAction objects and rows of the `UserAction` table. Writes bind localId,
 * type, referenceId and sync in that order, and the full form puts id in front; reads look each
 * column up by name and fall back to 0 or false. All fields are primitives, so no column is
 * written as NULL. The INSERT strings and bind methods must keep the same column order.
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

public final class UserAction_Adapter extends ModelAdapter<UserAction> {

  /**
   * Constructor that takes in the overall {@link com.raizlabs.android.dbflow.config.DatabaseDefinition}
   * so it can be referenced as necessary
   *
   * @param holder holder
   * @param databaseDefinition The overall database definition we reference
   */
  public UserAction_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<UserAction> getModelClass() {
    return UserAction.class;
  }

  @Override
  public final String getTableName() {
    return "`UserAction`";
  }

  @Override
  public final void updateAutoIncrement(UserAction model, Number id) {
    // Writes the id the database assigned back into the model after an insert.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(UserAction model) {
    return model.id;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return UserAction_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, UserAction model) {
    values.put(UserAction_Table.localId.getCursorKey(), model.localId);
    values.put(UserAction_Table.type.getCursorKey(), model.type);
    values.put(UserAction_Table.referenceId.getCursorKey(), model.referenceId);
    // sync is stored as 1 or 0; loadFromCursor reads only 1 as true.
    values.put(UserAction_Table.sync.getCursorKey(), model.sync ? 1 : 0);
  }

  @Override
  public final void bindToContentValues(ContentValues values, UserAction model) {
    // Same as bindToInsertValues plus id, which the insert form leaves for the database to assign.
    values.put(UserAction_Table.id.getCursorKey(), model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, UserAction model, int start) {
    // With start 0 the columns fill slots 1 to 4 for getInsertStatementQuery; bindToStatement
    // passes 1, moving them to slots 2 to 5 behind id.
    statement.bindLong(1 + start, model.localId);
    statement.bindLong(2 + start, model.type);
    statement.bindLong(3 + start, model.referenceId);
    statement.bindLong(4 + start, model.sync ? 1L : 0L);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, UserAction model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `UserAction`(`localId`,`type`,`referenceId`,`sync`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `UserAction`(`id`,`localId`,`type`,`referenceId`,`sync`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The UNIQUE(id, localId) constraint only conflicts when both values repeat together, and then
    // the new row replaces the old one.
    return "CREATE TABLE IF NOT EXISTS `UserAction`(`id` INTEGER PRIMARY KEY AUTOINCREMENT,`localId` INTEGER,`type` INTEGER,`referenceId` INTEGER,`sync` INTEGER, UNIQUE(`id`,`localId`) ON CONFLICT REPLACE);";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, UserAction model) {
    int indexid = cursor.getColumnIndex("id");
    if (indexid != -1 && !cursor.isNull(indexid)) {
      // A missing or NULL id reads as 0, which exists() treats as not stored.
      model.id = cursor.getLong(indexid);
    } else {
      model.id = 0L;
    }

    int indexlocalId = cursor.getColumnIndex("localId");
    if (indexlocalId != -1 && !cursor.isNull(indexlocalId)) {
      // Columns absent from the cursor, where getColumnIndex gives -1, keep the 0 default instead
      // of throwing.
      model.localId = cursor.getLong(indexlocalId);
    } else {
      model.localId = 0L;
    }

    int indextype = cursor.getColumnIndex("type");
    if (indextype != -1 && !cursor.isNull(indextype)) {
      model.type = cursor.getInt(indextype);
    } else {
      model.type = 0;
    }

    int indexreferenceId = cursor.getColumnIndex("referenceId");
    if (indexreferenceId != -1 && !cursor.isNull(indexreferenceId)) {
      model.referenceId = cursor.getLong(indexreferenceId);
    } else {
      model.referenceId = 0L;
    }

    int indexsync = cursor.getColumnIndex("sync");
    if (indexsync != -1 && !cursor.isNull(indexsync)) {
      // Any stored value other than 1 reads as false.
      model.sync = cursor.getInt(indexsync) == 1;
    } else {
      model.sync = false;
    }

  }

  @Override
  public final boolean exists(UserAction model, DatabaseWrapper wrapper) {
    // Skips the count query when id is 0 or below, so unsaved actions report false at once.
    return model.id > 0 && new Select(Method.count()).from(UserAction.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(UserAction model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Rows are identified by id alone, even though the unique constraint also includes localId.
    clause.and(UserAction_Table.id.eq(model.id));
    return clause;
  }

  @Override
  public final UserAction newInstance() {
    return new UserAction();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return UserAction_Table.getProperty(name);
  }

}
