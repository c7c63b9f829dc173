/*
 * Reply carrying a status string and the worker record in worker_info.
 */
package com.meltevel.lokitime.model;

public class Detail {
    public String status;
    public Worker worker_info;
}
