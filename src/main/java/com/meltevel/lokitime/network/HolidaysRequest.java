/*
 * Fetches the holidays for one user by posting user_id to get_holidays and returns the parsed
 * Holidays.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.Holidays;

public class HolidaysRequest extends LokitimeSpiceRequest<Holidays, LokitimeApi>
{
    private String user_id;

    public HolidaysRequest(String user_id)
    {
        super(Holidays.class, LokitimeApi.class);
        this.user_id = user_id;
    }

    @Override
    public Holidays loadDataFromNetwork() throws Exception
    {
        return getService().getHolidays(user_id);
    }
}
