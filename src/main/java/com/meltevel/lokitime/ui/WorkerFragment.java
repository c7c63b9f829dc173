/*
 * Shows one worker's attendance for the current site and lets the user check in or out and start
 * or stop breaks, business trips, personal time and sick leave. The host activity, reached through
 * OnFragmentInteractionListener, supplies the worker, site id, registration id, request manager,
 * progress dialog and camera helper. updateViews turns the worker's start and end timestamps into
 * one BreakStatus per event in isStatuses, then sets each button's text, enabled and selected
 * state from those flags and requests the work bank totals. A button click sends a request whose
 * start or stop action is chosen from the same flags. A successful reply triggers a detail fetch
 * that merges fresh data into the shared worker list and redraws. Check-in and check-out first try
 * to take a photo, and a left swipe opens the roster screen.
 */
package com.meltevel.lokitime.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.MainActivity;
import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.SharedData;
import com.meltevel.lokitime.helpers.CameraHelper;
import com.meltevel.lokitime.helpers.TimeEntry;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.model.Detail;
import com.meltevel.lokitime.model.EventStatus;
import com.meltevel.lokitime.model.WorkbankInfo;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.network.BusinnesRequest;
import com.meltevel.lokitime.network.CheckinRequest;
import com.meltevel.lokitime.network.CheckoutRequest;
import com.meltevel.lokitime.network.DetailRequest;
import com.meltevel.lokitime.network.EveningRequest;
import com.meltevel.lokitime.network.GetWorkBankRequest;
import com.meltevel.lokitime.network.LunchRequest;
import com.meltevel.lokitime.network.MorningRequest;
import com.meltevel.lokitime.network.PersonalTimeRequest;
import com.meltevel.lokitime.network.SickLeaveRequest;
import com.meltevel.lokitime.roster.RosterActivity;
import com.meltevel.lokitime.widgets.CustomSurfaceView;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;

import retrofit.mime.TypedFile;

/**
 * The host activity must implement OnFragmentInteractionListener; onAttach throws a
 * ClassCastException otherwise.
 */
public class WorkerFragment extends Fragment {

    private static final String TAG = "Worker fragment";

    /**
     * Comes from the listener in onAttach and update(), and is replaced by the matching
     * shared-list entry after a detail refresh. While it is null, updateViews returns at once and
     * every click listener does nothing.
     */
    private Worker worker = null;

    private SharedData sharedData;

    /**
     * Must equal the number of *_IDX constants below, which run from 0 to 6, because isStatuses is
     * sized by it.
     */
    private static final int EVENT_COUNT = 7;

    /**
     * Indices into isStatuses. updateViews pairs each slot with one start and end timestamp pair
     * of the worker.
     */
    private static final int CHECKIN_IDX = 0;

    private static final int MORNING_IDX = 1;

    private static final int EVENING_IDX = 2;

    private static final int LUNCH_IDX = 3;

    private static final int BUSINESS_IDX = 4;

    private static final int PERSONAL_IDX = 5;

    private static final int SICK_IDX = 6;

    /**
     * One status per event, indexed by the *_IDX constants. The constructor fills every slot, and
     * fillStatuses overwrites the flags on each updateViews.
     */
    private final BreakStatus[] isStatuses = new BreakStatus[EVENT_COUNT];

    /**
     * Defaults to true and is replaced by the listener's site setting in onCreateView. When it is
     * false, the break layout is hidden and updateViews refreshes only the check-in slot, so the
     * other slots keep whatever flags they last had, which start out false.
     */
    private boolean isBreak = true;

    private LinearLayout layoutBreak;

    // Fields from view
    private Button buttonCheckIn;

    private LinearLayout layoutContent;

    private RelativeLayout layoutHeader;

    private Button buttonCheckoutOverwork;

    private Button buttonMorningBreak;

    private Button buttonEveningBreak;

    private Button buttonLunch;

    private Button buttonBusinessTrip;

    private Button buttonPersonalTime;

    private Button buttonSickLeave;

    /**
     * Set in onAttach and cleared in onDetach. The click listeners test it before sending, because
     * the send methods call it without a check.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Shown by addNewRequest. It is hidden by EventRequestListener on failure, or by
     * DetailRequestListener once the refresh that follows a success ends.
     */
    private LoadingProgressDialog progressDialog;

    /**
     * One detector is shared by the touch listeners of the header, content and break layouts, so a
     * swipe over any of them is seen.
     */
    private GestureDetector mGestures;

    private TextView textName;

    private TextView textTodayWorkbank;

    private TextView textOverallWorkbank;

    /**
     * Preview surface handed to createCameraHelper when the listener has no camera helper yet.
     */
    private CustomSurfaceView sv;


    /**
     * Set in onResume. While it is null, takePhoto returns false and check-in or check-out is sent
     * without a photo.
     */
    private CameraHelper cameraHelper;

    /**
     * The two flags give three states: not started (start false), in progress (start true,
     * complete false) and finished (both true). If an end time exists without a start, both
     * accessors return false, yet the parse methods test complete first and show the finished
     * text.
     */
    private class BreakStatus {
        public boolean start = false;

        public boolean complete = false;

        public boolean isStarted() {
            return start && ! complete;
        }

        public boolean isCompleted() {
            return start && complete;
        }
    }

    /**
     * Shared by the main check-in button and the check-out-as-extra button. While checked in, a
     * click checks out, with as_extra true only for the extra button's id. Otherwise, including
     * after an earlier check-out, a click checks in again.
     */
    private final View.OnClickListener onCheckinListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guards against a missing worker or a detached fragment, because the send methods
            // read fields of both. The other click listeners below use the same guard.
            if (worker != null && mListener != null) {
                if ( isStatuses[CHECKIN_IDX].isStarted()) {
                    switch (v.getId()) {
                        case R.id.button_checkout_as_extra:
                            checkOut(true);
                            break;
                        default:
                            checkOut(false);
                    }
                } else {
                        checkIn();
                }
            }
        }
    };

    private final View.OnClickListener onMorningListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendMorningRequest();
            }
        }
    };

    private final View.OnClickListener onLunchListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendLunchRequest();
            }
        }
    };

    private final View.OnClickListener onEveningListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendEveningRequest();
            }
        }
    };

    private final View.OnClickListener onBusinessListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendBusinessRequest();
            }
        }
    };

    private final View.OnClickListener onPersonalListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendPersonalRequest();
            }
        }
    };

    private final View.OnClickListener onSickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (worker != null && mListener != null) {
                sendSickRequest();
            }
        }
    };

    /**
     * Filling every slot here means fillStatuses and the BreakStatus accessors never meet a null
     * element.
     */
    public WorkerFragment() {
        for (int i = 0; i < EVENT_COUNT; i++) {
            isStatuses[i] = new BreakStatus();
        }
    }

    /**
     * Becomes true only when onResume had to create the camera helper itself. onPause then
     * destroys it, and the flag is never set back to false.
     */
    private boolean cameraHelperCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate in the fragment lifecycle, so the listener is normally set
        // here and its shared dialog is used. The fallback builds a dialog on the activity.
        if (mListener != null) {
            progressDialog = mListener.getProgressDialog();
        } else {
            progressDialog = new LoadingProgressDialog(getActivity());
        }
        // Singleton whose worker list DetailRequestListener updates in place.
        sharedData = SharedData.getInstance();



        mGestures = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {

            // Minimum horizontal travel in pixels, and minimum speed in pixels per second, before
            // a fling counts as a swipe.
            private static final int SWIPE_THRESHOLD = 100;

            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            // Taking the touch-down lets the rest of the gesture reach onFling.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Example: a touch goes down at x=400, y=300 and lifts at x=250, y=320 with
                // velocityX -800. Then diffX is -150, which beats |diffY| of 20, the threshold of
                // 100 and the speed threshold, so the roster opens and true is returned. Rightward
                // or mostly vertical flings return false.
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        // only a horizontal swipe to the left is handled
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            // diffX is not positive here, and since |diffX| exceeds 100 it is
                            // strictly negative, which means the finger moved left.
                            if (! (diffX > 0)) {
                                onSwipeLeft();
                                result = true;
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_worker, container, false);

        // Read before handleViews, which hides the break layout according to this value.
        if (mListener != null) {
            isBreak = mListener.getSiteBreaks();
        }

        // Views must be bound before updateViews writes text and states into them.
        handleViews(rootView);
        updateViews();
        return rootView;
    }

    /**
     * Looks up every view and wires click and touch listeners. Visibility is set here from two
     * separate switches: the worker's isBreak for the three break buttons and the site-level
     * isBreak for the whole break layout.
     */
    private void handleViews(View rootView) {
        textName = (TextView) rootView.findViewById(R.id.text_name);
        textTodayWorkbank = (TextView) rootView.findViewById(R.id.today_workbank);
        textOverallWorkbank = (TextView) rootView.findViewById(R.id.overall_workabnk);

        buttonCheckIn = (Button) rootView.findViewById(R.id.button_checkin);
        buttonCheckoutOverwork = (Button) rootView.findViewById(R.id.button_checkout_as_extra);
        // Both buttons share one listener, which tells them apart by view id.
        buttonCheckIn.setOnClickListener(onCheckinListener);
        buttonCheckoutOverwork.setOnClickListener(onCheckinListener);

        buttonMorningBreak = (Button) rootView.findViewById(R.id.button_morning);
        buttonLunch = (Button) rootView.findViewById(R.id.button_lunch);
        buttonEveningBreak = (Button) rootView.findViewById(R.id.button_evening);
        // Morning, lunch and evening buttons are wired and shown only when the worker's isBreak
        // equals 1. Otherwise they are hidden and get no click listener.
        if ( worker != null && worker.isBreak == 1 ) {
            buttonMorningBreak.setOnClickListener(onMorningListener);
            buttonMorningBreak.setVisibility(View.VISIBLE);
            buttonLunch.setOnClickListener(onLunchListener);
            buttonLunch.setVisibility(View.VISIBLE);
            buttonEveningBreak.setOnClickListener(onEveningListener);
            buttonEveningBreak.setVisibility(View.VISIBLE);

        } else {
            buttonLunch.setVisibility(View.GONE);
            buttonEveningBreak.setVisibility(View.GONE);
            buttonMorningBreak.setVisibility(View.GONE);
        }

        buttonBusinessTrip = (Button) rootView.findViewById(R.id.button_business);
        buttonBusinessTrip.setOnClickListener(onBusinessListener);
        buttonPersonalTime = (Button) rootView.findViewById(R.id.button_personal);
        buttonPersonalTime.setOnClickListener(onPersonalListener);
        buttonSickLeave = (Button) rootView.findViewById(R.id.button_sick);
        buttonSickLeave.setOnClickListener(onSickListener);

        layoutContent = (LinearLayout) rootView.findViewById(R.id.worker_content);
        // Passing touches to the detector makes swipes work over this area. Returning its result,
        // which is true on touch-down, keeps the rest of the gesture coming to this view.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mGestures.onTouchEvent(motionEvent);
            }
        });

        layoutHeader = (RelativeLayout) rootView.findViewById(R.id.worker_header);
        layoutHeader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mGestures.onTouchEvent(motionEvent);
            }
        });

        layoutBreak = (LinearLayout) rootView.findViewById(R.id.layout_breaks);
        layoutBreak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mGestures.onTouchEvent(motionEvent);
            }
        });

        // Hides the business, personal and sick buttons as well if they sit inside this layout,
        // since the whole layout goes.
        if ( ! isBreak ) {
            layoutBreak.setVisibility(View.GONE);
        }

        sv = (CustomSurfaceView) rootView.findViewById(R.id.photo);
    }


    /**
     * Returns an empty string when the fragment is detached. The log line calls the listener a
     * second time.
     */
    private String getSiteId() {
        String siteId = "";
        if ( mListener != null ) {
            Log.d(TAG, "getSiteId: " + mListener.getSiteId());
            siteId = mListener.getSiteId();
        } else {
            Log.d(TAG, "getSiteId: <empty>");
        }
        return siteId;
    }

    /**
     * Fetches the worker's fresh details after a successful event. The progress dialog shown by
     * addNewRequest stays up until DetailRequestListener hides it. worker must be non-null here.
     */
    private void updateWorker() {
            DetailRequest request = new DetailRequest(worker.user_name, getSiteId());
            if ( mListener != null ) {
                mListener.getSpiceManager().execute(request, new DetailRequestListener());
            }
    }

    /**
     * Runs the item's request through the listener's request manager. The failure string resource
     * goes to EventRequestListener, and the progress dialog is shown right after the request is
     * queued. Nothing happens while detached.
     */
    private void addNewRequest(MainActivity.WorkerRequestItem item) {
        if ( mListener != null ) {
            mListener.getSpiceManager().execute(item.request, new EventRequestListener(item.failedResId));
            progressDialog.showProgressDialog();
        }
    }

    /**
     * file is null when no photo could be taken. The worker, site and registration ids are read at
     * call time.
     */
    private void sendCheckingRequest(TypedFile file) {
        CheckinRequest request = new CheckinRequest(
                worker.id,
                mListener.getSiteId(),
                file,
                mListener.getRegistrationId()
        );
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_event_checkin_failed));
    }

    /**
     * as_extra is sent as the integer 1 or 0.
     */
    private void sendCheckoutRequest(TypedFile file, boolean as_extra) {
        CheckoutRequest request = new CheckoutRequest(
                worker.id,
                mListener.getSiteId(),
                file,
                mListener.getRegistrationId(),
                as_extra ? 1 : 0
        );
        Log.d(TAG, "Worker busy - checkout: " + worker.isBusy + ", " + worker.id + " (" + worker + ")");
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_event_checkout_failed));
    }



    /**
     * When takePhoto returns false, because there is no camera helper or the helper itself returns
     * false, the check-in is sent at once with no photo. Otherwise sending waits for onPhotoTaked,
     * and onPhotoTaken is ignored.
     */
    private void checkIn() {
        if ( ! takePhoto(new CameraHelper.OnPhotoTaked() {
            @Override
            public void onPhotoTaked(TypedFile photo) {
                sendCheckingRequest(photo);
            }

            @Override
            public void onPhotoTaken(File file) {

            }
        })  ) {
            sendCheckingRequest(null);
        }
    }

    /**
     * Same photo-then-send flow as checkIn. as_extra is captured by the callback, so the request
     * keeps the choice made at click time.
     */
    private void checkOut( boolean as_extra ) {
        if ( ! takePhoto(new CameraHelper.OnPhotoTaked() {
            @Override
            public void onPhotoTaked(TypedFile photo) {
                sendCheckoutRequest(photo, as_extra);
            }

            @Override
            public void onPhotoTaken(File file) {

            }
        })  ) {
            sendCheckoutRequest(null, as_extra);
        }
    }

    private void sendMorningRequest() {

        // Stops the break when the morning slot is in progress and starts it otherwise. For
        // example, start set with complete unset gives EVENT_STOP, while both set gives
        // EVENT_START again. The flags date from the last updateViews, and the other send methods
        // pick their action the same way for their own slot.
        MorningRequest request = new MorningRequest(
                worker.id,
                mListener.getSiteId(),
                isStatuses[MORNING_IDX].start && ! isStatuses[MORNING_IDX].complete
                        ? Constants.EVENT_STOP : Constants.EVENT_START,
                mListener.getRegistrationId()
        );
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_event_morning_failed));
    }

    private void sendLunchRequest() {

        LunchRequest request = new LunchRequest(
                worker.id,
                mListener.getSiteId(),
                isStatuses[LUNCH_IDX].start && ! isStatuses[LUNCH_IDX].complete
                        ? Constants.EVENT_STOP : Constants.EVENT_START,
                mListener.getRegistrationId()
        );
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_event_lunch_failed));
    }

    private void sendEveningRequest() {

        EveningRequest request = new EveningRequest(
                worker.id,
                mListener.getSiteId(),
                isStatuses[EVENING_IDX].start && ! isStatuses[EVENING_IDX].complete
                        ? Constants.EVENT_STOP : Constants.EVENT_START,
                mListener.getRegistrationId()
        );
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_event_evening_failed));
    }

    private void sendBusinessRequest() {

        BusinnesRequest request = new BusinnesRequest(
                worker.id,
                mListener.getSiteId(),
                isStatuses[BUSINESS_IDX].start && ! isStatuses[BUSINESS_IDX].complete
                        ? Constants.EVENT_STOP : Constants.EVENT_START,
                mListener.getRegistrationId()
        );
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_business_trip_failed));
    }

    private void sendPersonalRequest() {

        PersonalTimeRequest request = new PersonalTimeRequest(
                worker.id,
                mListener.getSiteId(),
                isStatuses[PERSONAL_IDX].start && ! isStatuses[PERSONAL_IDX].complete
                        ? Constants.EVENT_STOP : Constants.EVENT_START,
                mListener.getRegistrationId()
        );
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_personal_time_failed));
    }

    private void sendSickRequest() {

        SickLeaveRequest request = new SickLeaveRequest(
                worker.id,
                mListener.getSiteId(),
                isStatuses[SICK_IDX].start && ! isStatuses[SICK_IDX].complete
                        ? Constants.EVENT_STOP : Constants.EVENT_START,
                mListener.getRegistrationId()
        );
        addNewRequest(new MainActivity.WorkerRequestItem(request, worker, R.string.toast_sick_leave_failed));
    }

    /**
     * The worker is taken here, so it is available before onCreateView. A failed cast is rethrown
     * with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
            worker = mListener.getWorker();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener lets the null checks across the fragment treat it as detached.
        mListener = null;
    }

    /**
     * A null or zero timestamp clears the flag, so the slot follows the worker's current data.
     */
    private void fillStatuses(int idx, Long start, Long end) {
        // A null or zero timestamp counts as unset. For example, a check_in value with a null
        // check_out gives start true and complete false, so the worker is checked in.
        isStatuses[idx].start = ! isEmpty(start);

        isStatuses[idx].complete = ! isEmpty(end);
    }

    /**
     * Passes the current site and login user ids as extras. Both are empty strings while detached.
     */
    private void showRoster() {
        Intent intent = new Intent(getActivity(), RosterActivity.class);
        String user_id = getUserId();
        String site_id = getSiteId();
        intent.putExtra(Constants.ARG_CURRENT_SITE, site_id);
        intent.putExtra(Constants.ARG_CURRENT_USER, user_id);
        startActivity(intent);
    }

    private void onSwipeLeft() {
        showRoster();
    }

    /**
     * Returns an empty string when detached. The listener's getLoginUserId is called once for the
     * log line and once for the result.
     */
    private String getUserId() {
        String userId = "";
        Log.d(TAG, "getUserId: " );
        if (  mListener != null ) {
            Log.d(TAG, "getUserId: " + mListener.getLoginUserId());
            userId = mListener.getLoginUserId();
        } else {
            Log.d(TAG, "getUserId: <empty>");
        }
        return userId;
    }

    private void updateViews() {

        // A missing worker or detached fragment means there is nothing to draw, and the methods
        // below need both.
        if ( worker == null || getActivity() == null ) {
            return;
        }
        // Statuses are filled first because every parse method and enableButtons read them.
        fillStatuses(CHECKIN_IDX, worker.check_in, worker.check_out);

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
        // Break texts are written only when the worker's isBreak is 1, matching the buttons that
        // handleViews showed.
        if ( worker != null && worker.isBreak == 1 ) {
            parseMorning();
            parseLunch();
            parseEvening();
        }
        parseBusiness();
        parsePersonal();
        parseSick();

        enableButtons();

        // Runs last because it only starts an asynchronous request. The totals appear later
        // through WorkBankRequestListener.
        parseWorkbank();
    }

    /**
     * Overall total as shown, which already has today's value added by WorkBankRequestListener.
     */
    private long overall_workbank;

    private long today_workbank;

    /**
     * Shows the calculating placeholder in both fields until the response arrives. On failure the
     * placeholder stays and a toast is shown.
     */
    private void parseWorkbank() {
        textOverallWorkbank.setText(getActivity().getResources().getString(R.string.calculating));
        textTodayWorkbank.setText(getActivity().getResources().getString(R.string.calculating));
        GetWorkBankRequest request = new GetWorkBankRequest(worker.id, mListener.getSiteId(), worker.attendance_id);
        mListener.getSpiceManager().execute(request, new WorkBankRequestListener());
    }

    private void displayWorkbank() {
        textOverallWorkbank.setText( getTimeString( overall_workbank ) );
        textTodayWorkbank.setText(getTimeString( today_workbank ) );
    }

    /**
     * Builds a signed text from the TimeEntry that TimeHelper derives from the value. isSign true
     * gives " - ", otherwise " + ", followed by each non-zero day, hour and minute part. For
     * example, hours 2 and minutes 5 with no sign give " + 2 hour 5 min ". When every part is
     * zero, only the sign remains and the result becomes " 0".
     */
    private String getTimeString(Long seconds) {
        String timeString = "";
        TimeEntry timeEntry = TimeHelper.getTimeEntry(seconds);
        if ( timeEntry.isSign()) {
            timeString += " - ";
        } else {
            timeString += " + ";
        }
        if ( timeEntry.getDays() > 0 ) {
            timeString += timeEntry.getDays() + " day ";
        }
        if ( timeEntry.getHours() > 0) {
            timeString += timeEntry.getHours() + " hour ";
        }
        if ( timeEntry.getMinutes() > 0 ) {
            timeString += timeEntry.getMinutes() + " min ";
        }
        if ( timeString.equals(" - ") || timeString.equals(" + ") ) {
            timeString = " 0";
        }

        return timeString;
    }

    /**
     * Null name parts are skipped. With only a first name the text keeps a trailing space, and
     * with neither it is empty.
     */
    private void parseTitle() {
        String first = worker.first_name;
        String last = worker.last_name;
        String name = "";
        if ( first != null ) {
            name += first + " ";
        }
        if ( last != null ) {
            name += last;
        }
        textName.setText(name);
    }

    /**
     * Zero is treated like null, so an unset timestamp can arrive either way.
     */
    private boolean isEmpty(Long val) {
        return val == null || val.equals(0L);
    }


    /**
     * Formats the string resource with the timestamp rendered by TimeHelper. It returns an empty
     * string when detached.
     */
    private String getTimeString(int resId, Long time) {
        return getActivity() != null ?
                getActivity().getResources().getString(resId, TimeHelper.getTime(getActivity(), time)) : "";
    }

    /**
     * complete is tested first, so a finished day shows the check-out time. The extra check-out
     * button is labelled only while checked in, the only state in which enableButtons makes it
     * visible.
     */
    private void parseCheckin() {

        if ( getActivity() != null ) {
            if (isStatuses[CHECKIN_IDX].complete) {
                buttonCheckIn.setText(
                        getTimeString(R.string.text_checkout_already, worker.check_out));
            } else if (isStatuses[CHECKIN_IDX].start) {
                buttonCheckIn.setText(
                        getTimeString(R.string.text_checkin_already, worker.check_in));
                buttonCheckoutOverwork.setText(getTimeString(R.string.button_checkout_as_extra, worker.check_in));
            } else {
                buttonCheckIn.setText(R.string.text_checkin_never_checkin);
            }
        }
    }

    /**
     * A finished break shows its total length from the worker, an in-progress break shows its
     * start time, and an untouched one shows the never-taken text.
     */
    private void parseMorning() {
        if (isStatuses[MORNING_IDX].complete) {
            long breakLength = worker.getTotalMorning();
            // Splits a length in seconds into minutes and leftover seconds. For example, 125 gives
            // mins = 2 and secs = 5. The other parse* methods use the same split.
            int mins = (int) (breakLength / 60);
            int secs = (int) (breakLength - (mins * 60));
            String out = getResources().getString(R.string.text_morning_break_finished, mins, secs);
            buttonMorningBreak.setText(out);
        } else if (isStatuses[MORNING_IDX].start) {
            buttonMorningBreak.setText(
                    getTimeString(R.string.text_moning_break_started, worker.break_morning_start));
        } else {
            buttonMorningBreak.setText(R.string.text_morning_break_never);
        }
    }

    /**
     * Lunch counterpart of parseMorning, with the finished length taken from getTotalLunch.
     */
    private void parseLunch() {
        if (isStatuses[LUNCH_IDX].complete) {
            long breakLength = worker.getTotalLunch();
            int mins = (int) (breakLength / 60);
            int secs = (int) (breakLength - (mins * 60));
            String out = getResources().getString(R.string.text_lunch_finished, mins, secs);
            buttonLunch.setText(out);
        } else if (isStatuses[LUNCH_IDX].start) {
            buttonLunch.setText(getTimeString(R.string.text_lunch_started, worker.lunch_start));
        } else {
            buttonLunch.setText(R.string.text_lunch_never);
        }
    }

    /**
     * Evening counterpart of parseMorning, with the finished length taken from getTotalEvening.
     */
    private void parseEvening() {
        if (isStatuses[EVENING_IDX].complete) {
            long breakLength = worker.getTotalEvening();
            int mins = (int) (breakLength / 60);
            int secs = (int) (breakLength - (mins * 60));
            String out = getResources().getString(R.string.text_evening_break_finished, mins, secs);
            buttonEveningBreak.setText(out);
        } else if (isStatuses[EVENING_IDX].start) {
            buttonEveningBreak.setText(getTimeString(R.string.text_evening_break_started, worker.break_evening_start));
        } else {
            buttonEveningBreak.setText(R.string.text_evening_break_never);
        }
    }

    /**
     * Business trip counterpart of parseMorning. It runs for every worker, not only those with
     * isBreak equal to 1.
     */
    private void parseBusiness() {
        if (isStatuses[BUSINESS_IDX].complete) {
            long breakLength = worker.getTotalBussinessTrip();
            int mins = (int) (breakLength / 60);
            int secs = (int) (breakLength - (mins * 60));
            String out = getResources().getString(R.string.text_business_trip_finished, mins, secs);
            buttonBusinessTrip.setText(out);
        } else if (isStatuses[BUSINESS_IDX].start) {
            buttonBusinessTrip.setText(getTimeString(R.string.text_business_trip_started, worker.business_trip_start));
        } else {
            buttonBusinessTrip.setText(R.string.text_business_trip_never);
        }
    }

    /**
     * Personal time counterpart of parseBusiness, with the finished length taken from
     * getTotalPersonalTime.
     */
    private void parsePersonal() {
        if (isStatuses[PERSONAL_IDX].complete) {
            long breakLength = worker.getTotalPersonalTime();
            int mins = (int) (breakLength / 60);
            int secs = (int) (breakLength - (mins * 60));
            String out = getResources().getString(R.string.text_personal_time_finished, mins, secs);
            buttonPersonalTime.setText(out);
        } else if (isStatuses[PERSONAL_IDX].start) {
            buttonPersonalTime.setText(getTimeString(R.string.text_personal_time_started, worker.personal_time_start));
        } else {
            buttonPersonalTime.setText(R.string.text_personal_time_never);
        }
    }

    /**
     * Sick leave counterpart of parseBusiness, with the finished length taken from
     * getTotalSickLeave.
     */
    private void parseSick() {
        if (isStatuses[SICK_IDX].complete) {
            long breakLength = worker.getTotalSickLeave();
            int mins = (int) (breakLength / 60);
            int secs = (int) (breakLength - (mins * 60));
            String out = getResources().getString(R.string.text_sick_leave_finished, mins, secs);
            buttonSickLeave.setText(out);
        } else if (isStatuses[SICK_IDX].start) {
            buttonSickLeave.setText(getTimeString(R.string.text_sick_leave_started, worker.sick_leave_start));
        } else {
            buttonSickLeave.setText(R.string.text_sick_leave_never);
        }
    }

    /**
     * enableCheckout is true exactly when checked in and not yet checked out. In every other case
     * the else-if sets enableCheckin, because a slot that is not in progress either never started
     * or is finished.
     */
    private void enableButtons() {
        boolean enableCheckin = false;
        boolean enableCheckout = false;

        boolean breakMorning = isStatuses[MORNING_IDX].isStarted();
        boolean breakLunch = isStatuses[LUNCH_IDX].isStarted();
        boolean breakEvening = isStatuses[EVENING_IDX].isStarted();
        boolean breakBusiness = isStatuses[BUSINESS_IDX].isStarted();
        boolean breakPersonal = isStatuses[PERSONAL_IDX].isStarted();
        boolean breakSick = isStatuses[SICK_IDX].isStarted();

        if (isStatuses[CHECKIN_IDX].isStarted()) {
            enableCheckout = true;
        } else if (! isStatuses[CHECKIN_IDX].start || isStatuses[CHECKIN_IDX].isCompleted()) {
            enableCheckin = true;
        }

        // While checked in, the main button acts as check-out. It and the extra button are enabled
        // only when no other slot is in progress. For example, with lunch running, both are
        // disabled until lunch is stopped.
        if (isStatuses[CHECKIN_IDX].isStarted()) {
            buttonCheckIn.setEnabled(enableCheckout
                    &&! breakMorning
                    && ! breakLunch
                    && ! breakEvening
                    && ! breakBusiness
                    && ! breakPersonal
                    && ! breakSick);
            buttonCheckoutOverwork.setEnabled(enableCheckout
                    && ! breakMorning
                    && ! breakLunch
                    && ! breakEvening
                    && ! breakBusiness
                    && ! breakPersonal
                    && ! breakSick);
            buttonCheckIn.setBackgroundResource(R.drawable.button_checkout);
            buttonCheckoutOverwork.setBackgroundResource(R.drawable.bg_checkedoutextra);
            buttonCheckoutOverwork.setVisibility(View.VISIBLE);
        } else {
            // Not checked in: check-in is enabled unless some other slot is still marked in
            // progress, and the extra button is hidden.
            buttonCheckIn.setEnabled(enableCheckin
                    && ! breakMorning
                    && ! breakLunch
                    && ! breakEvening
                    && ! breakBusiness
                    && ! breakPersonal
                    && ! breakSick);
            buttonCheckIn.setBackgroundResource(R.drawable.button_checkin);
            buttonCheckoutOverwork.setVisibility(View.GONE);
        }

        if ( worker != null && worker.isBreak == 1
                ) {
            // Since && binds tighter than ||, a button is enabled when its own slot is running, so
            // it can be stopped, or when checked in with no other slot running. For example,
            // checked in with lunch running enables lunch and disables morning. Not checked in
            // with nothing running disables all of them.
            buttonMorningBreak.setEnabled(breakMorning
                    || (enableCheckout
                    ) && ! breakEvening && ! breakLunch && ! breakBusiness && ! breakPersonal && ! breakSick);

            // Selected marks the slot that is currently running.
            buttonMorningBreak.setSelected(breakMorning);

            buttonEveningBreak.setEnabled(breakEvening
                    || (enableCheckout
                    ) && ! breakMorning && ! breakLunch && ! breakBusiness && ! breakPersonal && ! breakSick);
            buttonEveningBreak.setSelected(breakEvening);

            buttonLunch.setEnabled(breakLunch
                    || (enableCheckout
                    ) && ! breakEvening && ! breakMorning && ! breakBusiness && ! breakPersonal && ! breakSick);
            buttonLunch.setSelected(breakLunch);
        }
        // The same rule applies to business trip, personal time and sick leave, outside the
        // worker's isBreak check because these buttons are always wired.
        buttonBusinessTrip.setEnabled(breakBusiness
                || (enableCheckout
                ) && ! breakEvening && ! breakMorning && ! breakLunch && ! breakPersonal && ! breakSick);
        buttonBusinessTrip.setSelected(breakBusiness);

        buttonPersonalTime.setEnabled(breakPersonal
                || (enableCheckout
                ) && ! breakEvening && ! breakMorning && ! breakLunch && ! breakBusiness && ! breakSick);
        buttonPersonalTime.setSelected(breakPersonal);

        buttonSickLeave.setEnabled(breakSick
                || (enableCheckout
                ) && ! breakEvening && ! breakMorning && ! breakLunch && ! breakBusiness && ! breakPersonal
                );
        buttonSickLeave.setSelected(breakSick);
    }

    private void backToSite() {
        // Asks the host to refresh the site. It does nothing while detached.
        if ( mListener != null ) {
            mListener.updateSite();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reuses the host's camera helper when there is one. Otherwise it creates one on the
        // preview surface and records that this fragment made it. The preview starts whenever a
        // helper is available.
        if ( mListener != null ) {
            cameraHelper = mListener.getCameraHelper();
            if ( cameraHelper == null ) {
                cameraHelperCreated = true;
                cameraHelper = mListener.createCameraHelper(sv);
            }
            if ( cameraHelper != null ) {
                cameraHelper.startPreview();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a helper this fragment created is destroyed. One owned by the host is left running.
        if ( cameraHelper != null ) {
            if (mListener != null) {
                if ( cameraHelperCreated ) {
                    mListener.destroyCameraHelper();
                }
            }
        }
    }

    /**
     * Public refresh for the host. It reloads the worker when attached, and updateViews itself
     * returns when the fragment has no activity.
     */
    public void update() {
        if ( mListener != null ) {
            worker = mListener.getWorker();
        }
        updateViews();
    }

    /**
     * Returns false without a camera helper, so the caller sends its request without a photo.
     * Otherwise it returns the helper's own answer.
     */
    private boolean takePhoto(CameraHelper.OnPhotoTaked onPhotoTaked) {
        if ( cameraHelper != null ) {
            return cameraHelper.takePhoto(onPhotoTaked);
        }
        return false;
    }

    /**
     * On success, today's value is stored as is and added to the reported overall value. For
     * example, an overall value of 3600 and a today value of 600 display 4200 and 600.
     */
    public final class WorkBankRequestListener implements RequestListener<WorkbankInfo> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Log.d(TAG, "Workbank Failed" );
            // Shows the toast only while attached. The calculating placeholders stay in place.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_failed_get_data, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(WorkbankInfo workbankInfo) {
            Log.d(TAG, "Workbank success");
            today_workbank = workbankInfo.work_bank.today_workbank;
            overall_workbank = workbankInfo.work_bank.overall_workbank + today_workbank;
            displayWorkbank();
        }
    }


    /**
     * Holds the string resource for this event's failure toast, which takes the error or server
     * message as its format argument.
     */
    public final class EventRequestListener implements RequestListener<EventStatus> {

        private final int resFailed;

        public EventRequestListener(int resFailed) {
            this.resFailed = resFailed;
        }
        @Override
        public void onRequestFailure(SpiceException e) {
            Log.d(TAG, "event request failed (" + worker.first_name + " " + worker.last_name + ")");
            progressDialog.hideProgressDialog();
            showFailedToast(e.getMessage());
        }

        @Override
        public void onRequestSuccess(EventStatus status) {
            Log.d(TAG, "event request success (" + worker.first_name + " " + worker.last_name + "): " + status);
            // On STATUS_SUCCESS the progress dialog stays up while updateWorker fetches details.
            // Any other status shows the server message and hides the dialog.
            if ( Constants.STATUS_SUCCESS.equals(status.status) ) {
                updateWorker();
            } else {
                showFailedToast(status.message);
                progressDialog.hideProgressDialog();
            }
        }

        private void showFailedToast(String message) {
            // Needs the fragment to be attached, since it reads resources through the activity.
            String toast = getActivity().getResources().getString(resFailed, message);
            Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the worker's isBusy flag and hides the progress dialog whether the fetch succeeds or
     * fails.
     */
    public final class DetailRequestListener implements RequestListener<Detail> {

        @Override
        public void onRequestFailure(SpiceException e) {
            String toast = getActivity().getResources().getString(R.string.toast_fetch_detail_failed, e.getMessage());
            Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
            worker.isBusy = false;
            progressDialog.hideProgressDialog();
        }

        @Override
        public void onRequestSuccess(Detail detail) {
            if ( detail != null ) {
                for ( int i = 0; i < sharedData.getWorkers().size(); i++ ) {
                    Worker sharedWorker = sharedData.getWorkers().get(i);
                    // Every shared-list entry with the same id is updated in place, and the
                    // fragment then points at that shared instance, so other screens reading the
                    // list see the same object. With no match the old worker is kept, but
                    // updateViews still redraws it.
                    if ( worker.id.equals(sharedWorker.id)) {
                        sharedWorker.updateFrom(detail.worker_info);
                        worker = sharedWorker;
                        worker.isBusy = false;
                    }
                }
                updateViews();
            }
            // Runs even for a null detail, so the dialog shown by addNewRequest is always closed
            // here.
            progressDialog.hideProgressDialog();
        }
    }

}
