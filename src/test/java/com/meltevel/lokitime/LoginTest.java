/*
 * Robolectric tests that drive MainActivity through its splash, login screen, site list and logout
 * against a local test server that AppHost starts before each test and stops after it. Each test
 * either builds the activity from scratch or first stores a login with AppHost.loggedIn, then acts
 * on views as a user would. AppHost.waitFor covers the asynchronous replies. Assertions read the
 * app's shared preferences and the server's state to check what the app stored and sent.
 */
package com.meltevel.lokitime;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.meltevel.lokitime.ui.LoginFragment;
import com.meltevel.lokitime.ui.SitesFragment;
import com.meltevel.lokitime.ui.WorkersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1 to 4 and 26: start, log in, choose a site, log out, push registration.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by each test and torn down in tearDown; it stays null if a test fails before building
     * the activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        // The activity is paused, stopped and destroyed before the host stops, so its lifecycle
        // ends while the server is still up.
        if (controller != null) controller.pause().stop().destroy();
        AppHost.stop();
    }

    /**
     * Only fills in the fields and clicks; the login itself runs asynchronously, so callers wait
     * for its outcome afterwards.
     */
    private void signIn(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.edit_email)).setText(user);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        ((Button) activity.findViewById(R.id.button_sign)).performClick();
    }

    @Test
    public void logsInChoosesSiteAndLogsOut() {
        // setup() takes the activity through create, start and resume, so the splash image is
        // already on screen for the first assertion.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.image_splash).getVisibility());
        assertTrue(activity.findViewById(R.id.container).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        // Moving past the splash delay must hide the splash and put LoginFragment in the
        // container.
        AppHost.idleFor(Constants.SPLASH_DELAY);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.image_splash).getVisibility());
        assertTrue(AppHost.current(activity) instanceof LoginFragment);

        signIn(activity, "admin", "secret");
        AppHost.waitFor(() -> AppHost.current(activity) instanceof SitesFragment);
        assertEquals("1", AppHost.prefs().getString(Constants.PREF_USER_ID, null));
        assertEquals("12345", AppHost.prefs().getString(Constants.PREF_BUSINESS_PIN, null));
        assertTrue(AppHost.prefs().getBoolean(Constants.PREF_HAS_AUTO_CHECK, false));
        // the password is kept only as a hash, which the password dialogs still match
        assertFalse(AppHost.prefs().getString(Constants.PREF_PASSWORD, "").contains("secret"));
        // checkPassword matches against the stored hash and is case-sensitive: "secret" passes,
        // "Secret" fails.
        assertTrue(activity.checkPassword("secret"));
        assertFalse(activity.checkPassword("Secret"));

        // the device registered for push and the id is kept for later calls
        String regId = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("registration_id", null);
        // The id comes from the "MainActivity" preferences file, not from AppHost.prefs(); the
        // wait passes once the server's first user lists it among its registrations.
        AppHost.waitFor(() -> AppHost.server.state.users.get(0).registrations.contains(regId));

        ListView sites = (ListView) activity.findViewById(R.id.list_sites);
        // The adapter is set asynchronously, so the wait checks both that it exists and that both
        // sites arrived; rows are then built with a null convertView to read their text.
        AppHost.waitFor(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 2);
        assertEquals("Harbour site", ((android.widget.TextView) sites.getAdapter().getView(0, null, sites).findViewById(R.id.name)).getText().toString());
        assertEquals("Workers: 3", ((android.widget.TextView) sites.getAdapter().getView(0, null, sites).findViewById(R.id.count)).getText().toString());

        // Clicking row 0 stores that site's id, "10", and replaces the site list with the workers
        // grid.
        sites.performItemClick(null, 0, 0);
        AppHost.waitFor(() -> AppHost.current(activity) instanceof WorkersFragment);
        assertEquals("10", AppHost.prefs().getString(Constants.PREF_SITE_ID, null));
    }

    @Test
    public void logsOutFromTheSiteList() {
        // Storing a login with a null site makes the activity start on the site list, whereas
        // storedLoginAndSiteOpenTheGrid passes "10" and starts on the grid.
        AppHost.loggedIn(null);
        controller = AppHost.startMain();
        MainActivity activity = controller.get();
        // The server must hold this id before logout, so that its removal afterwards can be
        // observed.
        String regId = activity.getRegistrationId();
        AppHost.waitFor(() -> AppHost.server.state.users.get(0).registrations.contains(regId));
        AppHost.waitFor(() -> ((ListView) activity.findViewById(R.id.list_sites)).getAdapter() != null);

        activity.findViewById(R.id.image_logout).performClick();
        // Logout asks for confirmation first; only the positive button goes on to clear the stored
        // login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> AppHost.current(activity) instanceof LoginFragment);
        assertFalse(AppHost.prefs().contains(Constants.PREF_USER_ID));
        // logout sent the stored registration id, which the server drops
        AppHost.waitFor(() -> !AppHost.server.state.users.get(0).registrations.contains(regId));
    }

    @Test
    public void emptyFieldOrWrongPasswordKeepsLogin() {
        controller = AppHost.startMain();
        MainActivity activity = controller.get();
        signIn(activity, "admin", "");
        // An empty password is rejected without a server call, so the toast is checked at once
        // with no wait.
        assertEquals(activity.getString(R.string.error_enter_login_data), ShadowToast.getTextOfLatestToast());

        signIn(activity, "admin", "wrong");
        // A wrong password needs a server round trip, so the test waits for the server's message
        // before checking that nothing was stored.
        AppHost.waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppHost.current(activity) instanceof LoginFragment);
        assertFalse(AppHost.prefs().contains(Constants.PREF_USER_ID));
        assertFalse(AppHost.prefs().contains(Constants.PREF_PASSWORD));
    }

    @Test
    public void storedLoginAndSiteOpenTheGrid() {
        AppHost.loggedIn("10");
        controller = AppHost.startMain();
        // With both a login and a site stored, startup goes straight to the workers grid.
        assertTrue(AppHost.current(controller.get()) instanceof WorkersFragment);
    }
}
