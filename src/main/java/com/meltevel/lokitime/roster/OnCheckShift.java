/*
 * Declares a boolean check of a worker's shift from start to end with a meal break.
 */
package com.meltevel.lokitime.roster;

public interface OnCheckShift {
    public boolean checkShift(String workerId, long start, long end, int mealbreak);
}
