/*
 * Pairs a worker with that worker's roster entries; the no-argument constructor leaves worker
 * null.
 */
package com.meltevel.lokitime.model;

import java.util.ArrayList;

public class RosterWorker {
    public Worker worker;
    /**
     * Starts as an empty list, so callers can add entries without a null check.
     */
    public Roster.List rosters = new Roster.List();

    public RosterWorker() {

    }

    public RosterWorker(Worker w) {
        this.worker = w;
    }

    public static class List extends ArrayList<RosterWorker> {
    }
}
