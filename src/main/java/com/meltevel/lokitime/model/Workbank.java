/*
 * Holds today's and the overall workbank amounts as long values.
 */
package com.meltevel.lokitime.model;

public class Workbank {
    public long today_workbank;
    public long overall_workbank;
}
