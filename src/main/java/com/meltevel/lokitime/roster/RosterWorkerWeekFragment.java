/*
 * Shows one worker's rosters for one week as a grid and lets the user edit, copy and approve them.
 * Each row is an hour of the day and each column is one of the seven days. onCreateView must run
 * its steps in order: fillDaysNames fixes mFirstDayOfWeek, then getMinMaxHours narrows the hour
 * range from the worker's roster group, then createMatrix builds mHours and mMatrix with one
 * ShiftItem per day and row, and only then are the receiver registered and the rosters requested.
 * When a matching ROSTER_LOADED broadcast arrives, createAdapter copies the listener's rosters
 * into mRosters, fillShifts marks the cells and WorkerWeekAdapter draws one list row per hour. A
 * tapped cell opens ShiftDialogList, whose result edits mRosters in onActivityResult, redraws the
 * grid and passes the changes to RosterUpdateService, while save toggles the approved flag kept in
 * the listener's SharedPreferences.
 */
package com.meltevel.lokitime.roster;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.AskPasswordDialog;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.model.EventStatus;
import com.meltevel.lokitime.model.Roster;
import com.meltevel.lokitime.model.RosterSettings;
import com.meltevel.lokitime.model.RosterWorker;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.network.ApproveRostersRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnCheckShift through checkShift, which tests a time span against the rosters held in
 * mRosters.
 */
public class RosterWorkerWeekFragment extends Fragment implements OnCheckShift {
    private static final String TAG = "RosterWorkerWeekFrag";
    /**
     * Request code under which ShiftDialogList returns its result to onActivityResult; results
     * with other codes go to the superclass.
     */
    private static final int REQUEST_SHIFT = 1;

    private OnRosterFragmentInteractionListener mListener;

    private ListView mListShifts;
    private ProgressBar mProgress;

    private static final String ARG_WORKER = "worker";
    private static final String ARG_YEAR = "Year";
    private static final String ARG_WEEK = "week";
    private int mYear;
    private int mWeek;
    /**
     * Number of hour rows, set by createMatrix and returned by getCount; it includes one extra row
     * when a clock hour repeats during the week.
     */
    private int mRowCount = 0;
    private SharedPreferences mSettings;
    /**
     * Week approval flag, kept in mSettings under RosterWeekFragment.approvedKey; while it is
     * true, cells use the approved colours and taps on them do nothing.
     */
    private boolean mIsApproved = false;

    private RosterSettings.RosterGroup mGroup = null;
    /**
     * Hour range shown, 0 to 23 unless getMinMaxHours narrows it. When mMaxHour is below mMinHour
     * the range wraps midnight: rows run 0..mMaxHour, then mMinHour..23.
     */
    private int mMinHour = 0;
    private int mMaxHour = 23;

    private Worker mWorker;
    private String mSiteId;
    private String mUserId;
    /**
     * Working list of the week's rosters; null until createAdapter gets a non-null list from the
     * listener.
     */
    private Roster.List mRosters;
    private WorkerWeekAdapter mAdapter;
    /**
     * Midnight at the start of the week in TimeHelper's calendar; fillDaysNames must set it before
     * createMatrix, fillShifts or copy use it.
     */
    private Calendar mFirstDayOfWeek;
    /**
     * Start of each of the seven days plus the start of the day after the week, hence eight
     * entries.
     */
    private Calendar[] mDaysStart = new Calendar[8];
    private Handler mHandler = new Handler();
    /**
     * View ids of day_1..day_7, resolved by name in onCreate and used by ViewsHolder to find the
     * seven day cells of each row.
     */
    private int[] mDaysIds = new int[7];


    /**
     * Packs the worker as JSON together with the year and week into the arguments, so onCreate can
     * rebuild them when the fragment is recreated.
     */
    public static RosterWorkerWeekFragment newInstance(Worker worker, int week, int year) {
        RosterWorkerWeekFragment fragment = new RosterWorkerWeekFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_WORKER, gson.toJson(worker, Worker.class));
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_WEEK, week);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Gson gson = new Gson();
            // Gson rebuilds the worker from the JSON written by newInstance.
            mWorker = gson.fromJson(getArguments().getString(ARG_WORKER), Worker.class);
            mYear = getArguments().getInt(ARG_YEAR);
            mWeek = getArguments().getInt(ARG_WEEK);
        }

        // onAttach runs before onCreate, so mListener is normally set here; the approved flag is
        // looked up per site, year and week.
        if (mListener != null) {
            mSiteId = mListener.getSiteId();
            mUserId = mListener.getLoginUserId();
            mSettings = mListener.getSettings();
            mIsApproved = mSettings.getBoolean(RosterWeekFragment.approvedKey(mSiteId, mYear, mWeek), false);
        }

        for (int i = 0; i < 7; i++) {
            mDaysIds[i] = getResources().getIdentifier("day_" + (i + 1), "id", getActivity().getPackageName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_roster_worker_week, container, false);

        // Order matters: the day labels set mFirstDayOfWeek and the hour range must be known
        // before createMatrix sizes the rows. loadShifts hides the list until createAdapter shows
        // it.
        handleViews(rootView);
        fillDaysNames(rootView);
        getMinMaxHours();
        createMatrix();
        registerReceiver();
        loadShifts();

        return rootView;
    }

    /**
     * Narrows mMinHour and mMaxHour to the span covered by the group's shifts, plus one hour of
     * margin on each side. A shift whose end is not after its start runs past midnight, so 24 is
     * added to its end. Example: shifts 08:00:00-16:00:00 and 14:00:00-22:00:00 give min 8 and max
     * 22, so the rows run from 7 to 23. With no listener, no group or no shifts, the defaults 0 to
     * 23 stay.
     */
    private void getMinMaxHours() {
        if (mListener != null) {
            mGroup = mListener.getRosterGroup(mWorker);
            if (mGroup == null || mGroup.shifts == null || mGroup.shifts.size() == 0)
                return;

            int min = 23;
            int max = 0;
            int start, end;
            for (RosterSettings.RosterShift shift : mGroup.shifts) {
                start = getHour(shift.shift_start);
                end = getHour(shift.shift_end);
                if (end <= start) end += 24;

                // A start that failed to parse (-1) is kept out of min by this check.
                if (start >= 0 && start < min) {
                    min = start;
                }
                if (end >= 0 && end > max) {
                    max = end;
                }
            }

            // A max past 24 means an overnight shift. If its morning end reaches the earliest
            // start, the shifts cover every hour and the full day stays. Otherwise max becomes a
            // morning hour below min, which marks a range that wraps midnight. Example:
            // 22:00:00-06:00:00 gives min 22 and max 30, then max 6.
            if (max > 24) {
                if ((max - 24) >= min) return;
                max -= 24;
            }

            // Equal ends, or a wrapped range that leaves a gap of three hours or less, keep the
            // full 0-23 day.
            if (max == min) return;
            if (max < min && ((min - max) <= 3)) return;

            // Adds one hour of margin on each side unless already at the edge. For
            // 22:00:00-06:00:00 this gives mMinHour 21 and mMaxHour 7.
            if (min > 0) {
                mMinHour = min - 1;
            }
            if (max < 23) {
                mMaxHour = max + 1;
            }
            // If the padded wrapped range no longer leaves a gap between its ends, the full day is
            // used instead.
            if (max < min) {
                if (mMaxHour >= mMinHour) {
                    mMinHour = 0;
                    mMaxHour = 23;
                }
            }

        }
    }

    /**
     * Returns the hour of an "HH:MM:SS"-style string, for example 7 for "07:30:00". It returns -1
     * when the string is null, has fewer than three colon parts, or its first part is not a
     * number.
     */
    private int getHour(String shift) {
        int res = -1;
        if (shift != null) {
            String vals[] = shift.split(":");
            if (vals.length >= 3) {
                try {
                    res = Integer.parseInt(vals[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        }
        return res;
    }

    /**
     * Builds mHours, the hour label of each row, and mMatrix, one list of cells per day indexed by
     * row, so that daylight-saving days still line up with the others. An hour that does not occur
     * on a day gets a SKIP cell with no time. An hour that occurs twice gets two rows, and on days
     * where it occurs once, the second of those rows is a SKIP cell.
     */
    private void createMatrix() {
        Calendar start = (Calendar) mFirstDayOfWeek.clone();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_YEAR, 7);

        // find an hour that occurs twice during the week
        int prev = -1;
        int current;
        int repeatStart = -1;
        // Walks the week hour by hour in absolute time. Seeing the same HOUR_OF_DAY twice in a row
        // means the clock went back and that hour repeats.
        while (start.getTimeInMillis() < end.getTimeInMillis()) {
            current = start.get(Calendar.HOUR_OF_DAY);
            if (prev == current) {
                repeatStart = current;
            }
            prev = current;
            start.add(Calendar.HOUR_OF_DAY, 1);
        }

        Calendar time = (Calendar) mFirstDayOfWeek.clone();
        ArrayList<ShiftItem> dayArray;
        int i, j, hour;

        int day_of_week = 0;
        int currentDay;


        // Plain range. Example: with rows 0..23 and hour 2 repeating, there are 25 rows and mHours
        // holds 0, 1, 2, 2, 3 and so on up to 23.
        if (mMinHour < mMaxHour) {
            mRowCount = mMaxHour - mMinHour + 1;
            if (repeatStart >= 0 && repeatStart >= mMinHour && repeatStart <= mMaxHour) {
                mRowCount++;
            }
            mHours = new int[mRowCount];
            int indx = 0;
            for (int k = mMinHour; k < mMaxHour + 1; k++) {
                mHours[indx] = k;
                if (k == repeatStart) {
                    indx++;
                    mHours[indx] = k;
                }
                indx++;
            }

            // Each pass fills one day, starting at mMinHour on that day.
            while (time.getTimeInMillis() < end.getTimeInMillis()) {

                currentDay = time.get(Calendar.DAY_OF_MONTH);
                i = 0;

                dayArray = new ArrayList<>();
                mMatrix.add(dayArray);

                time.set(Calendar.HOUR_OF_DAY, mMinHour);
                j = mMinHour;
                // When the clock matches the row's hour, the row gets a real cell and the clock
                // moves on one hour. When the clock is already past the row's hour, that hour was
                // skipped, or it is the second copy of a repeated hour on a normal day. The row
                // then gets a SKIP cell and the clock stays put for the next row.
                while (time.get(Calendar.HOUR_OF_DAY) <= mMaxHour &&
                        time.get(Calendar.DAY_OF_MONTH) == currentDay) {
                    hour = time.get(Calendar.HOUR_OF_DAY);
                    if (hour == mHours[i]) {
                        dayArray.add(new ShiftItem(i, day_of_week, time.getTimeInMillis()));
                        time.add(Calendar.HOUR_OF_DAY, 1);
                    } else if (hour > mHours[i]) {
                        dayArray.add(new ShiftItem(i, day_of_week));
                    }
                    i++;
                }
                // Steps past any hours after mMaxHour to the first hour of the next day.
                while (time.get(Calendar.DAY_OF_MONTH) == currentDay) {
                    time.add(Calendar.HOUR_OF_DAY, 1);
                }
                day_of_week++;
            }
        } else {
            // Wrapped range: rows 0..mMaxHour, then mMinHour..23. Example: mMinHour 21 and
            // mMaxHour 7 give 8 + 3 = 11 rows, labelled 0..7, then 21, 22 and 23.
            mRowCount = mMaxHour + 23 - mMinHour + 1 + 1;
            if (repeatStart >= 0 && (repeatStart <= mMaxHour || repeatStart >= mMinHour)) {
                mRowCount++;
            }
            mHours = new int[mRowCount];
            boolean hourPeriodStarted = false;
            int indx = 0;
            int k = 0;
            while (k <= 23) {
                mHours[indx] = k;
                if (k == repeatStart) {
                    indx++;
                    mHours[indx] = k;
                }
                k++;
                indx++;

                // After mMaxHour the labels jump once to mMinHour; the flag stops a second jump.
                if (k > mMaxHour && !hourPeriodStarted) {
                    k = mMinHour;
                    hourPeriodStarted = true;
                }
            }

            while (time.getTimeInMillis() < end.getTimeInMillis()) {

                currentDay = time.get(Calendar.DAY_OF_MONTH);
                i = 0;

                dayArray = new ArrayList<>();
                mMatrix.add(dayArray);

                // Each day starts at midnight. After the row for mMaxHour, the clock jumps to
                // mMinHour of the same day, matching the jump in mHours.
                time.set(Calendar.HOUR_OF_DAY, 0);
                hourPeriodStarted = false;
                while (time.get(Calendar.DAY_OF_MONTH) == currentDay) {
                    hour = time.get(Calendar.HOUR_OF_DAY);
                    if (hour == mHours[i]) {
                        dayArray.add(new ShiftItem(i, day_of_week, time.getTimeInMillis()));
                        time.add(Calendar.HOUR_OF_DAY, 1);
                        if (time.get(Calendar.HOUR_OF_DAY) > mMaxHour && !hourPeriodStarted) {
                            time.set(Calendar.HOUR_OF_DAY, mMinHour);
                            hourPeriodStarted = true;
                        }
                    } else if (hour > mHours[i]) {
                        dayArray.add(new ShiftItem(i, day_of_week));
                    }
                    i++;
                }

                day_of_week++;
            }

        }

    }

    /**
     * The list's own item click does nothing; taps are handled by the per-day views that
     * ViewsHolder.build sets up.
     */
    private void handleViews(View rootView) {
        mListShifts = (ListView) rootView.findViewById(R.id.list_shift);
        mListShifts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }

        });

        mProgress = (ProgressBar) rootView.findViewById(R.id.progress);
    }

    /**
     * The outer index is the day counted from mFirstDayOfWeek and the inner index is the row,
     * matching mHours.
     */
    ArrayList<ArrayList<ShiftItem>> mMatrix = new ArrayList<>();

    /**
     * Sets mFirstDayOfWeek to midnight on the first day of the configured week in the calendar
     * returned by TimeHelper.getCalendar(). It also writes the column labels as "DAY | dd.MM"
     * in upper case.
     */
    private void fillDaysNames(View rootView) {
        final Calendar cal = TimeHelper.getCalendar();

        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.WEEK_OF_YEAR, mWeek);

        // Setting WEEK_OF_YEAR keeps the current weekday, so this steps back to the locale's first
        // day of the week.
        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            cal.add(Calendar.DAY_OF_WEEK, -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        mFirstDayOfWeek = (Calendar) cal.clone();

        cal.add(Calendar.DAY_OF_WEEK, 7);

        int dayResId;
        TextView label;
        String dayName, text;
        Calendar day = (Calendar) mFirstDayOfWeek.clone();

        for (int i = 1; i <= 7; i++) {
            // Labels are found by resource name. A layout missing one of them skips that label,
            // but the date still advances.
            dayResId = Utils.getResId("day_" + i, R.id.class);

            label = (TextView) rootView.findViewById(dayResId);
            if (label != null) {

                dayName = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                // Calendar.MONTH is zero-based, hence the + 1. Example: a Monday on day 7 of month
                // 11 gives "MON | 07.11" in an English locale.
                text = String.format("%s | %02d.%02d", dayName, day.get(Calendar.DAY_OF_MONTH), (day
                        .get(Calendar.MONTH) + 1));
                text = text.toUpperCase();
                label.setText(text);

            }
            day.add(Calendar.DAY_OF_WEEK, 1);
        }


        Calendar cal_d = (Calendar) mFirstDayOfWeek.clone();
        // DAY_OF_YEAR steps cross month and year ends. Each entry is a clone, so later changes to
        // cal_d leave it alone.
        for (int i = 0; i <= 7; i++) {
            mDaysStart[i] = (Calendar) cal_d.clone();
            cal_d.add(Calendar.DAY_OF_YEAR, 1);
        }

    }


    /**
     * The result is not read here. The list stays hidden behind the progress bar until
     * createAdapter, called when a matching ROSTER_LOADED broadcast arrives, shows it.
     */
    private void loadShifts() {
        if (mListener != null) {
            mListener.requestRosters(mWorker, mYear, mWeek);
        }
        mProgress.setVisibility(View.VISIBLE);
        mListShifts.setVisibility(View.GONE);
    }

    /**
     * Throws ClassCastException when the host activity does not implement
     * OnRosterFragmentInteractionListener, since most steps here go through it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnRosterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRosterFragmentInteractionListener");
        }
    }

    /**
     * Rebuilds the state of every cell from mRosters, skipping rosters marked for deletion. Cell
     * times are in milliseconds and roster times in seconds, hence the divisions by 1000.
     */
    public void fillShifts() {
        Calendar cal_w = (Calendar) mFirstDayOfWeek.clone();
        Calendar cal_end = (Calendar) cal_w.clone();
        cal_end.add(Calendar.DAY_OF_YEAR, 7);

        ArrayList<ShiftItem> items;
        ShiftItem item;
        // First clears all titles and sets every WORKING or HOLIDAY cell back to NONE; SKIP and
        // NONE cells keep their type.
        for (int i = 0; i < mMatrix.size(); i++) {
            items = mMatrix.get(i);
            for (int j = 0; j < items.size(); j++) {
                item = items.get(j);
                item.title = "";
                if (item.type == ShiftType.NONE || item.type == ShiftType.SKIP)
                    continue;
                item.removeShift();
            }
        }

        if (mRosters != null) {
            int start_day;
            boolean found;
            DateFormat dateTimeFormat;
            for (Roster roster : mRosters) {
                if (Roster.Actions.delete.name().equals(roster.action))
                    continue;
                start_day = 0;
                // start_day counts the days whose first row lies at or before the roster's start.
                // The roster therefore belongs to day start_day - 1, or to day 0 if it begins
                // before the grid. Example with rows 0..23: a roster at 22:00 on day 0 gives
                // start_day 1.
                while (start_day < 7 && (mMatrix.get(start_day).get(0).date_time / 1000) <= roster.start_time) {
                    start_day++;
                }

                if (start_day >= 7 && roster.start_time >= cal_end.getTimeInMillis())
                    continue;

                final ArrayList<ShiftItem> list = mMatrix.get(start_day > 0 ? start_day - 1 : 0);
                found = false;
                int start_item = 0;
                // Scans the cells that begin before the roster ends and marks those at or after
                // its start. SKIP cells have time 0, so they never pass the start test. Only the
                // first marked cell gets the "start - end" text, in short time format and
                // TimeHelper's time zone.
                while (start_item < list.size() && (list.get(start_item).date_time / 1000) < roster.end_time) {
                    if (list.get(start_item).date_time / 1000 >= roster.start_time) {
                        item = list.get(start_item);
                        // A vacation marks cells HOLIDAY even over work. Work never replaces a
                        // HOLIDAY that an earlier roster in this loop has marked.
                        if (roster.type == Roster.VACATION) {
                            item.changeShift(ShiftType.HOLIDAY, roster);
                        } else if (item.type == ShiftType.HOLIDAY) {
                            // a holiday stays
                        } else {
                            item.changeShift(ShiftType.WORKING, roster);
                        }
                        if (!found) {
                            found = true;
                            dateTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                            dateTimeFormat.setTimeZone(TimeHelper.getTimeZone());
                            item.title = dateTimeFormat.format(new Date(roster.start_time * 1000))
                                    + " - "
                                    + dateTimeFormat.format(new Date(roster.end_time * 1000)) + "\n";
                        }
                    }
                    start_item++;
                }

                // The scan reached the end of the day, so the roster may run on into the next
                // day's list, mMatrix.get(start_day). Example: 22:00 to 06:00 marks rows 22 and 23
                // on day 0, then rows 0 to 5 on day 1. When start_day is 7 there is no next list
                // to continue into.
                if (start_item == list.size()) {
                    if (start_day <= 6) {
                        final ArrayList<ShiftItem> list_next = mMatrix.get(start_day);
                        start_item = 0;
                        while (start_item < list_next.size() && (list_next.get(start_item).date_time / 1000) < roster.end_time) {
                            if (list_next.get(start_item).date_time / 1000 >= roster.start_time) {
                                item = list_next.get(start_item);

                                if (roster.type == Roster.VACATION) {
                                    item.changeShift(ShiftType.HOLIDAY, roster);
                                } else if (item.type == ShiftType.HOLIDAY) {
                                    // a holiday stays
                                } else {
                                    item.changeShift(ShiftType.WORKING, roster);
                                }

                                if (!found) {
                                    found = true;
                                    dateTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                                    dateTimeFormat.setTimeZone(TimeHelper.getTimeZone());
                                    item.title = dateTimeFormat.format(new Date(roster.start_time * 1000))
                                            + " - "
                                            + dateTimeFormat.format(new Date(roster.end_time * 1000)) + "\n";
                                }


                            }
                            start_item++;
                        }
                    }
                }
            }
        }

    }

    /**
     * Posts the work to mHandler, the Handler created with this fragment, so the views change on
     * that handler's thread. The progress bar is hidden even when the listener has no rosters for
     * this worker and week, in which case nothing is shown.
     */
    public void createAdapter() {
        if (getActivity() != null && (mListener != null)) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mProgress.setVisibility(View.GONE);
                    RosterWorker rosterWorker = mListener.getRosters(mWorker, mYear, mWeek);

                    if (rosterWorker == null || rosterWorker.rosters == null)
                        return;

                    // A new list is filled, so later additions and removals change only this list.
                    // The Roster objects are the same ones the listener returned.
                    mRosters = new Roster.List();
                    mRosters.addAll(rosterWorker.rosters);
                    fillShifts();
                    // The adapter is made once and reused. Later loads only refresh it, or set it
                    // again if the list holds another adapter.
                    if (mAdapter == null) {
                        mAdapter = new WorkerWeekAdapter(getActivity());
                        mListShifts.setAdapter(mAdapter);
                    } else if ((mListShifts.getAdapter() != null) && mListShifts.getAdapter().equals(mAdapter)) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mListShifts.setAdapter(mAdapter);
                    }
                    mListShifts.setVisibility(View.VISIBLE);
                }

            });
        }
    }


    /**
     * One grid cell, holding the row index, the day column (0 for the first day of the week), the
     * cell's start time in milliseconds, its state, and the roster that marks it. SKIP cells stand
     * for hours that do not exist on that day and keep date_time 0.
     */
    private static class ShiftItem {
        ShiftType type;
        int hour_from_start;
        int day_of_week;
        Roster roster;
        String title = "";
        long date_time;

        public ShiftItem(int hour_from_start, int day_of_week) {
            this.type = ShiftType.SKIP;
            this.hour_from_start = hour_from_start;
            this.day_of_week = day_of_week;
        }

        public ShiftItem(int hour_from_start, int day_of_week, long date_time) {
            this.type = ShiftType.NONE;
            this.hour_from_start = hour_from_start;
            this.day_of_week = day_of_week;
            this.date_time = date_time;
        }

        public void changeShift(ShiftType type, Roster roster) {
            this.type = type;
            this.roster = roster;
        }

        public void removeShift() {
            this.type = ShiftType.NONE;
            this.roster = null;
        }
    }

    /**
     * SKIP is an hour absent on that day and cannot be clicked; NONE is a free hour; WORKING and
     * HOLIDAY are hours marked by a work roster or a vacation.
     */
    private enum ShiftType {
        SKIP, NONE, WORKING, HOLIDAY
    }

    /**
     * Presents each hour row across the seven days. Colours depend on cell state, the approved
     * flag and the listener's holiday check.
     */
    private class WorkerWeekAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        String am = "am";
        String pm = "pm";
        int colorSkip;
        private int colorNone;
        private int colorWork;
        private int colorVocation;
        private int colorHoliday;
        private int colorApprovedWork;
        private int colorApprovedVocation;
        private int colorApprovedHoliday;
        private int colorEven;
        private int colorOdd;

        public WorkerWeekAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            colorSkip = context.getResources().getColor(R.color.shift_skip);
            colorNone = context.getResources().getColor(R.color.transparent);
            colorWork = context.getResources().getColor(R.color.shift_work);
            colorVocation = context.getResources().getColor(R.color.shift_vocation);
            colorHoliday = context.getResources().getColor(R.color.shift_holiday);
            colorApprovedWork = context.getResources().getColor(R.color.shift_approved_work);
            colorApprovedVocation = context.getResources().getColor(R.color.shift_approved_vocation);
            colorApprovedHoliday = context.getResources().getColor(R.color.shift_approved_holiday);
            colorOdd = context.getResources().getColor(R.color.roster_background_dark);
            colorEven = context.getResources().getColor(R.color.roster_background_light);
        }

        @Override
        public int getCount() {
            return mRowCount;
        }

        /**
         * Collects this row's cell from each day, in day order; every day list must hold at least
         * position + 1 cells.
         */
        @Override
        public Object getItem(int position) {
            final ArrayList<ShiftItem> result = new ArrayList<>();
            for (int i = 0; i < mMatrix.size(); i++) {
                result.add(mMatrix.get(i).get(position));
            }

            return result;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row view together with the ViewsHolder kept in its tag, then refills
         * it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewsHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.shift_item, parent, false);
                holder = new ViewsHolder(convertView);
            } else {
                holder = (ViewsHolder) convertView.getTag();
            }
            holder.build(position);
            return convertView;
        }

        private class ViewsHolder {

            TextView hourView;
            LinearLayout daysLayout;
            TextView[] daysViews = new TextView[7];

            public ViewsHolder(View v) {

                hourView = (TextView) v.findViewById(R.id.hour);
                daysLayout = (LinearLayout) v.findViewById(R.id.layout_days);

                for (int i = 0; i < 7; i++) {
                    daysViews[i] = (TextView) v.findViewById(mDaysIds[i]);
                }
                // The tag lets getView find this holder again when the row view is recycled.
                v.setTag(this);
            }


            /**
             * Fills one row: the hour label, then for each day the cell's colour, text and click
             * handler. Handlers are set on every build because a recycled view would otherwise
             * keep those of another row.
             */
            public void build(int position) {

                final ArrayList<ShiftItem> items = (ArrayList<ShiftItem>) WorkerWeekAdapter.this.getItem(position);
                // Rows alternate between the dark and the light background, starting with dark at
                // row 0.
                daysLayout.setBackgroundColor((position % 2 == 0) ? colorOdd : colorEven);

                int hour = mHours[position];

                String sHour;
                // The 12-hour form follows the device setting: 0 shows as 12 am, 12 as 12 pm, 15
                // as 3 pm and 9 as 9 am, each with the suffix on a second line.
                if (!android.text.format.DateFormat.is24HourFormat(getActivity())) {
                    if (hour == 0) {
                        sHour = Integer.toString(12) + "\n" + am;
                    } else if (hour == 12) {
                        sHour = Integer.toString(hour) + "\n" + pm;
                    } else {
                        if (hour > 12) {
                            hour -= 12;
                            sHour = Integer.toString(hour) + "\n" + pm;
                        } else {
                            sHour = Integer.toString(hour) + "\n" + am;
                        }
                    }
                } else {
                    sHour = Integer.toString(hour);
                }


                hourView.setText(sHour);


                for (int i = 0; i < 7; i++) {
                    final ShiftItem item = items.get(i);
                    int color = colorNone;
                    boolean isClickable = true;

                    switch (item.type) {
                        case NONE: {
                            color = colorNone;
                            break;
                        }
                        case SKIP: {
                            color = colorSkip;
                            isClickable = false;
                            break;
                        }
                        case WORKING: {
                            if (mIsApproved) {
                                color = colorApprovedWork;
                            } else {
                                color = colorWork;
                            }
                            break;
                        }
                        case HOLIDAY: {
                            if (mIsApproved) {
                                color = colorApprovedVocation;
                            } else {
                                color = colorVocation;
                            }
                            break;
                        }
                    }
                    // A holiday reported by the listener for this worker and time overrides the
                    // state colour, in its approved or normal variant.
                    if (mListener.isHoliday(mWorker, item.date_time)) {
                        if (mIsApproved) {
                            color = colorApprovedHoliday;
                        } else {
                            color = colorHoliday;
                        }
                    }

                    daysViews[i].setBackgroundColor(color);
                    daysViews[i].setText(item.title);
                    daysViews[i].setClickable(isClickable);

                    // Every cell except SKIP is clickable. While the week is approved, the tap is
                    // ignored when it happens, so toggling approval needs no rebind.
                    if (isClickable) {
                        daysViews[i].setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (! mIsApproved) {
                                    onItemClick(item);
                                }
                            }
                        });
                    } else {
                        daysViews[i].setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * Opens the shift dialog for the tapped cell's day. It passes rosters whose start or end
     * lies in [start, end). start is in seconds for the filter and is
     * multiplied back to ms for the dialog.
     */
    private void onItemClick(ShiftItem item) {
        Calendar cal = TimeHelper.getCalendar();
        cal.setTimeInMillis(item.date_time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Day bounds run in seconds from midnight of the cell's day to the next midnight. A roster
        // that begins before the day and ends after it has neither end in this span.
        long start = cal.getTimeInMillis() / 1000;
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long end = cal.getTimeInMillis() / 1000;

        Roster.List shifts = new Roster.List();
        if (mRosters != null) {
            for (Roster roster : mRosters) {
                if ((roster.start_time >= start && roster.start_time < end) ||
                        (roster.end_time >= start && roster.end_time < end)) {
                    shifts.add(roster);
                }
            }
        }


        // The dialog gets the day start and the cell time in milliseconds. setTargetFragment sends
        // its result back to onActivityResult with REQUEST_SHIFT.
        ShiftDialogList dlg = ShiftDialogList.newInstance(mSiteId, mWorker.id, shifts, mListener.getRosterUser(mWorker), mGroup, start * 1000, item.date_time);
        dlg.setTargetFragment(this, REQUEST_SHIFT);

        dlg.show(getChildFragmentManager(), "SHIFT");
    }

    /**
     * Applies the dialog's result, given as three optional JSON roster lists. Deleted and updated
     * rosters are matched in mRosters by id or newId and collected in listUpdate with their action
     * set, while added ones go to listNew. The grid is then refilled and both lists are passed to
     * updateRosters.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHIFT && resultCode == Activity.RESULT_OK) {

            String jsonDeleted = data.getStringExtra(ShiftDialogList.RESULT_DELETED);
            String jsonAdded = data.getStringExtra(ShiftDialogList.RESULT_ADDED);
            String jsonUpdated = data.getStringExtra(ShiftDialogList.RESULT_UPDATED);

            Roster.List listUpdate = new Roster.List();
            Roster.List listRemove = new Roster.List();
            Roster.List listNew = new Roster.List();

            // Bad JSON is logged and that list is then ignored.
            if (jsonDeleted != null) {
                Roster.List listDelete = null;

                try {
                    Gson gson = new Gson();
                    listDelete = gson.fromJson(jsonDeleted, Roster.List.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                if (listDelete != null) {
                    for (Roster rosterDel : listDelete) {
                        for (Roster roster : mRosters) {

                            // Both ids must be non-null to match. A match is marked delete and
                            // queued for the server. It is removed from mRosters only after the
                            // loops, so the list is not changed while it is being iterated.
                            if ((roster.id != null && rosterDel.id != null && roster.id.equals(rosterDel.id))
                                    || (roster.newId != null && rosterDel.newId != null && roster.newId.equals(rosterDel.newId))) {
                                roster.action = Roster.Actions.delete.name();
                                listRemove.add(roster);
                                listUpdate.add(roster);
                            }
                        }
                    }
                    if (listRemove.size() != 0) {
                        for (Roster roster : listRemove) {
                            mRosters.remove(roster);
                        }
                    }
                }
            }

            if (jsonUpdated != null) {
                Roster.List listUpdated = null;
                try {
                    Gson gson = new Gson();
                    listUpdated = gson.fromJson(jsonUpdated, Roster.List.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                if (listUpdated != null) {
                    for (Roster rosterUpd : listUpdated) {
                        for (Roster roster : mRosters) {

                            // The incoming roster's data is copied into the stored one, and the
                            // incoming object is queued with action update.
                            if ((roster.id != null && roster.id.equals(rosterUpd.id))
                                    || (roster.newId != null && roster.newId.equals(rosterUpd.newId))) {
                                rosterUpd.copyTo(roster);
                                rosterUpd.action = Roster.Actions.update.name();
                                listUpdate.add(rosterUpd);
                            }

                        }
                    }
                    if (listRemove.size() != 0) {
                        for (Roster roster : listRemove) {
                            mRosters.remove(roster);
                        }
                    }
                }
            }
            // Added rosters are passed on to updateRosters through listNew.
            if (jsonAdded != null) {
                Roster.List listNewRosters = null;
                try {
                    Gson gson = new Gson();
                    listNewRosters = gson.fromJson(jsonAdded, Roster.List.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                if (listNewRosters != null) {
                    listNew.addAll(listNewRosters);
                }
            }

            // Redraws from the edited mRosters before the changes are sent.
            fillShifts();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            updateRosters(listUpdate, listNew);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unregisters the receiver and drops the listener; createAdapter, loadShifts and
     * getMinMaxHours each check mListener for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceiver();
        mListener = null;
    }

    /**
     * Serialises each non-empty list to JSON and hands it to RosterUpdateService for this site,
     * worker, year and week. Updates, deletions included, and new rosters go through separate
     * calls.
     */
    private void updateRosters(Roster.List listUpdate, Roster.List listNew) {
        if (listUpdate.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(listUpdate);
            RosterUpdateService.addRosterUpdate(getActivity(), mSiteId, mWorker.id, mYear, mWeek, json);
        }
        if (listNew.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(listNew);
            RosterUpdateService.addRosterNew(getActivity(), mSiteId, mWorker.id, mYear, mWeek, json);
        }
    }

    /**
     * Shift time duration is less or equal than 25 hours.
     */
    @Override
    public boolean checkShift(String id, long start, long end, int type) {
        // check for 25 hours (times in seconds)
        if (end - start <= 90000L) {
            // 90000 seconds is 25 hours. Example: a new shift from 09:00 to 17:00 fails against an
            // existing 12:00-20:00, which starts inside it. It passes against 17:00-20:00, since
            // touching ends do not count.
            for (Roster roster : mRosters) {
                if (Roster.Actions.delete.name().equals(roster.action)) {
                    continue;
                }
                // Overlap means another non-deleted roster starts strictly inside (start, end), a
                // roster of the same type ends strictly inside it, or one covers all of it. Spans
                // over 25 hours skip this scan and return true.
                if ((roster.start_time > start && roster.start_time < end)
                        || (roster.end_time > start && roster.end_time < end
                        && roster.type == type)
                        || (roster.start_time <= start && roster.end_time >= end)) {
                    // there is a shift that will be overlapping
                    if (id == null) {
                        // A null id means a new shift, so any overlap rejects it.
                        return false;
                    }

                    // An edited shift may overlap its own stored roster, matched by id or newId.
                    if (id.equals(roster.id) || id.equals(roster.newId)) {
                        // the shift with this id can be changed because it is
                        // the same
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reacts only to ROSTER_LOADED for this fragment's week, year and worker id. On success it
     * shows the rosters; on failure it shows a toast with the optional message.
     */
    private final BroadcastReceiver mRosterUpdatedListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Constants.ROSTER_LOADED.equals(intent.getAction())) {
                int week = intent.getIntExtra(RosterActivity.ARG_WEEK, 0);
                int year = intent.getIntExtra(RosterActivity.ARG_YEAR, 0);
                String worker_id = intent.getStringExtra(RosterActivity.ARG_WORKER);
                boolean result = intent.getBooleanExtra(RosterActivity.ARG_RESULT, false);
                String errorMessage = intent.getStringExtra(RosterActivity.ARG_MESSAGE);

                if (mWeek == week && mYear == year && mWorker.id.equals(worker_id)) {
                    if (result) {
                        createAdapter();
                    } else {
                        showToastFailedLoad(errorMessage);
                    }
                }

            }
        }
    };

    /**
     * Registered on the activity from onCreateView and unregistered in onDetach.
     */
    private void registerReceiver() {
        Activity context = getActivity();
        if (context != null) {
            IntentFilter filter = new IntentFilter(Constants.ROSTER_LOADED);
            context.registerReceiver(mRosterUpdatedListener, filter);
        }
    }

    /**
     * Does nothing once detached. The variant of the string that carries the message is used when
     * the broadcast included an error text.
     */
    protected void showToastFailedLoad(String errorMessage) {
        if (getActivity() == null) return;

        String message;
        if (errorMessage == null) {
            message = getString(R.string.toast_failed_load_roster_w_y, mWeek, mYear);
        } else {
            message = getString(R.string.toast_failed_load_roster_w_y_m, mWeek, mYear, errorMessage);
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void unregisterReceiver() {
        Activity context = getActivity();
        if (context != null) {
            context.unregisterReceiver(mRosterUpdatedListener);
        }
    }


    /**
     * Hour-of-day label for each row, set in createMatrix. A repeated hour appears twice, and the
     * row index equals ShiftItem.hour_from_start.
     */
    int[] mHours;

    /**
     * Opens CopyShiftFragment with the week start in milliseconds and the worker id.
     */
    public void copy() {
        CopyShiftFragment dialog = CopyShiftFragment.newInstance(mFirstDayOfWeek.getTimeInMillis(), mWorker.id);
        dialog.show(getChildFragmentManager(), "COPY");
    }


    /**
     * After the password check, approval is toggled. Only the switch to approved sends
     * ApproveRostersRequest, and its failure opens the week again.
     */
    public void save(final RosterTitle.OnApprovedUpdate listener) {
        AskPasswordDialog.showDialog(getActivity(), new AskPasswordDialog.OnAskPasswordListener() {
            @Override
            public void onPasswordAsked(boolean success) {
                if (success) {
                    if (mIsApproved) {
                        // Turning approval off only changes the local flag; nothing is sent to the
                        // server.
                        mIsApproved = false;
                    } else {
                        mIsApproved = true;

                        // The request goes through the listener's SpiceManager, and
                        // ApproveRequestListener undoes the approval if it fails.
                        ApproveRostersRequest request = new ApproveRostersRequest(mSiteId);
                        if (mListener != null) {
                            mListener.getSpiceManager().execute(request, new ApproveRequestListener(listener));
                        }

                    }

                    // Written under the key that onCreate reads, built from site, year and week.
                    mSettings.edit().putBoolean(RosterWeekFragment.approvedKey(mSiteId, mYear, mWeek), mIsApproved).commit();

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                    // The caller is told at once, before the request has answered;
                    // ApproveRequestListener calls it again on failure.
                    if (listener != null) {
                        listener.approved();
                    }

                }
            }
        });
    }

    /**
     * Receives the approval request's outcome. A failure, or a reply whose status is not
     * STATUS_SUCCESS, sets the week back to unapproved in memory and in mSettings, redraws the
     * grid and tells the caller.
     */
    public final class ApproveRequestListener implements RequestListener<EventStatus> {
        private final RosterTitle.OnApprovedUpdate listener;

        public ApproveRequestListener(RosterTitle.OnApprovedUpdate listener) {
            this.listener = listener;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mIsApproved = false;
            mSettings.edit().putBoolean(RosterWeekFragment.approvedKey(mSiteId, mYear, mWeek), false).commit();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (listener != null) {
                listener.approved();
            }
            // The toast needs an attached activity, but the state is reset either way.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_failed_update_roster_w_y, mWeek, mYear), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(final EventStatus eventStatus) {
            if (!Constants.STATUS_SUCCESS.equals(eventStatus.status)) {
                onRequestFailure(null);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public int getWeekNumber() {
        return mWeek;
    }

    /**
     * Builds an HTML title for the week from the arguments alone, so it works before onCreate has
     * run, and sets mFirstDayOfWeek on the way. It compares the month at the week's start with the
     * month seven days later, which is the first day of the next week. Example: a week starting on
     * day 25 of a 31-day month gives "Month - NextMonth" followed by the year.
     */
    public String getMonthTitle(Context context) {
        if (getArguments() != null) {
            mWeek = getArguments().getInt(ARG_WEEK);
            mYear = getArguments().getInt(ARG_YEAR);
        }

        final Calendar cal = TimeHelper.getCalendar();

        cal.set(Calendar.YEAR, mYear);
        cal.set(Calendar.WEEK_OF_YEAR, mWeek);

        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            cal.add(Calendar.DAY_OF_WEEK, -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        mFirstDayOfWeek = (Calendar) cal.clone();

        String title = "";

        String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        month = StringUtils.capitalize(month);
        int year = cal.get(Calendar.YEAR);

        cal.add(Calendar.DAY_OF_WEEK, 7);

        String month_end = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        month_end = StringUtils.capitalize(month_end);
        int year_end = cal.get(Calendar.YEAR);

        // getColor returns ARGB. Formatting it as eight hex digits and dropping the first two
        // leaves RRGGBB for the font tag.
        String yearSuffix = "  <font color=\"#" + String.format("%08X", context.getResources().getColor(R.color.roster_color_green)).substring(2) + "\">" + year + "</font>";

        if (year == year_end) {

            if (month.equals(month_end)) {
                title = month + " <font color=\"#" + String.format("%08X", context.getResources().getColor(R.color.roster_color_green)).substring(2) + "\">" + year + "</font>";
            } else {
                title = month + " - " + month_end + yearSuffix;
            }

        } else {
            // Across a year end both years are shown, each after its own month.
            yearSuffix = "  <font color=\"#" + String.format("%08X", context.getResources().getColor(R.color.roster_color_green)).substring(2) + "\">" + year + "</font>" + " - " + month_end + "  <font color=\"#" + String.format("%08X", context.getResources().getColor(R.color.roster_color_green)).substring(2) + "\">" + year_end + "</font>";
            title = month + yearSuffix;
        }
        return title;
    }

    public boolean getApproved() {
        return mIsApproved;
    }
}
