/*
 * Runs MainActivity against the server AppHost starts and checks how the workers grid, the local
 * database and the user action queue work together. A tap or an NFC card intent checks a worker in
 * locally and queues an action. AppHost.startSync and tickUntil then run the sync until the queue
 * is empty, after which the server's state is compared. Further tests cover a check-in the server
 * already has from elsewhere, a sync that reloads the grid, ending a running break by tap, and
 * building the grid from the database with nothing in memory and no network.
 */
package com.meltevel.lokitime;

import android.content.Context;
import android.hardware.Camera;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.GridView;

import com.meltevel.lokitime.db.model.Attendance;
import com.meltevel.lokitime.db.model.UserAction;
import com.meltevel.lokitime.db.model.Worker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import server.LokitimeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 6, 7, 9 and 11: the workers grid, check-in by tap and by card, ending a break, and the
 * background sync with its fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkersGridTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn("10");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHost.stop();
    }

    /**
     * Returns the first server attendance whose worker_id matches, or null when there is none.
     */
    private LokitimeServer.Attendance serverAttendance(String workerId) {
        for (LokitimeServer.Attendance a : AppHost.server.state.attendances) {
            if (a.worker_id.equals(workerId)) return a;
        }
        return null;
    }

    @Test
    public void tapChecksInLocallyAndSyncSendsIt() {
        // a device with two front cameras opens only the first
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Both camera ids 0 and 1 face front, and the assertion requires id 0 to be the one
        // opened.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, front);
        controller = AppHost.startMain();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        GridView grid = AppHost.grid(controller.get(), 3);
        assertEquals("Berg Anna", AppHost.cell(grid, 0));
        assertEquals(3, Worker.getAll().size());

        // The check-in happens in the local database at once, before any sync. The queue head is
        // type 1, and the cell text gains a " (" suffix.
        AppHost.tap(grid, 0);
        Attendance local = Attendance.getLast(Worker.getById(101), 10);
        assertNotNull(local);
        assertEquals(1, UserAction.getQueue().type);
        assertTrue(AppHost.cell(grid, 0).startsWith("Berg Anna ("));

        // After the queue drains, the server's check_in equals the local one and the local
        // attendance is marked as synced.
        AppHost.startSync();
        AppHost.tickUntil(() -> UserAction.getQueue() == null);
        assertEquals(local.check_in.longValue(), serverAttendance("101").check_in);
        assertTrue(Attendance.getAttendanceByID(local.getId()).sync);

        // a check-in action left queued after its attendance was confirmed is done
        new UserAction(System.currentTimeMillis(), 1, local.getId()).save();
        AppHost.tickUntil(() -> UserAction.getQueue() == null);
        assertEquals(1, AppHost.server.state.attendances.size());
    }

    @Test
    public void refusedCheckInFallsBackToTheServersWorker() {
        controller = AppHost.startMain();
        GridView grid = AppHost.grid(controller.get(), 3);
        // checked in meanwhile from another device
        LokitimeServer.Attendance remote = AppHost.checkedIn("101", 600);

        AppHost.tap(grid, 0);
        AppHost.startSync();
        AppHost.tickUntil(() -> UserAction.getQueue() == null);
        assertEquals(1, AppHost.server.state.attendances.size());
        assertNotNull(Attendance.getByRemoteId(remote.id));
    }

    @Test
    public void idleSyncReloadsTheGrid() {
        controller = AppHost.startMain();
        AppHost.grid(controller.get(), 3);
        // Adding "10" to the sites of the server's fourth worker makes the next sync bring the
        // grid from 3 cells to 4.
        AppHost.server.state.workers.get(3).sites.add("10");
        AppHost.startSync();
        AppHost.tickUntil(() -> ((GridView) controller.get().findViewById(R.id.grid_workers)).getAdapter().getCount() == 4);
    }

    private Intent tagIntent(byte[] id) {
        // Builds a tag with the given id bytes and no technologies, delivered as
        // ACTION_TAG_DISCOVERED through newIntent.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void cardChecksInOnceAndCardOnlyModeIgnoresTaps() {
        // Written with commit before the activity starts, so the activity reads card-only mode
        // when it starts.
        AppHost.prefs().edit().putBoolean(Constants.PREF_TAG_SETTINGS, true).commit();
        controller = AppHost.startMain();
        GridView grid = AppHost.grid(controller.get(), 3);

        byte[] card = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
        controller.newIntent(tagIntent(card));
        Attendance first = Attendance.getLast(Worker.getById(101), 10);
        assertNotNull(first);
        // the same card again within two seconds counts once
        controller.newIntent(tagIntent(card));
        // The repeat card yields the same attendance with check_out still 0, so it was not taken
        // as a check-out.
        assertEquals(first.getId(), Attendance.getLast(Worker.getById(101), 10).getId());
        assertEquals(0L, Attendance.getLast(Worker.getById(101), 10).check_out.longValue());

        // In card-only mode, a tap on cell 1 leaves worker 102 with no attendance.
        AppHost.tap(grid, 1);
        assertNull(Attendance.getLast(Worker.getById(102), 10));
    }

    @Test
    public void tapEndsARunningBreak() {
        LokitimeServer.Attendance a = AppHost.checkedIn("101", 3600);
        LokitimeServer.Period lunch = new LokitimeServer.Period();
        lunch.start = a.check_in + 600;
        // The lunch period starts 600 after check-in and has no end, so worker 101 is in a running
        // break when the app starts.
        a.periods.put("lunch", new java.util.ArrayList<>(java.util.Collections.singletonList(lunch)));
        controller = AppHost.startMain();
        GridView grid = AppHost.grid(controller.get(), 3);

        AppHost.tap(grid, 0);
        // Tapping a worker in a break queues type 4, the break end, rather than a check-out.
        assertEquals(4, UserAction.getQueue().type);
        AppHost.startSync();
        AppHost.tickUntil(() -> UserAction.getQueue() == null);
        assertTrue(lunch.end > 0);
        // The server closes the period and sets the lunch total to end minus start.
        assertEquals(lunch.end - lunch.start, a.totals.get("lunch").longValue());
    }

    @Test
    public void offlineTheGridComesFromTheDatabase() throws Exception {
        controller = AppHost.startMain();
        AppHost.grid(controller.get(), 3);
        // The first activity is destroyed so the next startMain creates a fresh one.
        controller.pause().stop().destroy();

        // a new process has no workers in memory, and the network is down
        Field workers = SharedData.class.getDeclaredField("workers");
        // workers is private, so it is cleared by reflection.
        workers.setAccessible(true);
        workers.set(SharedData.getInstance(), null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no workers left on the server, the grid can only be filled
        // from the database rows saved by the first start.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.server.state.workers.clear();

        controller = AppHost.startMain();
        GridView grid = AppHost.grid(controller.get(), 3);
        // The third cell still shows the worker that came from the database, last name first.
        assertEquals("Dahl Cecilia", AppHost.cell(grid, 2));
    }
}
