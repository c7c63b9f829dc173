/*
 * Carries a user id, a registration id and a device id to the registerDevice call of LokitimeApi
 * and returns its DeviceStatus.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.DeviceStatus;

public class RegisterDeviceRequest extends LokitimeSpiceRequest<DeviceStatus, LokitimeApi> {

    private final String user_id;
    private final String registration_id;
    private final String device_id;

    public RegisterDeviceRequest(String user_id, String registration_id, String device_id) {
        super(DeviceStatus.class, LokitimeApi.class);
        this.registration_id = registration_id;
        this.user_id = user_id;
        this.device_id = device_id;

    }

    @Override
    public DeviceStatus loadDataFromNetwork() throws Exception {
        // The constructor assigns the fields in a different order, but the call takes user, then
        // registration, then device.
        return getService().registerDevice( user_id, registration_id, device_id);
    }
}
