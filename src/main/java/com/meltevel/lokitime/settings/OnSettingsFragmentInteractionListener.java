/*
 * Lists what settings fragments and dialogs need from their host activity: navigation callbacks,
 * the action bar title, shared preferences, the logged-in user id, the SpiceManager that runs
 * network requests, a waiting dialog and the PIN flow.
 */
package com.meltevel.lokitime.settings;

import android.content.SharedPreferences;

import com.meltevel.lokitime.ui.LoadingProgressDialog;
import com.octo.android.robospice.SpiceManager;

public interface OnSettingsFragmentInteractionListener {
    public void toLogoutClick();
    public void toHolidayClick();
    public void toRosterClick();
    public void toChangeOffice();
    public void setTitle(int resId);
    public SharedPreferences getSettings();
    public String getLoginUserId();
    public SpiceManager getSpiceManager();
    public void startWaiting(int resId, LoadingProgressDialog.OnCancelListener listener);
    public void stopWaiting();
    public void showPinDialog();
    public void pinSetup();
}
