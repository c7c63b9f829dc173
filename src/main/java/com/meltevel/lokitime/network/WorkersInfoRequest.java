/*
 * Fetches WorkersInfo for one site id through getWorkersInfo on LokitimeApi; the site id is fixed
 * at construction.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.WorkersInfo;

public class WorkersInfoRequest extends LokitimeSpiceRequest<WorkersInfo, LokitimeApi> {

    private final String site_id;

    public WorkersInfoRequest(String site_id) {
        super(WorkersInfo.class, LokitimeApi.class);
        this.site_id = site_id;
    }

    @Override
    public WorkersInfo loadDataFromNetwork() throws Exception {
        return getService().getWorkersInfo(site_id);
    }
}
