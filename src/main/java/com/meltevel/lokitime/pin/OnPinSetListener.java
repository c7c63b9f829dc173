/*
 * Callback that PinDialog invokes with the entered pin once OK passes validation.
 */
package com.meltevel.lokitime.pin;

public interface OnPinSetListener {
    void onPinSet(String pin);
}
