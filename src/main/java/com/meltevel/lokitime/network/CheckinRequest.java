/*
 * Sends a check-in as a multipart post that carries a user_file attachment alongside the user,
 * site and device ids, returning the parsed EventStatus; user_time is optional and set only by the
 * five-argument constructor.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.EventStatus;

import retrofit.mime.TypedFile;

public class CheckinRequest extends LokitimeSpiceRequest<EventStatus, LokitimeApi>
{

    /**
     * Stays null unless the five-argument constructor is used; Retrofit skips null parts, so the
     * request then carries no user_time at all.
     */
    private String user_time = null;

    private final String user_id;
    private final String site_id;
    /**
     * Uploaded as its own part; the TypedFile supplies both the bytes and the MIME type for that
     * part.
     */
    private final TypedFile user_file;
    private final String device_id;

    public CheckinRequest(String user_id, String site_id, TypedFile user_file, String device_id)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.user_file = user_file;
        this.device_id = device_id;
    }

    public CheckinRequest(String user_id, String site_id, TypedFile user_file, String device_id, String user_time)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.user_file = user_file;
        this.device_id = device_id;
        this.user_time = user_time;
    }

    @Override
    public EventStatus loadDataFromNetwork() throws Exception
    {
        return getService().checkin(user_id, site_id, user_file, device_id, user_time);
    }
}
