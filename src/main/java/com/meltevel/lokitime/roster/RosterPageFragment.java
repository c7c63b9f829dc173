/*
 * Shows a roster paged by week, one week per page, under a shared title bar that follows whichever
 * week page is selected. The inner adapter turns each pager position into a week number and owning
 * year, counted in weeks from TODAY_IDX, and keeps live pages in mapFragments so the page-change
 * listener can find them. The title is refreshed by onPageSelected when the selected page already
 * exists, or by instantiateItem when that page is built later; mPageToInit and mPageInited keep
 * the two from both firing. Title updates are posted to a Handler and read the attached activity's
 * listener, and the selected position is kept across recreation through the saved-state bundle.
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
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.pin.PinChangeEvent;
import com.meltevel.lokitime.widgets.SmoothViewPager;

import java.util.Calendar;

public class RosterPageFragment extends Fragment {
    protected static final String TAG = "RosterPageFragment";

    /**
     * Set in onAttach from the host activity and cleared in onDetach; the posted title update
     * reads it, so it is non-null only while the fragment is attached.
     */
    private OnRosterFragmentInteractionListener mListener;

    /**
     * Restored from the saved bundle in onCreateView and handed to setCurrentItem in
     * createAdapter; a fresh fragment starts on the current week's page.
     */
    private int mSelectedPage = RosterPagerAdapter.TODAY_IDX;
    /**
     * mPageToInit is the page that should drive the title, and mPageInited is the last page whose
     * title was already set from onPageSelected. instantiateItem uses the pair to avoid updating
     * twice.
     */
    private int mPageInited = 0;
    private int mPageToInit = 0;

    /**
     * Holds only live pages: filled in instantiateItem and emptied in destroyItem.
     */
    private SparseArray<RosterWeekFragment> mapFragments = new SparseArray<RosterWeekFragment>();
    private RosterPagerAdapter mAdapter;
    private SmoothViewPager mPager;
    private RosterTitle mTitle;
    /**
     * Page the title last showed, set when a posted update runs; onResume posts it again, and
     * while it is still null that post changes nothing on screen.
     */
    private RosterWeekFragment mLastFragment = null;
    /**
     * Bound to the looper of the thread that builds the fragment; updateTitle posts here so title
     * changes run after the pager callback or lifecycle step that asked for them.
     */
    private Handler mHandler = new Handler();

    private static final String SAVE_PAGE_NUM = "page_num";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RosterPageFragment.
     */
    public static RosterPageFragment newInstance() {
        // The arguments bundle stays empty; the fragment takes no parameters.
        RosterPageFragment fragment = new RosterPageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RosterPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_roster_page, container, false);
        // On recreation the saved page wins; otherwise mSelectedPage keeps its current value.
        if (savedInstanceState != null) {
            mSelectedPage = savedInstanceState.getInt(SAVE_PAGE_NUM, RosterPagerAdapter.TODAY_IDX);
        }
        // Must come after the restore above, because createAdapter moves the pager to
        // mSelectedPage.
        handleViews(rootView);
        return rootView;
    }

    private void resetState() {
        if (mAdapter != null) {
        }
    }

    private void handleViews(View rootView) {
        mTitle = new RosterTitle(rootView);
        mPager = ((SmoothViewPager) rootView.findViewById(R.id.pager));
        mPager.setOffscreenPageLimit(0);
        createAdapter();
    }

    private void createAdapter() {
        // The child fragment manager ties the week pages to this fragment, so they are saved and
        // restored with it.
        mAdapter = new RosterPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // If the selected page has no fragment yet, only mPageToInit is recorded.
            // instantiateItem then updates the title when it makes that page.
            @Override
            public void onPageSelected(int position) {
                mSelectedPage = position;
                mPageToInit = position;
                // Null when the pager has not built this position yet, for example after a long
                // jump; the title then waits for instantiateItem.
                RosterWeekFragment fragment = mAdapter.getFragment(position);
                if (fragment != null) {
                    Log.d(TAG, "Update from change listener");
                    updateTitle(fragment);
                    // Marks this page as done, so the check in instantiateItem does not post a
                    // second update for it.
                    mPageInited = position;
                    fragment.getRosters();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Must be set before setCurrentItem, because that call can create the page through
        // instantiateItem, which compares against mPageToInit.
        mPageToInit = mSelectedPage;
        mPager.setCurrentItem(mSelectedPage);
    }

    /**
     * A null fragment is accepted: it still becomes mLastFragment but changes nothing on screen.
     * The button listeners are rebound on every update, so Save and Copy act on the page posted
     * last.
     */
    private void updateTitle(final RosterWeekFragment fragment) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLastFragment = fragment;
                if (fragment != null) {
                    // getActivity and mListener are read when the post runs, not when it is
                    // queued; onDetach drops posts still pending.
                    mTitle.setTitle(fragment.getMonthTitle(getActivity()));
                    mTitle.setButtonApproved(fragment.getApproved());
                    boolean isAdmin = mListener.isThisBusinessAdmin();
                    if (isAdmin) {
                    }
                    mTitle.setWeekNumber(fragment.getWeekNumber());
                    Log.d(TAG, "update: " + fragment.getWeekNumber());
                    mTitle.setButtonListeners(new RosterTitle.OnTitleButtonClick() {
                        @Override
                        public void onSaveClick() {
                            // Approval is read again inside the callback, after the save reports
                            // back, not at click time.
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
                            // Copy is followed at once by a button refresh, with no callback.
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
        Log.d(TAG, "Update from onResume: " + this);
        updateTitle(mLastFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnRosterFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // A title update still posted would run without the activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onEvent(PinChangeEvent event) {
        if (event.type == 1) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // Stores the pager's current item, which onCreateView reads back into mSelectedPage.
            outState.putInt(SAVE_PAGE_NUM, mPager.getCurrentItem());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "OnConfigurationChanged");
        try {
            resetState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As a state pager adapter it destroys week fragments that leave the pager's range and keeps
     * only their saved state, so a position can be built again later through instantiateItem.
     */
    private class RosterPagerAdapter extends FragmentStatePagerAdapter {
        // page index of the current week
        static final int TODAY_IDX = 270;

        public RosterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem");
            // Position 272 gives offset 2, two weeks after today; position 268 gives -2.
            int today_offset = position - RosterPagerAdapter.TODAY_IDX;

            // Fixing the time at noon keeps the week and day steps below working on whole
            // dates.
            Calendar thisPage = TimeHelper.getCalendar();
            thisPage.set(Calendar.HOUR_OF_DAY, 12);
            thisPage.set(Calendar.MINUTE, 0);
            thisPage.set(Calendar.SECOND, 0);
            thisPage.set(Calendar.MILLISECOND, 0);
            thisPage.add(Calendar.WEEK_OF_YEAR, today_offset);

            // Steps back one day at a time to the locale's first day of the week, at most six
            // steps; with Monday (2) as first day, a Thursday (5) steps back three days.
            while ( thisPage.get(Calendar.DAY_OF_WEEK) != thisPage.getFirstDayOfWeek()) {
                //Monday will be 2, SUnday will be 1
                thisPage.add(Calendar.DAY_OF_WEEK, -1);
            }

            // a week spanning two years belongs to the later year only if it is week 1
            int firstWeek = thisPage.get(Calendar.WEEK_OF_YEAR);
            int firstYear = thisPage.get(Calendar.YEAR);
            // Moves to the last day of the same week to see whether the week ends in another year.
            thisPage.add(Calendar.DAY_OF_MONTH, 6);
            int lastYear = thisPage.get(Calendar.YEAR);
            int year = 0;
            // For a week that starts in late December and ends in January, the years differ; if
            // its first day's WEEK_OF_YEAR is 1 it goes to the later year, otherwise to the
            // earlier one.
            if (firstYear == lastYear) {
                year = firstYear;
            } else if (firstWeek == 1) {
                year = lastYear;
            } else {
                year = firstYear;
            }

            // The page gets only the week number and year, not the Calendar.
            return RosterWeekFragment.newInstance(firstWeek, year);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                super.destroyItem(container, position, object);
                // Runs only after super.destroyItem returns; if that throws, the exception is
                // printed and the entry stays.
                mapFragments.remove(position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // Positions run from 0 to WEEK_COUNT - 1, and TODAY_IDX must lie in that range for
            // setCurrentItem to reach the current week.
            return Constants.WEEK_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every live page passes here, also one the pager restores from saved state without
            // getItem.
            RosterWeekFragment fragment = (RosterWeekFragment) super.instantiateItem(container, position);
            // Replaces any earlier entry for the same position.
            mapFragments.put(position, fragment);

            // Fires only for the page the user selected, and only when onPageSelected has not
            // already updated the title for it.
            if (mPageToInit == position && mPageInited != mPageToInit) {
                Log.d(TAG, "Update from instantiateItem");
                updateTitle(fragment);
            }
            return fragment;
        }

        public RosterWeekFragment getFragment(int position) {
            // Null for any position that is not live now.
            return mapFragments.get(position);
        }

        public void clearFragments() {
            if (mapFragments != null) {
                mapFragments.clear();
            }
        }
    }
}
