package com.meltevel.lokitime.pin;

import java.util.Observable;

/**
 * java.util.Observable notifies observers only after setChanged, so callers must call it before
 * notifyObservers.
 */
public class LockObservable extends Observable {

    // setChanged is protected in the Observable superclass;
    // overriding it here makes it public so callers can mark a change.
    @Override
    public void setChanged() {
        super.setChanged();
    }

}
