/*
 * Reply wrapping a status, message and the Workbank amounts.
 */
package com.meltevel.lokitime.model;

public class WorkbankInfo {
    public String status;
    public String message;
    public Workbank work_bank;
}
