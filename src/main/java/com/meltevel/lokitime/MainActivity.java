/*
 * Single host activity for the time-tracking app. It picks the first screen from stored login and
 * site values and then swaps fragments in one container as those fragments call back through
 * OnFragmentInteractionListener. Login, site and password live both in the default
 * SharedPreferences and in fields, and the fields are reloaded from preferences or the
 * saved-instance bundle on creation. The activity also forwards NFC tags to the shown fragment,
 * runs logout and device-registration calls through a RoboSpice manager, keeps the GCM
 * registration id tied to the app version, schedules a daily alarm and holds a queue of worker
 * requests that other code reads through getWorkerQueue.
 */
package com.meltevel.lokitime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import co.mobiwise.fastgcm.GCMListener;
import co.mobiwise.fastgcm.GCMManager;

import com.meltevel.lokitime.Event.ReloadTimeEvent;
import com.meltevel.lokitime.Event.SickLeaveUpdated;
import com.meltevel.lokitime.helpers.AskPasswordDialog;
import com.meltevel.lokitime.helpers.CameraHelper;
import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.model.DeviceStatus;
import com.meltevel.lokitime.model.EventStatus;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.model.WorkersInfo;
import com.meltevel.lokitime.network.LogoutRequest;
import com.meltevel.lokitime.network.LokitimeApi;
import com.meltevel.lokitime.network.LokitimeApiService;
import com.meltevel.lokitime.network.RegisterDeviceRequest;
import com.meltevel.lokitime.pin.TimeElapsedEvent;
import com.meltevel.lokitime.pin.UnlockAppEvent;
import com.meltevel.lokitime.settings.SettingsActivity;
import com.meltevel.lokitime.ui.DetailFragment;
import com.meltevel.lokitime.ui.FullPhotoFragment;
import com.meltevel.lokitime.ui.LoadingProgressDialog;
import com.meltevel.lokitime.ui.LoginFragment;
import com.meltevel.lokitime.ui.ReadCardFragment;
import com.meltevel.lokitime.ui.SitesFragment;
import com.meltevel.lokitime.ui.WorkerFragment;
import com.meltevel.lokitime.ui.WorkersFragment;
import com.meltevel.lokitime.ui.WorkersListFragment;
import com.meltevel.lokitime.widgets.CustomSurfaceView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.ndeftools.util.activity.NfcDetectorActivity;
import org.parceler.Parcels;

import roboguice.util.temp.Ln;

/**
 * NfcDetectorActivity supplies the NFC callbacks below, Observer lets LokitimeApp notify this
 * activity, and GCMListener receives the registration id and messages from GCMManager.
 */
public class MainActivity extends NfcDetectorActivity implements
        OnFragmentInteractionListener, Observer, GCMListener {

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key under which storeRegistrationId saves the GCM id, in the private preferences file from
     * getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Paired with PROPERTY_REG_ID so getRegistrationId can drop an id saved under another
     * versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MainActivity";

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back at the top
     * of onCreate.
     */
    private static final String STATE_SITE_ID = "site_id";
    private static final String STATE_USER_ID = "user_id";
    private static final String STATE_PASSWORD = "password";
    LokitimeApp app;
    private CameraHelper cameraHelper;
    private Context context;
    private String regid;
    private GoogleCloudMessaging gcm;
    private final AtomicInteger msgId = new AtomicInteger();
    private FragmentManager mFragmentManager;
    /**
     * Fragment shown in R.id.container, set ahead of time by switchFragment and resynced by the
     * back-stack listener; NFC dispatch, back handling and worker refreshes all branch on its
     * type.
     */
    private Fragment currentFragment;
    /**
     * These string fields start as empty strings, and onCreate turns a null restored value back
     * into "", so the length and isEmpty checks below can run on them.
     */
    private String user_id = "";
    private String site_id = "";
    /**
     * Defaults to true, the same default checkAppState uses when PREF_SITE_BREAKS is absent.
     */
    private boolean site_breaks = true;
    private SharedPreferences settings;
    private boolean isPinSettingsEnable = false;
    private boolean has_auto_checkout = false;
    private String password = "";
    /**
     * Built when the field is initialised with this activity; onCreate uses it at once for the
     * splash and fragments reach it through getProgressDialog.
     */
    private final LoadingProgressDialog progressDialog = new LoadingProgressDialog(this);
    /**
     * Started in onCreate if not already running and asked to stop in onDestroy; every network
     * request in this class goes through it.
     */
    private final RaksmittarySpiceManager spiceManager =
            new RaksmittarySpiceManager(LokitimeApiService.class);
    private static final int SETTINGS_ACTIVITY = 111;
    /**
     * Both callbacks are empty, so the result of the storage permission check in onCreate has no
     * effect here.
     */
    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {

        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }

    };
    private SharedPreferences prefs;
    private Worker worker;
    /**
     * Per-tag bundles that fragments store and read through setSavedInstance and getSavedInstance;
     * they live only in memory and are not written into outState.
     */
    private final HashMap<String, Bundle> savedStates = new HashMap<>();
    /**
     * Concurrent queue shared by reference through getWorkerQueue; this class only adds items to
     * it.
     */
    private final ConcurrentLinkedQueue<WorkerRequestItem> requestsQueue = new ConcurrentLinkedQueue<>();


    /**
     * Order matters: settings must be loaded before checkAppState, setupApplication and setupGCM,
     * since all three read it, and routing happens before NFC detection is switched on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();

        // A bundle exists only on recreation; fields restored here are used as they are, without
        // rereading preferences.
        if (savedInstanceState != null) {
            Log.d(TAG,"restore states");
            site_id = savedInstanceState.getString(STATE_SITE_ID);
            if (site_id == null) site_id = "";
            user_id = savedInstanceState.getString(STATE_USER_ID);
            if (user_id == null) user_id = "";
            password = savedInstanceState.getString(STATE_PASSWORD);
            if (password == null) password = "";
        }

        // prevent screen from sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Guards against starting the manager twice.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getApplicationContext());
        }

        final ImageView splash = (ImageView) findViewById(R.id.image_splash);
        progressDialog.showSplash(true);
        // Hides the splash image and the dialog's splash mode after Constants.SPLASH_DELAY
        // milliseconds; the runnable is posted to the view, so it runs on the UI thread.
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {

                splash.setVisibility(View.GONE);
                progressDialog.showSplash(false);
            }
        }, Constants.SPLASH_DELAY);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        loadBackground();


        mFragmentManager = getSupportFragmentManager();
        // Keeps currentFragment in step when the back stack pops, since switchFragment only sets
        // it on forward navigation.
        mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            }
        });
        // Routes only on a fresh start. On recreation the FragmentManager restores the shown
        // fragment, which becomes currentFragment again, and the fields come from the bundle above.
        if (savedInstanceState == null) {

            checkAppState();
        } else {
            currentFragment = mFragmentManager.findFragmentById(R.id.container);
        }

        setRecurringAlarm(context);

        // Turns on the detector from NfcDetectorActivity, which delivers scanned tags to
        // nfcIntentDetected.
        setDetecting(true);
        setupApplication();
        startSyncService();
        // Runs after checkAppState, so GCM registration only starts when a user id is already
        // stored.
        setupGCM();

        // Asks for read and write access to external storage; the denied message is shown by
        // TedPermission.
        new TedPermission(MainActivity.this).setPermissionListener(permissionListener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();

    }

    /**
     * Gives LokitimeApp this activity's fragment manager and preferences and registers as its
     * observer; onActivityResult runs it again after PIN setup so the app picks up the new
     * settings.
     */
    private void setupApplication() {

        app = (LokitimeApp) getApplicationContext();
        app.setSupportFragmentManager(getSupportFragmentManager());
        app.setSharePreferences(getSettings());
        app.addObserver(this);
    }

    /**
     * Replaces the in-memory user_id with the value stored under PREF_USER_ID, then registers for
     * GCM only when that value is not empty.
     */
    private void setupGCM() {

        user_id = settings.getString(Constants.PREF_USER_ID, "");
        if (!user_id.isEmpty()) {

            GCMManager.getInstance(this).registerListener(this);
        }
    }

    /**
     * LokitimeApp tells its observers when a PIN unlocked the app, while its dialog is up.
     */
    @Override
    public void update(Observable observable, Object o) {
        app.unlockApp();
    }

    /**
     * Sends the new id to the server under the current user and device id, then saves it locally
     * with the current versionCode.
     */
    @Override
    public void onDeviceRegisted(String s) {

        sendRegistrationIdToBackend(s);
        storeRegistrationId(this, s);
    }

    @Override
    public void onMessage(String s, Bundle bundle) {


    }

    @Override
    public void onPlayServiceError() {

        Log.i("Playstore", "Error Playstore");
    }

    /**
     * Called on every onCreate; startService on a running service only delivers another start
     * command to it.
     */
    private void startSyncService() {

        Intent serviceIntent = new Intent(this, SyncService.class);
        startService(serviceIntent);
    }

    /**
     * Reloads the session from preferences and picks the first screen. Login is shown if the user
     * id or password is empty or auto checkout is off; otherwise sites if no site is stored, else
     * workers. For example, user "u1", a stored password, auto checkout true and site "" lead to
     * SitesFragment.
     */
    private void checkAppState() {

        user_id = settings.getString(Constants.PREF_USER_ID, "");
        password = settings.getString(Constants.PREF_PASSWORD, "");
        site_id = settings.getString(Constants.PREF_SITE_ID, "");
        site_breaks = settings.getBoolean(Constants.PREF_SITE_BREAKS, true);
        isPinSettingsEnable = settings.getBoolean(Constants.PREF_PIN_SETTINGS, false);
        has_auto_checkout = settings.getBoolean(Constants.PREF_HAS_AUTO_CHECK, false);

        if (user_id == null || user_id.length() <= 0 || password == null || password.length() <= 0
                || !has_auto_checkout) {
            toLogin();
        } else {

            if (site_id == null || site_id.length() <= 0) {
                toSites();
            } else {
                toWorkers();
            }
        }
    }

    private void toLogin() {

        LoginFragment fragment = new LoginFragment();
        switchFragment(fragment);
    }

    /**
     * Undoes onCreate's setup: stops the request manager and drops the observer registration made
     * in setupApplication.
     */
    @Override
    protected void onDestroy() {

        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        app.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Stores the credentials in fields only; setupGCM then reloads user_id from preferences before
     * it registers.
     */
    @Override
    public void onLoggedIn(String _user_id, String _password) {

        user_id = _user_id;
        password = _password;
        toSites();
        setupGCM();
    }

    /**
     * Clears the site in memory and, with a synchronous commit, in preferences before the picker
     * is shown, so getSiteId returns "" until a new site is chosen.
     */
    private void toSites() {

        site_id = "";
        settings.edit().remove(Constants.PREF_SITE_ID).commit();
        SitesFragment sites = new SitesFragment();
        switchFragment(sites);
    }

    public SharedPreferences getSettings() {

        return settings;
    }

    public SpiceManager getSpiceManager() {

        return spiceManager;
    }

    /**
     * Plain replace with no back-stack entry, used for the top-level login, sites and workers
     * screens.
     */
    private void switchFragment(Fragment fragment) {

        switchFragment(fragment, false, null);
    }

    /**
     * currentFragment is set before the commit because the transaction runs later.
     * commitAllowingStateLoss lets this run after onSaveInstanceState, for example from
     * onActivityResult, at the cost that such a change may be lost if the activity is recreated.
     */
    private void switchFragment(Fragment fragment, boolean isAddToBackStack, String tag){

        currentFragment = fragment;
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(R.id.container, currentFragment, tag);
        if(isAddToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * The logout request is built before the fields are cleared, so it carries the real user id
     * and registration id. Auto-checkout and PIN preferences are not removed here.
     */
    @Override
    public void onLogout() {

        LogoutRequest request = new LogoutRequest(user_id, getRegistrationId());
        spiceManager.execute(request, new LogoutRequestListener());

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(Constants.PREF_USER_ID);
        editor.remove(Constants.PREF_SITE_ID);
        editor.remove(Constants.PREF_SITE_BREAKS);
        editor.remove(Constants.PREF_PASSWORD);
        editor.commit();
        user_id = "";
        password = "";
        site_id = "";
        toLogin();
    }

    /**
     * Hiding the keyboard needs the focused view's window token, so nothing happens when no view
     * has focus.
     */
    @Override
    public void forceHideKeyboard() {

        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();
        if (v == null)
            return;
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sets the site only in fields and rebuilds the workers screen; nothing is written to
     * preferences here.
     */
    @Override
    public void gotoSite(String _site_id, boolean breaks) {

        site_id = _site_id;
        site_breaks = breaks;
        toWorkers();
    }

    @Override
    public void updateSite() {

        updateWorkers();
    }

    /**
     * Refreshes the workers screen in place when it is shown; otherwise a new one replaces
     * whatever is in the container.
     */
    public void updateWorkers() {

        if (currentFragment instanceof WorkersFragment) {
            WorkersFragment fragment = (WorkersFragment) currentFragment;
            fragment.update();
        } else {
            toWorkers();
        }
    }

    public void toWorkers() {

        WorkersFragment fragment = new WorkersFragment();
        switchFragment(fragment);

    }

    public String getLoginUserId() {

        return user_id;
    }

    /**
     * Rereads the site from preferences and overwrites the field, so a site given only to gotoSite
     * is replaced by the stored value.
     */
    public String getSiteId() {

        site_id = settings.getString(Constants.PREF_SITE_ID, "");
        return site_id;
    }

    /**
     * Used by the password dialog in gotoReadCard; the compared value is the field filled from
     * PREF_PASSWORD, login or the restored bundle.
     */
    public boolean checkPassword(String _password) {

        // Returns false when either side is null, otherwise whether the typed text matches the
        // stored hash.
        return password != null && _password != null && Utils.matchesPassword(password, _password);
    }

    /**
     * Settings open only after AskPasswordDialog reports success; the result comes back to
     * onActivityResult under SETTINGS_ACTIVITY.
     */
    @SuppressLint("InflateParams")
    public void onSettingsTap() {

        AskPasswordDialog
                .showDialog(this, new AskPasswordDialog.OnAskPasswordListener() {
                    @Override
                    public void onPasswordAsked(boolean success) {

                        if (success) {
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            startActivityForResult(intent, SETTINGS_ACTIVITY);
                        }
                    }
                });
    }

    /**
     * Keeps the worker for getWorker and shows DetailFragment as a dialog tagged "Detail". The
     * bundle carries the wrapped worker, the stored site id and the eight feature flags. Showing
     * it as a dialog does not go through switchFragment, so currentFragment is not changed.
     */
    @Override
    public void gotoDetail(Worker worker) {


        this.worker = worker;

        DetailFragment dlg = new DetailFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("worker", Parcels.wrap(worker));
        bundle.putString("site_id", getSiteId());
        bundle.putBoolean("isCheckoutEnable", isCheckoutEnable());
        bundle.putBoolean("isCheckoutExtraEnable", isCheckoutExtraEnable());
        bundle.putBoolean("isMorningBreakEnable", isMorningBreakEnable());
        bundle.putBoolean("isLunchBreakEnable", isLunchBreakEnable());
        bundle.putBoolean("isEveningBreakEnable", isEveningBreakEnable());
        bundle.putBoolean("isBusinessTripEnable", isBusinessTripEnable());
        bundle.putBoolean("isPersonalTimeEnable", isPersonalTimeEnable());
        bundle.putBoolean("isSickLeaveEnable", isSickLeaveEnable());

        dlg.setArguments(bundle);

        dlg.show(getSupportFragmentManager(), "Detail");
    }

    /**
     * Each of these eight getters reads one flag from the default preferences with a default of
     * true, so a feature stays on until settings store false for it.
     */
    private boolean isCheckoutEnable() {

        return getSettings().getBoolean(Constants.PREF_CHECKOUT_SETTINGS, true);
    }

    private boolean isCheckoutExtraEnable() {

        return getSettings().getBoolean(Constants.PREF_CHECKOUT_EXTRA_SETTINGS, true);
    }

    private boolean isMorningBreakEnable() {

        return getSettings().getBoolean(Constants.PREF_MORNING_SETTINGS, true);
    }

    private boolean isLunchBreakEnable() {

        return getSettings().getBoolean(Constants.PREF_LUNCH_SETTINGS, true);
    }

    private boolean isEveningBreakEnable() {

        return getSettings().getBoolean(Constants.PREF_EVENING_SETTINGS, true);
    }

    private boolean isBusinessTripEnable() {

        return getSettings().getBoolean(Constants.PREF_BUSINESS_TRIP_SETTINGS, true);
    }

    private boolean isPersonalTimeEnable() {

        return getSettings().getBoolean(Constants.PREF_PERSONAL_TIME_SETTINGS, true);
    }

    private boolean isSickLeaveEnable() {

        return getSettings().getBoolean(Constants.PREF_SICK_LEAVE_SETTINGS, true);
    }

    /**
     * Last worker passed to gotoDetail, or null before any detail view has been opened.
     */
    public Worker getWorker() {

        return worker;
    }

    /**
     * While DetailFragment is current, back rebuilds the workers screen for the same site instead
     * of popping the back stack.
     */
    @Override
    public void onBackPressed() {

        if (currentFragment instanceof DetailFragment) {
            gotoSite(site_id, site_breaks);
        } else {
            super.onBackPressed();
        }
    }

    public boolean getSiteBreaks() {

        return site_breaks;
    }

    /**
     * Fires at the next 01:00, then roughly daily. Seconds and milliseconds keep their current
     * values, so a call at 14:37:22.500 sets the first trigger to 01:00:22.500 tomorrow.
     * FLAG_CANCEL_CURRENT replaces the earlier PendingIntent, so calling this on every onCreate
     * keeps only one alarm.
     */
    private void setRecurringAlarm(Context context) {
        Calendar updateTime = Calendar.getInstance();

        updateTime.set(Calendar.HOUR_OF_DAY, 1);
        updateTime.set(Calendar.MINUTE, 0);
        // Adds a day only when 01:00 today has passed; a call at 00:30:10 keeps 01:00:10 today.
        if (updateTime.getTimeInMillis() < System.currentTimeMillis()) {
            updateTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The inexact repeat lets the system shift each delivery, and RTC_WAKEUP wakes the device
        // so AlarmReceiver gets it.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                sender);
    }

    /**
     * Decodes the background at ARGB_8888, four bytes per pixel, and sets it on the fragment
     * container rather than on the window.
     */
    private void loadBackground() {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap nativeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background, opt);
        findViewById(R.id.container).setBackgroundDrawable(new BitmapDrawable(nativeBitmap));
    }

    public LoadingProgressDialog getProgressDialog() {

        return progressDialog;
    }

    /**
     * Added to the back stack with tag "Worker_List", so back returns to the screen that was shown
     * before.
     */
    @Override
    public void showWorkersList() {

        WorkersListFragment fragment = WorkersListFragment.newInstance(site_id, user_id);
        switchFragment(fragment, true, "Worker_List");
    }

    /**
     * A later call with the same tag replaces the earlier bundle; getSavedInstance returns null
     * for a tag never stored.
     */
    @Override
    public void setSavedInstance(String tag, Bundle bundle) {

        savedStates.put(tag, bundle);
    }

    @Override
    public Bundle getSavedInstance(String tag) {

        return savedStates.get(tag);
    }

    @Override
    public void showWorkerPhotos(String id, String name) {

    }

    /**
     * On the back stack, so back leaves the photo and returns to the previous screen.
     */
    @Override
    public void showFullPhoto(String name, String path) {
        switchFragment(FullPhotoFragment.newInstance(name, path), true, null);
    }

    @Override
    public CameraHelper getCameraHelper() {

        return cameraHelper;
    }

    /**
     * Stops any earlier helper before making a new one, so only one helper is active at a time.
     */
    @Override
    public CameraHelper createCameraHelper(CustomSurfaceView sv) {

        if (cameraHelper != null) {
            cameraHelper.stop();
        }
        cameraHelper = new CameraHelper(this, sv);
        return cameraHelper;
    }

    /**
     * Clears the field, so getCameraHelper returns null until createCameraHelper is called again.
     */
    @Override
    public void destroyCameraHelper() {

        if (cameraHelper != null) {
            cameraHelper.stop();
            cameraHelper = null;
        }
    }

    /**
     * Only appends the item to requestsQueue; nothing in this class runs or removes it.
     */
    public void executeWorkerRequest(WorkerRequestItem item) {

        requestsQueue.offer(item);
    }

    /**
     * Returns the live queue itself, so changes made by callers are seen by every other holder.
     */
    public ConcurrentLinkedQueue<WorkerRequestItem> getWorkerQueue() {

        return requestsQueue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The three session fields saved here are what onCreate restores in place of rereading
        // preferences.
        super.onSaveInstanceState(outState);

        outState.putString(STATE_SITE_ID, site_id);
        outState.putString(STATE_USER_ID, user_id);
        outState.putString(STATE_PASSWORD, password);

        Log.d(TAG,"save states");


    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {

        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {

        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Called by onLogout, which sends the result to the server; it can be "" when no id is stored
     * or the version changed.
     */
    public String getRegistrationId() {
        return getRegistrationId(this);
    }

    /**
     * Acts only on an OK result with data from SettingsActivity; a missing ARG_TYPE reads as NONE
     * and does nothing. PIN setup reruns setupApplication and then checkAppState, which reloads
     * the preference fields and may switch screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SETTINGS_ACTIVITY && resultCode == RESULT_OK && data != null) {
            final int type = data.getIntExtra(SettingsActivity.ARG_TYPE, SettingsActivity.NONE);
            if (type == SettingsActivity.NEED_LOGOUT) {
                onLogout();
            } else if (type == SettingsActivity.NEED_SITE) {
                toSites();
            } else if (type == SettingsActivity.PIN_CODE_SETUP) {
                setupApplication();
                checkAppState();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the current user_id and the device id; the outcome is only logged by
     * RegisterDeviceRequestListener.
     */
    private void sendRegistrationIdToBackend(String regid) {
        RegisterDeviceRequest request = new RegisterDeviceRequest(user_id, regid, getDeviceID());
        spiceManager.execute(request, new RegisterDeviceRequestListener());
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    protected void onNfcStateEnabled() {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    @Override
    protected void onTagLost() {

    }

    /**
     * Hands the tag from EXTRA_TAG to the shown fragment: WorkersFragment processes it and
     * ReadCardFragment registers it as a card. Any other screen ignores it, and exceptions from
     * the fragments are logged, not thrown.
     */
    @Override
    public void nfcIntentDetected(Intent intent, String action) {

        Log.d(TAG, "nfcIntentDetected: " + action);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        Log.d(TAG, "NFC TAG ID: " + tag.getId().toString());

        if (currentFragment instanceof WorkersFragment) {

            try {
                WorkersFragment fragment = (WorkersFragment) currentFragment;
                fragment.processTag(tag);
            } catch (Exception ex) {
                Log.d(TAG, "Exception " + ex.getMessage());
            }
        } else if (currentFragment instanceof ReadCardFragment) {

            try {
                ReadCardFragment fragment = (ReadCardFragment) currentFragment;
                fragment.registerCard(tag);
            } catch (Exception ex) {
                Log.d(TAG, "Exception " + ex.getMessage());
            }
        }

    }

    /**
     * Goes straight to card reading, with no password prompt.
     */
    @Override
    public void gotoReadCard(String site_id, WorkersInfo.WorkerInfo worker) {

        gotoReadCard(site_id, worker, false);
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or null if the lookup throws.
     */
    @Override
    public String getDeviceID() {

        String deviceId = null;
        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        return deviceId;
    }

    @Override
    public void goBackToWorkersList(WorkersInfo.WorkerInfo worker) {

        // popBackStackImmediate runs at once and the back-stack listener resets currentFragment
        // before the cast below, so the screen now shown is the one refreshed. If it is not a
        // WorkersListFragment, the cast fails inside the try and nothing is refreshed.
        mFragmentManager.popBackStackImmediate();
        try {
            WorkersListFragment fragment = (WorkersListFragment) currentFragment;
            fragment.updateData();
        } catch (Exception ex) {

        }
    }

    /**
     * With verify false the card screen opens directly; with verify true it opens only after the
     * typed password passes checkPassword.
     */
    @Override
    public void gotoReadCard(final String site_id, final WorkersInfo.WorkerInfo worker, boolean verify) {

        if (!verify) {
            ReadCardFragment fragment = new ReadCardFragment(site_id, worker);
            switchFragment(fragment, true, null);
        } else {
            LayoutInflater layoutInflater = getLayoutInflater();
            final View dlg_password = layoutInflater.inflate(R.layout.dlg_password, null, false);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(dlg_password);
            final AlertDialog dialog = alertBuilder.create();
            final EditText editPassword = (EditText) dlg_password.findViewById(R.id.edit_password);

            Button buttonCancel = (Button) dlg_password.findViewById(R.id.button_cancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button buttonOk = (Button) dlg_password.findViewById(R.id.button_ok);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This local shadows the field; checkPassword still compares against the
                    // stored field value.
                    String password = editPassword.getText().toString();
                    if (checkPassword(password)) {
                        dialog.dismiss();
                        ReadCardFragment fragment = new ReadCardFragment(site_id, worker);
                        switchFragment(fragment, true, null);
                    } else {
                        // A wrong password keeps the dialog open so the user can try again.
                        Toast.makeText(MainActivity.this, R.string.error_wrong_password,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.show();
        }

    }

    /**
     * Delegates to LokitimeApp; this activity keeps no worker list of its own.
     */
    @Override
    public void setWorkers() {
        app.setWorkers();
    }

    /**
     * Pushed on the back stack, so back returns to the previous screen.
     */
    @Override
    public void gotoWorker() {
        switchFragment(new WorkerFragment(), true, null);
    }

    @Override
    public void onUserInteraction() {

        super.onUserInteraction();
        Log.d(TAG, "User interaction to " + this.toString());
    }

    @Override
    public void onStart() {

        super.onStart();
        // Paired with the unregister in onStop, so the @Subscribe methods below get events only
        // while the activity is started.
        EventBus.getDefault().register(this);

    }

    /**
     * Runs on the thread that posted the event, the EventBus default mode, and refreshes or
     * rebuilds the workers screen.
     */
    @Subscribe
    public void onSickLeaveUpdated(SickLeaveUpdated event) {

        updateWorkers();
    }

    /**
     * The reload happens only when the workers screen is shown; on any other screen the event is
     * dropped.
     */
    @Subscribe
    public void onReloadTimeEvent(ReloadTimeEvent event) {

        if (currentFragment instanceof WorkersFragment) {
            WorkersFragment fragment = (WorkersFragment) currentFragment;
            fragment.reload();
        }
    }

    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    /**
     * Only logs the id of the thread that ran it; no other handling.
     */
    public void onEventMainThread(TimeElapsedEvent event) {

        Log.i(TAG, "Current Thread:" + android.os.Process.myTid());
    }

    public void onEventMainThread(UnlockAppEvent event) {

        Log.i(TAG, "Current Thread:" + android.os.Process.myTid());
    }

    /**
     * Sets RoboSpice's global Ln logging to verbose each time an instance is built.
     */
    public static class RaksmittarySpiceManager extends SpiceManager {

        public RaksmittarySpiceManager(Class<? extends SpiceService> spiceServiceClass) {

            super(spiceServiceClass);
            Ln.getConfig().setLoggingLevel(Log.VERBOSE);
        }
    }

    /**
     * Pairs a pending event request with its worker and the int passed as failedResId; building
     * one marks the worker busy, so worker must not be null.
     */
    public static class WorkerRequestItem {

        public WorkerRequestItem(RetrofitSpiceRequest<EventStatus, LokitimeApi> request,
                                 Worker worker, int failedResId) {

            this.request = request;
            this.worker = worker;
            this.failedResId = failedResId;
            this.worker.isBusy = true;
            Log.d(TAG, "Worker busy: " + worker.getName() + " (" + worker + ")");
        }

        public RetrofitSpiceRequest<EventStatus, LokitimeApi> request;
        public Worker worker;
        public int failedResId;
    }

    /**
     * Both callbacks only log; local logout in onLogout goes ahead whatever the server answers.
     */
    public final class LogoutRequestListener implements RequestListener<Void> {

        @Override
        public void onRequestFailure(SpiceException e) {

            Log.d(TAG, "Logout failed");
        }

        @Override
        public void onRequestSuccess(Void result) {

            Log.d(TAG, "Logout success");
        }

    }

    /**
     * Outcome is only logged; a failed registration is not retried here.
     */
    public final class RegisterDeviceRequestListener implements RequestListener<DeviceStatus> {

        @Override
        public void onRequestFailure(SpiceException e) {

            Log.d(TAG, "Device Registration failed");
        }

        @Override
        public void onRequestSuccess(DeviceStatus status) {

            Log.d(TAG, "Device Registration success");
        }
    }
}
