/*
 * Stand-in for ndeftools' NfcDetectorActivity (not served by any registry; NFC is a device): an
 * activity that listens for NFC tags by foreground dispatch while detecting, and hands every NFC
 * intent it gets to nfcIntentDetected.
 */
package org.ndeftools.util.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class NfcDetectorActivity extends FragmentActivity {
    private NfcAdapter nfcAdapter;
    private boolean detecting = false;
    private Intent handledIntent = null;

    protected abstract void onNfcStateEnabled();

    protected abstract void onNfcStateDisabled();

    /**
     * This stub never calls it, whereas ndeftools calls it when NFC is switched on or off while
     * the activity is running.
     */
    protected abstract void onNfcStateChange(boolean enabled);

    protected abstract void onNfcFeatureNotFound();

    protected abstract void onTagLost();

    public abstract void nfcIntentDetected(Intent intent, String action);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            onNfcFeatureNotFound();
        } else if (nfcAdapter.isEnabled()) {
            onNfcStateEnabled();
        } else {
            onNfcStateDisabled();
        }
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (detecting && nfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nfcAdapter.enableForegroundDispatch(this,
                    PendingIntent.getActivity(this, 0, intent, 0), null, null);
        }
        // An activity started by a tag gets it here, once.
        if (getIntent() != handledIntent) {
            handledIntent = getIntent();
            dispatch(handledIntent);
        }
    }

    @Override
    protected void onPause() {
        if (detecting && nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handledIntent = intent;
        dispatch(intent);
    }

    private void dispatch(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            nfcIntentDetected(intent, action);
        }
    }
}
