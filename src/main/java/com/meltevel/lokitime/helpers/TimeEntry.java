package com.meltevel.lokitime.helpers;

/**
 * A duration split into days, hours and minutes; sign is true for a negative duration.
 */
public class TimeEntry {
    private boolean sign = false;
    private long days;
    private long hours;
    private long minutes;

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public long getDays() {
        return days;
    }

    public void setDays(long days) {
        this.days = days;
    }

    public long getHours() {
        return hours;
    }

    public void setHours(long hours) {
        this.hours = hours;
    }

    public long getMinutes() {
        return minutes;
    }

    public void setMinutes(long minutes) {
        this.minutes = minutes;
    }
}
