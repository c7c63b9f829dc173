/*
 * Robolectric tests for the roster screen, which is reached from the workers grid by a left swipe
 * on its header. Each test seeds the test server's rosters, holidays or attendance through
 * AppHost.server.state, then opens the roster and edits through the same dialogs a user would.
 * Robolectric only records started services, so runUpdates hands each queued RosterUpdateService
 * intent to one service instance by hand. The tests then tick the clock until the server's state
 * and the week list agree. The pager page of the current week is 270, and week() maps each loaded
 * week fragment back to its page to find the one on screen.
 */
package com.meltevel.lokitime;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.roster.RosterActivity;
import com.meltevel.lokitime.roster.RosterPageFragment;
import com.meltevel.lokitime.roster.RosterUpdateService;
import com.meltevel.lokitime.roster.RosterWorkerFragment;
import com.meltevel.lokitime.widgets.SmoothViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import server.LokitimeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 19 to 25: the roster opened by a left swipe, its weeks, editing, copying and approving
 * shifts, the per-worker page and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {
    private ActivityController<MainActivity> main;
    private ActivityController<RosterActivity> roster;
    /**
     * Built on the first RosterUpdateService intent and then reused, so every delivered intent
     * reaches the same service instance.
     */
    private ServiceController<RosterUpdateService> updates;
    /**
     * Monday of the current week as a local date; at() counts from it, so day 0 lands in the
     * grid's day_1 column and day 2 in day_3.
     */
    private final LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Stores a login with site "10", so MainActivity opens on the workers grid that the swipe
        // starts from.
        AppHost.loggedIn("10");
    }

    @After
    public void tearDown() {
        if (roster != null) roster.pause().stop().destroy();
        if (main != null) main.pause().stop().destroy();
        AppHost.stop();
    }

    private long at(int day, int hour) {
        // Epoch seconds of local midnight on Monday plus day days, then hour hours later; at(1,
        // 22) is Tuesday 22:00, and adding 1800 gives 22:30.
        return monday.plusDays(day).atStartOfDay(ZoneId.systemDefault()).plusHours(hour).toEpochSecond();
    }

    private LokitimeServer.Roster shift(String workerId, int day) {
        // Each seeded shift starts as type 1, 07:00 to 15:00 on the given day at site "10"; the id
        // is "5" followed by the number of rosters already stored, so the first is "50" and the
        // second "51".
        LokitimeServer.Roster r = new LokitimeServer.Roster();
        r.id = "5" + AppHost.server.state.rosters.size();
        r.site_id = "10";
        r.user_id = workerId;
        r.type = 1;
        r.date = at(day, 0);
        r.start_time = at(day, 7);
        r.end_time = at(day, 15);
        // The same object is stored and returned, so a caller that changes its type or times
        // afterwards changes the stored roster too; all seeding happens before openRoster.
        AppHost.server.state.rosters.add(r);
        return r;
    }

    private int rostersOf(String workerId) {
        int count = 0;
        // Counts the server's stored rosters rather than what the screen shows, so tests use it to
        // see that an update reached the server.
        for (LokitimeServer.Roster r : AppHost.server.state.rosters) if (r.user_id.equals(workerId)) count++;
        return count;
    }

    /**
     * A left swipe on the grid's header opens the roster, as a user opens it.
     */
    private ListView openRoster() {
        main = AppHost.startMain();
        AppHost.grid(main.get(), 3);
        View header = main.get().findViewById(R.id.rlogo);
        long t = SystemClock.uptimeMillis();
        // A drag from x=900 to x=400 over 40 ms with only 4 px of vertical drift, dispatched
        // straight to the header view.
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 20, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 700, 22, 0));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 24, 0));
        // Robolectric records the started activity instead of launching it, so the test checks its
        // target and builds RosterActivity from that same intent, extras included.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RosterActivity.class.getName(), intent.getComponent().getClassName());
        roster = Robolectric.buildActivity(RosterActivity.class, intent).setup();
        return weekList();
    }

    private ListView weekList() {
        // Waits until the shown week's list has three rows, one for each of the three workers the
        // tests use; a week that never shows three rows never satisfies this wait.
        AppHost.tickUntil(() -> week() != null && week().getView() != null
                && ((ListView) week().getView().findViewById(R.id.list_workers)).getAdapter() != null
                && ((ListView) week().getView().findViewById(R.id.list_workers)).getAdapter().getCount() == 3);
        return (ListView) week().getView().findViewById(R.id.list_workers);
    }

    private Fragment week() {
        // Returns null while the container holds another page, such as the worker page, or while
        // its view isn't built yet.
        Fragment page = roster.get().getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(page instanceof RosterPageFragment) || page.getView() == null) return null;
        SmoothViewPager pager = (SmoothViewPager) page.getView().findViewById(R.id.pager);
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            // A fragment whose "week" argument is w sits on page 270 + w - currentWeek(); with
            // current week 20, page 271 holds week 21 and page 269 week 19. Neighbouring pages
            // load too, which is why the page number is checked.
            if (f != null && f.getArguments() != null && f.getView() != null
                    && pager.getCurrentItem() == 270 + f.getArguments().getInt("week") - currentWeek()) return f;
        }
        return null;
    }

    private static int currentWeek() {
        // The German locale's calendar starts weeks on Monday with ISO-style numbering, so this
        // number agrees with the Monday-based week that monday starts.
        return Calendar.getInstance(Locale.GERMAN).get(Calendar.WEEK_OF_YEAR);
    }

    private String cell(ListView list, int row, int id) {
        // A fresh row is built with a null convertView each time, so the text comes from the
        // adapter's current data, not from a recycled view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private void runUpdates() {
        Intent started;
        // Each queued service start is taken off Robolectric's list once; starts of other services
        // are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!RosterUpdateService.class.getName().equals(started.getComponent().getClassName())) continue;
            if (updates == null) updates = Robolectric.buildService(RosterUpdateService.class, started).create();
            // Every intent is sent to the same instance with start id 1; whether the service then
            // stops itself is what the edit test checks.
            updates.withIntent(started).startCommand(0, 1);
        }
    }

    private void pickTime(View row, int id, int hour, int minute) {
        // The field's click opens a TimePickerDialog; the newest dialog is taken as that picker
        // and is confirmed with the chosen time.
        row.findViewById(id).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private DialogFragment dialog(Fragment parent, String tag) {
        // Dialog fragments are added by tag to the parent's child fragment manager and appear only
        // once the main looper runs, hence the tick.
        AppHost.tickUntil(() -> parent.getChildFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void swipeOpensTheCurrentWeekAndBrowses() {
        // Worker 101 gets a normal Monday shift, 102 a type-0 day that shows as the vocation
        // label, and 103 a type-4 day ending at 14:30, that is 7.5 hours.
        shift("101", 0);
        shift("102", 1).type = 0;
        LokitimeServer.Roster custom = shift("103", 3);
        custom.type = 4;
        custom.end_time = at(3, 14) + 1800;
        LokitimeServer.Holiday holiday = new LokitimeServer.Holiday();
        // The holiday is stored on the first user in dd/MM/yyyy form and shows in Wednesday's
        // column, day_3, of row 2.
        holiday.date = monday.plusDays(2).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        holiday.title = "Midsummer";
        AppHost.server.state.users.get(0).holidays.add(holiday);
        ListView list = openRoster();
        assertEquals("Anna Berg", cell(list, 0, R.id.name));
        assertTrue(cell(list, 0, R.id.day_1).contains(" - "));
        assertEquals(roster.get().getString(R.string.vocation), cell(list, 1, R.id.day_2));
        assertEquals("Midsummer", cell(list, 2, R.id.day_3));
        // The first figure is the worker's rostered hours for the week: 07:00 to 15:00 gives 8,
        // and 07:00 to 14:30 gives 7.5.
        assertEquals("8/\r\n37.5", cell(list, 0, R.id.days));
        assertEquals("7.5/\r\n37.5", cell(list, 2, R.id.days));
        TextView weekNumber = (TextView) roster.get().findViewById(R.id.week_number);
        assertEquals(String.valueOf(currentWeek()), weekNumber.getText().toString());
        String month = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        // Comparing from the month name's second letter makes the check pass whatever case the
        // title gives the first letter.
        assertTrue(((TextView) roster.get().findViewById(R.id.title)).getText().toString().contains(month.substring(1)));

        SmoothViewPager pager = (SmoothViewPager) roster.get().findViewById(R.id.pager);
        // Page 271 is the week after the current one; it has no shifts, so its Monday cell is
        // empty.
        pager.setCurrentItem(271);
        Calendar next = Calendar.getInstance(Locale.GERMAN);
        next.add(Calendar.WEEK_OF_YEAR, 1);
        AppHost.tickUntil(() -> String.valueOf(next.get(Calendar.WEEK_OF_YEAR)).equals(weekNumber.getText().toString()));
        assertEquals("", cell(weekList(), 0, R.id.day_1));

        // the screen turns: the restored week keeps its workers and its title
        roster.recreate();
        assertEquals("Anna Berg", cell(weekList(), 0, R.id.name));
        AppHost.tickUntil(() -> String.valueOf(next.get(Calendar.WEEK_OF_YEAR)).equals(
                ((TextView) roster.get().findViewById(R.id.week_number)).getText().toString()));

        // Back with nothing to pop returns to the workers grid
        roster.get().onBackPressed();
        assertTrue(startedMain());
    }

    @Test
    public void aWeekWhoseReplyFailsSaysSo() {
        openRoster();
        // Stopping the host after the first week has loaded makes the later week requests fail.
        AppHost.stop();
        ((SmoothViewPager) roster.get().findViewById(R.id.pager)).setCurrentItem(269);
        // the shown week or the one before it, which loads beside it, names itself and the error
        Calendar week = Calendar.getInstance(Locale.GERMAN);
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            week.add(Calendar.WEEK_OF_YEAR, -1);
            // The empty last argument leaves only the prefix of the message, so startsWith accepts
            // whatever error text follows; getWeekYear keeps the year right for a week that
            // straddles a year change.
            failed.add(roster.get().getString(R.string.toast_failed_load_roster_w_y_m, week.get(Calendar.WEEK_OF_YEAR), week.getWeekYear(), ""));
        }
        AppHost.tickUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed.get(0))
                || String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed.get(1)));
    }

    @Test
    public void aFailedUpdateBeforeTheWorkersLoadSaysSo() {
        // no server: the workers stay unloaded while their request waits to retry
        AppHost.stop();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RosterActivity.class)
                .putExtra("current_site", "10").putExtra("current_user", "1");
        // The activity is only created when the failed-update broadcast is sent; idleFor then lets
        // the broadcast be delivered.
        roster = Robolectric.buildActivity(RosterActivity.class, open).create();
        roster.get().sendBroadcast(new Intent("com.meltevel.lokitime.ROSTER_UPDATED")
                .putExtra("week", 3).putExtra("year", 2026).putExtra("user_id", "101").putExtra("success", false));
        AppHost.idleFor(10);
        assertTrue(ShadowToast.showedToast(roster.get().getString(R.string.toast_failed_update_roster_w_y_w, 3, 2026, "")));
        // Brings the activity to resumed so that tearDown's pause, stop and destroy run from their
        // usual state.
        roster.start().resume();
    }

    @Test
    public void editsADayAddingMovingAndDeletingAShift() {
        LokitimeServer.Roster custom = shift("103", 0);
        custom.type = 4;
        custom.start_time = at(0, 21) + 1800;
        custom.end_time = at(0, 23);
        // Check-out is 5400 s after check-in, 1 h 30 min, the same span the new shift row's work
        // bank then reads.
        LokitimeServer.Attendance worked = AppHost.checkedIn("102", 8 * 86400);
        worked.check_out = worked.check_in + 5400;
        ListView list = openRoster();
        // Row 1 is worker 102, who has no Monday shift, so the dialog opens with a single new row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.day_1).performClick();
        DialogFragment edit = dialog(week(), "SHIFT");
        ListView newShift = (ListView) edit.getView().findViewById(R.id.rosters);
        assertEquals(roster.get().getString(R.string.avaiablewb) + "1 " + roster.get().getString(R.string.hours) + " 30 "
                + roster.get().getString(R.string.minutes), ((TextView) newShift.getAdapter().getView(0, null, newShift).findViewById(R.id.tvWorkBank)).getText().toString());
        edit.getView().findViewById(R.id.done).performClick();
        // Done only queues the save as a service start; runUpdates runs it, and the tick waits for
        // both the server and the reloaded cell.
        runUpdates();
        AppHost.tickUntil(() -> rostersOf("102") == 1 && cell(weekList(), 1, R.id.day_1).contains(" - "));
        // with its queue done the update service stops
        assertTrue(shadowOf(updates.get()).isStoppedBySelf());
        // Index 1 because the custom shift seeded for 103 sits at index 0; the new row kept its
        // 07:00 to 15:00 times.
        LokitimeServer.Roster added = AppHost.server.state.rosters.get(1);
        assertEquals(at(0, 7), added.start_time);
        assertEquals(at(0, 15), added.end_time);

        ListView reloaded = weekList();
        reloaded.getAdapter().getView(1, null, reloaded).findViewById(R.id.day_1).performClick();
        DialogFragment again = dialog(week(), "SHIFT");
        ListView shifts = (ListView) again.getView().findViewById(R.id.rosters);
        assertEquals(1, shifts.getAdapter().getCount());
        // Deleting the only row and pressing Done removes the shift from the server as well.
        shifts.getAdapter().getView(0, null, shifts).findViewById(R.id.delete).performClick();
        again.getView().findViewById(R.id.done).performClick();
        runUpdates();
        AppHost.tickUntil(() -> rostersOf("102") == 0 && cell(weekList(), 1, R.id.day_1).isEmpty());

        // a shift moved to a time apart from its old one replaces it
        ListView week = weekList();
        week.getAdapter().getView(2, null, week).findViewById(R.id.day_1).performClick();
        DialogFragment move = dialog(week(), "SHIFT");
        ListView moved = (ListView) move.getView().findViewById(R.id.rosters);
        View row = moved.getAdapter().getView(0, null, moved);
        // Moves 103's 21:30 to 23:00 shift to 16:00 to 17:15; afterwards the server still holds
        // one roster for 103, at index 0, now starting at 16:00.
        pickTime(row, R.id.text_from_time, 16, 0);
        pickTime(row, R.id.text_to_time, 17, 15);
        move.getView().findViewById(R.id.done).performClick();
        runUpdates();
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The cell shows both ends in the default short time format; 17:15 is at(0, 17) plus 900
        // s.
        String shown = df.format(new Date(at(0, 16) * 1000L)) + " - " + df.format(new Date((at(0, 17) + 900) * 1000L));
        AppHost.tickUntil(() -> rostersOf("103") == 1 && AppHost.server.state.rosters.get(0).start_time == at(0, 16));
        AppHost.tickUntil(() -> shown.equals(cell(weekList(), 2, R.id.day_1)));
    }

    @Test
    public void copiesShiftsToAllWorkersWhenNoneIsChosen() {
        shift("101", 1);
        openRoster();
        roster.get().findViewById(R.id.button_copy).performClick();
        // The copy dialog loads its worker list before use; the tick waits for its progress bar to
        // be hidden.
        DialogFragment copy = dialog(week(), "COPY");
        AppHost.tickUntil(() -> copy.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(roster.get().getString(R.string.title_copy), ((TextView) copy.getDialog().findViewById(android.R.id.title)).getText().toString());
        assertEquals(roster.get().getString(R.string.all_workers), ((TextView) copy.getView().findViewById(R.id.text_to)).getText().toString());

        copy.getView().findViewById(R.id.text_from).performClick();
        DialogFragment from = dialog(copy, "WORKERS");
        ListView choices = (ListView) from.getView().findViewById(R.id.list);
        AppHost.tap(choices, 0); // the group
        AppHost.tap(choices, 0); // its first worker
        from.getView().findViewById(R.id.done).performClick();
        assertEquals("Anna Berg", ((TextView) copy.getView().findViewById(R.id.text_from)).getText().toString());

        // a checked worker row reused for the all-workers row shows it unchecked
        AppHost.tickUntil(() -> copy.getChildFragmentManager().findFragmentByTag("WORKERS") == null);
        copy.getView().findViewById(R.id.text_to).performClick();
        DialogFragment to = dialog(copy, "WORKERS");
        ListView targets = (ListView) to.getView().findViewById(R.id.list);
        AppHost.tap(targets, 0); // the group
        AppHost.tap(targets, 1); // its first worker
        // Row 1, the checked worker, is built and then handed back as convertView for row 0, the
        // all-workers row, which must clear the check.
        View checked = targets.getAdapter().getView(1, null, targets);
        assertTrue(((CheckedTextView) checked.findViewById(android.R.id.text1)).isChecked());
        View reused = targets.getAdapter().getView(0, checked, targets);
        assertFalse(((CheckedTextView) reused.findViewById(android.R.id.text1)).isChecked());
        // Cancelling leaves the target as all workers, so Done copies 101's Tuesday shift to 102
        // and 103, and row 2's day_2 column shows the copy.
        to.getView().findViewById(R.id.cancel).performClick();
        copy.getView().findViewById(R.id.done).performClick();
        runUpdates();
        AppHost.tickUntil(() -> rostersOf("102") == 1 && rostersOf("103") == 1
                && cell(weekList(), 2, R.id.day_2).contains(" - "));
    }

    @Test
    public void approvingLocksTheWeekAndAgainUnlocks() {
        ListView list = openRoster();
        roster.get().findViewById(R.id.button_save).performClick();
        // Approving first asks for the account password in an alert dialog; OK sends the approval,
        // which the server then records.
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.edit_password)).setText("secret");
        password.findViewById(R.id.button_ok).performClick();
        AppHost.waitFor(() -> AppHost.server.state.approvals.size() == 1);
        assertEquals(roster.get().getString(R.string.action_save_approved),
                ((TextView) roster.get().findViewById(R.id.button_save)).getText().toString());

        // an approved week takes no edits
        list.getAdapter().getView(1, null, list).findViewById(R.id.day_1).performClick();
        AppHost.idleFor(500);
        // The day click is given half a second, after which no SHIFT dialog may have been added.
        assertEquals(null, week().getChildFragmentManager().findFragmentByTag("SHIFT"));

        // Approving an approved week goes through the same password dialog and unlocks it; the
        // label is checked at once.
        roster.get().findViewById(R.id.button_save).performClick();
        password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.edit_password)).setText("secret");
        password.findViewById(R.id.button_ok).performClick();
        assertEquals(roster.get().getString(R.string.action_save),
                ((TextView) roster.get().findViewById(R.id.button_save)).getText().toString());

        // an approval the server does not record leaves the week open
        AppHost.stop();
        roster.get().findViewById(R.id.button_save).performClick();
        password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.edit_password)).setText("secret");
        password.findViewById(R.id.button_ok).performClick();
        AppHost.tickUntil(() -> roster.get().getString(R.string.action_save).equals(
                ((TextView) roster.get().findViewById(R.id.button_save)).getText().toString()));
        // The failure toast names the current week and its week-based year.
        assertEquals(roster.get().getString(R.string.toast_failed_update_roster_w_y, currentWeek(), Calendar.getInstance(Locale.GERMAN).getWeekYear()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workerPageEditsAShiftAndBackReturnsToTheWeek() {
        ListView list = openRoster();
        // Tapping a worker's name replaces the week page with the worker page in the same
        // container.
        list.getAdapter().getView(0, null, list).findViewById(R.id.name).performClick();
        AppHost.tickUntil(() -> roster.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof RosterWorkerFragment);
        Fragment page = roster.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The worker page's week is a child fragment found by its list_shift adapter, not by page
        // number.
        AppHost.tickUntil(() -> workerWeek(page) != null);
        Fragment workerWeek = workerWeek(page);
        ListView hours = (ListView) workerWeek.getView().findViewById(R.id.list_shift);
        // Row 0's day_3 is Wednesday; Done on the new row adds one roster for worker 101.
        hours.getAdapter().getView(0, null, hours).findViewById(R.id.day_3).performClick();
        DialogFragment edit = dialog(workerWeek, "SHIFT");
        edit.getView().findViewById(R.id.done).performClick();
        runUpdates();
        AppHost.tickUntil(() -> rostersOf("101") == 1);

        // an approval on the worker page holds when the page opens again
        roster.get().findViewById(R.id.button_save).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.edit_password)).setText("secret");
        password.findViewById(R.id.button_ok).performClick();
        AppHost.waitFor(() -> AppHost.server.state.approvals.size() == 1);

        // Back on the worker page pops to the week page instead of returning to MainActivity,
        // which startedMain confirms.
        roster.get().onBackPressed();
        AppHost.tickUntil(() -> roster.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof RosterPageFragment);
        assertFalse(startedMain());
        ListView again = weekList();
        again.getAdapter().getView(0, null, again).findViewById(R.id.name).performClick();
        AppHost.tickUntil(() -> roster.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof RosterWorkerFragment);
        Fragment reopened = roster.get().getSupportFragmentManager().findFragmentById(R.id.container);
        AppHost.tickUntil(() -> workerWeek(reopened) != null);
        // The approval made on the worker page must show again once that page reopens.
        AppHost.tickUntil(() -> roster.get().getString(R.string.action_save_approved).equals(
                ((TextView) roster.get().findViewById(R.id.button_save)).getText().toString()));
    }

    @Test
    public void deletedWorkBankShiftsAreCreditedByTheDayAndOnce() {
        // Two type-8 shifts: one runs from Monday 09:00 to Wednesday 17:00, the other from Tuesday
        // 22:00 to Wednesday 06:00.
        LokitimeServer.Roster days = shift("102", 0);
        days.type = 8;
        days.start_time = at(0, 9);
        days.end_time = at(2, 17);
        LokitimeServer.Roster night = shift("102", 1);
        night.type = 8;
        night.start_time = at(1, 22);
        night.end_time = at(2, 6);
        ListView list = openRoster();

        // the night shift is edited on the day it starts
        list.getAdapter().getView(1, null, list).findViewById(R.id.day_2).performClick();
        DialogFragment tuesday = dialog(week(), "SHIFT");
        ListView rows = (ListView) tuesday.getView().findViewById(R.id.rosters);
        // The night shift starts on Tuesday, so Tuesday's dialog lists it with its own start time.
        assertEquals(TimeHelper.getTimeString(night.start_time * 1000L), cell(rows, 0, R.id.text_from_time));
        tuesday.getView().findViewById(R.id.cancel).performClick();
        AppHost.tickUntil(() -> week().getChildFragmentManager().findFragmentByTag("SHIFT") == null);

        list.getAdapter().getView(1, null, list).findViewById(R.id.day_3).performClick();
        DialogFragment wednesday = dialog(week(), "SHIFT");
        ListView shifts = (ListView) wednesday.getView().findViewById(R.id.rosters);
        // Both shifts reach into Wednesday, so its dialog lists two rows; deleting row 0 twice
        // removes both, because the second moves up to row 0.
        assertEquals(2, shifts.getAdapter().getCount());
        assertEquals(bank("-2", "16"), cell(shifts, 0, R.id.tvWorkBank).trim());
        shifts.getAdapter().getView(0, null, shifts).findViewById(R.id.delete).performClick();
        shifts.getAdapter().getView(0, null, shifts).findViewById(R.id.delete).performClick();
        // add_new puts the new row at position 0, which the next line reads.
        wednesday.getView().findViewById(R.id.add_new).performClick();
        // a row ending before it starts stops the save; the next Done credits once
        View added = shifts.getAdapter().getView(0, null, shifts);
        // Tuesday as the end date falls before the row's Wednesday start.
        pickDate(added, monday.plusDays(1));
        wednesday.getView().findViewById(R.id.done).performClick();
        assertEquals(roster.get().getString(R.string.date_end_bigger_start), ShadowToast.getTextOfLatestToast());
        pickDate(added, monday.plusDays(2));
        wednesday.getView().findViewById(R.id.done).performClick();
        runUpdates();
        AppHost.tickUntil(() -> rostersOf("102") == 1 && week().getChildFragmentManager().findFragmentByTag("SHIFT") == null);

        // three days of 8 h and one night of 8 h come back: 32 h
        ListView week = weekList();
        week.getAdapter().getView(1, null, week).findViewById(R.id.day_1).performClick();
        ListView firstDay = (ListView) dialog(week(), "SHIFT").getView().findViewById(R.id.rosters);
        // -2 days 16 hours is -64 h; crediting the 32 h once gives -32 h, shown as -1 days 8
        // hours, so the failed save credited nothing.
        assertEquals(bank("-1", "8"), cell(firstDay, 0, R.id.tvWorkBank).trim());
    }

    private String bank(String days, String hours) {
        // Builds the work-bank label: prefix, then days, the days word, hours and the hours word,
        // separated by single spaces.
        return roster.get().getString(R.string.avaiablewb) + days + " " + roster.get().getString(R.string.days)
                + " " + hours + " " + roster.get().getString(R.string.hours);
    }

    private void pickDate(View row, LocalDate date) {
        row.findViewById(R.id.text_to_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one; the short idle lets the
        // chosen date reach the row.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(10);
    }

    private boolean startedMain() {
        boolean started = false;
        // Drains every activity start recorded for the roster, so a later call sees only newer
        // starts; the result is true if any of them targeted MainActivity.
        for (Intent i; (i = shadowOf(roster.get()).getNextStartedActivity()) != null; ) {
            started |= i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    private Fragment workerWeek(Fragment page) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            // The first child fragment whose list_shift list already has an adapter is taken as
            // the worker's week.
            if (f != null && f.getView() != null && f.getView().findViewById(R.id.list_shift) != null
                    && ((ListView) f.getView().findViewById(R.id.list_shift)).getAdapter() != null) return f;
        }
        return null;
    }
}
