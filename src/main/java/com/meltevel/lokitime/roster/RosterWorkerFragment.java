/*
 * Shows one worker's roster as a horizontally paged list of weeks. Page 270 is the current week,
 * and page n shows the week n−270 weeks away from it. onCreate converts the requested year and
 * week into a page index by stepping week by week from today. WorkerPagerAdapter builds each week
 * fragment on demand and records it in mapFragments. The title bar follows the selected page:
 * onPageSelected updates it when the page's fragment already exists, and otherwise getItem does so
 * when it creates that page, as tracked by mPageToInit and mPageInited.
 */
package com.meltevel.lokitime.roster;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.widgets.SmoothViewPager;
import com.google.gson.Gson;

import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnRosterFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RosterWorkerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RosterWorkerFragment extends Fragment {
    private static final String ARG_WORKER = "WorkerId";
    private static final String ARG_YEAR = "Year";
    private static final String ARG_WEEK = "Week";
    private static final String SAVE_PAGE_NUM = "page_num";

    private Worker mWorker;
    private int mYear;
    private int mWeek;

    private OnRosterFragmentInteractionListener mListener;
    /**
     * The default of 270 is the current week; pages run from 0 to Constants.WEEK_COUNT−1.
     */
    private int mSelectedPage = 270;
    /**
     * mPageToInit is the page that still needs its title shown, and mPageInited is the page whose
     * title onPageSelected has already set. getItem updates the title only when it builds
     * mPageToInit and the two differ.
     */
    private int mPageInited = 0;
    private int mPageToInit = 0;
    private WorkerPagerAdapter mAdapter;
    private SmoothViewPager mPager;
    private RosterTitle mTitle;
    /**
     * Holds the live page fragments by position. getItem fills it and destroyItem removes entries,
     * so getFragment returns null for a page that is not built.
     */
    private SparseArray<RosterWorkerWeekFragment> mapFragments = new SparseArray<RosterWorkerWeekFragment>();
    /**
     * The fragment whose title was shown last, reapplied in onResume.
     */
    private RosterWorkerWeekFragment mLastFragment = null;
    /**
     * Bound to the looper of the thread that creates the fragment; updateTitle posts to it.
     */
    private Handler mHandler = new Handler();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RosterWorkerFragment.
     */
    public static RosterWorkerFragment newInstance(Worker worker, int year, int week) {
        RosterWorkerFragment fragment = new RosterWorkerFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString(ARG_WORKER, gson.toJson(worker, Worker.class));
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_WEEK, week);
        fragment.setArguments(args);
        return fragment;
    }

    public RosterWorkerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Gson gson = new Gson();
            mWorker = gson.fromJson(getArguments().getString(ARG_WORKER), Worker.class);
            mYear = getArguments().getInt(ARG_YEAR);
            mWeek = getArguments().getInt(ARG_WEEK);

            // Moves to the first day of the requested week at local midnight, so it compares equal
            // to the current week's start computed the same way.
            Calendar calendar = TimeHelper.getCalendar();
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.WEEK_OF_YEAR, mWeek);

            while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek())
                calendar.add(Calendar.DAY_OF_WEEK, -1);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Calendar calendarCurrent = TimeHelper.getCalendar();
            while (calendarCurrent.get(Calendar.DAY_OF_WEEK) != calendarCurrent.getFirstDayOfWeek()) {
                calendarCurrent.add(Calendar.DAY_OF_WEEK, -1);
            }

            calendarCurrent.set(Calendar.HOUR_OF_DAY, 0);
            calendarCurrent.set(Calendar.MINUTE, 0);
            calendarCurrent.set(Calendar.SECOND, 0);
            calendarCurrent.set(Calendar.MILLISECOND, 0);

            // The sign of the comparison gives the stepping direction: 1 when the requested week
            // is later than the current one, -1 when it is earlier.
            int comparison = calendar.compareTo(calendarCurrent);
            int diff = 0;
            if (comparison == 0){
                diff = 0;
            } else if (comparison > 0){
                diff = 1;
            } else {
                diff = -1;
            }

            // Steps calendarCurrent one week at a time until it reaches the requested week, moving
            // the page with it. For example, a request two weeks earlier takes diff −1 through two
            // steps and lands on page 268. The loop also stops at the edges of the page range.
            mSelectedPage = 270;
            if (diff != 0){
                while (calendar.compareTo(calendarCurrent) != 0){
                    if (mSelectedPage < 0 || mSelectedPage >= Constants.WEEK_COUNT)
                        break;

                    calendarCurrent.add(Calendar.WEEK_OF_YEAR, diff);
                    mSelectedPage+=diff;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_roster_worker, container, false);
        // A page saved from an earlier view overrides the one computed from the arguments.
        if (savedInstanceState != null)
            mSelectedPage = savedInstanceState.getInt(SAVE_PAGE_NUM, mSelectedPage);
        handleViews(rootView);
        return rootView;
    }

    private void handleViews(View root){
        mTitle = new RosterTitle(root);
        mTitle.setButtonVisible(true, false);
        mPager = (SmoothViewPager) root.findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(0);
        createAdapter();
        // Set before setCurrentItem, so that when the adapter builds this page, getItem posts its
        // title.
        mPageToInit = mSelectedPage;
        mPager.setCurrentItem(mSelectedPage);
    }

    private void createAdapter(){
        mAdapter = new WorkerPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                RosterWorkerWeekFragment fragment = mAdapter.getFragment(position);
                mPageToInit = position;
                if (fragment != null) {
                    updateTitle(fragment);
                    mPageInited = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Posting delays the title work until the current callback returns. A null fragment only
     * clears mLastFragment. Save refreshes the approved button through its callback, while copy
     * refreshes it right away.
     */
    protected void updateTitle(RosterWorkerWeekFragment fragment) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLastFragment = fragment;
                if (fragment != null) {
                    mTitle.setTitle(fragment.getMonthTitle(RosterWorkerFragment.this.getActivity()));
                    mTitle.setButtonApproved(fragment.getApproved());
                    mTitle.setWeekNumber(fragment.getWeekNumber());
                    mTitle.setButtonListeners(new RosterTitle.OnTitleButtonClick() {
                        @Override
                        public void onSaveClick() {
                            fragment.save(new RosterTitle.OnApprovedUpdate() {
                                @Override
                                public void approved() {
                                    mTitle.setButtonApproved(fragment.getApproved());
                                }
                            });
                        }

                        @Override
                        public void onCopyClick() {
                            fragment.copy();
                            mTitle.setButtonApproved(fragment.getApproved());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(mLastFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnRosterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRosterFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pager position that onCreateView restores.
        super.onSaveInstanceState(outState);
        if (outState != null)
            outState.putInt(SAVE_PAGE_NUM, mPager.getCurrentItem());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mAdapter != null) {
            try {
                mLastFragment = null;
                int selected = mPager.getCurrentItem();
                mAdapter.clearFragments();
                mPageInited = -1;
                mPageToInit = selected;
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                createAdapter();
            }
        }
    }

    private class WorkerPagerAdapter extends FragmentStatePagerAdapter {

        public WorkerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE marks every existing page as stale, so a data change recreates them all.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int num) {
            // Offset in weeks from today; for example, page 271 is next week and page 269 is last
            // week.
            int today_offset = num - 270;
            Calendar calendar = TimeHelper.getCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendar.add(Calendar.WEEK_OF_YEAR, today_offset);
            // The week number is read before moving to the first day of the week, so it is the
            // number of today's weekday shifted by the offset.
            int week = calendar.get(Calendar.WEEK_OF_YEAR);

            while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek())
                calendar.add(Calendar.DAY_OF_WEEK, -1);

            // The year is taken from the week's first day and then compared with its seventh day.
            int year = calendar.get(Calendar.YEAR);

            calendar.add(Calendar.DAY_OF_MONTH, 6);
            int year_last = calendar.get(Calendar.YEAR);
            // a week spanning two years belongs to the later one when it is week 1
            if (year != year_last){
                if (week == 1)
                    year = year_last;
            }

            RosterWorkerWeekFragment fragment = RosterWorkerWeekFragment.newInstance(mWorker, week, year);
            // Recorded so onPageSelected and clearFragments can reach the page.
            mapFragments.put(num, fragment );

            // Only the page still waiting for a title gets one here, and not if onPageSelected
            // already set it from an existing fragment.
            if (mPageToInit == num)
                if (mPageInited != mPageToInit) {
                    updateTitle(fragment);
                }

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps getFragment from returning a destroyed page.
            mapFragments.remove(position);
        }

        @Override
        public int getCount() {
            return Constants.WEEK_COUNT;
        }

        public RosterWorkerWeekFragment getFragment(int i){
            return mapFragments.get(i);
        }

        public void clearFragments(){
            mapFragments.clear();
        }
    }
}
