/*
 * Sends a range of roster entries described by one RosterUpdateService.AddRangeData to
 * add_roster_range and returns the parsed RosterEventStatus. Only the reference is stored, and its
 * fields are read when the request runs, so changes made to the object before then are what gets
 * sent.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.RosterEventStatus;
import com.meltevel.lokitime.roster.RosterUpdateService;

public class AddRostersRequest extends LokitimeSpiceRequest<RosterEventStatus, LokitimeApi>
{

    private RosterUpdateService.AddRangeData data;

    public AddRostersRequest(RosterUpdateService.AddRangeData data)
    {
        super(RosterEventStatus.class, LokitimeApi.class);
        this.data = data;
    }

    @Override
    public RosterEventStatus loadDataFromNetwork() throws Exception
    {
        // only types above 3 carry their own start and end times
        if (data.type > 3)
        {
            return getService().addRostersRange(data.site_id, data.user_id, data.start_date, data.end_date,
                    data.start_time, data.end_time, data.type);
        }
        else
        {
            // For type 3 or below both times are passed as null, which Retrofit leaves out of the
            // multipart body; e.g. type 4 sends start_time and end_time, type 3 sends neither.
            return getService().addRostersRange(data.site_id, data.user_id, data.start_date, data.end_date,
                    null, null, data.type);
        }
    }
}
