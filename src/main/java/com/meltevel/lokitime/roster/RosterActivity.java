/*
 * Hosts the roster screens for one site and owns the roster data they share. On a fresh start it
 * fetches the roster settings and the site's workers through a RoboSpice manager, then shows the
 * page fragment. Fragments call the listener methods to request weeks, which are queued and
 * fetched, built into per-worker lists and cached by year and week. Every finished fetch is
 * announced with a ROSTER_LOADED broadcast. Holiday, group and weekly-hour lookups read the loaded
 * settings and return null, false or -1 until they arrive. A receiver for ROSTER_UPDATED queues
 * reloads of affected weeks.
 */
package com.meltevel.lokitime.roster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.LokitimeApp;
import com.meltevel.lokitime.MainActivity;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.model.Roster;
import com.meltevel.lokitime.model.RosterSettings;
import com.meltevel.lokitime.model.RosterWorker;
import com.meltevel.lokitime.model.Rosters;
import com.meltevel.lokitime.model.Week;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.model.Workers;
import com.meltevel.lokitime.network.LokitimeApiService;
import com.meltevel.lokitime.network.RosterSettingsRequest;
import com.meltevel.lokitime.network.RostersRequest;
import com.meltevel.lokitime.network.WorkersRequest;
import com.meltevel.lokitime.pin.TimeElapsedEvent;
import com.meltevel.lokitime.pin.UnlockAppEvent;
import com.meltevel.lokitime.ui.LoadingProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.acra.ACRA;

public class RosterActivity extends FragmentActivity implements OnRosterFragmentInteractionListener, Observer {
    /**
     * Extra keys used both in the ROSTER_LOADED broadcasts sent here and in the ROSTER_UPDATED
     * broadcasts read by the receiver below.
     */
    public static final String ARG_RESULT = "result";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_WEEK = "week";
    public static final String ARG_YEAR = "year";
    public static final String ARG_WORKER = "worker";
    public static final String ARG_WEEKS = "weeks";
    private static final String TAG = RosterActivity.class.getSimpleName();
    /**
     * Bundle keys under which settings and workers are kept as Gson JSON strings across
     * recreation.
     */
    private static final String STATE_SETTINGS = "settings";
    private static final String STATE_WORKERS = "workers";
    /**
     * The fragment manager which used for switch fragments
     */
    private FragmentManager mFragmentManager = null;
    /**
     * The spice manager which used for call RESTFul
     */
    private final MainActivity.RaksmittarySpiceManager spiceManager = new MainActivity.RaksmittarySpiceManager(LokitimeApiService.class);
    /**
     * One dialog shared by every startWaiting and stopWaiting call, so any stopWaiting hides it
     * whoever showed it.
     */
    private LoadingProgressDialog mLoadingDialog;
    /**
     * Assigned only in setupApplication, so it stays null when the activity finishes early for
     * lack of a site id; onDestroy checks for that.
     */
    LokitimeApp app;

    /**
     * Current site id
     */
    private String mSiteId = null;
    /**
     * Current user id
     */
    private String mUserId = null;

    private SharedPreferences mSettings;

    /**
     * The roster settings which loaded from server
     */
    private RosterSettings mRosterSettings;

    /**
     * Built roster lists keyed by getStringId; a key is present only after a successful fetch of
     * that week, and a later fetch of the same week replaces it.
     */
    private Map<String, RosterWorker.List> mRosters = new HashMap<String, RosterWorker.List>();
    /**
     * Pending week loads; each queued item becomes one request when loadRosters drains the queue,
     * and duplicates each produce their own request.
     */
    private Queue<LoadingRosters> mRequests = new ConcurrentLinkedQueue<LoadingRosters>();
    private boolean mInProgress = false;
    /**
     * Null until the workers response arrives or the saved state is restored; both listener
     * outcomes replace it with a new list.
     */
    private List<Worker> mWorkers;

    @Override
    public void update(Observable observable, Object data) {
        if (app.isThisBusinessAdmin()) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roster);

        // Keeps the display on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mLoadingDialog = new LoadingProgressDialog(this);

        // Started once, with the application context rather than this activity.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getApplicationContext());
        }

        // Without a site id the activity finishes, and fragment setup, receiver registration and
        // setupApplication are all skipped.
        Intent intent = getIntent();
        if (intent != null) {
            mSiteId = intent.getStringExtra(Constants.ARG_CURRENT_SITE);
            mUserId = intent.getStringExtra(Constants.ARG_CURRENT_USER);
        }

        if (mSiteId == null) {
            finish();
        } else {
            mFragmentManager = getSupportFragmentManager();

            // Settings and workers are fetched only on a fresh start; after recreation the
            // fragment manager restores the shown fragment and they come from the saved state.
            if (savedInstanceState == null) {
                loadSettings();
                loadWorkers();
            } else {
                mRosterSettings = new Gson().fromJson(savedInstanceState.getString(STATE_SETTINGS), RosterSettings.class);
                // The TypeToken keeps the generic element type, so Gson builds Worker objects
                // instead of generic maps.
                mWorkers = new Gson().fromJson(savedInstanceState.getString(STATE_WORKERS), new TypeToken<ArrayList<Worker>>() {
                }.getType());
            }
            registerReceiver();

            setupApplication();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON strings so the model classes need no Parcelable support; a null field is
        // written and read back as JSON null.
        outState.putString(STATE_SETTINGS, new Gson().toJson(mRosterSettings));
        outState.putString(STATE_WORKERS, new Gson().toJson(mWorkers));
    }

    /**
     * The response goes to WorkersRequestListener, which drains any queued week loads once the
     * worker list is set.
     */
    private void loadWorkers () {
        WorkersRequest workersRequest = new WorkersRequest(mUserId, mSiteId);
        this.getSpiceManager().execute(workersRequest, new WorkersRequestListener());
    }

    /**
     * Shares this activity's fragment manager and preferences with the application object and
     * subscribes to its notifications; onDestroy removes the subscription.
     */
    private void setupApplication() {
        app = (LokitimeApp) getApplicationContext();
        app.setSupportFragmentManager(getSupportFragmentManager());
        app.setSharePreferences(getSettings());
        app.addObserver(this);
    }

    /**
     * Dispatches every queued week as its own RostersRequest; execute returns at once, so the loop
     * only sends requests and each answer arrives later in its RostersRequestListener. The flag is
     * set and cleared inside the same call, guarding only against re-entry while the loop runs.
     */
    private void loadRosters() {
        if (!mInProgress) {
            mInProgress = true;
            while (mRequests.size() > 0) {
                LoadingRosters item = mRequests.poll();
                if (item != null) {
                    RostersRequest rostersRequest = new RostersRequest(item.week, item.year, mSiteId);
                    spiceManager.execute(rostersRequest, new RostersRequestListener(item));
                }
            }
            mInProgress = false;
        }
    }

    /**
     * Broadcasts ROSTER_LOADED with year, week and result; the worker id and message extras are
     * added only when non-null, so receivers must tolerate their absence.
     */
    private void notifyLoaded(String worker_id, int year, int week, boolean result, String message) {
        Intent intent = new Intent(Constants.ROSTER_LOADED);
        intent.putExtra(ARG_YEAR, year);
        intent.putExtra(ARG_WEEK, week);
        if (worker_id != null) {
            intent.putExtra(ARG_WORKER, worker_id);
        }

        if (message != null) {
            intent.putExtra(ARG_MESSAGE, message);
        }

        intent.putExtra(ARG_RESULT, result);
        sendBroadcast(intent);
    }

    private void notifyLoaded(String worker_id, int year, int week, boolean result) {
        notifyLoaded(worker_id, year, week, result, null);
    }

    /**
     * Shows the progress dialog; RosterSettingsListener hides it on both success and failure.
     */
    private void loadSettings() {
        startWaiting(R.string.progress_loading, null);

        RosterSettingsRequest rosterSettingsRequest = new RosterSettingsRequest(getLoginUserId(), getSiteId());
        getSpiceManager().execute(rosterSettingsRequest, new RosterSettingsListener());
    }

    /**
     * Cache key with zero-padded year and week, for example year 7 and week 3 give "0007_03".
     */
    public String getStringId(int year, int week) {
        return String.format("%04d_%02d", year, week);
    }

    /**
     * Both outcomes leave mWorkers non-null and then drain the week queue, so weeks requested
     * early are fetched again once workers are known.
     */
    public final class WorkersRequestListener implements RequestListener<Workers> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // With an empty worker list, weeks built afterwards contain no entries, because
            // rosters are attached only to known workers.
            mWorkers = new ArrayList<Worker>();
            Toast.makeText(RosterActivity.this, getString(R.string.no_network_message), Toast.LENGTH_LONG).show();
            loadRosters();
        }

        @Override
        public void onRequestSuccess(Workers workers) {
            mWorkers = new ArrayList<Worker>();
            if (workers != null && workers.workers != null) {
                for (Worker item : workers.workers) {
                    mWorkers.add(item);
                }
            }

            loadRosters();
        }
    }


    /**
     * Either outcome shows the page fragment; on failure mRosterSettings stays unset, so the
     * lookups answer null, false or -1.
     */
    public final class RosterSettingsListener implements RequestListener<RosterSettings> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            stopWaiting();
            spiceException.printStackTrace();

            Toast.makeText(RosterActivity.this, R.string.no_network_message, Toast.LENGTH_LONG).show();
            toWorkersFragment();
        }

        @Override
        public void onRequestSuccess(RosterSettings rosterSettings) {
            stopWaiting();

            mRosterSettings = rosterSettings;
            // Must run before the page appears, since isHoliday and getHoliday skip holidays whose
            // begin or end is still 0.
            updateHolidays();
            toWorkersFragment();
        }
    }

    /**
     * Replaces whatever is in the container; only when toBackStack is set can the back key return
     * to the previous fragment.
     */
    private void switchFragment(Fragment fragment, boolean toBackStack) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        if (toBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Not put on the back stack, so a back press here reaches the MainActivity branch of
     * onBackPressed.
     */
    private void toWorkersFragment() {
        RosterPageFragment fragment = RosterPageFragment.newInstance();
        switchFragment(fragment, false);
    }

    @Override
    public void startWaiting(int messageId, LoadingProgressDialog.OnCancelListener listener) {
        startWaiting(messageId, listener, false);
    }

    @Override
    public void startWaiting(int messageId, LoadingProgressDialog.OnCancelListener listener, boolean dismissOther) {
        mLoadingDialog.setOnCancelListener(listener);
        mLoadingDialog.showProgressDialog(messageId);
        if (dismissOther) {
            Runnable progressRunnable = new Runnable() {
                @Override
                public void run() {
                    stopWaiting();
                }
            };
            // The Handler is bound to the calling thread's looper, so the delayed stopWaiting runs
            // on that same thread.
            new Handler().postDelayed(progressRunnable, 10000);
        }
    }


    @Override
    public void stopWaiting(){
        mLoadingDialog.hideProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // receiver and observer are only set up when a site id was given
        if (app != null) {
            unregisterReceiver();
        }
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        if (app != null) {
            app.deleteObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    @Override
    public String getSiteId() {
        return mSiteId;
    }

    @Override
    public String getLoginUserId() {
        return mUserId;
    }

    /**
     * Added to the back stack so that a back press pops back to the page fragment.
     */
    @Override
    public void toWorkerPage(Worker worker, int year, int week) {
        RosterWorkerFragment fragment = RosterWorkerFragment.newInstance(worker, year, week);
        switchFragment(fragment, true);

    }

    /**
     * With an empty back stack it starts MainActivity without calling super, so this activity is
     * not finished by the press.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

            getSupportFragmentManager().popBackStack();
        } else {
            Intent intent = new Intent(RosterActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public SharedPreferences getSettings() {
        // Created on first use from the default shared preferences of the application context.
        if (mSettings == null) {
            mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return mSettings;
    }

    /**
     * Turns each holiday DATE string into a whole-day millisecond range in place. The string is
     * split on "-" as year, month and day. For example, "0005-02-09" gives year 5, month index 1
     * and day 9. Begin becomes 00:00:00.000 of that day and end becomes 23:59:59.999, both in the
     * zone of the TimeHelper calendar.
     */
    private void updateHolidays() {
        if (mRosterSettings != null && mRosterSettings.roster_groups != null
                && mRosterSettings.roster_groups.size() != 0) {
            for (RosterSettings.RosterGroup group : mRosterSettings.roster_groups) {
                if (group.holidays != null && group.holidays.size() != 0) {
                    for (RosterSettings.RosterHoliday holiday : group.holidays) {
                        if (holiday.DATE != null) {
                            String[] items = holiday.DATE.split("-");

                            Calendar calendar = TimeHelper.getCalendar();
                            try {
                                calendar.set(Calendar.DATE, Integer.parseInt(items[2]));
                                // Calendar months are zero-based, so the month from the string is
                                // lowered by one.
                                calendar.set(Calendar.MONTH, Integer.parseInt(items[1]) - 1);
                                calendar.set(Calendar.YEAR, Integer.parseInt(items[0]));

                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                holiday.begin = calendar.getTimeInMillis();

                                // The actual maxima here are 23, 59, 59 and 999, which move the
                                // same calendar to the last millisecond of the day.
                                calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                                calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                                calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                                calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
                                holiday.end = calendar.getTimeInMillis();


                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }
            }
        }
    }

    @Override
    public RosterSettings.RosterHoliday getHoliday(Worker worker, long time) {
        RosterSettings.RosterHoliday result = null;
        if (mRosterSettings != null && mRosterSettings.roster_groups != null
                && mRosterSettings.roster_users != null) {
            RosterSettings.RosterUser user = getRosterUser(worker);
            RosterSettings.RosterGroup group = getRosterGroup(user);
            if (group != null && group.holidays != null) {
                for (RosterSettings.RosterHoliday holiday : group.holidays) {
                    if (holiday.begin != 0 && holiday.end != 0 && time >= holiday.begin && time <= holiday.end) {
                        result = holiday;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean isHoliday(Worker worker, long time) {
        boolean result = false;
        if (mRosterSettings != null && mRosterSettings.roster_groups != null
                && mRosterSettings.roster_users != null) {
            RosterSettings.RosterUser user = getRosterUser(worker);
            RosterSettings.RosterGroup group = getRosterGroup(user);
            if (group != null && group.holidays != null) {
                for (RosterSettings.RosterHoliday holiday : group.holidays) {
                    if (holiday.begin != 0 && holiday.end != 0 && time >= holiday.begin && time <= holiday.end) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public RosterSettings.RosterGroup getRosterGroup(Worker worker) {
        return getRosterGroup(getRosterUser(worker));
    }

    /**
     * Returns the group whose id equals the user's group_id; null for a null user, a missing
     * group_id or no match. A non-null user implies loaded settings, and roster_groups is expected
     * to be present then.
     */
    public RosterSettings.RosterGroup getRosterGroup(RosterSettings.RosterUser user) {
        if (user != null && user.group_id != null) {
            for (RosterSettings.RosterGroup group : mRosterSettings.roster_groups) {
                if (user.group_id.equals(group.id)) {
                    return group;
                }
            }
        }

        return null;
    }

    @Override
    public float getWeeklyHours(Worker worker) {
        float result = -1f;
        if (mRosterSettings != null && mRosterSettings.roster_groups != null && mRosterSettings.roster_users != null) {
            RosterSettings.RosterUser user = getRosterUser(worker);
            RosterSettings.RosterGroup group = getRosterGroup(user);
            if (group != null) {
                try {
                    result = Float.parseFloat(group.weekly_hours);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public RosterSettings.RosterUser getRosterUser(Worker worker) {
        return worker == null ? null : getRosterUser(worker.id);
    }

    /**
     * Scans every user without stopping at the first match, so when ids repeat the last matching
     * entry is returned.
     */
    private RosterSettings.RosterUser getRosterUser(String id) {
        RosterSettings.RosterUser result = null;
        if (mRosterSettings == null || mRosterSettings.roster_users == null) {
            return result;
        }

        for (RosterSettings.RosterUser user : mRosterSettings.roster_users) {
            if (user.id.equals(id)) {
                result = user;
            }
        }

        return result;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * True only once a fetch for that week has succeeded and been cached.
     */
    public boolean isRosterLoaded(int year, int week) {
        String id = getStringId(year, week);
        return mRosters.containsKey(id);
    }

    @Override
    public void requestRosters(int year, int week) {
        String id = getStringId(year, week);
        if (mRosters.containsKey(id)) {
            notifyLoaded(null, year, week, true);
        } else {
            mRequests.add(new LoadingRosters(null, year, week));
            loadRosters();
        }
    }

    @Override
    public void requestRosters(int year, int week, boolean force) {
        String id = getStringId(year, week);
        if (mRosters.containsKey(id)) {
            mRequests.add(new LoadingRosters(null, year, week));
            loadRosters();
        }
    }

    @Override
    public void requestRosters(Worker worker, int year, int week) {
        String id = getStringId(year, week);
        if (mRosters.containsKey(id)) {
            notifyLoaded(worker.id, year, week, true);
        } else {
            mRequests.add(new LoadingRosters(worker.id, year, week));
            loadRosters();
        }
    }

    @Override
    public RosterWorker.List getRosters(int year, int week) {
        RosterWorker.List result = null;
        String id = getStringId(year, week);
        if (mRosters.containsKey(id)) {
            result = mRosters.get(id);
        }

        return result;
    }

    @Override
    public RosterWorker getRosters(Worker worker, int year, int week) {
        RosterWorker result = null;
        String id = getStringId(year, week);
        if (mRosters.containsKey(id)) {
            RosterWorker.List workers = mRosters.get(id);
            for (RosterWorker item : workers) {
                if (item != null && item.worker != null) {
                    if (worker.id.equals(item.worker.id)) {
                        result = item;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void updateUserWorkBank(RosterSettings.RosterUser user) {
        // Copies only the work bank onto the loaded roster user with the same id.
        RosterSettings.RosterUser loaded = getRosterUser(user.id);
        if (loaded != null) {
            loaded.work_bank = user.work_bank;
        }
    }

    /**
     * On ROSTER_UPDATED, a toast is shown when the success extra is false, defaulting to true.
     * Without a weeks list, the single year and week are reloaded, both defaulting to 0. With a
     * list, only weeks already cached are queued. Every queued item carries the extra's worker id.
     */
    private final BroadcastReceiver mRosterUpdatedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Constants.ROSTER_UPDATED.equals(intent.getAction())) {
                int week = intent.getIntExtra(ARG_WEEK, 0);
                int year = intent.getIntExtra(ARG_YEAR, 0);
                ArrayList<Week> weeks = intent.getParcelableArrayListExtra(ARG_WEEKS);
                boolean result = intent.getBooleanExtra(RosterUpdateService.ARG_SUCCESS, true);
                String worker_id = intent.getStringExtra(RosterUpdateService.ARG_USER_ID);

                if (!result) {
                    showToastFailedUpdate(week, year, worker_id);
                }

                if (weeks == null) {
                    mRequests.add(new LoadingRosters(worker_id, year, week));
                    loadRosters();
                } else {
                    for (int i = 0; i < weeks.size(); i++) {
                        if (isRosterLoaded(weeks.get(i).year, weeks.get(i).week)) {
                            mRequests.add(new LoadingRosters(worker_id, weeks.get(i).year, weeks.get(i).week));
                        }
                    }
                    loadRosters();
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Constants.ROSTER_UPDATED);
        registerReceiver(mRosterUpdatedListener, filter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(mRosterUpdatedListener);
    }

    public final class RostersRequestListener implements RequestListener<Rosters> {
        /**
         * The queued item is kept so the answer can be cached under the right year and week and
         * echoed in the broadcast.
         */
        private LoadingRosters request;

        public RostersRequestListener(LoadingRosters request) {
            this.request = request;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Failure broadcasts false with the exception message and hides the dialog.
            notifyLoaded(request.worker_id, request.year, request.week, false, e.getMessage());
            stopWaiting();
        }

        @Override
        public void onRequestSuccess(Rosters rosters) {
            // Builds one entry per known worker, then attaches each roster to the first worker
            // whose id equals its user_id; rosters for users not in mWorkers are dropped.
            RosterWorker.List workers = new RosterWorker.List();
            if (Constants.STATUS_SUCCESS.equals(rosters.status)) {
                if (mWorkers != null) {
                    for (Worker worker : mWorkers) {
                        RosterWorker item = new RosterWorker(worker);
                        workers.add(item);
                    }
                }
                if (rosters != null && rosters.rosters != null) {
                    for (Roster roster : rosters.rosters) {
                        String user_id = roster.user_id;
                        for (RosterWorker item : workers) {
                            Worker worker = item.worker;
                            if (worker.id.equals(user_id)) {
                                if (item.rosters == null) {
                                    item.rosters = new Roster.List();
                                }
                                item.rosters.add(roster);
                                break;
                            }
                        }
                    }
                }

                String id = getStringId(request.year, request.week);
                // Overwrites any earlier list for the week, which is how reloads from the receiver
                // or the force request replace stale data.
                mRosters.put(id, workers);
                notifyLoaded(request.worker_id, request.year, request.week, true);
            } else {
                // A status other than success is reported as failure with the server's message and
                // is not cached.
                notifyLoaded(request.worker_id, request.year, request.week, false, rosters.message);
            }

            stopWaiting();
        }
    }

    /**
     * One queued week load; worker_id is null for whole-week requests and is only passed through
     * to the broadcasts.
     */
    private class LoadingRosters {
        String worker_id;
        public int year;
        public int week;

        public LoadingRosters(String worker_id, int year, int week) {
            this.worker_id = worker_id;

            this.year = year;
            this.week = week;
        }


    }

    private String getWorkerName(String worker_id) {
        // Empty string when the id is null, the workers are not loaded yet or none has the id.
        String result = "";
        if (worker_id != null && mWorkers != null) {
            for (Worker worker : mWorkers) {
                if (worker != null && worker_id.equals(worker.id)) {
                    result = worker.getName();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Chooses the message with or without a worker name; an unknown worker id gives an empty name
     * from getWorkerName.
     */
    private void showToastFailedUpdate(int week, int year, String worker_id) {
        String message;
        if (worker_id == null) {
            message = getString(R.string.toast_failed_update_roster_w_y, week, year);
        } else {
            message = getString(R.string.toast_failed_update_roster_w_y_w, week, year, getWorkerName(worker_id));
        }
        Toast.makeText(RosterActivity.this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void lockApp() {
    }

    @Override
    public void fireException() {
        ACRA.getErrorReporter().handleException(null);
    }

    @Override
    public boolean isPinSettingsEnable() {
        return false;
    }

    @Override
    public boolean isThisBusinessAdmin() {
        return app.isThisBusinessAdmin();
    }

    @Override
    public String getLastWorkerID() {
        return app.getLastWorker() != null ? app.getLastWorker().id : null;
    }

    public void onEventMainThread(UnlockAppEvent event) {
    }

    public void onEventMainThread(TimeElapsedEvent event) {

    }
}
