/*
 * Common base for the request classes: it passes the result and Retrofit interface types to
 * RoboSpice and gives every instance a LokitimeRetryPolicy.
 */
package com.meltevel.lokitime.network;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public abstract class LokitimeSpiceRequest<T, R> extends RetrofitSpiceRequest<T, R>
{
    public LokitimeSpiceRequest(Class<T> clazz, Class<R> retrofitedInterfaceClass)
    {
        super(clazz, retrofitedInterfaceClass);
        setRetryPolicy(new LokitimeRetryPolicy());
    }
}
