/*
 * Reply carrying status, message and a list of roster entries.
 */
package com.meltevel.lokitime.model;

public class Rosters {
    public String status;
    public String message;
    public Roster.List rosters;
}
