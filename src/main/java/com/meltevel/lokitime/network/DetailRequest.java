/*
 * Looks up a worker's Detail by user name and site through the login_worker endpoint; the two
 * constructor values are posted as form fields when the spice service runs the request.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.Detail;

public class DetailRequest extends LokitimeSpiceRequest<Detail, LokitimeApi>
{
    private String user_name;
    private String site_id;

    public DetailRequest(String user_name, String site_id)
    {
        super(Detail.class, LokitimeApi.class);
        this.user_name = user_name;
        this.site_id = site_id;
    }

    @Override
    public Detail loadDataFromNetwork() throws Exception
    {
        return getService().getDetail(user_name, site_id);
    }
}
