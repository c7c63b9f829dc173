/*
 * Shows the user's holidays in a list loaded with HolidaysRequest through the host's SpiceManager,
 * and lets the user add one from the options menu. The load starts in onCreateView;
 * HolidaysListener stores the returned list in mList and createAdapter binds it to the ListView.
 * The add action opens AddHolidayDialog with this fragment as target, and onActivityResult appends
 * the returned name and date to mList locally, without a reload. Each row parses its
 * day/month/year date string to show the weekday name beside it.
 */
package com.meltevel.lokitime.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.model.Holidays;
import com.meltevel.lokitime.network.HolidaysRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class HolidayFragment extends Fragment {

    private ProgressBar mProgress;

    private ListView mHolidays;

    private HolidayAdapter mAdapter;

    /**
     * Backing list shared by the adapter, the load callback and onActivityResult; null until a
     * load succeeds or a holiday is added.
     */
    private List<Holidays.Holiday> mList;

    private OnSettingsFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_holiday, container, false);

        handleViews(rootView);

        loadHolidays();

        return rootView;
    }

    private void loadHolidays()
    {
        // onAttach runs before onCreateView, so the listener is normally set here; without it no
        // load is started.
        if (mListener != null) {
            HolidaysRequest request = new HolidaysRequest(mListener.getLoginUserId());
            mListener.getSpiceManager().execute(request, new HolidaysListener());
        }
    }

    private void handleViews(View rootView)
    {
        mHolidays = (ListView) rootView.findViewById(R.id.holidays);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progress);

    }

    /**
     * Does nothing while mList is null; otherwise builds a fresh adapter over that same list
     * object, so later additions to mList show after notifyDataSetChanged.
     */
    public void createAdapter() {
        if (mList != null)
        {
            mAdapter = new HolidayAdapter(getActivity(), mList);
            mHolidays.setAdapter(mAdapter);

        }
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so the framework calls onCreateOptionsMenu and routes the add action to this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.holiday, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;
        // The add action is consumed here; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_add_holiday)
        {
            newHoliday();
            ret = true;

        }
        else
        {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void newHoliday()
    {
        AddHolidayDialog dialog = new AddHolidayDialog();

        dialog.setTargetFragment(this, AddHolidayDialog.REQUEST_ADD_HOLIDAY);
        // The result comes back through the target fragment set above, not through the fragment
        // manager. The dialog lives in this fragment's own manager, so the target is kept across a
        // recreation.
        dialog.show(getFragmentManager(), "ADD_HOLIDAY");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null)
            mListener.setTitle(R.string.title_holiday);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results from AddHolidayDialog with RESULT_OK are handled, and both extras must be
        // present.
        if (requestCode == AddHolidayDialog.REQUEST_ADD_HOLIDAY && resultCode == Activity.RESULT_OK)
        {
            if (data != null)
            {
                String name = data.getStringExtra(AddHolidayDialog.ARG_NAME);
                String date = data.getStringExtra(AddHolidayDialog.ARG_DATE);

                if (name != null && date != null)
                {
                    Holidays.Holiday holiday = new Holidays.Holiday();
                    holiday.title = name;
                    holiday.date = date;

                    // The list may not have loaded yet
                    if (mList == null)
                    {
                        // An empty list is created and bound first so the added holiday has an
                        // adapter to appear in.
                        mList = new ArrayList<Holidays.Holiday>();
                        createAdapter();
                    }

                    mList.add(holiday);

                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class HolidayAdapter extends ArrayAdapter<Holidays.Holiday> {

        private LayoutInflater mInflater;
        public HolidayAdapter(Context context, List<Holidays.Holiday> objects) {
            // Resource id 0 is passed because getView inflates rows itself and never uses the
            // ArrayAdapter's default row view.
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row carries its ViewHolder in its tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.layout_holiday, parent, false);
                holder = new ViewHolder(convertView);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.build(position);

            return convertView;
        }

        private class ViewHolder {
            TextView date;
            TextView weekday;
            TextView name;

            public ViewHolder(View rootView) {
                date = (TextView) rootView.findViewById(R.id.date);
                weekday = (TextView) rootView.findViewById(R.id.weekday);
                name = (TextView) rootView.findViewById(R.id.holiday_name);

                rootView.setTag(this);
            }

            public void build (int position){
                Holidays.Holiday holiday = getItem(position);

                // Both texts start empty so a holiday with no date shows blank date and weekday
                // fields instead of a recycled row's old values.
                String dt = "";
                String wd = "";

                if (holiday.date != null) {
                    dt = holiday.date;
                    // Dates are day/month/year
                    String[] items = dt.split("/");

                    Calendar calendar = GregorianCalendar.getInstance();
                    try {

                        // For 05/03 followed by a year, items[0] sets day 5 and items[1] sets
                        // zero-based month 2; fewer than three parts or a non-number throws, which
                        // the catch below absorbs.
                        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(items[0]));
                        calendar.set(Calendar.MONTH, Integer.parseInt(items[1]) - 1);
                        calendar.set(Calendar.YEAR, Integer.parseInt(items[2]));

                        // "EEEE" gives the full weekday name in the default locale.
                        SimpleDateFormat fmt = new SimpleDateFormat("EEEE");

                        wd = fmt.format(calendar.getTime());
                    } catch (Exception e) {
                        // A malformed date is still shown as raw text; only the weekday stays
                        // empty.
                        e.printStackTrace();
                    }
                }

                date.setText(dt);
                weekday.setText(wd);
                name.setText(holiday.title);

            }
        }
    }

    /**
     * Handles the list load; the progress bar is hidden on both outcomes, and views are touched
     * only while the fragment is added.
     */
    public final class HolidaysListener implements RequestListener<Holidays> {

        @Override
        public void onRequestFailure(SpiceException exception) {
            if (isAdded()) {
                mProgress.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.toast_failed_load_holidays, Toast.LENGTH_LONG).show();
            }
            exception.printStackTrace();

        }

        @Override
        public void onRequestSuccess(final Holidays holidays) {
            if (isAdded()) {
                mProgress.setVisibility(View.GONE);
                if (holidays != null && Constants.STATUS_SUCCESS.equals(holidays.status)) {

                    // The adapter wraps the response's own list, so holidays added later are
                    // appended to it.
                    mList = holidays.holidays;
                    createAdapter();
                } else {
                    // A null response or non-success status shows the failure toast and leaves the
                    // list unchanged.
                    Toast.makeText(getActivity(), R.string.toast_failed_load_holidays, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
