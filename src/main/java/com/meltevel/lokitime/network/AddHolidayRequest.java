/*
 * Queues the creation of a holiday for a user: the three values captured at construction go to
 * LokitimeApi.insertHoliday, where name travels as the form field title, and the parsed
 * EventStatus is returned.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.EventStatus;

public class AddHolidayRequest extends LokitimeSpiceRequest<EventStatus, LokitimeApi>
{

    private String user_id;
    private String name;
    private String date;

    public AddHolidayRequest(String user_id, String name, String date)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.name = name;
        this.date = date;
    }

    @Override
    public EventStatus loadDataFromNetwork() throws Exception
    {
        return getService().insertHoliday(user_id, name, date);
    }
}
