/*
 * Fetches RosterSettings for one user and site by passing both ids to getSettings on LokitimeApi
 * when the request runs.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.RosterSettings;

public class RosterSettingsRequest extends LokitimeSpiceRequest<RosterSettings, LokitimeApi> {

    /**
     * Set only in the constructor, though not declared final.
     */
    private String user_id;
    private String site_id;

    public RosterSettingsRequest(String user_id, String site_id) {
        super(RosterSettings.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
    }

    @Override
    public RosterSettings loadDataFromNetwork() throws Exception {
        return getService().getSettings(user_id,site_id);
    }
}
