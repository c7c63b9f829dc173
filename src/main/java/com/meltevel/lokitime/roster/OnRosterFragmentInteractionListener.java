/*
 * Contract that the hosting activity must implement for the roster fragments. It provides site and
 * login ids, settings, the SpiceManager that runs network requests, waiting-dialog control, and
 * per-worker roster, group, hours and holiday lookups. CopyShiftFragment requires its activity to
 * implement it, reads the ids and settings in onCreate, and uses the SpiceManager, the groups and
 * the waiting dialog.
 */
package com.meltevel.lokitime.roster;

import android.content.SharedPreferences;

import com.meltevel.lokitime.model.RosterSettings;
import com.meltevel.lokitime.model.RosterWorker;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.ui.LoadingProgressDialog;
import com.octo.android.robospice.SpiceManager;

public interface OnRosterFragmentInteractionListener {
    public void fireException();

    public void startWaiting(int message, LoadingProgressDialog.OnCancelListener cancelListener);
    /**
     * CopyShiftFragment calls this form with a null cancel listener and cancelable set to true.
     */
    public void startWaiting(int message, LoadingProgressDialog.OnCancelListener cancelListener, boolean cancelable);
    public void stopWaiting();
    public String getSiteId();
    public String getLoginUserId();
    public boolean isPinSettingsEnable();
    public boolean isThisBusinessAdmin();
    /**
     * May return null. CopyShiftFragment then keeps the worker but records no group.
     */
    public RosterSettings.RosterGroup getRosterGroup(Worker w);
    public RosterSettings.RosterUser getRosterUser(Worker w);
    public float getWeeklyHours(Worker w);
    public void updateUserWorkBank(RosterSettings.RosterUser u);
    public void lockApp();
    public void toWorkerPage(Worker w, int year, int week);
    public RosterWorker getRosters(Worker w, int year, int week);
    public RosterWorker.List getRosters(int year, int week);
    public void requestRosters(int year, int week);
    public void requestRosters(int year, int week, boolean force);
    public void requestRosters(Worker w, int year, int week);
    public SharedPreferences getSettings();
    public SpiceManager getSpiceManager();
    public String getLastWorkerID();
    public RosterSettings.RosterHoliday getHoliday(Worker w, long date);
    public boolean isHoliday(Worker w, long date);
}
