/*
 * Collects a holiday name and date in a dialog and posts them to the server with AddHolidayRequest
 * through the host activity's SpiceManager. Picking a date rewrites mStartDate, the shared value
 * that saveHoliday and the success handler both format into the same day/month/year string. On a
 * success status the dialog hands name and date back to its target fragment through
 * onActivityResult and dismisses itself, while a failed request leaves it open. The host activity
 * must implement OnSettingsFragmentInteractionListener, or onAttach throws.
 */
package com.meltevel.lokitime.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.model.EventStatus;
import com.meltevel.lokitime.network.AddHolidayRequest;
import com.meltevel.lokitime.roster.ShiftDialogList;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddHolidayDialog extends DialogFragment {

    /**
     * Request code the target fragment checks in onActivityResult to recognise this dialog's
     * result.
     */
    public static final int REQUEST_ADD_HOLIDAY = 222;
    /**
     * Intent extra keys for the added holiday's name and its date string in the result sent to the
     * target fragment.
     */
    public static final String ARG_NAME = "name";
    public static final String ARG_DATE = "date";

    private TextView mDate;
    private EditText mName;
    private Button mDone;
    private Button mCancel;

    /**
     * Selected day in epoch milliseconds; it starts as the moment the dialog object is created, so
     * the label shows today until a date is picked, and a pick replaces only the year, month and
     * day.
     */
    private long mStartDate = System.currentTimeMillis();

    private OnSettingsFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_holiday_dialog, container, false);

        getDialog().setTitle(R.string.add_holiday);

        handleViews(rootView);

        return rootView;
    }

    private void handleViews(View rootView)
    {
        mName = (EditText) rootView.findViewById(R.id.name);

        mDate = (TextView) rootView.findViewById(R.id.date);
        mDate.setOnClickListener(onDateClick);
        updateDate();

        mCancel = (Button) rootView.findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
        mDone = (Button) rootView.findViewById(R.id.done);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveHoliday();
            }
        });

    }

    private void saveHoliday()
    {
        // Without a host listener there is no user id or SpiceManager, so a tap on Done does
        // nothing.
        if (mListener != null)
        {
            Calendar calendar =  GregorianCalendar.getInstance();
            calendar.setTimeInMillis(mStartDate);

            // The progress dialog gets no cancel listener; AddHolidayListener hides it on both
            // success and failure.
            mListener.startWaiting(R.string.progress_saving, null);
            // Dates go out as day/month/year with zero padding; Calendar months count from zero,
            // hence the +1, so day 5 of month index 2 becomes 05/03 followed by the four-digit
            // year.
            AddHolidayRequest request = new AddHolidayRequest(mListener.getLoginUserId(),
                    mName.getText().toString(),
                    String.format("%02d/%02d/%04d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)));

            mListener.getSpiceManager().execute(request, new AddHolidayListener());
        }
    }

    private void updateDate()
    {
        mDate.setText(getDateString(mStartDate));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Uses the default locale's default date style, for display only; the string sent to the
     * server is built separately in saveHoliday.
     */
    private String getDateString(long date)
    {
        java.text.DateFormat format = DateFormat.getDateInstance();
        return format.format(new Date(date));
    }


    private View.OnClickListener onDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts from mStartDate so the picker opens on the date already chosen, and the same
            // calendar is edited in onDateSet so the time of day carries over.
            final Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(mStartDate);

            ShiftDialogList.IBSDatePickerDialog dlg = new ShiftDialogList.IBSDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    mStartDate = calendar.getTimeInMillis();
                    updateDate();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            dlg.getDatePicker().setCalendarViewShown(false);
            // The negative button is set explicitly so Cancel only closes the picker and leaves
            // mStartDate as it was.
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                    {
                        dialog.dismiss();
                    }
                }
            });
            dlg.setTitle(R.string.title_select_date);

            dlg.show();
        }
    };

    /**
     * Receives the add result from RoboSpice; both callbacks first hide the waiting dialog, then
     * touch the UI only while the fragment is still added, since the response may arrive after it
     * was removed.
     */
    public final class AddHolidayListener implements RequestListener<EventStatus> {

        @Override
        public void onRequestFailure(SpiceException exception) {
            exception.printStackTrace();
            if (mListener != null)
            {
                mListener.stopWaiting();
            }
            if (isAdded()) {
                // On failure the dialog stays open with its input kept, so the user can press Done
                // again.
                Toast.makeText(getActivity(), R.string.toast_failed_add_holiday, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(final EventStatus eventStatus) {
            if (mListener != null)
            {
                mListener.stopWaiting();
            }
            if (isAdded()) {
                // A null response or any status other than STATUS_SUCCESS counts as failure and
                // only shows the toast.
                if (eventStatus != null && Constants.STATUS_SUCCESS.equals(eventStatus.status)) {
                    Fragment fragment = getTargetFragment();
                    if (fragment != null)
                    {

                        // Rebuilds the date string from mStartDate in the same format sent to the
                        // server, so the list entry matches what was saved.
                        Calendar calendar =  GregorianCalendar.getInstance();
                        calendar.setTimeInMillis(mStartDate);

                        Intent intent = new Intent();
                        intent.putExtra(ARG_NAME, mName.getText().toString());
                        intent.putExtra(ARG_DATE, String.format("%02d/%02d/%04d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR)));
                        // Calls the target's onActivityResult directly with RESULT_OK and the
                        // target request code; with no target set, the holiday is saved but
                        // nothing is reported back.
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.toast_failed_add_holiday, Toast.LENGTH_LONG).show();
                }
                dismiss();
            }
        }
    }
}
