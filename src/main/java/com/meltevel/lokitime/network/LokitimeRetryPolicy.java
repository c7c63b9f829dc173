package com.meltevel.lokitime.network;

import com.octo.android.robospice.retry.DefaultRetryPolicy;

/**
 * One retry after a second; queued actions are retried by SyncService instead.
 */
public class LokitimeRetryPolicy extends DefaultRetryPolicy {
    public LokitimeRetryPolicy() {
        super(1, 1000, 1f);
    }
}
