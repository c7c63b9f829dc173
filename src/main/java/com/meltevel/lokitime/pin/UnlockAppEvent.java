/*
 * Immutable event holding one message string set at construction.
 */
package com.meltevel.lokitime.pin;

public class UnlockAppEvent {
    public final String message;

    public UnlockAppEvent(String message) {
        this.message = message;
    }
}
