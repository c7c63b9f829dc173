/*
 * Posts a lunch event for a user at a site from a device and returns the parsed EventStatus. Both
 * constructors store the same four values; only the five-argument one also sets user_time, which
 * otherwise stays null and is then left out of the multipart request by Retrofit.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.EventStatus;

public class LunchRequest extends LokitimeSpiceRequest<EventStatus, LokitimeApi>
{

    private final String user_id;
    private final String site_id;
    private final Long init;
    private final String device_id;
    /**
     * Not final because only the five-argument constructor assigns it; otherwise it remains null.
     */
    String user_time;

    public LunchRequest(String user_id, String site_id, Long init, String device_id)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.init = init;
        this.device_id = device_id;
    }

    public LunchRequest(String user_id, String site_id, Long init, String device_id, String user_time)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.init = init;
        this.device_id = device_id;
        this.user_time = user_time;
    }

    @Override
    public EventStatus loadDataFromNetwork() throws Exception
    {
        return getService().lunch(user_id, site_id, init, device_id, user_time);
    }
}
