package com.meltevel.lokitime.network;

import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import retrofit.RestAdapter;

/**
 * RoboSpice service that owns the Retrofit adapter. Requests reach LokitimeApi only through this
 * service.
 */
public class LokitimeApiService extends RetrofitGsonSpiceService
{

    private static final String BASE_URL = "https://www.worktime.example";

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registers LokitimeApi so that requests typed with it can be served.
        addRetrofitInterface(LokitimeApi.class);
    }

    @Override
    protected String getServerUrl()
    {
        // The lokitime.server_url system property points the app at another server.
        return System.getProperty("lokitime.server_url", BASE_URL);
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder()
    {
        // request bodies carry passwords, so only the request line and status are logged
        return super.createRestAdapterBuilder().setLogLevel(RestAdapter.LogLevel.BASIC);
    }
}
