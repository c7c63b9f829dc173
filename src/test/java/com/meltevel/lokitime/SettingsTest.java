/*
 * Opens SettingsActivity the way MainActivity launches it and checks what each settings action
 * leaves in preferences, on the server and on the main screen. setUp logs in, waits for the grid
 * and taps the settings icon. It types a wrong and then a right password into the dialog and
 * captures the launch request. That request builds the settings activity, and returnToMain later
 * uses it to hand the settings result back to MainActivity. Tests cover the switches, a PIN typed
 * twice, changing site, logging out, and adding a holiday while the activity is recreated.
 */
package com.meltevel.lokitime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.settings.SettingsActivity;
import com.meltevel.lokitime.ui.LoginFragment;
import com.meltevel.lokitime.ui.SitesFragment;
import com.meltevel.lokitime.ui.WorkersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 to 18: the settings screen behind the password, its switches, site change, logout,
 * business PIN and holidays.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> controller;
    /**
     * Built by hand from the captured request, because Robolectric only records a started activity
     * and does not launch it.
     */
    private ActivityController<SettingsActivity> settings;
    /**
     * Kept so returnToMain can pass the same intent back when delivering the result.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.loggedIn("10");
        controller = AppHost.startMain();
        AppHost.grid(controller.get(), 3);
        controller.get().findViewById(R.id.image_settings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("Secret");
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals(controller.get().getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("secret");
        dialog.findViewById(R.id.button_ok).performClick();
        request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        // setup runs create, start and resume, so the views are ready for the tests.
        settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
    }

    @After
    public void tearDown() {
        settings.pause().stop().destroy();
        controller.pause().stop().destroy();
        AppHost.stop();
    }

    /**
     * Only valid once settings has finished. It forwards the settings activity's result code and
     * data to MainActivity as if the system had returned them.
     */
    private void returnToMain() {
        assertTrue(settings.get().isFinishing());
        Intent result = shadowOf(settings.get()).getResultIntent();
        shadowOf(controller.get()).receiveResult(request.intent, shadowOf(settings.get()).getResultCode(), result);
    }

    /**
     * Clicks like a user, so the switch's own click handling runs and writes the preference.
     */
    private Switch toggle(int id) {
        Switch view = (Switch) settings.get().findViewById(id);
        view.performClick();
        return view;
    }

    @Test
    public void switchesAreStoredAndOneCheckOutStaysOn() {
        // Turning off extra check out and then normal check out turns extra back on, so at least
        // one of the two stays on. The getBoolean defaults oppose each expected value, so a key
        // that was never written fails the assertion.
        toggle(R.id.check_out_extra_switch);
        assertFalse(AppHost.prefs().getBoolean(Constants.PREF_CHECKOUT_EXTRA_SETTINGS, true));
        toggle(R.id.check_out_switch);
        assertFalse(AppHost.prefs().getBoolean(Constants.PREF_CHECKOUT_SETTINGS, true));
        assertTrue(AppHost.prefs().getBoolean(Constants.PREF_CHECKOUT_EXTRA_SETTINGS, false));
        assertTrue(((Switch) settings.get().findViewById(R.id.check_out_extra_switch)).isChecked());

        // Tag starts off and morning coffee starts on. Again the defaults oppose the expected
        // values, so each key must have been written.
        toggle(R.id.tag_switch);
        toggle(R.id.morning_coffee_switch);
        assertTrue(AppHost.prefs().getBoolean(Constants.PREF_TAG_SETTINGS, false));
        assertFalse(AppHost.prefs().getBoolean(Constants.PREF_MORNING_SETTINGS, true));
    }

    @Test
    public void setsTheBusinessPinTypedTwice() {
        toggle(R.id.pin_switch);
        assertTrue(AppHost.prefs().getBoolean(Constants.PREF_PIN_SETTINGS, false));
        settings.get().findViewById(R.id.action_setpin).performClick();
        AppHost.waitFor(() -> settings.get().getSupportFragmentManager().findFragmentByTag("Pin") != null);
        DialogFragment pin = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("Pin");
        // The ten digits are "54321" twice, the PIN and its confirmation. Each button id is found
        // by the name "mdBtn" plus the digit.
        for (char digit : "5432154321".toCharArray()) {
            pin.getView().findViewById(Utils.getResId("mdBtn" + digit, R.id.class)).performClick();
        }
        pin.getView().findViewById(R.id.mdBtnOK).performClick();

        // The PIN first reaches the server's first user, then settings finishes and the PIN is
        // kept in preferences. After the result, the main screen shows the workers.
        AppHost.waitFor(() -> "54321".equals(AppHost.server.state.users.get(0).pin));
        AppHost.waitFor(() -> settings.get().isFinishing());
        assertEquals("54321", AppHost.prefs().getString(Constants.PREF_BUSINESS_PIN, null));
        returnToMain();
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof WorkersFragment);
    }

    @Test
    public void changesSiteAndLogsOut() {
        // The change office action finishes settings with a result. MainActivity then shows the
        // sites list, and the stored site id is gone.
        settings.get().findViewById(R.id.action_change_office).performClick();
        returnToMain();
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof SitesFragment);
        assertFalse(AppHost.prefs().contains(Constants.PREF_SITE_ID));

        // The first settings activity has finished, so a new one is built from the same request
        // intent to test logout.
        settings.pause().stop().destroy();
        settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
        settings.get().findViewById(R.id.action_logout).performClick();
        returnToMain();
        AppHost.waitFor(() -> AppHost.current(controller.get()) instanceof LoginFragment);
        assertFalse(AppHost.prefs().contains(Constants.PREF_USER_ID));
    }

    @Test
    public void listsAndAddsHolidays() {
        // The holidays screen replaces the settings view, and the add menu item opens a dialog
        // with a name field.
        settings.get().findViewById(R.id.action_holiday).performClick();
        AppHost.waitFor(() -> settings.get().findViewById(R.id.holidays) != null);
        shadowOf(settings.get()).clickMenuItem(R.id.action_add_holiday);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.name) != null);
        // The old dialog is remembered so the wait after recreate can tell the dialog rebuilt by
        // the new activity from the one that went away.
        Dialog before = ShadowDialog.getLatestDialog();
        // the screen turns while the dialog is open
        settings.recreate();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        // The fragment and dialog are read after recreate, because the earlier ones belonged to
        // the destroyed activity.
        android.support.v4.app.Fragment holidays = settings.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.name)).setText("Midsummer");
        add.findViewById(R.id.done).performClick();

        // The server's first user gets exactly one holiday with the typed title. The list then
        // shows one row once the fragment has reloaded.
        AppHost.waitFor(() -> AppHost.server.state.users.get(0).holidays.size() == 1);
        assertEquals("Midsummer", AppHost.server.state.users.get(0).holidays.get(0).title);
        ListView list = (ListView) holidays.getView().findViewById(R.id.holidays);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }
}
