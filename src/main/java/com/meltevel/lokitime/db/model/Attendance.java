/*
 * Holds one attendance row as a DBFlow model whose public fields Attendance_Adapter writes and
 * reads column by column, using the column handles in Attendance_Table. Callers build or refresh a
 * row through the constructor or update, link it to a Worker with associateWorker, and inherit
 * persistence methods from BaseModel. The static finders query by worker and site, by server id or
 * by local row id. The local id is set only by the adapter, after an insert or when loading from a
 * cursor.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class Attendance extends BaseModel{

    /**
     * Local autoincrement key. It stays 0 until the adapter writes back the generated id or loads
     * it from a cursor, and neither constructor sets it.
     */
    long id;

    public long remoteId;

    /**
     * Boxed so the column can hold NULL. The constructor and update always store a value here,
     * because their parameters are primitive.
     */
    public Long check_in;

    public Long check_out;

    public int from_roster;

    public int type;

    public Long total_lunch;

    public Long total_break_morning;

    public Long total_break_evening;

    public Long total_business_trip;

    public Long total_sick_leave;

    public Long total_personal_time;

    public boolean sync;

    public boolean sync_checkout;

    /**
     * Stored as worker_id, the Worker's id, rather than as an embedded row. It is set through
     * associateWorker, not by the constructor.
     */
    public Worker worker;

    public Long site_id;

    public boolean as_extra = false;

    public boolean is_time_update = false;

    public String check_in_image;

    public String check_out_image;

    public Attendance() {}

    /**
     * The id parameter becomes remoteId, not the local key. Worker, as_extra, is_time_update and
     * the two image paths keep their defaults.
     */
    public Attendance(long id, long check_in,
                      long check_out, int from_roster, int type, long total_break_morning, long total_break_evening,
                      long total_lunch, long total_business_trip, long total_personal_time, long total_sick_leave, boolean sync, boolean sync_checkout, long site_id) {
        this.remoteId = id;
        this.check_in = check_in;
        this.check_out = check_out;
        this.from_roster = from_roster;
        this.type = type;
        this.total_break_morning = total_break_morning;
        this.total_break_evening = total_break_evening;
        this.total_lunch = total_lunch;
        this.total_business_trip = total_business_trip;
        this.total_personal_time = total_personal_time;
        this.total_sick_leave = total_sick_leave;
        this.sync = sync;
        this.sync_checkout = sync_checkout;
        this.site_id = site_id;
    }

    public void associateWorker(Worker w) {
        this.worker = w;
    }

    /**
     * Overwrites the same values as the constructor except sync and sync_checkout, which keep
     * their current state. The worker and the local id are also left untouched.
     */
    public void update(long id, long check_in,
                       long check_out, int from_roster, int type, long total_break_morning, long total_break_evening,
                       long total_lunch, long total_business_trip, long total_personal_time, long total_sick_leave,
                       long site_id) {
        this.remoteId = id;
        this.check_in = check_in;
        this.check_out = check_out;
        this.from_roster = from_roster;
        this.type = type;
        this.total_break_morning = total_break_morning;
        this.total_break_evening = total_break_evening;
        this.total_lunch = total_lunch;
        this.total_business_trip = total_business_trip;
        this.total_personal_time = total_personal_time;
        this.total_sick_leave = total_sick_leave;
        this.site_id = site_id;
    }

    /**
     * Returns this worker's row at this site with the largest remoteId. For example, remoteIds 5,
     * 9 and 7 yield the row with 9. w must be non-null because its id is read.
     */
    public static Attendance getLast(Worker w, long site_id) {
        return new Select().from(Attendance.class)
                .where(Attendance_Table.worker_id.eq(w.getId()), Attendance_Table.site_id.eq(site_id))
                .orderBy(OrderBy.fromString("remoteId desc"))
                .querySingle();
    }

    /**
     * Matches on the server id with no ordering. If several local rows share a remoteId, the
     * result is whichever one the query yields first.
     */
    public static Attendance getByRemoteId(long remoteId) {
        return new Select().from(Attendance.class)
                .where(Attendance_Table.remoteId.eq(remoteId))
                .querySingle();
    }

    /**
     * Looks up by the local autoincrement key, not by remoteId.
     */
    public static Attendance getAttendanceByID(long id) {
        return new Select().from(Attendance.class)
                .where(Attendance_Table.id.eq(id))
                .querySingle();
    }

    public long getId() {
        return id;
    }
}
