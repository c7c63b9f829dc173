/*
 * Stand-in for FastGCM's GCMManager (not served by any registry; push is a sign-in-like service):
 * gives each listener a registration id made once and kept in its own preferences, and passes the
 * received messages on to the listeners.
 */
package co.mobiwise.fastgcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GCMManager {
    private static final String PREFS = "fastgcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static GCMManager instance;

    private final Context context;
    private final List<GCMListener> listeners = new ArrayList<>();

    private GCMManager(Context context) {
        this.context = context;
    }

    public static synchronized GCMManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GCMManager(app);
        }
        return instance;
    }

    public void registerListener(GCMListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        listener.onDeviceRegisted(getRegistrationId());
    }

    private String getRegistrationId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        return id;
    }

    void onMessage(String from, Bundle data) {
        for (GCMListener listener : new ArrayList<>(listeners)) {
            listener.onMessage(from, data);
        }
    }
}
