/*
 * Posts a prebuilt string of roster data to updateRosters, wrapping it in a Retrofit TypedString
 * body at send time, and returns a RosterEventStatus.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.RosterEventStatus;

import retrofit.mime.TypedString;

public class UpdateRostersRequest extends LokitimeSpiceRequest<RosterEventStatus, LokitimeApi> {

    private String data;

    public UpdateRostersRequest( String data) {
        super(RosterEventStatus.class, LokitimeApi.class);
        this.data = data;

    }

    @Override
    public RosterEventStatus loadDataFromNetwork() throws Exception {
        return getService().updateRosters(new TypedString(data));
    }
}
