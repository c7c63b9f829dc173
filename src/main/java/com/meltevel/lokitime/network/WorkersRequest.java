/*
 * Fetches Workers for a user and site by forwarding both ids, in that order, to getWorkers when
 * the request runs.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.Workers;

public class WorkersRequest extends LokitimeSpiceRequest<Workers, LokitimeApi> {

    private String user_id;
    private String site_id;

    public WorkersRequest(String user_id,String site_id) {
        super(Workers.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
    }

    @Override
    public Workers loadDataFromNetwork() throws Exception {
        return getService().getWorkers(user_id,site_id);
    }
}
