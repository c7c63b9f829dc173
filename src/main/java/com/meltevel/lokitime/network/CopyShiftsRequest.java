/*
 * Copies roster shifts for a date and time window through copy_roster and returns the parsed
 * RosterEventStatus; every value comes from a RosterUpdateService.CopyShiftsData whose fields are
 * read when the request runs.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.RosterEventStatus;
import com.meltevel.lokitime.roster.RosterUpdateService;

public class CopyShiftsRequest extends LokitimeSpiceRequest<RosterEventStatus, LokitimeApi>
{
    private RosterUpdateService.CopyShiftsData data;

    public CopyShiftsRequest(RosterUpdateService.CopyShiftsData data)
    {
        super(RosterEventStatus.class, LokitimeApi.class);

        this.data = data;
    }

    @Override
    public RosterEventStatus loadDataFromNetwork() throws Exception
    {
        // Null and empty workers both select the overload with no workers part, so the server gets
        // no workers field rather than an empty one; e.g. workers "" takes the else branch.
        if (data.workers != null && data.workers.length() != 0)
        {
            return getService().copyShifts(data.site_id, data.user_id, data.start_date, data.end_date,
                    data.start_time, data.end_time, data.workers);
        }
        else
        {
            return getService().copyShifts(data.site_id, data.user_id, data.start_date, data.end_date,
                    data.start_time, data.end_time);
        }
    }
}
