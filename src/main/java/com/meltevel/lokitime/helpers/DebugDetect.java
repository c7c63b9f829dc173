package com.meltevel.lokitime.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Determines whether an APK was built in debug mode.
 */
public class DebugDetect {

    private static boolean mIsDebug = false;
    private static boolean mIsChecked = false;
    
    /**
     * Call from your application entry point or anywhere you need a context.
     * @param context if not null checks ApplicationInfo for debug flag.
     * @return true if an APK was built in debug mode.
     */
    public static boolean isDebug(Context context) {
        // The result is cached after the first successful lookup, and any context passed later is
        // ignored.
        if (mIsChecked) {
            return mIsDebug;
        }
        
        // With no context and nothing cached, this returns false without caching, so a later call
        // can still do the check.
        if (context == null) {
            return mIsDebug;
        }
        
        ApplicationInfo info = context.getApplicationInfo();

        if (info != null) {
            mIsChecked = true;
            
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                mIsDebug = true;
            } else {
                mIsDebug = false;
            }
        }

        return mIsDebug;
    }
}
