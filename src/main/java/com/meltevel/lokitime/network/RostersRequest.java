/*
 * Loads Rosters for a given week and year at a site, optionally narrowed to one user; the shorter
 * constructor delegates with a null user id.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.Rosters;

public class RostersRequest extends LokitimeSpiceRequest<Rosters, LokitimeApi> {

    private String user_id;
    private String site_id;
    private int year;
    private int week;

    public RostersRequest(int week, int year, String site_id, String user_id) {
        super(Rosters.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.week = week;
        this.year = year;
    }

    public RostersRequest(int week, int year, String site_id) {
        this(week, year, site_id, null);
    }

    @Override
    public Rosters loadDataFromNetwork() throws Exception {

        // A null user_id selects the three-argument getRosters overload; any non-null id, even an
        // empty one, uses the four-argument overload.
        return (user_id == null) ? getService().getRosters(week, year,site_id) : getService().getRosters(week, year,site_id, user_id);
    }
}
