package com.meltevel.lokitime;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

import roboguice.util.temp.Ln;

public class RaksmittarySpiceManager extends SpiceManager {
    public RaksmittarySpiceManager(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
        // Every construction sets the shared Ln logging level to VERBOSE.
        Ln.getConfig().setLoggingLevel(android.util.Log.VERBOSE);
    }
}
