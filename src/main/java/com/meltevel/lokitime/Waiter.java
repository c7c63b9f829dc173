package com.meltevel.lokitime;

/**
 * Inactivity timer: each touch restarts it from now.
 */
public class Waiter {
    private long lastTouch = System.currentTimeMillis();

    public synchronized void touch() {
        lastTouch = System.currentTimeMillis();
    }
}
