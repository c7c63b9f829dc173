/*
 * Sends a check-out as a multipart post with an attached user_file, the user, site and device ids
 * and an as_extra flag, returning the parsed EventStatus. user_time is optional and set only by
 * the six-argument constructor; as_extra is required by both.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.EventStatus;

import retrofit.mime.TypedFile;

public class CheckoutRequest extends LokitimeSpiceRequest<EventStatus, LokitimeApi>
{

    /**
     * Null when the five-argument constructor is used, and Retrofit then leaves the part out of
     * the body.
     */
    private String user_time = null;

    private final String user_id;
    private final String site_id;
    private final TypedFile user_file;
    private final String device_id;
    /**
     * A primitive int, so unlike user_time it can never be absent: even 0 is sent as a part.
     */
    private final int as_extra;

    public CheckoutRequest(String user_id, String site_id, TypedFile user_file, String device_id, int as_extra)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.user_file = user_file;
        this.device_id = device_id;
        this.as_extra = as_extra;
    }

    public CheckoutRequest(String user_id, String site_id, TypedFile user_file, String device_id, int as_extra, String user_time)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.user_file = user_file;
        this.device_id = device_id;
        this.as_extra = as_extra;
        this.user_time = user_time;
    }

    @Override
    public EventStatus loadDataFromNetwork() throws Exception
    {
        return getService().checkout(user_id, site_id, user_file, device_id, as_extra, user_time);
    }
}
