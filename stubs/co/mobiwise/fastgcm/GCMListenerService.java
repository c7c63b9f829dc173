/*
 * Stand-in for FastGCM's GCMListenerService (not served by any registry; push is a sign-in-like
 * service): each message intent it is started with reaches onMessageReceived.
 */
package co.mobiwise.fastgcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GCMListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onMessageReceived(intent.getStringExtra("from"), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
        GCMManager.getInstance(this).onMessage(from, data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
