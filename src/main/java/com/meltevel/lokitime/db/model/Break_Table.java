/*
 * Defines one column property per column of the `Break` table for building queries, and maps a
 * column name back to its property. getAllColumnProperties and getProperty cover the same eight
 * columns, and PROPERTY_CONVERTER only forwards to getProperty.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class Break_Table {
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return Break_Table.getProperty(name);
    }
  };

  public static final LongProperty id = new LongProperty(Break.class, "id");

  /**
   * start and end use the generic Property<Long> rather than LongProperty, matching the boxed
   * fields in Break that may be null.
   */
  public static final Property<Long> start = new Property<Long>(Break.class, "start");

  public static final Property<Long> end = new Property<Long>(Break.class, "end");

  public static final IntProperty type = new IntProperty(Break.class, "type");

  /**
   * Column holding the id of the Attendance a break belongs to; Break.getBreakByStart and getLast
   * filter on it.
   */
  public static final LongProperty attendance_id = new LongProperty(Break.class, "attendance_id");

  public static final Property<Boolean> sync = new Property<Boolean>(Break.class, "sync");

  public static final Property<Boolean> sync_end = new Property<Boolean>(Break.class, "sync_end");

  public static final LongProperty worker_id = new LongProperty(Break.class, "worker_id");

  public static final IProperty[] getAllColumnProperties() {
    // Builds a new array on each call, in the table's column order.
    return new IProperty[]{id,start,end,type,attendance_id,sync,sync_end,worker_id};
  }

  public static BaseProperty getProperty(String columnName) {
    // Wraps a bare name in backticks, so "start" and "`start`" both match the cases below; any
    // other name throws IllegalArgumentException.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`start`": {
        return start;
      }
      case "`end`": {
        return end;
      }
      case "`type`": {
        return type;
      }
      case "`attendance_id`": {
        return attendance_id;
      }
      case "`sync`": {
        return sync;
      }
      case "`sync_end`": {
        return sync_end;
      }
      case "`worker_id`": {
        return worker_id;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
