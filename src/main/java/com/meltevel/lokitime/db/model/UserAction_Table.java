/*
 * Declares a query property for each of the five `UserAction` columns and resolves a column name
 * to its property; PROPERTY_CONVERTER forwards to getProperty.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class UserAction_Table {
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return UserAction_Table.getProperty(name);
    }
  };

  /**
   * Auto-increment row id, used by getActionById and by the adapter's primary-key clause.
   */
  public static final LongProperty id = new LongProperty(UserAction.class, "id");

  public static final LongProperty localId = new LongProperty(UserAction.class, "localId");

  public static final IntProperty type = new IntProperty(UserAction.class, "type");

  public static final LongProperty referenceId = new LongProperty(UserAction.class, "referenceId");

  /**
   * sync is a Property<Boolean>; UserAction.getQueue filters on it with eq(false) while the
   * adapter stores it as 1 or 0.
   */
  public static final Property<Boolean> sync = new Property<Boolean>(UserAction.class, "sync");

  public static final IProperty[] getAllColumnProperties() {
    // Returns a fresh array on each call, ordered as the table's columns are.
    return new IProperty[]{id,localId,type,referenceId,sync};
  }

  public static BaseProperty getProperty(String columnName) {
    // Backtick-quotes an unquoted name so both forms match; any name outside these five columns
    // throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`localId`": {
        return localId;
      }
      case "`type`": {
        return type;
      }
      case "`referenceId`": {
        return referenceId;
      }
      case "`sync`": {
        return sync;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
