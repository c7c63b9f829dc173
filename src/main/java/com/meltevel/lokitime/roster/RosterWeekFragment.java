/*
 * Shows one week of a roster as a list with one row per worker, seven day cells and a total of
 * hours. onCreateView registers a receiver and asks the host listener to load the week. A matching
 * ROSTER_LOADED broadcast calls getRosters, which copies the host's data and builds or refreshes
 * the adapter on the handler. Tapping a day cell while the week is unapproved opens
 * ShiftDialogList for that worker and day, and its result comes back to onActivityResult, which
 * applies the changes locally and queues them with RosterUpdateService. save toggles approval
 * behind a password check and keeps the flag in shared preferences. fillDaysNames must fill
 * mDaysStart and mFirstDayOfWeek before rows are drawn, and onItemClick sets mEditedWorker before
 * a dialog result or checkShift arrives.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnCheckShift: checkShift answers whether a time range overlaps another roster of
 * mEditedWorker.
 */
public class RosterWeekFragment extends Fragment implements OnCheckShift {
    private static final String TAG = "RosterWeekFragment";

    /**
     * Argument keys in the fragment's Bundle, read in onCreate and again in getMonthTitle.
     */
    private static final String ARG_WEEK = "week";
    private static final String ARG_YEAR = "year";

    /**
     * Request code given to setTargetFragment for ShiftDialogList; onActivityResult only handles
     * results that carry it.
     */
    private static final int REQUEST_SHIFT = 1;

    /**
     * Taken from the listener in onCreate and used by save and ApproveRequestListener to store the
     * approval flag.
     */
    private SharedPreferences mSettings;

    private int mWeek;
    private int mYear;
    /**
     * While true, day cells ignore clicks and rows use the approved palette; it is loaded from and
     * saved under approvedKey.
     */
    private boolean mIsApproved = false;
    private String mUserId;
    private String mSiteId;

    /**
     * Replaced with a new list by each getRosters call; the adapter keeps the list it was first
     * built with.
     */
    private RosterWorker.List mWorkers = new RosterWorker.List();
    /**
     * Eight midnights: indexes 0 to 6 start the week's days and index 7 starts the day after the
     * week, so build can find a roster's day by the first boundary past its start.
     */
    private Calendar[] mDaysStart = new Calendar[8];


    /**
     * Status codes for ViewsHolder.mStatuses, mapped to cell colors in build; holiday coloring
     * also comes from listener.getHoliday.
     */
    private static final int STATUS_WORKING = 1;
    private static final int STATUS_VOCATION = 2;
    private static final int STATUS_HOLIDAY = 3;
    private static final int STATUS_TRIP = 4;
    private static final int STATUS_SICK = 5;
    private static final int STATUS_NONE = 0;

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnRosterFragmentInteractionListener mListener;
    private RosterAdapter mAdapter = null;
    private ProgressBar mProgress;
    private ListView mListWorkers;
    /**
     * A Handler made with no arguments is bound to the Looper of the thread that creates the
     * fragment; createAdapter posts its list work here.
     */
    private Handler mHandler = new Handler();
    /**
     * Midnight of the week's first day, set by fillDaysNames and getMonthTitle; copy passes its
     * millis to the copy dialog.
     */
    private Calendar mFirstDayOfWeek;
  
  
    /**
     * Worker whose day cell was tapped last; onActivityResult edits its rosters and checkShift
     * tests against them.
     */
    private RosterWorker mEditedWorker = null;
  
    /**
     * Registered in onCreateView and unregistered in onDetach.
     */
    private final BroadcastReceiver mRosterUpdatedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !Constants.ROSTER_LOADED.equals(intent.getAction()))
                return;
            // Missing extras default to 0 and false, so a broadcast without week and year only
            // matches a fragment whose week and year are also 0.
            int week  = intent.getIntExtra(RosterActivity.ARG_WEEK, 0);
            int year  = intent.getIntExtra(RosterActivity.ARG_YEAR, 0);
            boolean res = intent.getBooleanExtra(RosterActivity.ARG_RESULT, false);
            String msg = intent.getStringExtra(RosterActivity.ARG_MESSAGE);

            // The spinner is hidden for any ROSTER_LOADED broadcast, but the list is shown again
            // only when the week and year match and the load succeeded; on failure it stays
            // hidden.
            mProgress.setVisibility(View.GONE);
            if (mWeek == week && mYear == year) {
                if (res) {
                    getRosters();
                    mListWorkers.setVisibility(View.VISIBLE);
                } else
                    showToastFailedLoad(msg);
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; data
     * goes through newInstance's arguments.
     */
    public RosterWeekFragment()
    {
    }

    /**
     * Week and year go into the arguments Bundle so they survive the fragment being recreated.
     */
    public static RosterWeekFragment newInstance(int week, int year)
    {
        RosterWeekFragment fragment = new RosterWeekFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WEEK, week);
        args.putInt(ARG_YEAR, year);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWeek = getArguments().getInt(ARG_WEEK);
            mYear = getArguments().getInt(ARG_YEAR);
        }
        // onAttach runs before onCreate, so the listener is normally set here; if it is not,
        // mSettings, mSiteId and mUserId stay null.
        if (mListener != null) {
            mSiteId = mListener.getSiteId();
            mUserId = mListener.getLoginUserId();
            mSettings = mListener.getSettings();

            // approvedKey is also the key save() writes:
            // "pref.approoved.<siteId>.<year>.<week>", and it defaults to not approved.
            mIsApproved = mSettings.getBoolean(approvedKey(mSiteId, mYear, mWeek), false);
        }

        Log.d(TAG, "OnCreate: " + mWeek + ", " + mYear);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_roster_week, container, false);
        // The receiver is registered before requestRosters so a ROSTER_LOADED broadcast sent in
        // answer to that request is not missed.
        handleViews(rootView);
        fillDaysNames(rootView);
        registerReceiver();
        if (null != mListener) {
            // The list stays hidden and the spinner shown until the receiver gets the matching
            // broadcast.
            mListener.requestRosters(mYear, mWeek);
            mProgress.setVisibility(View.VISIBLE);
            mListWorkers.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void handleViews(View rootView)
    {
        mListWorkers = (ListView)rootView.findViewById(R.id.list_workers);
        mProgress = (ProgressBar)rootView.findViewById(R.id.progress);
    }

    /**
     * Works out today's midnight and then the first midnight of the requested week, labels the
     * seven header cells, and fills the eight mDaysStart boundaries that build relies on.
     */
    private void fillDaysNames(View rootView)
    {
        // TimeHelper's calendar keeps every day boundary at local midnight, the same base as the
        // roster times. The "today" check below compares two such midnights.
        Calendar calendar = TimeHelper.getCalendar();
      
        // Time is cleared before today is taken, so the equality test in the loop compares
        // midnight with midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
      
        Date today = calendar.getTime();
      
      
        // Setting YEAR and WEEK_OF_YEAR keeps today's weekday, so the loop steps back at most six
        // days; a Thursday with Monday as first day takes three steps.
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
      
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DAY_OF_WEEK, -1); // set day to first day in week
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A clone, so later changes to calendar do not move mFirstDayOfWeek.
        mFirstDayOfWeek = (Calendar)calendar.clone(); //clone Calendar, ( not Date ) to day of the first day of week
      
        calendar.add(Calendar.DAY_OF_WEEK, 7);

        Calendar dayDate = (Calendar)mFirstDayOfWeek.clone();

        int i;
        // Fill days 
      
        for (i = 1; i <= 7; ++i ) {
            // Header cells are found by name, "day_1" to "day_7"; a missing view is skipped, but
            // dayDate still advances so later cells keep the right day.
            int shiftResId = Utils.getResId( "day_" + i, R.id.class );
            TextView day = (TextView)rootView.findViewById(shiftResId);
            if (day != null) {
                String dayOfWeek = dayDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                // MONTH is zero-based, hence the +1; the label is the short weekday name, a bar,
                // then day and month as two digits each, then upper-cased.
                String txt = String.format("%s | %02d.%02d", dayOfWeek, dayDate.get(Calendar.DAY_OF_MONTH), dayDate.get(Calendar.MONTH) + 1 );
                txt = txt.toUpperCase();
                day.setText(txt);

                // Both dates are local midnights, so they are equal only on the current day.
                if (dayDate.getTime().equals(today)) {
                    day.setBackgroundResource(R.drawable.roster_today_bg);
                }
                // A long press hands over to listener.fireException and returns true so the press
                // is consumed.
                day.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Fire Exception
                        if (mListener != null) {
                            mListener.fireException();
                        }
                        return true;
                    }
                });
            }
            dayDate.add(Calendar.DAY_OF_WEEK, 1); // add 1 day
        }

        // start of each day of the week, plus the start of the following day
        Calendar dayStartCalendar = (Calendar)mFirstDayOfWeek.clone();
        // Calendar.add on DAY_OF_YEAR moves by calendar days, so each boundary stays at midnight
        // across a year end or a daylight-saving change where a day is not 24 hours.
        for (i = 0; i < 8; ++i ) {
            mDaysStart[i] = (Calendar)dayStartCalendar.clone();
            dayStartCalendar.add(Calendar.DAY_OF_YEAR, 1); // add 1 day
        }

    }

    /**
     * Does nothing when detached or without an activity, since the adapter needs a Context and the
     * list view.
     */
    private void createAdapter() {
        if (getActivity() == null)
            return;

        if (mWorkers == null)
            return;

        if (!isAdded())
            return;

        // The list work is posted to the handler rather than run inline, so it happens on the
        // handler's thread after the current callback returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    // The adapter keeps the list it was built with. getRosters swaps in a new
                    // mWorkers list, so the new contents are copied into the adapter's own list
                    // rather than swapping its list, also before a recreated view takes it.
                    mAdapter.clear();
                    mAdapter.addAll(mWorkers);
                    // A recreated view's ListView starts without an adapter, so the existing
                    // adapter is attached again instead of only notified.
                    if (mListWorkers.getAdapter() != null && mListWorkers.getAdapter().equals(mAdapter)) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mListWorkers.setAdapter(mAdapter);
                    }
                } else {
                    // The first adapter is built straight on the current mWorkers list and makes
                    // the list visible.
                    mAdapter = new RosterAdapter(getActivity(), mWorkers);
                    mListWorkers.setAdapter(mAdapter);
                    mListWorkers.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Applies the shift dialog's result to mEditedWorker: deleted rosters are marked and dropped
     * locally, updated ones are written into the local rosters, and added ones are only queued;
     * all changes are then sent through updateRosters.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request code, a cancelled result or no edited worker goes to the base class.
        if ((requestCode == REQUEST_SHIFT) && (resultCode == Activity.RESULT_OK) && (mEditedWorker != null) && (mEditedWorker.worker != null)) {
            String jsonDeleted = data.getStringExtra(ShiftDialogList.RESULT_DELETED);
            String jsonAdded = data.getStringExtra(ShiftDialogList.RESULT_ADDED);
            String jsonUpdated = data.getStringExtra(ShiftDialogList.RESULT_UPDATED);

            Roster.List toUpdate = new Roster.List();
            Roster.List toRemove = new Roster.List();
            Roster.List toAdd = new Roster.List();

            // Stays null when the JSON cannot be parsed; the error is printed and that part of the
            // result is ignored.
            Roster.List deleted=null;
            if (jsonDeleted != null) {
                try {
                    deleted = new Gson().fromJson(jsonDeleted, Roster.List.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (deleted != null) {
                    // prepare to delete
                    for (Roster rosterToDel : deleted) {
                        for (Roster roster : mEditedWorker.rosters) {
                            // A roster matches by id or by newId, each compared only when both
                            // sides are non-null.
                            if ((roster.id != null && rosterToDel.id != null && roster.id.equals(rosterToDel.id)) ||
                                (roster.newId != null && rosterToDel.newId != null && roster.newId.equals(rosterToDel.newId))) {
                                // A deleted roster is sent with action delete inside toUpdate, so
                                // deletions travel through addRosterUpdate; toRemove only drives
                                // the local removal.
                                roster.action = Roster.Actions.delete.name();
                                toRemove.add(roster);
                                toUpdate.add(roster);
                            }
                        }
                    }
                    if (toRemove.size()!= 0) {

                        // Removal runs after the loops, since removing from a list while iterating
                        // it with for-each throws ConcurrentModificationException.
                        for (Roster roster : toRemove) {
                            mEditedWorker.rosters.remove(roster);
                        }
                    }
                }
            }
            Roster.List updated = null;
            if (jsonUpdated != null) {
                try {
                    updated = new Gson().fromJson(jsonUpdated, Roster.List.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (updated != null) {

                    // apply updates and queue them with the deleted rosters
                    for (Roster rosterToUpd : updated) {
                        // An updated roster overwrites the matching local roster in place. The
                        // received object is then marked as an update and queued in toUpdate,
                        // which goes out through addRosterUpdate.
                        for (Roster roster : mEditedWorker.rosters) {
                            // equals returns false for a null argument, so a received roster with
                            // no id cannot match on id.
                            if ((roster.id != null && roster.id.equals(rosterToUpd.id)) ||
                                    (roster.newId != null && roster.newId.equals(rosterToUpd.newId))) {
                                // The received values are applied to the local roster, and the
                                // received object itself, marked update, is what gets queued.
                                rosterToUpd.copyTo(roster);
                                rosterToUpd.action = Roster.Actions.update.name();
                                toUpdate.add(rosterToUpd);
                            }
                        }
                    }

                    if (toRemove.size() != 0) {

                        for (Roster roster : toRemove) {
                            mEditedWorker.rosters.remove(roster);
                        }
                    }
                }
            }

            Roster.List added = null;
            if (jsonAdded != null) {
                try {
                    added = new Gson().fromJson(jsonAdded, Roster.List.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (added != null) {
                    // Added rosters are not put into mEditedWorker.rosters here; they are only
                    // passed on to addRosterNew.
                    toAdd.addAll(added);
                }
            }

            // Repaints rows so local deletions and updates show at once.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            // The waiting indicator starts only when something changed; deleted rosters appear in
            // both toRemove and toUpdate.
            if (!(toRemove.isEmpty() && toAdd.isEmpty() && toUpdate.isEmpty())) {
                mListener.startWaiting(R.string.progress_loading, null, true);
            }
            updateRosters(mEditedWorker.worker, toUpdate, toAdd);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each non-empty list is serialized to JSON and passed to RosterUpdateService with site,
     * worker id, year and week; empty lists send nothing.
     */
    private void updateRosters(Worker worker, Roster.List toUpdate, Roster.List toAdd)
    {
        if (toUpdate.size() > 0) {
            Gson gson = new Gson();
            RosterUpdateService.addRosterUpdate(getActivity(), mSiteId, worker.id, mYear, mWeek, gson.toJson(toUpdate));
        }
        if (toAdd.size() > 0) {
            Gson gson = new Gson();
            RosterUpdateService.addRosterNew(getActivity(), mSiteId, worker.id, mYear, mWeek, gson.toJson(toAdd));
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; a failing cast is rethrown with a
            // clearer message.
            mListener = (OnRosterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRosterFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        unregisterReceiver();
    }

    /**
     * A null message shows the no-network text; otherwise week, year and message fill the failure
     * string. Nothing is shown once detached.
     */
    protected void showToastFailedLoad(String msg) {
        String txt;
        if (getActivity() != null) {
            if (msg == null)
                txt = getString(R.string.no_network_message);
            else
                txt = getString(R.string.toast_failed_load_roster_w_y_m, mWeek, mYear, msg);
            Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null result from the listener gives an empty list, so createAdapter still clears the rows.
     */
    public void getRosters()
    {
        if (mListener != null) {
            RosterWorker.List workers = mListener.getRosters(mYear, mWeek);
            mWorkers = new RosterWorker.List();
            if (workers!= null)
                mWorkers.addAll(workers);
            createAdapter();
        }
    }
    private void registerReceiver()
    {
        Activity activity = getActivity();
        if (activity != null) {
            IntentFilter rosterFilter = new IntentFilter(Constants.ROSTER_LOADED);
            activity.registerReceiver(mRosterUpdatedListener, rosterFilter);
        }
    }
    private void unregisterReceiver()
    {
        Activity activity = getActivity();
        if (activity != null) {
            activity.unregisterReceiver(mRosterUpdatedListener);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Needs mFirstDayOfWeek, which fillDaysNames or getMonthTitle sets; the dialog is a child
     * fragment of this one.
     */
    public void copy() {

        CopyShiftFragment dialog = CopyShiftFragment.newInstance(mFirstDayOfWeek.getTimeInMillis(), null);
        dialog.show(getChildFragmentManager(), "COPY");

    }

    /**
     * After a correct password, approval is toggled: approving also sends ApproveRostersRequest,
     * un-approving only changes the local flag. The flag is stored, rows repainted and the
     * listener told. A failed password changes nothing.
     */
    public void save(final RosterTitle.OnApprovedUpdate listener) {

        AskPasswordDialog.showDialog(getActivity(), new AskPasswordDialog.OnAskPasswordListener() {
            @Override
            public void onPasswordAsked(boolean success) {
                if (success) {
                    if (mIsApproved) {
                        mIsApproved = false;
                    } else {
                        mIsApproved = true;
                        ApproveRostersRequest request = new ApproveRostersRequest(mWeek, mYear, mSiteId);
                        if (mListener != null)
                            mListener.getSpiceManager().execute(request, new ApproveRequestListener(listener));
                    }
                    // The flag is written before the approve request answers; a failed request
                    // opens the week again.
                    mSettings.edit().putBoolean(approvedKey(mSiteId, mYear, mWeek), mIsApproved).commit();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    // The listener is told at once; ApproveRequestListener tells it again if the
                    // server does not confirm.
                    if (listener != null) {
                        listener.approved();
                    }
                }
            }
        });
    }

    /**
     * An approval the server did not record opens the week again and says so.
     */
    public final class ApproveRequestListener implements RequestListener<EventStatus> {
        private final RosterTitle.OnApprovedUpdate listener;

        public ApproveRequestListener(RosterTitle.OnApprovedUpdate listener) {
            this.listener = listener;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mIsApproved = false;
            mSettings.edit().putBoolean(approvedKey(mSiteId, mYear, mWeek), false).commit();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (listener != null) {
                listener.approved();
            }
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_failed_update_roster_w_y, mWeek, mYear), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(final EventStatus result) {
            // Comparing from the constant side gives false for a null status, which is treated as
            // a failure too.
            if (!Constants.STATUS_SUCCESS.equals(result.status)) {
                onRequestFailure(null);
            }
        }
    }

    //@NOTE: проверка пересечения смен по чекин и чечкаут в определенном поле
    @Override
    public boolean checkShift(String id, long start, long end, int field) {
        // Without an edited worker every range is refused; a worker with no roster list accepts
        // any range.
        if (mEditedWorker == null)
            return false;

        if (mEditedWorker.rosters == null)
            return true;

        // shifts longer than 25 hours are not checked
        if (end - start > 60*60*25)
            return true;

        for (Roster roster : mEditedWorker.rosters) {
            // Rosters already marked for deletion in onActivityResult no longer block a range.
            if (Roster.Actions.delete.name().equals(roster.action))
                continue;
            // A roster conflicts if it starts strictly inside the range, ends strictly inside it
            // and has the same type as field, or covers the whole range. Touching endpoints never
            // conflict.
            if ((roster.start_time > start && roster.start_time < end) ||
                            (roster.end_time > start && roster.end_time < end && roster.type == field) ||
                            (roster.start_time <= start && roster.end_time >= end)) {
                // A null id means a new shift, so any overlap refuses it; with an id, only an
                // overlap with the roster whose id or newId equals it, the shift being edited, is
                // let through.
                if (id == null)
                    return false;

                if (!id.equals(roster.id) && !id.equals(roster.newId))
                    return false;
            }
        }

        return true;
    }

    public int getWeekNumber() {
        return mWeek;
    }

    /**
     * Builds the HTML month title for the pager from the arguments, read again here so the result
     * does not depend on onCreate having run. The first day is found as in fillDaysNames, and the
     * month and year seven days later form the second half.
     */
    public String getMonthTitle(Context context) {
        if (getArguments() != null) {
            mWeek = getArguments().getInt(ARG_WEEK);
            mYear = getArguments().getInt(ARG_YEAR);
        }
        Calendar calendar = TimeHelper.getCalendar();
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DAY_OF_WEEK, -1); // set day to first day in week
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mFirstDayOfWeek = (Calendar)calendar.clone();

        // Month names are capitalized because some locales give them in lower case.
        String firstMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        firstMonth = StringUtils.capitalize(firstMonth);
        int firstYear = calendar.get(Calendar.YEAR);

        calendar.add(Calendar.DAY_OF_WEEK, 7);
        String lastMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        lastMonth = StringUtils.capitalize(lastMonth);
        int lastYear = calendar.get(Calendar.YEAR);

        int colorMonth = context.getResources().getColor(R.color.roster_color_green);
        // RGB part of the color, without alpha
        String strColorMonth = String.format("%08X", colorMonth).substring(2);

        String html;
        // Three forms: one month and year; two months sharing one year; or two months each with
        // its own year, as when a week starting late in December is compared with January of the
        // next year.
        if (firstYear == lastYear) {
            if (firstMonth.equals(lastMonth))
                html = firstMonth + " <font color=\"#" + strColorMonth + "\">" + firstYear + "</font>";
            else
                html = firstMonth + " - " + lastMonth + "  <font color=\"#" + strColorMonth + "\">" + firstYear + "</font>";
        } else {
            html = firstMonth + "  <font color=\"#" + strColorMonth + "\">" + firstYear + "</font> - " + lastMonth
                    + "  <font color=\"#" + strColorMonth + "\">" + lastYear + "</font>";
        }
        return html;
    }

    public boolean getApproved() {
        return mIsApproved;
    }

    /**
     * One week's approval key, read and written by both the week page and the worker page.
     */
    static String approvedKey(String siteId, int year, int week) {
        return Constants.PREF_APPROOVED + siteId + "." + year + "." + week;
    }

    /**
     * Rows for RosterWorker items; colors are resolved once here instead of on every getView.
     */
    public class RosterAdapter extends ArrayAdapter<RosterWorker> {
        private LayoutInflater mInflater;
        private int colorNone;
        private int colorWork;
        private int colorVocation;
        private int colorHoliday;
        private int colorBusinessTrip;
        private int colorSickLeave;
        private int colorApprovedWork;
        private int colorApprovedVocation;
        private int colorApprovedHoliday;
        private int colorOdd;
        private int colorEven;

        public RosterAdapter(Context context, List<RosterWorker> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);

            colorNone = context.getResources().getColor(R.color.transparent);
            colorWork = context.getResources().getColor(R.color.shift_work);
            colorVocation = context.getResources().getColor(R.color.shift_vocation);
            colorHoliday = context.getResources().getColor(R.color.shift_holiday);
            colorBusinessTrip = context.getResources().getColor(R.color.shift_business_trip);
            colorSickLeave = context.getResources().getColor(R.color.shift_sick_leave);
            colorApprovedWork = context.getResources().getColor(R.color.shift_approved_work);
            colorApprovedVocation = context.getResources().getColor(R.color.shift_approved_vocation);
            colorApprovedHoliday = context.getResources().getColor(R.color.shift_approved_holiday);
            colorOdd = context.getResources().getColor(R.color.roster_background_dark);
            colorEven = context.getResources().getColor(R.color.roster_background_light);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard holder reuse: ViewsHolder stores itself as the view's tag, so a recycled
            // view gets its lookups back without findViewById.
            ViewsHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.roster_work_item, parent, false);
                holder = new ViewsHolder(convertView);
            } else {
                holder = (ViewsHolder) convertView.getTag();
            }

            holder.build(position);

            return convertView;
        }

        /**
         * Allowed when PIN settings are off, when the user is a business admin, or when the row's
         * worker is the listener's last worker ID; otherwise onItemClick locks the app.
         */
        private boolean isActionAllow(RosterWorker item)
        {
            if (!mListener.isPinSettingsEnable() || mListener.isThisBusinessAdmin())
                return true;
            String workerId = mListener.getLastWorkerID();
            if (workerId!= null && workerId.equals(item.worker.id))
                return true;
            return false;
        }

        /**
         * Collects the worker's rosters that touch the day starting at dayStart and opens the
         * shift dialog for them, with this fragment as target.
         */
        private void onItemClick(final RosterWorker item, long dayStart)
        {

            if (!isActionAllow(item)) {
                mListener.lockApp();
                return;
            }
            // Set before the dialog opens so onActivityResult and checkShift work on this worker.
            mEditedWorker = item;

            Roster.List rosters = new Roster.List();
          
            if (item.rosters != null && item.rosters.size() > 0) {
              
                Calendar calendar = TimeHelper.getCalendar();
                calendar.setTimeInMillis(dayStart);
                long dstart = calendar.getTimeInMillis() / 1000; // get UTC seconds of begin of day
                // Adding a calendar day, not 86400 seconds, keeps dstop at the next midnight on
                // days of 23 or 25 hours.
                calendar.add(Calendar.DATE, 1);
                long dstop = calendar.getTimeInMillis() / 1000; // get UTC seconds of begin of next day
                
                for (Roster roster : item.rosters) {
                    // The roster is picked if it starts or ends inside the day, so a shift that began
                    // the previous day and one that runs past midnight both show here.
                    if (((roster.start_time >= dstart && roster.start_time < dstop)) ||
                            (roster.end_time >= dstart && roster.end_time < dstop)
                            ) {
                        rosters.add(roster);
                    }
                }
            }
            // setTargetFragment with REQUEST_SHIFT routes the dialog's result back to
            // onActivityResult.
            ShiftDialogList dlg = ShiftDialogList.newInstance(mSiteId, item.worker.id, rosters, mListener.getRosterUser(item.worker), mListener.getRosterGroup(item.worker), dayStart, 0);
            dlg.setTargetFragment(RosterWeekFragment.this, REQUEST_SHIFT);
            dlg.show(getChildFragmentManager(), "SHIFT");

        }

        private class ViewsHolder
        {
            private TextView workerView;
            private TextView hoursView;
            private TextView[] daysView = new TextView[7];
            private LinearLayout mLayoutDays;
            /**
             * Status per day for the row being built, reset at the start of every build since
             * holders are reused.
             */
            private int[] mStatuses = new int[7];

            public ViewsHolder(View rootView)
            {
                workerView = (TextView)rootView.findViewById(R.id.name);
                hoursView = (TextView)rootView.findViewById(R.id.days);
                daysView[0] = (TextView)rootView.findViewById(R.id.day_1);
                daysView[1] = (TextView)rootView.findViewById(R.id.day_2);
                daysView[2] = (TextView)rootView.findViewById(R.id.day_3);
                daysView[3] = (TextView)rootView.findViewById(R.id.day_4);
                daysView[4] = (TextView)rootView.findViewById(R.id.day_5);
                daysView[5] = (TextView)rootView.findViewById(R.id.day_6);
                daysView[6] = (TextView)rootView.findViewById(R.id.day_7);

                mLayoutDays = (LinearLayout)rootView.findViewById(R.id.layout_days);

                rootView.setTag(this);
            }

            public void build(int position)
            {

                final RosterWorker rWorker = getItem(position);
                // Rows alternate background: positions 0, 2, 4 get colorOdd, the others colorEven.
                mLayoutDays.setBackgroundColor(position % 2 == 0 ? colorOdd : colorEven);
                final Worker worker = rWorker.worker;
                Roster.List rosters = rWorker.rosters;

                workerView.setText(Utils.notNull(worker.first_name + " " + worker.last_name));

                // Being on a break takes priority over being checked in.
                if (worker.isOnBreak())
                    workerView.setBackgroundResource(R.drawable.roster_worker_onbreak_bg);
                else if (worker.hasCheckedIn())
                    workerView.setBackgroundResource(R.drawable.roster_worker_checkin_bg);
                else
                    workerView.setBackgroundResource(R.drawable.roster_worker_dark_bg);

                workerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (rWorker != null) {
                            if (mListener != null) {
                                // Opens the worker's own page for this same week and year.
                                mListener.toWorkerPage(rWorker.worker, mYear, mWeek);
                            }
                        }
                    }
                });

                float hours = 0;
                // All seven texts and statuses are cleared first, so a recycled row keeps nothing
                // from its earlier worker.
                String[] days = new String[7];
                for (int i = 0; i < 7; ++i) {
                    days[i] = "";
                    mStatuses[i] = STATUS_NONE;
                }

                for (int i = 0; i < 7; ++i) {

                    // Each listener keeps its own day start; mIsApproved is read at click time, so
                    // a change of approval applies without rebinding.
                    final long dayStart = mDaysStart[i].getTimeInMillis();
                    daysView[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mIsApproved)
                                onItemClick(rWorker, dayStart);
                        }
                    });
                }

                // A roster's day is the index before the first boundary later than its start; a
                // start exactly on boundary k fails that test at k, stops at k+1 and lands on day
                // k.
                for (Roster roster : rosters) {

                    int day = -1;
                    for (int i = 0; i < 8; ++i) {
                        if (mDaysStart[i].getTimeInMillis()>roster.start_time * 1000L) {
                            day = i - 1;
                            break;
                        }
                    }
                    // A roster starting before the week's first day stops at i == 0 (index -1).
                    // One starting at or after the eighth boundary leaves day at -1. Both are
                    // skipped, so only rosters starting inside the seven days are shown.
                    if (day < 0)
                        continue;

                    // Short time style in the default locale, used for each shift line.
                    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);

                    // Types 1 to 4 count as work: their hours add to the total and each shift adds
                    // a line of start and end times.
                    if (
                                 roster.type  > 0 && roster.type <= 4)
                    {
                        // Fractions count: 27000 seconds adds 7.5 hours.
                        hours += (roster.end_time - roster.start_time) / 3600f;
                        mStatuses[day] = STATUS_WORKING;
                        days[day] += df.format(new Date(roster.start_time * 1000L)) + " - " + df.format(new Date(roster.end_time * 1000L)) + "\n";
                    }
                    else
                    if (roster.type == Roster.BUSINESSTRIP)
                    {
                        mStatuses[day] = STATUS_TRIP;
                        days[day] += getActivity().getString(R.string.businesstrip);
                    }
                    else
                    if (roster.type == Roster.REMOTEWORK)
                    {
                        // Remote work counts hours like a shift but uses the trip status and
                        // color.
                        hours += (roster.end_time - roster.start_time) / 3600f;
                        mStatuses[day] = STATUS_TRIP;
                        days[day] += getActivity().getString(R.string.remotework);
                    }
                    else
                    if (roster.type == Roster.SICKLEAVE)
                    {
                        days[day] += getActivity().getString(R.string.sickleave);
                        mStatuses[day] = STATUS_SICK;
                    }
                    else
                    if (roster.type == Roster.WORKBANK)
                    {
                        // Work bank uses the sick status and color.
                        mStatuses[day] = STATUS_SICK;
                        days[day] += getActivity().getString(R.string.workbank);
                    }
                    else if (roster.type == Roster.VACATION && mStatuses[day] != STATUS_VOCATION)
                    {
                        mStatuses[day] = STATUS_VOCATION;
                        days[day] += getActivity().getString(R.string.vocation);
                    }
                }

                // Float.toString gives "8.0" for 8 hours; when weekly hours are known, ".0" is
                // dropped from both, so 8 and 40 show as 8 over 40 on two lines, while an unknown
                // weekly value shows the raw "8.0".
                String hour = Float.toString(hours);
                float weekly = -1;
                if (mListener != null) {
                    weekly = mListener.getWeeklyHours(rWorker.worker);
                }
                if (weekly >= 0) {
                    hour = hour.replace(".0", "");
                    hour += "/\r\n" + Float.toString(weekly).replace(".0", "");
                }
                hoursView.setText(hour);

                // Work, vacation and holiday have separate approved colors; sick and trip use one
                // color in both states; no status leaves the cell transparent.
                for (int i = 0; i < 7; ++i) {

                    int color = colorNone;
                    if (mIsApproved)
                    {
                        if (mStatuses[i] == STATUS_WORKING)
                        {
                            color = colorApprovedWork;
                        }
                        else
                        if (mStatuses[i] == STATUS_VOCATION)
                        {
                            color = colorApprovedVocation;
                        }
                        else
                        if (mStatuses[i] == STATUS_HOLIDAY)
                        {
                            color = colorApprovedHoliday;
                        }
                        else
                        if (mStatuses[i] == STATUS_SICK)
                        {
                            color = colorSickLeave;
                        }
                        else
                        if (mStatuses[i] == STATUS_TRIP)
                        {
                            color = colorBusinessTrip;
                        }
                    }
                    else
                    {
                        if (mStatuses[i] == STATUS_WORKING)
                        {
                            color = colorWork;
                        }
                        else
                        if (mStatuses[i] == STATUS_VOCATION)
                        {
                            color = colorVocation;
                        }
                        else
                        if (mStatuses[i] == STATUS_HOLIDAY)
                        {
                            color = colorHoliday;
                        }
                        else
                        if (mStatuses[i] == STATUS_SICK)
                        {
                            color = colorSickLeave;
                        }
                        else
                        if (mStatuses[i] == STATUS_TRIP)
                        {
                            color = colorBusinessTrip;
                        }
                    }
                    // Holiday

                    RosterSettings.RosterHoliday holiday = mListener.getHoliday(rWorker.worker, mDaysStart[i].getTimeInMillis());
                    // A holiday overrides the color and replaces the whole cell text with its
                    // title.
                    if (holiday != null)
                    {
                        if (mIsApproved)
                            color = colorApprovedHoliday;
                        else
                            color = colorHoliday;
                        days[i] = holiday.title;
                    }

                    // trim removes the newline left after the last shift line.
                    daysView[i].setText(days[i].trim());
                    daysView[i].setBackgroundColor(color);

                }
            }

        }
    }
  
  
}
