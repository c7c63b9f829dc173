package com.meltevel.lokitime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltevel.lokitime.Event.ReloadTimeEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the daily alarm that MainActivity sets for 01:00, so the workers grid reloads for the
 * new day.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ReloadTimeEvent());
    }
}
