/*
 * Immutable event object carrying a single integer type code.
 */
package com.meltevel.lokitime.pin;

public class PinChangeEvent {
    public final int type;

    public PinChangeEvent(int type) {
        this.type = type;
    }
}
