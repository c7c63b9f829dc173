/*
 * Reply to a check event; time and both attendance times are nullable Longs, so absent values stay
 * null rather than 0.
 */
package com.meltevel.lokitime.model;

public class EventStatus {
    public String status;
    public String message;
    public long id;
    public boolean result;
    public String check_in;
    public String check_out;
    public Long time;
    public RemoteAttendance attendance;

    public static class RemoteAttendance {
        public short type;
        public short from_roster;
        public String id;
        public Long check_out;
        public Long check_in;
    }

}
