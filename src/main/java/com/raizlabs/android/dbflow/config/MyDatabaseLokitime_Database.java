/*
 * Describes the Lokitime database to DBFlow: which model classes it holds, how each maps to a
 * table name and an adapter, and the fixed settings DBFlow reads for it. The constructor registers
 * each of the four models with the shared holder, so lookups by model class resolve to this
 * definition. The overridden getters only return constants, with the name and version taken from
 * MyDatabase.
 */
package com.raizlabs.android.dbflow.config;

import com.meltevel.lokitime.db.model.Attendance;
import com.meltevel.lokitime.db.model.Attendance_Adapter;
import com.meltevel.lokitime.db.model.Break;
import com.meltevel.lokitime.db.model.Break_Adapter;
import com.meltevel.lokitime.db.model.MyDatabase;
import com.meltevel.lokitime.db.model.UserAction;
import com.meltevel.lokitime.db.model.UserAction_Adapter;
import com.meltevel.lokitime.db.model.Worker;
import com.meltevel.lokitime.db.model.Worker_Adapter;

/**
 * Registers the tables, models and model adapters of the Lokitime database.
 * See {@link com.raizlabs.android.dbflow.config.DatabaseDefinition}.
 */
public final class MyDatabaseLokitime_Database extends DatabaseDefinition {

  /**
   * Each model is entered with the holder and in three collections of this definition: the model
   * list, the map keyed by table name string, and the adapter map, whose adapters receive both the
   * holder and this definition.
   */
  public MyDatabaseLokitime_Database(DatabaseHolder holder) {
    holder.putDatabaseForTable(Worker.class, this);
    holder.putDatabaseForTable(UserAction.class, this);
    holder.putDatabaseForTable(Attendance.class, this);
    holder.putDatabaseForTable(Break.class, this);
    models.add(Worker.class);
    modelTableNames.put("Worker", Worker.class);
    modelAdapters.put(Worker.class, new Worker_Adapter(holder, this));
    models.add(UserAction.class);
    modelTableNames.put("UserAction", UserAction.class);
    modelAdapters.put(UserAction.class, new UserAction_Adapter(holder, this));
    models.add(Attendance.class);
    modelTableNames.put("Attendance", Attendance.class);
    modelAdapters.put(Attendance.class, new Attendance_Adapter(holder, this));
    models.add(Break.class);
    modelTableNames.put("Break", Break.class);
    modelAdapters.put(Break.class, new Break_Adapter(holder, this));
  }

  @Override
  public final Class getAssociatedDatabaseClassFile() {
    return MyDatabase.class;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return true;
  }

  @Override
  public final boolean isInMemory() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final int getDatabaseVersion() {
    return MyDatabase.VERSION;
  }

  @Override
  public final String getDatabaseName() {
    return MyDatabase.NAME;
  }
}
