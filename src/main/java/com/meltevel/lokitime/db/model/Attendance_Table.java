/*
 * Declares one typed column handle per Attendance column for building DBFlow queries, and resolves
 * a column name back to its handle. Boxed model fields get generic Property types, and primitive
 * ones get LongProperty or IntProperty. worker_id is a LongProperty holding the Worker's id rather
 * than a Worker. getAllColumnProperties and getProperty cover the same twenty columns that the
 * adapter's SQL uses.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class Attendance_Table {

  /**
   * Lets callers that work by name resolve a column through getProperty, so an unknown name throws
   * the same IllegalArgumentException.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    public IProperty fromName(String name) {
      return Attendance_Table.getProperty(name);
    }
  };

  /**
   * Local key column, filtered on by Attendance.getAttendanceByID and by the adapter's primary
   * clause.
   */
  public static final LongProperty id = new LongProperty(Attendance.class, "id");

  public static final LongProperty remoteId = new LongProperty(Attendance.class, "remoteId");

  public static final Property<Long> check_in = new Property<Long>(Attendance.class, "check_in");

  public static final Property<Long> check_out = new Property<Long>(Attendance.class, "check_out");

  public static final IntProperty from_roster = new IntProperty(Attendance.class, "from_roster");

  public static final IntProperty type = new IntProperty(Attendance.class, "type");

  public static final Property<Long> total_lunch = new Property<Long>(Attendance.class, "total_lunch");

  public static final Property<Long> total_break_morning = new Property<Long>(Attendance.class, "total_break_morning");

  public static final Property<Long> total_break_evening = new Property<Long>(Attendance.class, "total_break_evening");

  public static final Property<Long> total_business_trip = new Property<Long>(Attendance.class, "total_business_trip");

  public static final Property<Long> total_sick_leave = new Property<Long>(Attendance.class, "total_sick_leave");

  public static final Property<Long> total_personal_time = new Property<Long>(Attendance.class, "total_personal_time");

  public static final Property<Boolean> sync = new Property<Boolean>(Attendance.class, "sync");

  public static final Property<Boolean> sync_checkout = new Property<Boolean>(Attendance.class, "sync_checkout");

  /**
   * Foreign-key column. The model holds a Worker object, and Attendance.getLast compares this
   * column with that worker's id.
   */
  public static final LongProperty worker_id = new LongProperty(Attendance.class, "worker_id");

  public static final Property<Long> site_id = new Property<Long>(Attendance.class, "site_id");

  public static final Property<Boolean> as_extra = new Property<Boolean>(Attendance.class, "as_extra");

  public static final Property<Boolean> is_time_update = new Property<Boolean>(Attendance.class, "is_time_update");

  public static final Property<String> check_in_image = new Property<String>(Attendance.class, "check_in_image");

  public static final Property<String> check_out_image = new Property<String>(Attendance.class, "check_out_image");

  /**
   * Builds a new array on every call, in the same column order as the compiled insert query,
   * starting with id.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{id,remoteId,check_in,check_out,from_roster,type,total_lunch,total_break_morning,total_break_evening,total_business_trip,total_sick_leave,total_personal_time,sync,sync_checkout,worker_id,site_id,as_extra,is_time_update,check_in_image,check_out_image};
  }

  public static BaseProperty getProperty(String columnName) {
    // Wraps the name in backticks when they are missing, so both remoteId and `remoteId` reach the
    // same case below.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    // Matching is exact on the quoted name. For example, check_in resolves to the check_in handle,
    // while a differently cased name falls through to default.
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`remoteId`": {
        return remoteId;
      }
      case "`check_in`": {
        return check_in;
      }
      case "`check_out`": {
        return check_out;
      }
      case "`from_roster`": {
        return from_roster;
      }
      case "`type`": {
        return type;
      }
      case "`total_lunch`": {
        return total_lunch;
      }
      case "`total_break_morning`": {
        return total_break_morning;
      }
      case "`total_break_evening`": {
        return total_break_evening;
      }
      case "`total_business_trip`": {
        return total_business_trip;
      }
      case "`total_sick_leave`": {
        return total_sick_leave;
      }
      case "`total_personal_time`": {
        return total_personal_time;
      }
      case "`sync`": {
        return sync;
      }
      case "`sync_checkout`": {
        return sync_checkout;
      }
      case "`worker_id`": {
        return worker_id;
      }
      case "`site_id`": {
        return site_id;
      }
      case "`as_extra`": {
        return as_extra;
      }
      case "`is_time_update`": {
        return is_time_update;
      }
      case "`check_in_image`": {
        return check_in_image;
      }
      case "`check_out_image`": {
        return check_out_image;
      }
      // Any name outside the twenty columns throws rather than returning null.
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
