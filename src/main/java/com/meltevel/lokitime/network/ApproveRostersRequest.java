/*
 * Approves rosters at one of three scopes, picked in loadDataFromNetwork from which fields are
 * set: a given user's week, a whole site's week, or the site with no week at all. The shorter
 * constructors fill the unused fields with null or -1 so that selection works.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.EventStatus;

public class ApproveRostersRequest extends LokitimeSpiceRequest<EventStatus, LokitimeApi>
{

    private String user_id;
    private String site_id;
    private int week;
    private int year;

    public ApproveRostersRequest(int week, int year, String site_id, String user_id)
    {
        super(EventStatus.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.week = week;
        this.year = year;
    }

    /**
     * Week and year of -1 make loadDataFromNetwork skip both week-based calls and use the
     * site-only approveRosters.
     */
    public ApproveRostersRequest(String site_id)
    {
        this(-1, -1, site_id, null);
    }

    public ApproveRostersRequest(int week, int year, String site_id)
    {
        this(week, year, site_id, null);
    }

    @Override
    public EventStatus loadDataFromNetwork() throws Exception
    {
        // A non-null user_id wins whatever week and year hold; otherwise both must be 0 or more,
        // so week 0 counts as set, while e.g. week 12 with year -1 falls through to the site-only
        // call.
        if (user_id != null)
        {
            return getService().approveRosters(week, year, site_id, user_id);
        }
        else if (week >= 0 && year >= 0)
        {
            return getService().approveRosters(week, year, site_id);
        }
        else
        {
            return getService().approveRosters(site_id);
        }
    }
}
