package com.meltevel.lokitime.model;

/**
 * Success only when status is exactly the string "200".
 */
public class DeviceStatus {
    public String status;
    public String message;

    public boolean isSuccess() {
        return "200".equals(status);
    }
}
