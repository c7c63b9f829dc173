/*
 * Hosts the settings fragments and serves them through OnSettingsFragmentInteractionListener,
 * owning the SpiceManager, the waiting dialog and the user id read once from default shared
 * preferences. SettingsFragment is the root screen, and the holiday screen is pushed onto the back
 * stack. Actions that need the caller finish the activity with RESULT_OK and an ARG_TYPE code in
 * the result Intent. Setting a PIN runs from PinDialog through UpdatePinRequest to
 * UpdatePinRequestListener, which stores the PIN and then finishes with PIN_CODE_SETUP.
 */
package com.meltevel.lokitime.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.MainActivity;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.model.CardStatus;
import com.meltevel.lokitime.network.LokitimeApiService;
import com.meltevel.lokitime.network.UpdatePinRequest;
import com.meltevel.lokitime.pin.OnPinSetListener;
import com.meltevel.lokitime.pin.PinDialog;
import com.meltevel.lokitime.ui.LoadingProgressDialog;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class SettingsActivity extends ActionBarActivity implements OnSettingsFragmentInteractionListener {


    /**
     * Result extra key; its value is one of the int codes below, telling the caller what to do
     * after this activity finishes.
     */
    public static final String ARG_TYPE = "type";
    public static final int NONE = 0;
    public static final int NEED_LOGOUT = 1;
    public static final int NEED_SITE = 2;
    public static final int PIN_CODE_SETUP = 3;
    private LoadingProgressDialog mLoadingDialog;
    private SharedPreferences mSettings;
    private String mUserId = "";

    private ActionBar mActionBar = null;
    private FragmentManager mFragmentManager = null;

    private final MainActivity.RaksmittarySpiceManager spiceManager = new MainActivity.RaksmittarySpiceManager(LokitimeApiService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mLoadingDialog = new LoadingProgressDialog(this);

        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here; getLoginUserId returns this copy, which defaults to an empty string when
        // nothing is stored.
        mUserId = mSettings.getString(Constants.PREF_USER_ID, "");

        // Started here and asked to stop in onDestroy; fragments reach it through getSpiceManager.
        if (!spiceManager.isStarted())
        {
            spiceManager.start(getApplicationContext());
        }

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {

            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setIcon(new ColorDrawable(getResources().getColor(R.color.action_bar_transparent)));
        }

        mFragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager restores the shown fragment itself, so adding
        // the root again would stack a second copy.
        if (savedInstanceState == null) {
            toSettingsFragment();
        }
    }
    private void toSettingsFragment() {
        SettingsFragment fragment = new SettingsFragment();
        switchFragment(fragment, false);

    }
    /**
     * Replaces whatever is in the container; with addToBackStack the previous screen returns on
     * Back, while the root is added without it so Back from the root finishes the activity.
     */
    private void switchFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;
        // The Up arrow behaves like Back: it pops the holiday screen, or finishes the activity
        // from the root.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }


    @Override
    public void toChangeOffice()  {
        Intent intent = new Intent();
        intent.putExtra(ARG_TYPE, NEED_SITE);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void toLogoutClick()  {
        Intent intent = new Intent();
        intent.putExtra(ARG_TYPE, NEED_LOGOUT);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void toHolidayClick()  {
        HolidayFragment fragment = new HolidayFragment();
        switchFragment(fragment, true);
    }

    @Override
    public void toRosterClick() {

    }

    @Override
    public void setTitle(int resId) {

        if (mActionBar != null)
            mActionBar.setTitle(resId);
    }

    @Override
    public String getLoginUserId() {
        return mUserId;
    }

    @Override
    public SpiceManager getSpiceManager() {

        return spiceManager;
    }

    @Override
    public void startWaiting(int resId, LoadingProgressDialog.OnCancelListener l) {
        // The listener may be null, as AddHolidayDialog and sendPinUpdateRequest pass.
        mLoadingDialog.setOnCancelListener(l);
        mLoadingDialog.showProgressDialog(resId);
    }

    @Override
    public void stopWaiting() {

        mLoadingDialog.hideProgressDialog();
    }

    @Override
    public SharedPreferences getSettings() {
        return mSettings;
    }

    private void sendPinUpdateRequest(String pin)
    {
        startWaiting(R.string.progress_loading, null);
        UpdatePinRequest request = new UpdatePinRequest(getLoginUserId(), pin);
        spiceManager.execute(request, new UpdatePinRequestListener());

        // Kept for UpdatePinRequestListener, which writes it to preferences once the server
        // answers.
        businessPin = pin;
    }
    private String businessPin = "";
    /**
     * Held so the success handler can dismiss the dialog after the PIN is saved.
     */
    PinDialog dlg = null;

    @Override
    public void showPinDialog() {
        Bundle args = new Bundle();
        args.putBoolean("isSetMode", true);
        dlg = new PinDialog();
        dlg.setArguments(args);
        dlg.setOnPinSetListener(new OnPinSetListener() {
            @Override
            public void onPinSet(String pin) {
                sendPinUpdateRequest(pin);
            }
        });
        dlg.show(getSupportFragmentManager(), "Pin");
    }
    @Override
    public void pinSetup() {
        Intent intent = new Intent();
        intent.putExtra(ARG_TYPE, PIN_CODE_SETUP);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    public final class UpdatePinRequestListener implements RequestListener<CardStatus> {

        @Override
        public void onRequestFailure(SpiceException e) {
            // On failure only the waiting dialog is hidden; the PIN dialog stays open and nothing
            // is saved.
            stopWaiting();
        }

        @Override
        public void onRequestSuccess(CardStatus cardStatus) {
            // commit writes the preference synchronously, before pinSetup finishes the activity.
            getSettings().edit().putString(Constants.PREF_BUSINESS_PIN, businessPin).commit();
            dlg.dismiss();
            stopWaiting();
            pinSetup();
        }
    }
}
