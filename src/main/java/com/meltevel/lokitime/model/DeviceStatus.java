/*
 * Device status reply; a null status or any non-success value makes isSuccess false.
 */
package com.meltevel.lokitime.model;

import com.meltevel.lokitime.Constants;

public class DeviceStatus {
    public String status;
    public String message;

    public boolean isSuccess() {
        return Constants.STATUS_SUCCESS.equals(status);
    }
}
