/*
 * Fetches WorkbankInfo for a user, site and attendance id with one multipart post to get_workbank;
 * all three values are fixed at construction and passed unchanged when loadDataFromNetwork runs.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.WorkbankInfo;

public class GetWorkBankRequest extends LokitimeSpiceRequest<WorkbankInfo, LokitimeApi> {
    private final String user_id;
    private final String site_id;
    private final String attendance_id;

    public GetWorkBankRequest(String user_id, String site_id, String attendance_id) {
        super(WorkbankInfo.class, LokitimeApi.class);
        this.user_id = user_id;
        this.site_id = site_id;
        this.attendance_id = attendance_id;
    }

    @Override
    public WorkbankInfo loadDataFromNetwork() throws Exception {
        return getService().get_workbank(user_id, site_id, attendance_id);
    }
}
