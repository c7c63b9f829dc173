/*
 * Stand-in for FastGCM's GCMListener (not served by any registry; push is a sign-in-like service).
 */
package co.mobiwise.fastgcm;

import android.os.Bundle;

public interface GCMListener {
    void onDeviceRegisted(String registrationId);

    void onMessage(String from, Bundle bundle);

    void onPlayServiceError();
}
