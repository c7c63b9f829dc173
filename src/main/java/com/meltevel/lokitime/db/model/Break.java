/*
 * Holds one break record and the lookup queries over the Break table; rows are written and read
 * through Break_Adapter, and each query returns a single Break or null when nothing matches.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class Break extends BaseModel {

    long id;

    /**
     * Boxed so a missing time is stored as SQL NULL rather than 0; the adapter binds null for
     * either field when it is null.
     */
    public Long start;

    public Long end;

    public int type;

    public Attendance attendance;

    public boolean sync;

    public boolean sync_end;

    public long workerId;

    public Break(){

    }

    /**
     * Leaves attendance null, so call associateAttendance before saving or the attendance_id
     * column is written as NULL.
     */
    public Break(long start, long end, int type, boolean sync, boolean sync_end, long workerId) {
        this.start = start; this.end = end; this.type = type; this.sync = sync; this.sync_end = sync_end; this.workerId = workerId;
    }

    public static Break getBreakByID(long break_id) {
        return new Select().from(Break.class)
                .where(Break_Table.id.eq(break_id))
                .querySingle();
    }

    public static Break getBreakByStart(Attendance a, long start, int type) {
        return new Select().from(Break.class)
                .where(Break_Table.attendance_id.eq(a.getId()),
                        Break_Table.start.eq(start),
                        Break_Table.type.eq(type))
                .querySingle();
    }

    // Latest break of the given type whose end is still 0
    public static Break getLast(Attendance a, int type) {
        // Matches end = 0 only; a break whose end is NULL does not count as open here.
        return new Select().from(Break.class)
                .where(Break_Table.attendance_id.eq(a.getId()),
                        Break_Table.type.eq(type),
                        Break_Table.end.eq(0L))
                .orderBy(OrderBy.fromString("start desc"))
                .querySingle();
    }

    public void associateAttendance(Attendance a) {
        this.attendance = a;
    }

    public long getId() {
        return this.id;
    }
}
