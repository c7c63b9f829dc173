/*
 * Holds the typed column properties of the `Worker` table, which are used to build queries and to
 * key the values that Worker_Adapter binds. It also maps a column name back to its property.
 * PROPERTY_CONVERTER exposes that same name lookup to content provider code.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class Worker_Table {
  /**
   * Delegates to getProperty, so an unknown name throws IllegalArgumentException here as well.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
     @Override
     public IProperty fromName(String name) {
        return Worker_Table.getProperty(name);
     }
  };
  public static final LongProperty id = new LongProperty(Worker.class, "id");

  public static final LongProperty workerId = new LongProperty(Worker.class, "workerId");

  public static final Property<String> firstName = new Property<>(Worker.class, "firstName");

  public static final Property<String> lastName = new Property<>(Worker.class, "lastName");

  public static final IntProperty isBreak = new IntProperty(Worker.class, "isBreak");

  public static final Property<String> pin = new Property<>(Worker.class, "pin");

  public static final Property<String> card_number = new Property<>(Worker.class, "card_number");

  public static final Property<String> user_name = new Property<>(Worker.class, "user_name");

  public static final IProperty[] getAllColumnProperties() {
    // A new array is built on each call, in the same column order as getCompiledStatementQuery, so
    // changing the returned array affects no other caller.
    return new IProperty[]{id,workerId,firstName,lastName,isBreak,pin,card_number,user_name};
  }

  public static BaseProperty getProperty(String columnName) {
    // The case labels are backtick-quoted, so the name is quoted first; this lets both id and `id`
    // resolve to the same property.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`id`": {
        return id;
      }
      case "`workerId`": {
        return workerId;
      }
      case "`firstName`": {
        return firstName;
      }
      case "`lastName`": {
        return lastName;
      }
      case "`isBreak`": {
        return isBreak;
      }
      case "`pin`": {
        return pin;
      }
      case "`card_number`": {
        return card_number;
      }
      case "`user_name`": {
        return user_name;
      }
      default:
        // Any name that is not one of the eight columns, including null-like or misspelled input,
        // ends up here.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
