/*
 * Holds one worker's attendance record: identity and name strings, paired start and end values for
 * check-in, lunch, morning and evening breaks, business trips, sick leave and personal time, plus
 * a total for each category. The public fields are mapped to JSON by Gson and carried across
 * Android components by Worker$$Parcelable, which reads and writes each field directly. The helper
 * methods read the same fields. The total getters turn null into 0, and hasCheckedIn and isOnBreak
 * treat a null or 0 value as not set.
 */
package com.meltevel.lokitime.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class Worker {

    public String id;
    public String first_name;
    public String last_name;
    public String user_name;
    public String attendance_id;
    public String card_number;
    public Long check_in;
    public Long check_out;
    public Long lunch_start;
    public Long lunch_end;
    public Long break_morning_start;
    public Long break_morning_end;
    public Long break_evening_start;
    public Long break_evening_end;
    public Long business_trip_start;
    public Long business_trip_end;
    public Long sick_leave_start;
    public Long sick_leave_end;
    public Long personal_time_start;
    public Long personal_time_end;
    /**
     * Primitive, so it defaults to false and can never be null, unlike the boxed fields.
     */
    public boolean isBusy = false;
    public Long total_break_morning;
    public Long total_break_evening;
    public Long total_lunch;
    public Long total_business_trip;
    public Long total_sick_leave;
    public Long total_personal_time;
    /**
     * Gson maps this field to the JSON key "breaks".
     */
    @SerializedName("breaks")
    public Integer isBreak;
    public int type;
    public int from_roster;
    public String pin;

    /**
     * Copies every field from data, overwriting this object's values even where data holds null; a
     * null data throws NullPointerException. Strings and boxed numbers are shared by reference.
     */
    public void updateFrom(Worker data) {
        id = data.id;
        user_name = data.user_name;
        first_name = data.first_name;
        last_name = data.last_name;
        attendance_id = data.attendance_id;
        check_in = data.check_in;
        check_out = data.check_out;
        lunch_start = data.lunch_start;
        lunch_end = data.lunch_end;
        break_morning_start = data.break_morning_start;
        break_morning_end = data.break_morning_end;
        break_evening_start = data.break_evening_start;
        break_evening_end = data.break_evening_end;
        business_trip_start = data.business_trip_start;
        business_trip_end = data.business_trip_end;
        sick_leave_start = data.sick_leave_start;
        sick_leave_end = data.sick_leave_end;
        personal_time_start = data.personal_time_start;
        personal_time_end = data.personal_time_end;
        isBusy = data.isBusy;
        card_number = data.card_number;
        total_break_morning = data.total_break_morning;
        total_break_evening = data.total_break_evening;
        total_lunch = data.total_lunch;
        total_business_trip = data.total_business_trip;
        total_sick_leave = data.total_sick_leave;
        total_personal_time = data.total_personal_time;
        isBreak = data.isBreak;
        type = data.type;
        from_roster = data.from_roster;
        pin = data.pin;
    }
    /**
     * Unboxes the stored total and treats null as 0; the other total getters follow the same rule.
     */
    public long getTotalLunch() {
        return total_lunch == null ? 0 : total_lunch;
    }
    public long getTotalMorning() {
        return total_break_morning == null ? 0 : total_break_morning;
    }
    public long getTotalEvening() {
        return total_break_evening == null ? 0 : total_break_evening;
    }
    public long getTotalSickLeave() {
        return total_sick_leave == null ? 0 : total_sick_leave;
    }
    public long getTotalBussinessTrip() {
        return total_business_trip == null ? 0 : total_business_trip;
    }
    public long getTotalPersonalTime() {
        return total_personal_time == null ? 0 : total_personal_time;
    }
    /**
     * Joins first and last name with one space, skipping a part that is null or blank; non-blank
     * parts are kept untrimmed. Example: "Ann" and "Lee" give "Ann Lee", "  " and "Lee" give
     * "Lee", and two missing parts give "".
     */
    public String getName() {
        String name = "";
        if (first_name != null && first_name.trim().length() > 0) {
            name = first_name;
        }
        if (last_name != null && last_name.trim().length() > 0) {
            if (name.length() > 0)
                name += " ";
            name += last_name;
        }
        return name;
    }
    /**
     * True only while check_in is positive and check_out is null or 0. Comparing a Long with the
     * int literal 0 unboxes it, so this is a numeric test. Example: check_in 5 with check_out 0
     * gives true; check_out 7 gives false.
     */
    public boolean hasCheckedIn(){
        return (check_in != null && check_in > 0) && (check_out == null || check_out == 0);
    }
    /**
     * True if any of five pairs (morning break, evening break, lunch, personal time, business
     * trip) has a positive start and an end that is null or 0. && binds tighter than ||, so each
     * pair is tested as a unit. The sick leave pair is not checked here.
     */
    public boolean isOnBreak(){
        return (break_morning_start != null && break_morning_start > 0) && (break_morning_end == null || break_morning_end == 0)
                || (break_evening_start != null && break_evening_start > 0) && (break_evening_end == null || break_evening_end == 0)
                || (lunch_start != null && lunch_start > 0) && (lunch_end == null || lunch_end == 0)
                || (personal_time_start != null && personal_time_start > 0) && (personal_time_end == null || personal_time_end == 0)
                || (business_trip_start != null && business_trip_start > 0) && (business_trip_end == null || business_trip_end == 0);
    }
}
