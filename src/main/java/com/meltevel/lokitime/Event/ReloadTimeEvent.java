/*
 * Declares a class with no fields, constructor or methods of its own, so only its type
 * distinguishes it.
 */
package com.meltevel.lokitime.Event;

public class ReloadTimeEvent {
    // empty
}
