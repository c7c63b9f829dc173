/*
 * Shows one worker's attendance at a site as a dialog and lets the user check in or out, or start
 * a break, business trip, personal time or sick leave. onCreate reads the worker, the site id and
 * the per-button visibility flags from the arguments. onCreateView binds the views, and
 * updateViews then turns the worker's timestamps into per-event statuses, button texts and enabled
 * states, and starts an asynchronous workbank request. Each action is handed to SharedData, after
 * which backToSite dismisses the dialog and asks the host to refresh the site. Check in and check
 * out first try a photo through the camera helper picked up in onResume, and fall back to sending
 * no photo.
 */
package com.meltevel.lokitime.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.MainActivity;
import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.SharedData;
import com.meltevel.lokitime.helpers.CameraHelper;
import com.meltevel.lokitime.helpers.TimeEntry;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.model.Detail;
import com.meltevel.lokitime.model.WorkbankInfo;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.network.DetailRequest;
import com.meltevel.lokitime.network.GetWorkBankRequest;
import com.meltevel.lokitime.widgets.CustomSurfaceView;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;

import org.parceler.Parcels;

import retrofit.mime.TypedFile;

public class DetailFragment extends DialogFragment {
    /**
     * Tag for the Log.d calls in WorkBankRequestListener.
     */
    private static final String TAG = "Detail fragment";
    /**
     * Null until onCreate unwraps it from the arguments, and replaced when DetailRequestListener
     * receives a worker; the click listeners and updateViews do nothing while it is null.
     */
    private Worker worker = null;
    private TextView textName;
    private TextView textTodayWorkbank;
    private TextView textOverallWorkbank;
    private Button buttonCheckIn;
    private Button buttonCheckoutOverwork;
    private Button buttonMorningBreak;
    private Button buttonLunch;
    private Button buttonEveningBreak;
    private Button buttonBusinessTrip;
    private Button buttonPersonalTime;
    private Button buttonSickLeave;

    /**
     * Surface handed to createCameraHelper in onResume when the host has no camera helper yet.
     */
    private CustomSurfaceView sv;
    private ProgressBar progress;
    private LinearLayout layoutBreak;

    /**
     * Size of isStatuses; it must equal the number of *_IDX constants below, which run from 0 to
     * 6.
     */
    private static final int EVENT_COUNT = 7;
    /**
     * One BreakStatus per event, indexed by the *_IDX constants; the constructor fills every slot,
     * so fillStatuses and enableButtons never meet a null entry.
     */
    private final BreakStatus[] isStatuses = new BreakStatus[EVENT_COUNT];
    /**
     * The same index values are also passed to SharedData.startBreak as the event kind, so
     * renumbering them changes what is sent.
     */
    private static final int CHECKIN_IDX = 0;
    private static final int MORNING_IDX = 1;
    private static final int EVENING_IDX = 2;
    private static final int LUNCH_IDX = 3;
    private static final int BUSINESS_IDX = 4;
    private static final int PERSONAL_IDX = 5;
    private static final int SICK_IDX = 6;
    /**
     * Overwritten in onCreateView by the host's getSiteBreaks; when it is false the break layout
     * is hidden and updateViews refreshes only the check-in status, leaving the other six at their
     * previous values.
     */
    private boolean isBreak = true;

    /**
     * Set in onAttach and cleared in onDetach; most actions and requests are skipped while it is
     * null.
     */
    private OnFragmentInteractionListener mListener;
    private String site_id;

    /**
     * Copied from the arguments in onCreate; a missing key reads as false, which hides the
     * matching button in applyBreaksSettings.
     */
    private boolean isCheckoutEnable;
    private boolean isCheckoutExtraEnable;
    private boolean isMorningBreakEnable;
    private boolean isLunchBreakEnable;
    private boolean isEveningBreakEnable;
    private boolean isBusinessTripEnable;
    private boolean isPersonalTimeEnable;
    private boolean isSickLeaveEnable;

    /**
     * Values passed to getTimeString by displayWorkbank; overall_workbank already includes
     * today_workbank, as WorkBankRequestListener adds them.
     */
    private long today_workbank;
    private long overall_workbank;

    /**
     * Adds the dialog only if no fragment with this tag is present, so repeated calls do not stack
     * a second copy.
     */
    public void show(FragmentManager manager, String tag) {
        Fragment dialogFragment = manager.findFragmentByTag(tag);
        if (dialogFragment == null) {
            super.show(manager, tag);
        }
    }

    /**
     * Gives every status slot its own object, starting as neither started nor completed.
     */
    public DetailFragment() {
        for (int i = 0; i < EVENT_COUNT; i++) {
            isStatuses[i] = new BreakStatus();
        }
    }

    /**
     * Shared by the check-in button and the checkout-as-extra button. While check-in is started
     * (in but not yet out), the extra button's id leads to checkOut(true) and any other id to
     * checkOut(false); otherwise, including after a completed check-out, it checks in again.
     */
    private final View.OnClickListener onCheckinListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                if (isStatuses[CHECKIN_IDX].isStarted()) {
                    switch (v.getId()) {
                        case R.id.button_checkout_as_extra:
                            checkOut(true);
                            break;
                        default:
                            checkOut(false);
                            break;
                    }

                } else {
                    checkIn();
                }
            }
        }
    };

    /**
     * Attached only when the worker's isBreak is 1, in handleViews; the same holds for the lunch
     * and evening listeners.
     */
    private final View.OnClickListener onMorningListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendMorningRequest();
            }
        }
    };

    private final View.OnClickListener onLunchListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendLunchRequest();
            }
        }
    };

    private final View.OnClickListener onEveningListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendEveningRequest();
            }
        }
    };

    /**
     * Attached in handleViews for every worker, unlike the three break listeners; the personal and
     * sick listeners are attached the same way.
     */
    private final View.OnClickListener onBusinessListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendBusinessRequest();
            }
        }
    };

    private final View.OnClickListener onPersonalListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendPersonalRequest();
            }
        }
    };

    private final View.OnClickListener onSickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendSickRequest();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog without the default frame, keeping the current theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
        // Needs arguments that carry a parcelable "worker" wrapped with Parceler; without
        // arguments the next line fails.
        Bundle bundle = getArguments();
        worker = Parcels.unwrap(bundle.getParcelable("worker"));
        site_id = bundle.getString("site_id");
        this.isCheckoutEnable = bundle.getBoolean("isCheckoutEnable");
        this.isCheckoutExtraEnable = bundle.getBoolean("isCheckoutExtraEnable");
        this.isMorningBreakEnable = bundle.getBoolean("isMorningBreakEnable");
        this.isLunchBreakEnable = bundle.getBoolean("isLunchBreakEnable");
        this.isEveningBreakEnable = bundle.getBoolean("isEveningBreakEnable");
        this.isBusinessTripEnable = bundle.getBoolean("isBusinessTripEnable");
        this.isPersonalTimeEnable = bundle.getBoolean("isPersonalTimeEnable");
        this.isSickLeaveEnable = bundle.getBoolean("isSickLeaveEnable");

    }

    /**
     * Turns each argument flag into VISIBLE or GONE. The check-in button itself is driven by
     * isCheckoutEnable, so that one flag hides both check-in and check-out.
     */
    private void applyBreaksSettings() {
        buttonCheckIn.setVisibility(isCheckoutEnable ? View.VISIBLE : View.GONE);
        buttonCheckoutOverwork.setVisibility(isCheckoutExtraEnable ? View.VISIBLE : View.GONE);
        buttonMorningBreak.setVisibility(isMorningBreakEnable ? View.VISIBLE : View.GONE);
        buttonLunch.setVisibility(isLunchBreakEnable ? View.VISIBLE : View.GONE);
        buttonEveningBreak.setVisibility(isEveningBreakEnable ? View.VISIBLE : View.GONE);
        buttonBusinessTrip.setVisibility(isBusinessTripEnable ? View.VISIBLE : View.GONE);
        buttonPersonalTime.setVisibility(isPersonalTimeEnable ? View.VISIBLE : View.GONE);
        buttonSickLeave.setVisibility(isSickLeaveEnable ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        // Tapping outside the dialog dismisses it.
        getDialog().setCanceledOnTouchOutside(true);
        // isBreak must be read before handleViews, because handleViews hides the break layout from
        // it; mListener is already set, since onAttach runs before onCreateView.
        if (mListener != null) {
            isBreak = mListener.getSiteBreaks();
        }
        handleViews(rootView);
        // Runs after handleViews so that every TextView and Button it writes to is bound.
        updateViews();

        return rootView;
    }

    private void handleViews(View rootView) {
        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        textName = (TextView) rootView.findViewById(R.id.text_name);
        textTodayWorkbank = (TextView) rootView.findViewById(R.id.today_workbank);
        textOverallWorkbank = (TextView) rootView.findViewById(R.id.overall_workabnk);
        buttonCheckIn = (Button) rootView.findViewById(R.id.button_checkin);
        buttonCheckoutOverwork = (Button) rootView.findViewById(R.id.button_checkout_as_extra);
        buttonCheckIn.setOnClickListener(onCheckinListener);
        buttonCheckoutOverwork.setOnClickListener(onCheckinListener);

        buttonMorningBreak = (Button) rootView.findViewById(R.id.button_morning);
        buttonLunch = (Button) rootView.findViewById(R.id.button_lunch);
        buttonEveningBreak = (Button) rootView.findViewById(R.id.button_evening);
        buttonBusinessTrip = (Button) rootView.findViewById(R.id.button_business);
        buttonBusinessTrip.setOnClickListener(onBusinessListener);
        buttonPersonalTime = (Button) rootView.findViewById(R.id.button_personal);
        buttonPersonalTime.setOnClickListener(onPersonalListener);
        buttonSickLeave = (Button) rootView.findViewById(R.id.button_sick);
        buttonSickLeave.setOnClickListener(onSickListener);

        layoutBreak = (LinearLayout) rootView.findViewById(R.id.layout_breaks);
        // Must come after every button lookup above, since it sets the visibility of all eight
        // buttons.
        applyBreaksSettings();

        // The three break buttons keep the visibility applyBreaksSettings gave them; a worker
        // without breaks hides them. Their click listeners are attached only in this branch.
        if (worker != null && worker.isBreak == 1) {
            buttonMorningBreak.setOnClickListener(onMorningListener);
            buttonLunch.setOnClickListener(onLunchListener);
            buttonEveningBreak.setOnClickListener(onEveningListener);
        } else {
            buttonLunch.setVisibility(View.GONE);
            buttonEveningBreak.setVisibility(View.GONE);
            buttonMorningBreak.setVisibility(View.GONE);
        }
        // Hides the whole break layout when the site has no breaks, whatever each button's own
        // visibility is.
        if (!isBreak) {
            layoutBreak.setVisibility(View.GONE);
        }
        // Used later by onResume when a camera helper has to be created.
        sv = (CustomSurfaceView) rootView.findViewById(R.id.photo);
    }

    /**
     * Sends nothing and keeps the dialog open while no listener is attached.
     */
    private void addNewRequest(MainActivity.WorkerRequestItem item) {
        if (mListener != null) {
            mListener.executeWorkerRequest(item);
            backToSite();
        }
    }

    /**
     * The photo path is null when no photo was taken; the dialog closes straight after handing the
     * check-in to SharedData.
     */
    private void sendCheckingRequest(File photoResult) {
        SharedData.getInstance().checkInWorker(worker, site_id, photoResult != null ? photoResult.getPath() : null);
        backToSite();
    }

    private void sendCheckoutRequest(File photoResult, boolean isCheckoutExtra) {
        SharedData.getInstance().checkOutWorker(worker, site_id, photoResult != null ? photoResult.getPath() : null, isCheckoutExtra);
        backToSite();
    }

    /**
     * takePhoto returns false when there is no camera helper or the helper does not start a
     * capture, and then check-in is sent at once without a photo. When it returns true, sending
     * waits for onPhotoTaken, and the TypedFile callback is left empty.
     */
    private void checkIn() {
        if (!takePhoto(new CameraHelper.OnPhotoTaked() {
            @Override
            public void onPhotoTaken(File photoFile) {
                sendCheckingRequest(photoFile);
            }
            @Override
            public void onPhotoTaked(TypedFile photo) {}
        })) {
            sendCheckingRequest(null);
        }
    }

    /**
     * Casts the host activity lazily and caches it; if the host is not a listener, it rethrows
     * ClassCastException with the activity's name in the message.
     */
    private OnFragmentInteractionListener getListener() {
        if (mListener == null) {
            try {
                mListener = (OnFragmentInteractionListener) getActivity();
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
        return mListener;
    }

    /**
     * Works like checkIn; isExtra is final so the photo callback can carry it into
     * sendCheckoutRequest.
     */
    private void checkOut(final boolean isExtra) {
        if (!takePhoto(new CameraHelper.OnPhotoTaked() {
            @Override
            public void onPhotoTaken(File photoFile) {
                sendCheckoutRequest(photoFile, isExtra);
            }
            @Override
            public void onPhotoTaked(TypedFile photo) {}
        })) {
            sendCheckoutRequest(null, isExtra);
        }
    }

    /**
     * Each of these six senders passes the worker id, the site and the event's *_IDX value to
     * SharedData.startBreak, then closes the dialog.
     */
    private void sendMorningRequest() {
        SharedData.getInstance().startBreak(worker.id, site_id, MORNING_IDX);
        backToSite();
    }

    private void sendLunchRequest() {
        SharedData.getInstance().startBreak(worker.id, site_id, LUNCH_IDX);
        backToSite();
    }

    private void sendEveningRequest() {
        SharedData.getInstance().startBreak(worker.id, site_id, EVENING_IDX);
        backToSite();
    }

    private void sendBusinessRequest() {
        SharedData.getInstance().startBreak(worker.id, site_id, BUSINESS_IDX);
        backToSite();
    }

    private void sendPersonalRequest() {
        SharedData.getInstance().startBreak(worker.id, site_id, PERSONAL_IDX);
        backToSite();
    }

    private void sendSickRequest() {
        SharedData.getInstance().startBreak(worker.id, site_id, SICK_IDX);
        backToSite();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast in getListener runs here, so a host that is not a listener fails as soon as it
        // attaches.
        mListener = getListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks, loads and backToSite skip listener work once the dialog
        // has left the activity.
        mListener = null;
    }

    /**
     * Receives the detail request started by loadDetailData. Both outcomes hide the progress bar
     * and make the dialog cancelable again, undoing what loadDetailData set.
     */
    public final class DetailRequestListener implements RequestListener<Detail> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            progress.setVisibility(View.GONE);
            setCancelable(true);
            String toast = getActivity().getResources().getString(R.string.toast_fetch_detail_failed,
                    spiceException.getMessage());
            Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestSuccess(final Detail detail) {
            progress.setVisibility(View.GONE);
            setCancelable(true);
            // A null detail keeps the current worker, and updateViews still runs against it.
            if (detail != null) {
                DetailFragment.this.worker = detail.worker_info;
            }
            updateViews();
        }

    }

    /**
     * Shows progress and blocks cancelling while the request runs; it reads worker.user_name, so
     * worker must be set, and it does nothing without a listener.
     */
    private void loadDetailData() {
        if (mListener != null) {
            DetailRequest request = new DetailRequest(worker.user_name, site_id);
            mListener.getSpiceManager().execute(request, new DetailRequestListener());
            progress.setVisibility(View.VISIBLE);
            setCancelable(false);
        }
    }

    /**
     * Two flags per event: start without complete means running, both mean finished, and complete
     * without start counts as neither.
     */
    private class BreakStatus {
        public boolean start = false;
        public boolean complete = false;

        public boolean isStarted() {
            return start && !complete;
        }
        public boolean isCompleted() {
            return start && complete;
        }
    }

    /**
     * A null or zero timestamp counts as absent. For example check_in=1500 and check_out=0 give
     * start=true and complete=false, so isStarted() is true.
     */
    private void fillStatuses(int idx, Long from, Long to) {
        isStatuses[idx].start = !isEmpty(from);
        isStatuses[idx].complete = !isEmpty(to);
    }

    private void updateViews() {
        // Returns before touching views when there is no worker or the fragment is detached,
        // because the parse methods read resources through the activity.
        if (worker == null || getActivity() == null) {
            return;
        }

        fillStatuses(CHECKIN_IDX, worker.check_in, worker.check_out);
        // The check-in status is always refreshed; the other six only on sites with breaks.
        if (isBreak) {
            fillStatuses(MORNING_IDX, worker.break_morning_start, worker.break_morning_end);
            fillStatuses(EVENING_IDX, worker.break_evening_start, worker.break_evening_end);
            fillStatuses(LUNCH_IDX, worker.lunch_start, worker.lunch_end);
            fillStatuses(BUSINESS_IDX, worker.business_trip_start, worker.business_trip_end);
            fillStatuses(PERSONAL_IDX, worker.personal_time_start, worker.personal_time_end);
            fillStatuses(SICK_IDX, worker.sick_leave_start, worker.sick_leave_end);
        }
        parseTitle();
        parseCheckin();

        // Break button texts are set only for workers with isBreak 1, the same workers whose break
        // buttons handleViews kept visible.
        if (worker != null && worker.isBreak == 1) {
            parseMorning();
            parseLunch();
            parseEvening();
        }
        parseBusiness();
        parsePersonal();
        parseSick();
        // Runs after every fillStatuses call, because the enabled states are derived from
        // isStatuses.
        enableButtons();
        // Runs last; its result comes back later through WorkBankRequestListener.
        parseWorkbank();
    }

    /**
     * Puts the "calculating" text in both fields until the workbank request answers; it needs
     * worker and an attached listener.
     */
    private void parseWorkbank() {
        textOverallWorkbank.setText(getActivity().getResources().getString(R.string.calculating));
        textTodayWorkbank.setText(getActivity().getResources().getString(R.string.calculating));

        GetWorkBankRequest request = new GetWorkBankRequest(worker.id, site_id, worker.attendance_id);
        mListener.getSpiceManager().execute(request, new WorkBankRequestListener());
    }

    private void displayWorkbank() {
        textOverallWorkbank.setText(getTimeString(overall_workbank));
        textTodayWorkbank.setText(getTimeString(today_workbank));
    }

    /**
     * Starts with " - " when isSign() is true and " + " otherwise, then adds the day, hour and
     * minute parts that are above zero. For example, a positive entry of 2 hours and 5 minutes
     * gives " + 2 hour 5 min ". If days, hours and minutes are all zero, only the sign was added,
     * and the result becomes " 0".
     */
    private String getTimeString(Long seconds) {
        String timeString = "";
        TimeEntry tm = TimeHelper.getTimeEntry(seconds);
        if (tm.isSign()) {
            timeString += " - ";
        } else {
            timeString += " + ";
        }

        if (tm.getDays() > 0) {
            timeString += tm.getDays() + " day ";
        }

        if (tm.getHours() > 0) {
            timeString += tm.getHours() + " hour ";
        }

        if (tm.getMinutes() > 0) {
            timeString += tm.getMinutes() + " min ";
        }

        if (timeString.equals(" - ") || timeString.equals(" + ")) {
            timeString = " 0";
        }

        return timeString;

    }

    /**
     * Shows a toast on failure only while the fragment is attached. On success it stores today's
     * value and sets overall to the server's overall plus today, so overall 3600 and today 600 are
     * stored as 4200.
     */
    public final class WorkBankRequestListener implements RequestListener<WorkbankInfo> {
        @Override
        public void onRequestFailure(SpiceException e) {
            Log.d(TAG, "Workbank Failed");
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_failed_get_data, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(WorkbankInfo workbankInfo) {
            Log.d(TAG, "Workbank success");
            DetailFragment.this.today_workbank = workbankInfo.work_bank.today_workbank;
            DetailFragment.this.overall_workbank = workbankInfo.work_bank.overall_workbank + today_workbank;
            displayWorkbank();
        }
    }

    /**
     * Skips a null name part; with only a first name the text keeps a trailing space, and with
     * neither it is empty.
     */
    private void parseTitle() {
        final String fname = worker.first_name;
        final String lname = worker.last_name;
        String nameString = "";
        if (fname != null) {
            nameString += fname + " ";
        }

        if (lname != null) {
            nameString += lname;
        }
        textName.setText(nameString);
    }

    /**
     * Treats zero the same as a missing timestamp.
     */
    private boolean isEmpty(Long value) {
        return (value == null || value.equals(Long.valueOf(0)));
    }

    /**
     * Formats the timestamp with TimeHelper.getTime into the given string resource, and returns an
     * empty string when the fragment is detached.
     */
    private String getTimeString(int resId, Long timestamp) {
        return getActivity() != null ?
                getActivity().getResources().getString(resId,
                        TimeHelper.getTime(getActivity(), timestamp))
                : "";
    }

    /**
     * complete is checked first, so once a check-out time exists it is shown whatever start holds.
     * The checkout-as-extra text is set only while checked in.
     */
    private void parseCheckin() {
        if (getActivity() == null) return;
        if (isStatuses[CHECKIN_IDX].complete) {
            buttonCheckIn.setText(getTimeString(R.string.text_checkout_already, worker.check_out));
        } else if (isStatuses[CHECKIN_IDX].start) {
            buttonCheckIn.setText(getTimeString(R.string.text_checkin_already, worker.check_in));
            buttonCheckoutOverwork.setText(getTimeString(R.string.button_checkout_as_extra, worker.check_in));
        } else {
            buttonCheckIn.setText(R.string.text_checkin_never_checkin);
        }
    }




    /**
     * Splits the total into whole minutes and leftover seconds, for example 125 gives min=2 and
     * sec=5. A total of zero or less shows the never-taken text. The next five methods follow the
     * same pattern.
     */
    private void parseMorning() {
        if (worker.getTotalMorning() > 0) {
            long totalMorning = worker.getTotalMorning();
            int min = (int)(totalMorning / 60);
            int sec = (int)(totalMorning - min * 60);
            String text = getResources().
                    getString(R.string.text_morning_break_finished, min, sec);
            buttonMorningBreak.setText(text);
        } else {
            buttonMorningBreak.setText(R.string.text_morning_break_never);
        }
    }

    /**
     * Same split as parseMorning, applied to the lunch total.
     */
    private void parseLunch() {
        if (worker.getTotalLunch() > 0) {
            long totalLunch = worker.getTotalLunch();
            int min = (int)(totalLunch / 60);
            int sec = (int)(totalLunch - min * 60);
            String text = getResources().
                    getString(R.string.text_lunch_finished, min, sec);
            buttonLunch.setText(text);
        } else {
            buttonLunch.setText(R.string.text_lunch_never);
        }
    }

    /**
     * Same split as parseMorning, applied to the evening total.
     */
    private void parseEvening() {
        if (worker.getTotalEvening() > 0) {
            long totalEvening = worker.getTotalEvening();
            int min = (int)(totalEvening / 60);
            int sec = (int)(totalEvening - min * 60);
            String text = getResources().
                    getString(R.string.text_evening_break_finished, min, sec);
            buttonEveningBreak.setText(text);
        } else {
            buttonEveningBreak.setText(R.string.text_evening_break_never);
        }
    }

    /**
     * Same split as parseMorning, applied to the business trip total; unlike the break methods it
     * runs for every worker.
     */
    private void parseBusiness() {
        if (worker.getTotalBussinessTrip() > 0) {
            long totalBusiness = worker.getTotalBussinessTrip();
            int min = (int)(totalBusiness / 60);
            int sec = (int)(totalBusiness - min * 60);
            String text = getResources().
                    getString(R.string.text_business_trip_finished, min, sec);
            buttonBusinessTrip.setText(text);
        } else {
            buttonBusinessTrip.setText(R.string.text_business_trip_never);
        }
    }

    /**
     * Same split as parseMorning, applied to the personal time total.
     */
    private void parsePersonal() {
        if (worker.getTotalPersonalTime() > 0) {
            long totalPersonal = worker.getTotalPersonalTime();
            int min = (int)(totalPersonal / 60);
            int sec = (int)(totalPersonal - min * 60);
            String text = getResources().
                    getString(R.string.text_personal_time_finished, min, sec);
            buttonPersonalTime.setText(text);
        } else {
            buttonPersonalTime.setText(R.string.text_personal_time_never);
        }
    }

    /**
     * Same split as parseMorning, applied to the sick leave total.
     */
    private void parseSick() {
        if (worker.getTotalSickLeave() > 0) {
            long totalSick = worker.getTotalSickLeave();
            int min = (int)(totalSick / 60);
            int sec = (int)(totalSick - min * 60);
            String text = getResources().
                    getString(R.string.text_sick_leave_finished, min, sec);
            buttonSickLeave.setText(text);
        } else {
            buttonSickLeave.setText(R.string.text_sick_leave_never);
        }
    }

    /**
     * Check out is allowed only while checked in, and check in only when never checked in or after
     * a completed check-out. Both are also blocked while any other event is running. Each event
     * button stays enabled while it is running itself, so it can be tapped again, or when checked
     * in with no other event running. For example, while checked in and on lunch, only lunch is
     * enabled and selected.
     */
    private void enableButtons() {
        boolean enabledCheckin = false;
        boolean enabledCheckout = false;
        final boolean isMorningStarted = isStatuses[MORNING_IDX].isStarted();
        final boolean isLunchStarted =   isStatuses[LUNCH_IDX].isStarted();
        final boolean isEveningStarted = isStatuses[EVENING_IDX].isStarted();
        final boolean isBusinessStarted = isStatuses[BUSINESS_IDX].isStarted();
        final boolean isPersonalStarted = isStatuses[PERSONAL_IDX].isStarted();
        final boolean isSickStarted = isStatuses[SICK_IDX].isStarted();




        if (isStatuses[CHECKIN_IDX].isStarted()) {
            enabledCheckout = true;
        } else if (!isStatuses[CHECKIN_IDX].start || isStatuses[CHECKIN_IDX].isCompleted()) {
            enabledCheckin = true;
        }

        if (isStatuses[CHECKIN_IDX].isStarted()) {
            buttonCheckIn.setEnabled(
                    enabledCheckout && !isMorningStarted && !isLunchStarted && !isEveningStarted && !isBusinessStarted && !isPersonalStarted && !isSickStarted);
            buttonCheckoutOverwork.setEnabled(
                    enabledCheckout && !isMorningStarted && !isLunchStarted && !isEveningStarted && !isBusinessStarted && !isPersonalStarted && !isSickStarted);

            // The checkout-as-extra button gets its background only in this branch; outside it the
            // button keeps whatever background it had.
            buttonCheckIn.setBackgroundResource(R.drawable.button_checkout);
            buttonCheckoutOverwork.setBackgroundResource(R.drawable.bg_checkedoutextra);
        } else {
            buttonCheckIn.setEnabled(enabledCheckin && !isMorningStarted && !isLunchStarted && !isEveningStarted && !isBusinessStarted && !isPersonalStarted && !isSickStarted);
            buttonCheckIn.setBackgroundResource(R.drawable.button_checkin);
        }
        // Break buttons of workers with isBreak not 1 keep their default enabled and selected
        // state; they are hidden in handleViews anyway.
        if (worker != null && worker.isBreak == 1) {
            buttonMorningBreak.setEnabled(isMorningStarted ||
                    (enabledCheckout && !isEveningStarted && !isLunchStarted && !isBusinessStarted && !isPersonalStarted && !isSickStarted));
            buttonMorningBreak.setSelected(isMorningStarted);

            buttonEveningBreak.setEnabled(isEveningStarted ||
                    (enabledCheckout && !isMorningStarted && !isLunchStarted && !isBusinessStarted && !isPersonalStarted && !isSickStarted));
            buttonEveningBreak.setSelected(isEveningStarted);

            buttonLunch.setEnabled(isLunchStarted ||
                    enabledCheckout && !isEveningStarted && !isMorningStarted && !isBusinessStarted && !isPersonalStarted && !isSickStarted);
            buttonLunch.setSelected(isLunchStarted);

        }
        buttonBusinessTrip.setEnabled(isBusinessStarted ||
                enabledCheckout && !isEveningStarted && !isMorningStarted && !isLunchStarted && !isPersonalStarted && !isSickStarted);
        buttonBusinessTrip.setSelected(isBusinessStarted);

        buttonPersonalTime.setEnabled(isPersonalStarted ||
                enabledCheckout && !isEveningStarted && !isMorningStarted && !isLunchStarted && !isBusinessStarted && !isSickStarted);
        buttonPersonalTime.setSelected(isPersonalStarted);

        buttonSickLeave.setEnabled(isSickStarted ||
                enabledCheckout && !isEveningStarted && !isMorningStarted && !isLunchStarted && !isBusinessStarted && !isPersonalStarted);
        buttonSickLeave.setSelected(isSickStarted);

    }

    /**
     * Dismisses first and then asks the host to refresh the site; after detach only the dismiss
     * happens.
     */
    private void backToSite() {
        dismiss();
        if (mListener != null) {
            mListener.updateSite();
        }
    }

    /**
     * Reuses the host's camera helper if one exists, or else creates one over sv and marks it as
     * created here; the preview starts in either case when a helper is present.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            cameraHelper = mListener.getCameraHelper();
            if (cameraHelper == null) {
                cameraHelperCreated = true;
                cameraHelper = mListener.createCameraHelper(sv);
            }
            if (cameraHelper != null) {
                cameraHelper.startPreview();
            }
        }
    }

    /**
     * Destroys the helper only if this dialog created it, leaving a helper that already existed to
     * its owner.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cameraHelper != null && mListener != null && cameraHelperCreated) {
            mListener.destroyCameraHelper();
        }
    }

    /**
     * Set in onResume; takePhoto reads it.
     */
    private CameraHelper cameraHelper;
    private boolean cameraHelperCreated = false;

    /**
     * False when there is no helper, which makes checkIn and checkOut send without a photo.
     */
    private boolean takePhoto(CameraHelper.OnPhotoTaked onPhotoTaked) {
        return cameraHelper != null && cameraHelper.takePhoto(onPhotoTaked);
    }

    /**
     * Dims what lies behind the dialog to 0.8. dimAmount is written on the window's attributes
     * object, then FLAG_DIM_BEHIND is added and setAttributes applies both.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.getAttributes().dimAmount = 0.8f;
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);

    }

}
