/*
 * Test support shared by the Robolectric suites. start replaces any running replacement server,
 * points the app at it through a system property, and binds the real API service. The other
 * helpers let a test wait by running the main looper, and advance Robolectric's clock. They also
 * write the prefs a login leaves, and read or tap grid and list rows. Tests call start in setup
 * and stop in teardown, and the static server field is how they reach the server's state between
 * those calls.
 */
package com.meltevel.lokitime;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.network.LokitimeApiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.LokitimeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: a fresh replacement server from the seed,
 * the setting that points the app at it, and the API service bound the way a device binds it.
 */
public final class AppHost {
    /**
     * Set by start and cleared by stop, and read by tests to change or check what the server
     * holds.
     */
    public static LokitimeServer server;

    private AppHost() {
    }

    public static LokitimeServer start() throws IOException {
        // Shuts down any server an earlier test left running before making a new one.
        stop();
        server = new LokitimeServer(0, new File("stubs/server/seed.json"));
        // Must be set before the app makes its first request, so that requests go to this server.
        System.setProperty("lokitime.server_url", server.url());
        Application app = RuntimeEnvironment.getApplication();
        LokitimeApiService service = Robolectric.setupService(LokitimeApiService.class);
        // Hands the service's binder to any bindService call for this component, so the app
        // reaches the live service without a real bind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LokitimeApiService.class), service.onBind(null));
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper, where the server's replies arrive, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall time, whatever the condition.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the main-looper tasks due now. The short sleep lets background threads deliver
            // replies that post more tasks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass, so work posted while the condition became true has also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts MainActivity as the launcher does and lets the splash pass.
     */
    public static ActivityController<MainActivity> startMain() {
        // setup drives the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Moves Robolectric's clock past the splash delay, so delayed work that ends the splash
        // runs.
        idleFor(Constants.SPLASH_DELAY);
        return controller;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The prefs a login to the seed user leaves, with the given site chosen.
     */
    public static void loggedIn(String siteId) {
        // The password is stored as a salted hash, so "secret" passes the app's password check.
        SharedPreferences.Editor editor = prefs().edit().putString(Constants.PREF_USER_ID, "1")
                .putString(Constants.PREF_PASSWORD, Utils.hashPassword("secret")).putBoolean(Constants.PREF_HAS_AUTO_CHECK, true)
                .putString(Constants.PREF_BUSINESS_PIN, "12345");
        // With a null siteId no site is stored, and the app starts at the site list, which
        // CardsTest relies on.
        if (siteId != null) editor.putString(Constants.PREF_SITE_ID, siteId).putBoolean(Constants.PREF_SITE_BREAKS, true);
        editor.commit();
    }

    public static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Like waitFor, while the clock moves on, so timed work such as SyncService's ticks runs.
     */
    public static void tickUntil(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll first moves the clock on by one second. About 15 seconds of wall time
            // therefore covers many ticks.
            idleFor(1000);
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs SyncService the way MainActivity starts it.
     */
    public static ServiceController<SyncService> startSync() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
    }

    public static GridView grid(Activity activity, int count) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_workers);
        // Waits until the adapter exists and holds exactly count items.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    public static String cell(GridView grid, int position) {
        // A fresh view is built for the row, since no view is passed in for reuse.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.name)).getText().toString();
    }

    public static void tap(AdapterView<?> list, int position) {
        // The row's position also serves as its item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * An attendance the server holds for a worker of site 10, started the given seconds ago.
     */
    public static LokitimeServer.Attendance checkedIn(String workerId, long secondsAgo) {
        LokitimeServer.Attendance a = new LokitimeServer.Attendance();
        // Ids count up from 900 with the list's size: the first attendance added to an empty list
        // gets 900, the next 901.
        a.id = 900 + server.state.attendances.size();
        a.worker_id = workerId;
        a.site_id = "10";
        // Unix seconds, not milliseconds.
        a.check_in = System.currentTimeMillis() / 1000 - secondsAgo;
        server.state.attendances.add(a);
        return a;
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out with a
        // non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Writes under target, which must already exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
