/*
 * Reply carrying result and status text, a message and a list of Week records.
 */
package com.meltevel.lokitime.model;

import java.util.ArrayList;

public class RosterEventStatus {
    public String result;
    public String status;
    public String message;
    public ArrayList<Week> weeks;
}
