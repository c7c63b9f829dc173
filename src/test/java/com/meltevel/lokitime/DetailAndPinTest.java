/*
 * Covers the worker detail dialog, correcting a check-in time with a long press, and the PIN lock,
 * with site 10 already chosen. The detail tests put an open attendance on the server, open the
 * dialog from the grid, and press buttons that queue user actions. SyncService is then started and
 * the clock ticked until the queue is empty, and the server's attendance is checked. The PIN test
 * unlocks the app with a worker's PIN, and then shows that a worker's PIN dialog keeps its worker
 * when another cell is tapped.
 */
package com.meltevel.lokitime;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.meltevel.lokitime.db.model.Attendance;
import com.meltevel.lokitime.db.model.Break;
import com.meltevel.lokitime.db.model.UserAction;
import com.meltevel.lokitime.db.model.Worker;
import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.ui.DetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import server.LokitimeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 8, 10 and 12: the detail dialog, correcting a check-in time and the PIN app lock.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailAndPinTest {
    /**
     * Set by each test through AppHost.startMain, and closed in tearDown.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Site 10 is stored, so the app opens straight on that site's worker grid.
        AppHost.loggedIn("10");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHost.stop();
    }

    private DetailFragment openDetail(GridView grid, int position) {
        AppHost.tap(grid, position);
        // The detail dialog is looked up by its fragment tag, "Detail".
        AppHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("Detail") != null);
        return (DetailFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Detail");
    }

    @Test
    public void detailStartsABreakAndFollowsTheSwitches() {
        // Both settings are turned off, so the sick and morning buttons must be gone.
        AppHost.prefs().edit().putBoolean(Constants.PREF_SICK_LEAVE_SETTINGS, false)
                .putBoolean(Constants.PREF_MORNING_SETTINGS, false).commit();
        // Worker 101 has been checked in for an hour, at grid position 0.
        LokitimeServer.Attendance a = AppHost.checkedIn("101", 3600);
        controller = AppHost.startMain();
        DetailFragment detail = openDetail(AppHost.grid(controller.get(), 3), 0);
        View view = detail.getView();

        assertEquals("Anna Berg", ((TextView) view.findViewById(R.id.text_name)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.button_sick).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_personal).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button_morning).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.button_lunch).getVisibility());
        TextView overall = (TextView) view.findViewById(R.id.overall_workabnk);
        // The balance starts as the "calculating" text and is replaced once it is worked out. For
        // a worker an hour into a shift it is expected to be positive.
        AppHost.waitFor(() -> !overall.getText().toString().equals(controller.get().getString(R.string.calculating)));
        assertTrue(overall.getText().toString().startsWith(" +"));

        view.findViewById(R.id.button_lunch).performClick();
        // The lunch press queues a user action that refers to the new break by id, and type 3 is
        // lunch.
        Break lunch = Break.getBreakByID(UserAction.getQueue().referenceId);
        assertEquals(3, lunch.type);
        AppHost.startSync();
        // Ticks the clock until SyncService has sent the queued action and the queue is empty.
        AppHost.tickUntil(() -> UserAction.getQueue() == null);
        // The server's first lunch period must start when the local break started.
        assertEquals(lunch.start.longValue(), a.periods.get("lunch").get(0).start);
    }

    @Test
    public void detailChecksOutAsExtra() {
        // Worker 102, at grid position 1, has been checked in for two hours.
        LokitimeServer.Attendance a = AppHost.checkedIn("102", 7200);
        controller = AppHost.startMain();
        DetailFragment detail = openDetail(AppHost.grid(controller.get(), 3), 1);
        Button extra = (Button) detail.getView().findViewById(R.id.button_checkout_as_extra);
        assertTrue(extra.isEnabled());

        extra.performClick();
        AppHost.startSync();
        AppHost.tickUntil(() -> UserAction.getQueue() == null);
        // A check-out time above zero shows the server has closed the attendance, and as_extra 1
        // marks it as extra.
        assertTrue(a.check_out > 0);
        assertEquals(1, a.as_extra);
    }

    @Test
    public void longPressCorrectsTheCheckInTime() {
        LokitimeServer.Attendance a = AppHost.checkedIn("101", 7200);
        controller = AppHost.startMain();
        GridView grid = AppHost.grid(controller.get(), 3);

        // The listener is called directly, with no row view, as a long press on the first cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 05:15 and confirms the picker.
        picker.updateTime(5, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The expected time keeps the original check-in day and replaces only the hour and minute,
        // in local time. A check-in at 14:20 one day becomes 05:15 that same day. It is then put
        // in Unix seconds.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(a.check_in * 1000L);
        expected.set(Calendar.HOUR_OF_DAY, 5);
        expected.set(Calendar.MINUTE, 15);
        long checkIn = expected.getTimeInMillis() / 1000L;
        // Waits until both the server and the app's shared worker hold the corrected time.
        AppHost.waitFor(() -> a.check_in == checkIn
                && SharedData.getInstance().getWorker("101").check_in == checkIn);
    }

    private void typePin(DialogFragment dialog, String pin) {
        for (char digit : pin.toCharArray()) {
            // Finds each digit's button by the resource name mdBtn followed by the digit.
            dialog.getView().findViewById(Utils.getResId("mdBtn" + digit, R.id.class)).performClick();
        }
        dialog.getView().findViewById(R.id.mdBtnOK).performClick();
    }

    @Test
    public void pinLocksTheAppUntilAWorkersPin() {
        // Turns the PIN lock on before the activity starts.
        AppHost.prefs().edit().putBoolean(Constants.PREF_PIN_SETTINGS, true).commit();
        controller = AppHost.startMain();
        AppHost.grid(controller.get(), 3);
        LokitimeApp app = (LokitimeApp) RuntimeEnvironment.getApplication();
        AppHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("Pin") != null);
        assertTrue(app.isAppLocked());
        DialogFragment pin = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Pin");
        // The PIN dialog has no title view.
        assertNull(pin.getDialog().findViewById(android.R.id.title));

        // A PIN that belongs to no worker keeps the app locked and the dialog open.
        typePin(pin, "99999");
        assertTrue(app.isAppLocked());
        assertNotNull(app.dlg);

        // five more digits are ignored until the entry is cleared
        for (int i = 0; i < 5; i++) pin.getView().findViewById(R.id.mdBtnDel).performClick();
        // The PIN of worker 101 unlocks the app, clears the dialog, and stores user type 2.
        typePin(pin, "11111");
        assertFalse(app.isAppLocked());
        assertNull(app.dlg);
        assertEquals(2, AppHost.prefs().getInt(Constants.PREF_USER_TYPE, 0));
        assertEquals("101", app.getLastWorker().id);
        AppHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("Pin") == null);
        // The three workers of site 10 are in the local database after unlocking.
        assertEquals(3, Worker.getAll().size());

        // a second tap while a worker's PIN dialog is open, then that worker's PIN
        GridView grid = AppHost.grid(controller.get(), 3);
        AppHost.tap(grid, 0);
        AppHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("Pin") != null);
        DialogFragment anna = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Pin");
        // A tap on the second cell while the first worker's dialog is open must not replace that
        // dialog.
        AppHost.tap(grid, 1);
        typePin(anna, "11111");
        AppHost.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("Pin") == null);
        // The PIN was taken as the first worker's, so an attendance for worker 101 at site 10 now
        // exists.
        assertNotNull(Attendance.getLast(Worker.getById(101), 10));
    }
}
