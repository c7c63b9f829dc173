/*
 * Requests the Sites for one user id through getSites on LokitimeApi and returns the service's
 * result as is.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.Sites;

public class SitesRequest extends LokitimeSpiceRequest<Sites, LokitimeApi> {

    private String user_id;

    public SitesRequest(String user_id) {
        super(Sites.class, LokitimeApi.class);
        this.user_id = user_id;
    }

    @Override
    public Sites loadDataFromNetwork() throws Exception {
        return getService().getSites(user_id);
    }
}
