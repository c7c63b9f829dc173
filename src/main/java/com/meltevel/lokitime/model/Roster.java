/*
 * One roster entry assigns a user to a site on a date, with a type code and start and end times.
 * The org_* fields hold the values that hasChanged compares the current type and times against.
 */
package com.meltevel.lokitime.model;

import java.util.ArrayList;

public class Roster {
    public String id;
    public String user_id;
    public long date;
    public String site_id;
    public long start_time;
    public long end_time;
    public int type;
    public int org_type = -1;
    public long org_start_time;
    public long org_end_time;
    public int work_bank;
    public String action;
    /**
     * Transient, so Gson and Java serialization skip newId and updated.
     */
    public transient String newId;
    public transient boolean updated = false;

    public enum Actions {
        update,
        insert,
        delete
    }

    /**
     * Copies type, ids, date, times, action, newId and work_bank into r. The org_* fields of r
     * keep their own values, and a null r is ignored.
     */
    public void copyTo(Roster r) {
        if (r == null) return;
        r.type = this.type;
        r.id = this.id;
        r.site_id = this.site_id;
        r.user_id = this.user_id;
        r.date = this.date;
        r.start_time = this.start_time;
        r.end_time = this.end_time;
        r.action = this.action;
        r.newId = this.newId;
        r.work_bank = this.work_bank;
        this.updated = false;
    }

    public boolean isWorkBank() {
        return type == WORKBANK;
    }

    public boolean isFromWorkBank() {
        return org_type == WORKBANK;
    }

    /**
     * org_type starts at -1, which matches none of the type constants, so an entry whose org
     * values were never set reports a change.
     */
    public boolean hasChanged(){
        return this.org_type != this.type
                || this.start_time != this.org_start_time
                || this.end_time != this.org_end_time;
    }

    /**
     * A named, non-generic list type, so rosters can be declared as Roster.List.
     */
    public static class List extends ArrayList<Roster> {
    }

    public static final int VACATION = 0;
    public static final int SHIFT = 1;
    public static final int CUSTOMSHIFT = 4;
    public static final int BUSINESSTRIP = 5;
    public static final int REMOTEWORK = 6;
    public static final int SICKLEAVE = 7;
    public static final int WORKBANK = 8;
}
