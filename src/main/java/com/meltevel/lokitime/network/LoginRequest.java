/*
 * Logs a user in by posting name, password, registration and device id as form fields to
 * /login/constructionSite and returns the parsed LoginInfo.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.LoginInfo;

public class LoginRequest extends LokitimeSpiceRequest<LoginInfo, LokitimeApi>
{

    private final String user_name;
    private final String password;
    /**
     * Sent under the form field name registration_id.
     */
    private final String registration;
    private final String device_id;

    public LoginRequest(String user_name, String password, String registration, String device_id)
    {
        super(LoginInfo.class, LokitimeApi.class);
        this.user_name = user_name;
        this.password = password;
        this.registration = registration;
        this.device_id = device_id;
    }

    @Override
    public LoginInfo loadDataFromNetwork() throws Exception
    {
        return getService().login(user_name, password, registration, device_id);
    }
}
