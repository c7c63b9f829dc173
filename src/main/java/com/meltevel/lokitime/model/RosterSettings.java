/*
 * Settings reply listing roster groups and roster users. Each group holds its holidays and shift
 * definitions, and each user refers to a group through group_id. Shift times, hour limits and day
 * flags are all kept as strings, with no parsing here.
 */
package com.meltevel.lokitime.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;

public class RosterSettings {
    public String status;
    public List<RosterGroup> roster_groups;
    public List<RosterUser> roster_users;


    public static class RosterGroup {
        public String id;
        public String title;
        public String weekly_hours;
        public List<RosterHoliday> holidays;
        public List<RosterShift> shifts;

        /**
         * Captures the generic type HashSet<RosterGroup>, which type erasure would otherwise lose,
         * so Gson can read or write a set of groups.
         */
        public static final Type SET_TYPE = new TypeToken<HashSet<RosterGroup>>() {
        }.getType();

        /**
         * Returns the title, so a group appears by name wherever its string form is used.
         */
        @Override
        public String toString() {
            return title;
        }
    }


    public static class RosterUser {
        public String id;
        public String group_id;
        public String user_name;
        public String first_name;
        public String last_name;
        /**
         * An int here, while the Workbank reply holds long values.
         */
        public int work_bank;
    }


    public static class RosterHoliday {
        public String DATE;
        public long begin;
        public long end;
        public String title;
    }


    /**
     * Each weekday has a start string, an end string and an is_*_on flag string. The upper-case
     * DATE and TYPE names must match the incoming keys exactly.
     */
    public static class RosterShift {
        public String shift_start;
        public String shift_end;
        public String title;
        public String TYPE;
        public String max_working_hour_per_day;
        public String max_working_hour_per_week;

        public String monday_start;
        public String monday_end;
        public String tuesday_start;
        public String tuesday_end;
        public String wednesday_start;
        public String wednesday_end;
        public String thursday_start;
        public String thursday_end;
        public String friday_start;
        public String friday_end;
        public String saturday_start;
        public String saturday_end;
        public String sunday_start;
        public String sunday_end;

        public String is_monday_on;
        public String is_tuesday_on;
        public String is_wednesday_on;
        public String is_thursday_on;
        public String is_friday_on;
        public String is_saturday_on;
        public String is_sunday_on;
    }
}
