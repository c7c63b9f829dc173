/*
 * Shared constant values that the app's classes read: shared-preference keys, broadcast action
 * names, fragment argument keys, feature flags and numeric limits. It holds no state and no
 * methods, so every member is a compile-time constant. LokitimeApp reads the PIN-related keys and
 * GcmReceiverService broadcasts ACTION_NOTIFICATION.
 */
package com.meltevel.lokitime;

public class Constants {
    public static final String SERVER_URL="https://www.timeclock.example";

    public static final long EVENT_START = 1;
    public static final long EVENT_STOP = 0;
    /**
     * Held as a String rather than an int, so any comparison against it has to use a textual
     * status code.
     */
    public static final String STATUS_SUCCESS = "200";
    /**
     * Broadcast action names are prefixed with the app package so they do not clash with other
     * apps' actions.
     */
    public static final String ROSTER_LOADED = "com.meltevel.lokitime.ROSTER_LOADED";
    public static final String ROSTER_UPDATED = "com.meltevel.lokitime.ROSTER_UPDATED";

    public static final int WEEK_COUNT = 540;

    /**
     * Keys for values passed between components in argument or intent bundles.
     */
    public static final String ARG_CURRENT_USER = "current_user";
    public static final String ARG_CURRENT_SITE = "current_site";

    public static final int MAX_IMAGE_WIDTH = 640;

    public static final String PDF_DIR = "Lokitime";

    public static final int SPLASH_DELAY = 3000;

    public static final boolean DEBUG = true;

    public static final boolean ACRA_ENABLED = true;

    public static final boolean ACRA_ON_CLICK = true;

    /**
     * Preference keys. PREF_USER_TYPE is written by LokitimeApp as 0 after a reset, 1 for the
     * business admin and 2 for a worker. PREF_LAST_USER holds the unlocked worker's id.
     */
    public static final String PREF_EMAIL = "pref.email";
    public static final String PREF_PASSWORD = "pref.password";
    public static final String PREF_SITE_ID = "pref.site_id";
    public static final String PREF_SITE = "pref.site";
    public static final String PREF_USER_ID = "pref.user_id";
    public static final String PREF_SITE_BREAKS = "pref.site_breaks";
    public static final String PREF_BUSINESS_PIN = "pref.business.pin";
    /**
     * Boolean key: when true, LokitimeApp shows the PIN dialog on first load.
     */
    public static final String PREF_PIN_SETTINGS = "pref.pin.settings";
    public static final String PREF_LAST_USER = "pref.pin.last.user";
    public static final String PREF_USER_TYPE = "pref.pin.user.type";
    public static final String PREF_HAS_AUTO_CHECK = "pref.has_auto_check_out";
    public static final String PREF_CHECKOUT_SETTINGS = "pref.settings.checkout";
    public static final String PREF_CHECKOUT_EXTRA_SETTINGS = "pref.settings.checkout.extra";

    public static final String PREF_APPROOVED = "pref.approoved.";
    public static final String PREF_BUSINESS_TRIP_SETTINGS = "pref.settings.business.trip";
    public static final String PREF_PERSONAL_TIME_SETTINGS = "pref.settings.personal.time";
    public static final String PREF_SICK_LEAVE_SETTINGS = "pref.settings.sick.leave";

    public static final String PREF_MORNING_SETTINGS = "pref.settings.morning";
    public static final String PREF_LUNCH_SETTINGS = "pref.settings.lunch";
    public static final String PREF_EVENING_SETTINGS = "pref.settings.evening";
    /**
     * Action of the broadcast sent by GcmReceiverService for each push message, carrying site_id
     * and worker_id extras.
     */
    public static final String ACTION_NOTIFICATION = "com.meltevel.lokitime.notification";


    public static final String PREF_TAG_SETTINGS = "pref.tag.settings";


    // GCM sender id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
