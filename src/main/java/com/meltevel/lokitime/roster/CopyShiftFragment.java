/*
 * A dialog that gathers a source worker, a set of target workers and a start and end time, then
 * passes them to RosterUpdateService.addCopyShifts. onCreate sets the range from the date argument
 * plus seven days. onCreateView binds the views, starts the worker request through the host's
 * SpiceManager, and draws the first state. WorkersRequestListener turns the response into
 * WorkerItems and groups, and may preselect the source from the worker id argument. The two
 * selection dialogs return JSON through onActivityResult, which maps each result back to a loaded
 * WorkerItem by id. Each edit ends in updateViews, which enables Done only when a source is set
 * and the end is not before the start.
 */
package com.meltevel.lokitime.roster;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.model.RosterSettings;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.model.Workers;
import com.meltevel.lokitime.network.WorkersRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CopyShiftFragment extends DialogFragment {
    private static final String ARG_START_DATE = "start_date";
    private static final String ARG_WORKER_ID = "worker_id";
    /**
     * Request codes sent with setTargetFragment. onActivityResult uses them to tell the targets
     * dialog from the source dialog.
     */
    private static final int REQUEST_WORKERS = 3333;
    private static final int REQUEST_WORKER_FROM = 3334;

    /**
     * Range bounds in epoch milliseconds. The pickers change them and updateViews redraws them.
     */
    private long mFromTime;
    private long mToTime;
    /**
     * Optional id from the arguments. When a loaded worker has this id, that worker becomes the
     * preselected source.
     */
    private String mWorkerId;

    /**
     * Workers in response order. Selection results are resolved against these instances, so both
     * selections hold the same objects.
     */
    private List<WorkerItem> mWorkersList = new ArrayList<>();
    /**
     * WorkerItem does not override equals or hashCode, so this set compares items by identity. An
     * empty set is shown with the all_workers text, and copy() then sends an empty id string.
     */
    private Set<WorkerItem> mSelectedWorkersList = new HashSet<>();
    private WorkerItem mSelectedWorkerFrom = null;

    /**
     * Groups of the loaded workers. Both selection dialogs receive them.
     */
    private Set<RosterSettings.RosterGroup> mGroups = new HashSet<>();

    private TextView mTextStartDate;
    private TextView mTextStartTime;
    private TextView mTextEndDate;
    private TextView mTextEndTime;
    private Button mButtonDone;
    private Button mButtonCancel;
    private TextView mTextFrom;
    private TextView mTextTo;
    private ProgressBar mProgress;

    private String mSiteId;
    private String mUserId;
    private SharedPreferences mSettings;

    /**
     * The host activity is set in onAttach and cleared in onDetach, and it is null outside that
     * span.
     */
    private OnRosterFragmentInteractionListener mListener;

    public CopyShiftFragment() {
        // Required empty public constructor
    }

    /**
     * The worker id is stored only when it is non-null, so getString later returns null when no id
     * was given.
     */
    public static CopyShiftFragment newInstance (long date, String workerId) {
        CopyShiftFragment fragment = new CopyShiftFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_START_DATE, date);
        if (workerId != null) {
            args.putString(ARG_WORKER_ID, workerId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mFromTime = getArguments().getLong(ARG_START_DATE);

            // The default end is seven calendar days after the start, on TimeHelper's calendar. For
            // example, 1 March 00:00 gives 8 March 00:00.
            Calendar calendar = TimeHelper.getCalendar();
            calendar.setTimeInMillis(mFromTime);
            calendar.add(Calendar.DAY_OF_MONTH, 7);

            mToTime = calendar.getTimeInMillis();

            mWorkerId = getArguments().getString(ARG_WORKER_ID);
        }

        // onAttach runs before onCreate, so the host is normally set here. The site id, user id
        // and settings are read once and are not refreshed later.
        if(mListener != null) {
            mSiteId = mListener.getSiteId();
            mUserId = mListener.getLoginUserId();
            mSettings = mListener.getSettings();
        }
    }

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_copy_shift,
                container, false);

        getDialog().setTitle(R.string.title_copy);

        // handleViews must run first, because loadWorkers uses mProgress and updateViews uses
        // every bound view.
        handleViews(rootView);

        loadWorkers();

        updateViews();

        return rootView;
    }

    /**
     * The request is always built but runs only while a host is attached. WorkersRequestListener
     * receives its result.
     */
    private void loadWorkers() {
        WorkersRequest request = new WorkersRequest(mUserId, mSiteId);
        if (mListener != null) {
            mProgress.setVisibility(View.VISIBLE);
            mListener.getSpiceManager().execute(request, new WorkersRequestListener());
        }
    }

    private void handleViews(View rootView) {
        mTextFrom = (TextView)rootView.findViewById(R.id.text_from);
        mTextTo = (TextView)rootView.findViewById(R.id.text_to);

        mTextStartDate = (TextView)rootView.findViewById(R.id.text_starting_date);
        mTextStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each picker changes only its own bound, with no check against the other. An end
                // earlier than the start is handled by updateViews, which disables Done.
                selectDate(mFromTime, new ShiftDialogList.OnDateTimeChangeListener() {
                    @Override
                    public void onDateTimeChange(long date) {
                        mFromTime = date;

                        updateViews();
                    }
                });
            }
        });

        mTextStartTime = (TextView)rootView.findViewById(R.id.text_starting_time);
        mTextStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTime(mFromTime, new ShiftDialogList.OnDateTimeChangeListener() {
                    @Override
                    public void onDateTimeChange(long date) {
                        mFromTime = date;

                        updateViews();
                    }
                });
            }
        });

        mTextEndDate = (TextView)rootView.findViewById(R.id.text_ending_date);
        mTextEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDate(mToTime, new ShiftDialogList.OnDateTimeChangeListener() {
                    @Override
                    public void onDateTimeChange(long date) {
                        mToTime = date;

                        updateViews();
                    }
                });
            }
        });

        mTextEndTime = (TextView)rootView.findViewById(R.id.text_ending_time);
        mTextEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTime(mToTime, new ShiftDialogList.OnDateTimeChangeListener() {
                    @Override
                    public void onDateTimeChange(long date) {
                        mToTime = date;

                        updateViews();
                    }
                });
            }
        });

        mTextFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFromClick();
            }
        });

        mTextTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToClick();
            }
        });

        mProgress = (ProgressBar)rootView.findViewById(R.id.progress);

        mButtonCancel = (Button)rootView.findViewById(R.id.cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mButtonDone = (Button)rootView.findViewById(R.id.done);
        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy();
            }
        });
    }

    /**
     * Redraws all labels from the current fields and recomputes whether Done is enabled.
     */
    private void updateViews() {
        mTextStartDate.setText(TimeHelper.getDateString(mFromTime));
        mTextStartTime.setText(TimeHelper.getTimeString(mFromTime));

        mTextEndDate.setText(TimeHelper.getDateString(mToTime));
        mTextEndTime.setText(TimeHelper.getTimeString(mToTime));

        mTextFrom.setText(generateFrom());
        mTextTo.setText(generateToList());

        boolean doneEnable = true;
        // Example: a start of 8 March and an end of 1 March disable Done. Equal bounds are
        // allowed, as is a missing target set.
        if(mToTime < mFromTime || mSelectedWorkerFrom == null) {
            doneEnable = false;
        }

        mButtonDone.setEnabled(doneEnable);
    }

    private void onFromClick() {
        // Passes the single current source. The result returns through onActivityResult with
        // REQUEST_WORKER_FROM.
        UserSelectionDialog dlg = UserSelectionDialog.newInstance(mWorkersList, mSelectedWorkerFrom, mGroups);
        dlg.setTargetFragment(this, REQUEST_WORKER_FROM);
        dlg.show(getChildFragmentManager(), "WORKERS");
    }

    private void onToClick() {
        // Passes the current target set. Both dialogs use the tag WORKERS, and the request code
        // decides how their results are handled.
        UserSelectionDialog dlg = UserSelectionDialog.newInstance(mWorkersList, mSelectedWorkersList, mGroups);
        dlg.setTargetFragment(this, REQUEST_WORKERS);
        dlg.show(getChildFragmentManager(), "WORKERS");
    }

    /**
     * Joins target ids with commas in HashSet iteration order. For example, ids 12 and 40 give
     * "12,40" or "40,12". The method is reached only through Done, which updateViews enables only
     * when a source exists.
     */
    private void copy() {
        String workers = "";
        for(WorkerItem item : mSelectedWorkersList) {
            if (workers.length() > 0)
                workers += ",";
            workers += item.worker.id;
        }

        // Shows a cancelable waiting dialog with no cancel listener before the service call. This
        // fragment then dismisses itself right away.
        mListener.startWaiting(R.string.progress_loading, null, true);

        RosterUpdateService.addCopyShifts(getActivity(), mSiteId, mSelectedWorkerFrom.worker.id, mFromTime, mToTime, workers);
        dismiss();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the activity does not implement the listener, instead of failing
        // later on first use.
        try {
            mListener = (OnRosterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRosterFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Example: with targets named Ann and Bo, the label reads "Ann, Bo" in set order. With no
     * targets it shows the all_workers string.
     */
    private String generateToList() {
        String str = "";
        if(mSelectedWorkersList.size() == 0) {
            str = getString(R.string.all_workers);
        } else {
            for(WorkerItem worker : mSelectedWorkersList) {
                String name = worker.toString();
                if(str.length() > 0) {
                    str += ", ";
                }

                str += name;
            }
        }
        return str;
    }

    /**
     * Shows the select_worker prompt until a source is chosen, and the source's name after that.
     */
    private String generateFrom() {
        String str = "";
        if(mSelectedWorkerFrom == null) {
            str = getString(R.string.select_worker);
        } else {
            str = mSelectedWorkerFrom.worker.getName();
        }
        return str;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_WORKERS &&
                resultCode == Activity.RESULT_OK &&
                data != null) {

            // Stays null when the extra is missing or the JSON does not parse. In that case the
            // previous target set is kept unchanged.
            Set<WorkerItem> selected = null;

            try {
                Gson gson = new Gson();
                String json = data.getStringExtra(UserSelectionDialog.ARG_SELECTED);
                if(json != null) {
                    selected = gson.fromJson(json, WorkerItem.SET_TYPE);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if(selected != null) {
                // The set is cleared only after a successful parse. Ids with no matching loaded
                // worker are dropped, and items without a worker or id are skipped.
                mSelectedWorkersList.clear();

                for(WorkerItem item : selected) {
                    if(item.worker != null) {
                        String id = item.worker.id;
                        if(id != null) {
                            for(WorkerItem itemExist : mWorkersList) {
                                if(id.equals(itemExist.worker.id)) {
                                   mSelectedWorkersList.add(itemExist);
                                   break;
                                }
                            }
                        }
                    }
                }
            }
        } else if(requestCode == REQUEST_WORKER_FROM &&
                resultCode == Activity.RESULT_OK &&
                data != null) {
            WorkerItem selected = null;
            try {
                Gson gson = new Gson();
                String json = data.getStringExtra(UserSelectionDialog.ARG_SELECTED_WORKER);
                if(json != null && json.length() > 0) {
                    selected = gson.fromJson(json, WorkerItem.class);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            // Reset before matching, so an empty, unparsable or unmatched result leaves no source,
            // and Done stays disabled.
            mSelectedWorkerFrom = null;

            if(selected != null) {
                String id = selected.worker.id;
                for(WorkerItem itemExist : mWorkersList) {
                    if(id.equals(itemExist.worker.id)) {
                        mSelectedWorkerFrom = itemExist;
                        break;
                    }
                }
            }
        }

        // This runs for every request code and result, including cancelled ones, so the labels
        // always match the fields.
        updateViews();

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces only the hour and minute on TimeHelper's calendar. The date and the seconds of
     * timeInMillis are kept.
     */
    private void selectTime(long timeInMillis, final ShiftDialogList.OnDateTimeChangeListener listener) {
        // A new calendar is made on each call and captured by the callback, so two pickers never
        // share a calendar.
        final Calendar calendar = TimeHelper.getCalendar();
        calendar.setTimeInMillis(timeInMillis);

        // The picker opens on the hour and minute of the current value.
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);

        ShiftDialogList.IBSTimePickerDialog dlg = new ShiftDialogList.IBSTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change. For example, 09:30:15 on 1 March set to 17:00
                // gives 17:00:15 on 1 March.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                if (listener != null) {
                    listener.onDateTimeChange(calendar.getTimeInMillis());
                }
            }
        }, mHour, mMinute, DateFormat.is24HourFormat(getActivity()));
        // The negative button only dismisses the dialog. The listener is not called, so the value
        // stays unchanged.
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                }
            }
        });
        dlg.setTitle(R.string.title_select_time);

        dlg.show();
    }

    /**
     * Replaces only year, month and day on TimeHelper's calendar. The time of day is kept.
     */
    private void selectDate(long timeInMillis, final ShiftDialogList.OnDateTimeChangeListener listener) {
        final Calendar calendar = TimeHelper.getCalendar();
        calendar.setTimeInMillis(timeInMillis);

        int mYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what the date picker expects, so the value passes
        // through without adjustment.
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);

        ShiftDialogList.IBSDatePickerDialog dlg = new ShiftDialogList.IBSDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar defers recomputation until getTimeInMillis. Because of this, an
                // in-between state such as 31 April, reached while moving from 31 January to 30
                // April, does not roll over.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DATE, dayOfMonth);

                if(listener != null) {
                    listener.onDateTimeChange(calendar.getTimeInMillis());
                }
            }
        }, mYear, mMonth, mDay);
        // Only the spinner fields are shown, without the calendar view.
        dlg.getDatePicker().setCalendarViewShown(false);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog without calling the listener, so the date is kept.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                }
            }
        });

        dlg.setTitle(R.string.title_select_date);

        dlg.show();
    }

    /**
     * Both callbacks check isAdded because the result can arrive after the fragment is gone, when
     * views and resources are not available.
     */
    public final class WorkersRequestListener implements RequestListener<Workers> {
        @Override
        public void onRequestFailure (final SpiceException ex) {
            if(isAdded()) {
                if (getActivity() != null) {
                    // The toast includes the exception message through the format string. The
                    // worker list stays empty.
                    Toast.makeText(getActivity(), getString(R.string.toast_failed_get_data, ex.getMessage()), Toast.LENGTH_LONG).show();
                }

                mProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRequestSuccess (final Workers result) {
            if(isAdded()) {
                mProgress.setVisibility(View.GONE);

                if(result != null) {
                    if(result.workers != null) {
                        // While no host is attached, each worker is skipped entirely: no item and
                        // no group is added.
                        for(Worker worker : result.workers) {
                            if(mListener != null) {
                                RosterSettings.RosterGroup group = mListener.getRosterGroup(worker);
                                if(group != null) {
                                    mGroups.add(group);
                                }

                                // The group may be null when the host has none for this worker,
                                // but the item is still added.
                                WorkerItem item = new WorkerItem(worker, group);
                                mWorkersList.add(item);

                                // The source is preselected only here. If several workers share
                                // the id, the last match wins.
                                if(mWorkerId != null) {
                                    if(item.worker.id.equals(mWorkerId)) {
                                        mSelectedWorkerFrom = item;
                                    }
                                }
                            }
                        }
                    }
                }

                // Called even when the result or its list is null, so the labels and the Done
                // state still refresh.
                updateViews();
            }
        }
    }

    /**
     * Pairs a worker with its roster group. Gson serialises it to pass selections to and from
     * UserSelectionDialog. It has no equals or hashCode, so sets and lookups go by identity, and
     * onActivityResult matches by worker id instead.
     */
    public static class WorkerItem {
        public Worker worker;
        public RosterSettings.RosterGroup group;

        /**
         * TypeTokens keep the generic element type so Gson can rebuild a typed list or set.
         */
        public static final Type LIST_TYPE = new TypeToken<ArrayList<WorkerItem>>() {}.getType();
        public static final Type SET_TYPE = new TypeToken<HashSet<WorkerItem>>() {}.getType();

        public WorkerItem(Worker w, RosterSettings.RosterGroup g) {
            this.worker = w;
            this.group = g;
        }

        /**
         * Builds a placeholder whose worker id and group id are both "0", with first name All and
         * an empty last name.
         */
        public static WorkerItem getAllPlaceHolder() {
            Worker w = new Worker();
            w.first_name = "All";
            w.last_name = "";
            w.id = "0";

            RosterSettings.RosterGroup g = new RosterSettings.RosterGroup();
            g.id = "0";

            return new WorkerItem(w, g);
        }

        @Override
        public String toString() {
            // Returns an empty string when there is no worker. generateToList builds the target
            // label from this.
            return (worker == null ? "" : worker.getName());
        }
    }

}// end fragment class
