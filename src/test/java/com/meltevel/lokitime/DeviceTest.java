/*
 * Checks device-level behaviour with a logged-in app already showing site 10's three workers. A
 * push intent run through GcmReceiverService must update the worker from the server and post one
 * notification. The alarm set at start must fire daily at the next 01:00, and sending it must
 * reload the grid. Storage permissions are asked for at start, with a toast only after the answer.
 * A long press on the settings icon sends a crash report.
 */
package com.meltevel.lokitime;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import server.LokitimeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 27 to 29: a push message refreshes its worker, the daily alarm reloads the grid, and the
 * storage permission is asked at start.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private ActivityController<MainActivity> controller;
    private GridView grid;

    /**
     * Every test starts from the same state: a fresh server, site 10 chosen, the splash passed and
     * the grid filled.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn("10");
        controller = AppHost.startMain();
        grid = AppHost.grid(controller.get(), 3);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHost.stop();
    }

    @Test
    public void pushRefreshesTheWorkerAndNotifiesAutoCheckout() {
        LokitimeServer.Attendance a = AppHost.checkedIn("101", 1800);
        // A push message for worker 101 of site 10, with the auto_checkout flag set.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("site_id", "10").putExtra("worker_id", "101").putExtra("auto_checkout", "1");
        // The service is started directly with the push intent as its start intent.
        Robolectric.buildService(GcmReceiverService.class, push).create().startCommand(0, 1);

        // Waits until the app's copy of the worker has the check-in time the server holds.
        AppHost.waitFor(() -> Long.valueOf(a.check_in).equals(SharedData.getInstance().getWorker("101").check_in));
        // The first cell now carries a part in brackets after the worker's name.
        assertTrue(AppHost.cell(grid, 0).startsWith("Berg Anna ("));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The auto_checkout flag yields exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void dailyAlarmAtOneReloadsTheGrid() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The earliest scheduled alarm is taken to be the one MainActivity set.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour and minute are read in the device's local time zone.
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // the next 01:00, not one already past
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm repeats every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // A fourth worker is added to site 10 on the server only, so a reload can be seen in the
        // grid's count.
        LokitimeServer.Worker erik = new LokitimeServer.Worker();
        erik.id = "105";
        erik.user_name = "erik";
        erik.first_name = "Erik";
        erik.last_name = "Falk";
        erik.sites.add("10");
        AppHost.server.state.workers.add(erik);
        // Firing the alarm's pending intent reaches AlarmReceiver, which posts the reload event.
        // The grid must then show four workers.
        alarm.operation.send();
        AppHost.grid(controller.get(), 4);
    }

    @Test
    public void asksForStorageAtStart() {
        // The last permission request the activity made at start.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // the refusal is told only once the user has answered
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("If you reject permission"));
        // Grants the read permission and refuses the write permission.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If you reject permission"));
    }

    @Test
    public void longPressOnSettingsSendsACrashReport() {
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(controller.get().findViewById(R.id.image_settings).performLongClick());
        // The crash toast confirms that the report was sent.
        AppHost.waitFor(() -> controller.get().getString(R.string.crash_toast_text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
