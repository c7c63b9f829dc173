/*
 * Immutable event holding one message string set at construction.
 */
package com.meltevel.lokitime.pin;

public class TimeElapsedEvent {
    public final String message;

    public TimeElapsedEvent(String message) {
        this.message = message;
    }
}
