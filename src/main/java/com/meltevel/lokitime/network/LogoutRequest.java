/*
 * Logs a user out by posting user_id and the registration value, as registration_id, to
 * /login/logout; the Void result carries no data.
 */
package com.meltevel.lokitime.network;

public class LogoutRequest extends LokitimeSpiceRequest<Void, LokitimeApi>
{
    private String user_id;
    private String registration;

    public LogoutRequest(String user_id, String registration)
    {
        super(Void.class, LokitimeApi.class);
        this.user_id = user_id;
        this.registration = registration;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception
    {
        return getService().logout(user_id, registration);
    }
}
