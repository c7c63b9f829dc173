/*
 * Application subclass that initialises the DBFlow database and, outside debug builds, ACRA crash
 * reporting, and owns the app's PIN lock. On the first setWorkers call, if PIN protection is on in
 * preferences, it shows a non-cancelable PinDialog. Each entered pin is checked first against the
 * stored business pin, then against every worker's pin, and the result is recorded in shared
 * preferences as user type and last worker id. Observers added through addObserver are notified
 * after each successful unlock. setSharePreferences and setSupportFragmentManager must be called
 * before setWorkers, because the lock reads settings and shows the dialog on that fragment
 * manager.
 */
package com.meltevel.lokitime;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.meltevel.lokitime.helpers.DebugDetect;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.pin.LockObservable;
import com.meltevel.lokitime.pin.OnPinSetListener;
import com.meltevel.lokitime.pin.PinDialog;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.Observer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports list the chosen fields. The logcat arguments keep the last 1000 lines in long
 * format, with only the named tags at debug level and all other tags silenced by "*:S". The user
 * sees a toast built from the resource text.
 */
@ReportsCrashes(
		mailTo = "crash-reports@mail.example",
		customReportContent = { ReportField.APP_VERSION_CODE,
				ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION,
				ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
				ReportField.STACK_TRACE, ReportField.LOGCAT },
		resToastText = R.string.crash_toast_text,
		logcatArguments = { "-t", "1000", "-v", "long", "RosterActivity:D","RosterPageFragment:D","RosterWeekFragment:D","System.err:D","RosterWorkerWeekFragment:D","Retrofit:D", "*:S"}, mode = ReportingInteractionMode.TOAST)

public class LokitimeApp extends Application {
	private final static String TAG = "LokitimeApp";
    private ArrayList<Worker> workers;
	private SharedPreferences settings;
	// Makes setWorkers trigger the automatic lock only on its first call.
	private boolean isFirstTime = true;
	// Set true when the PIN dialog is shown, and back to false after an admin or worker pin
	// matches.
	private boolean isAppLocked = false;
	private Worker lastWorker = null;
	private FragmentManager fragmentManager;
	LockObservable observable;
	// Non-null while a PIN dialog is showing. lockApp tests it so that a second dialog is never
	// stacked.
	public PinDialog dlg = null;
	private Waiter waiter;

	public Worker getLastWorker() {
		return lastWorker;
	}

	public boolean hasLastUser() {
		return lastWorker != null;
	}

	public void addObserver(Observer observer) {
		observable.addObserver(observer);
	}

	public void deleteObserver(Observer observer) {
		observable.deleteObserver(observer);
	}

	// java.util.Observable.notifyObservers does nothing unless the changed flag is set first, so
	// setChanged must come before it.
	private void notifyObservers() {
		observable.setChanged();
		observable.notifyObservers();
	}

	public void setSupportFragmentManager(FragmentManager supportFragmentManager) {
		this.fragmentManager = supportFragmentManager;
	}

	// Caches the worker list from SharedData. Only the first call can lock the app.
	public void setWorkers() {
		workers = SharedData.getInstance().getWorkers();
		if (isFirstTime) {
			lockAppIfNeed();
			isFirstTime = false;
		}
	}

	public void setSharePreferences(SharedPreferences settings) {
		this.settings = settings;
	}

	private Boolean isBusinessAdmin(String pin) {
		return settings.getString(Constants.PREF_BUSINESS_PIN, "").equals(pin);
	}

	// True only when the last successful unlock, or a caller, stored user type 1 (admin).
	public Boolean isThisBusinessAdmin() {
		return settings.getInt(Constants.PREF_USER_TYPE, 0) == 1;
	}

	public boolean isPinSettingsEnable() {
		return settings.getBoolean(Constants.PREF_PIN_SETTINGS, false);
	}

	// region Pin Protection

	private void validatePin(String pin) {
		// The admin check comes first, so a worker whose pin equals the business pin is treated as
		// the admin.
		if (isBusinessAdmin(pin)) {
			// commit() writes synchronously, so the user type is stored before observers react.
			settings.edit().putInt(Constants.PREF_USER_TYPE, 1).commit();
			setIsAppLocked(false);
			notifyObservers();
		} else {
			findWorker(pin);
		}
	}

	public ArrayList<Worker> getWorkers(){
		return SharedData.getInstance().getWorkers();
	}
	private void findWorker(String pin) {

        // Clears the previous user first, so a wrong pin also drops the last worker and sets the
        // user type back to 0. On no match, observers are not notified and the lock flag stays as
        // it was.
        resetLockSettings();
        for (Worker worker : getWorkers()) {
            if (pin.equals(worker.pin)) {
                settings.edit().putInt(Constants.PREF_USER_TYPE, 2).commit();
                settings.edit().putString(Constants.PREF_LAST_USER, worker.id).commit();
                setIsAppLocked(false);
                lastWorker = worker;
                notifyObservers();
                // With duplicate pins, the first worker in list order wins.
                break;
            }
        }
	}

	// Must only be called while a dialog is showing, because dlg is dereferenced without a check.
	// Setting it to null lets lockApp show a new dialog later.
	public void unlockApp() {
		dlg.dismiss();
		dlg = null;
	}

	public void lockApp() {
		if (dlg == null) {
			Bundle args = new Bundle();
			args.putBoolean("isSetMode", false);
			dlg = new PinDialog();
			dlg.setArguments(args);
			dlg.setOnPinSetListener(new OnPinSetListener() {

				@Override
				public void onPinSet(String pin) {
					validatePin(pin);
				}
			});
			// Back presses cannot dismiss the dialog; it closes only through unlockApp.
			dlg.setCancelable(false);
			dlg.show(fragmentManager, "Pin");
		}
	}

	// Order matters: the stored user is cleared before the dialog appears, and the app is flagged
	// as locked right after.
	public void lockAppIfNeed() {
		if (isPinSettingsEnable()) {
			resetLockSettings();
			lockApp();
			setIsAppLocked(true);
		}
	}

	private void resetLockSettings() {
		lastWorker = null;
        settings.edit().putInt(Constants.PREF_USER_TYPE, 0).commit();
        settings.edit().putString(Constants.PREF_LAST_USER, null).commit();
	}

	// endregion

    public void touch() {
        waiter.touch();
    }

    public void startTimer() {
    }


	@Override
	public void onCreate() {
		super.onCreate();
          // Opens the databases during startup, before anything else in onCreate runs.
          FlowManager.init(new FlowConfig.Builder(this).openDatabasesOnInit
                (true).build());

		// Created here, so addObserver and deleteObserver work only after onCreate.
		observable = new LockObservable();

		// ACRA is initialised only when DebugDetect reports a non-debug build, so debug runs send
		// no crash reports.
		if(!DebugDetect.isDebug(getApplicationContext())) {
			Log.d(TAG,"Release");
			ACRA.init(this);
		}else{
			Log.d(TAG,"Debug");
		}
        startTimer();
	}

	public boolean isAppLocked() {
		return isAppLocked;
	}

	private void setIsAppLocked(boolean isAppLocked) {
		this.isAppLocked = isAppLocked;
	}
}
