/*
 * Callback contract through which fragments reach their host. It covers navigation between
 * screens, login and logout, and access to settings and site, device and user ids. It also covers
 * the camera helper, a SpiceManager for requests, a queue of MainActivity.WorkerRequestItem
 * requests, bundles saved per action, and UI helpers such as the progress dialog and keyboard
 * hiding.
 */
package com.meltevel.lokitime;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.meltevel.lokitime.helpers.CameraHelper;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.model.WorkersInfo;
import com.meltevel.lokitime.ui.LoadingProgressDialog;
import com.meltevel.lokitime.widgets.CustomSurfaceView;
import com.octo.android.robospice.SpiceManager;

import java.util.concurrent.ConcurrentLinkedQueue;

public interface OnFragmentInteractionListener {
    /**
     * createCameraHelper builds a helper bound to the given surface view; getCameraHelper and
     * destroyCameraHelper act on that same helper.
     */
    CameraHelper createCameraHelper(CustomSurfaceView customSurfaceView);

    void gotoDetail(Worker worker);

    void onLoggedIn(String email, String password);

    void showWorkersList();

    void gotoWorker();

    void setWorkers();

    CameraHelper getCameraHelper();

    boolean checkPassword(String password);

    void destroyCameraHelper();

    SpiceManager getSpiceManager();

    void gotoSite(String site, boolean fromSettings);

    String getDeviceID();

    SharedPreferences getSettings();

    String getRegistrationId();

    String getLoginUserId();

    void onLogout();

    boolean getSiteBreaks();

    /**
     * The two-argument overload has no cancelled flag; the three-argument form adds one.
     */
    void gotoReadCard(String type, WorkersInfo.WorkerInfo selectedWorker);

    void gotoReadCard(String type, WorkersInfo.WorkerInfo selectedWorker, boolean cancelled);

    void onSettingsTap();

    void goBackToWorkersList(WorkersInfo.WorkerInfo worker);

    void updateSite();

    String getSiteId();

    void showFullPhoto(String photoUrl, String time);

    void showWorkerPhotos(String id, String name);

    /**
     * A ConcurrentLinkedQueue can be read and written from several threads without extra locking.
     * Items taken from it are handed to executeWorkerRequest.
     */
    ConcurrentLinkedQueue<MainActivity.WorkerRequestItem> getWorkerQueue();

    void executeWorkerRequest(MainActivity.WorkerRequestItem item);

    Worker getWorker();

    /**
     * Bundles are stored and fetched by an action string, so setSavedInstance and getSavedInstance
     * must use the same key.
     */
    void setSavedInstance(String action, Bundle bundle);

    Bundle getSavedInstance(String action);

    LoadingProgressDialog getProgressDialog();

    void forceHideKeyboard();
}
