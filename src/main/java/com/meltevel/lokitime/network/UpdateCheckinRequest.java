/*
 * Submits a new check-in time for an attendance record, tagged with a device id, through
 * update_checkin and returns the EventStatus.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.EventStatus;

public class UpdateCheckinRequest extends LokitimeSpiceRequest<EventStatus, LokitimeApi> {

    private final String attendance_id;
    private final String device_id;
    /**
     * A boxed Long, so a null value is passed straight through to update_checkin.
     */
    private final Long check_in;

    public UpdateCheckinRequest(String attendance_id, Long check_in, String device_id) {
        super(EventStatus.class, LokitimeApi.class);
        this.attendance_id = attendance_id;
        this.check_in = check_in;
        this.device_id = device_id;
    }

    @Override
    public EventStatus loadDataFromNetwork() throws Exception {
        return getService().update_checkin(attendance_id, check_in, device_id);
    }

}
