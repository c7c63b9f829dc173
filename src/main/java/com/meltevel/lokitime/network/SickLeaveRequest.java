/*
 * Wraps one sick_leave call on LokitimeApi as a request yielding an EventStatus; the constructors
 * store user, site, init and device plus an optional user_time, and loadDataFromNetwork forwards
 * all five unchanged.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.EventStatus;

public class SickLeaveRequest extends LokitimeSpiceRequest<EventStatus, LokitimeApi> {

    private final String user_id;
    private final String site_id;
    private final Long init;
    private final String device_id;
    /**
     * Package-private and not final; the four-argument constructor leaves it null, and sick_leave
     * then receives null for it.
     */
    String user_time;

    public SickLeaveRequest(String user_id, String site_id, Long init, String device_id) {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.init = init;
        this.device_id = device_id;

    }

    public SickLeaveRequest(String user_id,  String site_id, Long init, String device_id, String user_time) {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.init = init;
        this.device_id = device_id;
        this.user_time = user_time;

    }

    @Override
    public EventStatus loadDataFromNetwork() throws Exception {
        return getService().sick_leave( user_id, site_id,
                init, device_id, user_time);
    }
}
