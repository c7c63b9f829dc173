/*
 * Shows one worker's rosters for a single day in a dialog and lets the user add, delete or retype
 * them and edit their start and end with date and time pickers. newInstance packs the rosters,
 * group and user into the argument bundle as Gson JSON. onCreate decodes them and builds the
 * spinner's shift types from the group shifts enabled on that weekday, followed by fixed types.
 * Each list row edits a Roster in mRosters in place, and deleting a row moves its roster to
 * mDeletedRosters. On Done, saveData sorts rosters into deleted, updated and added lists, adjusts
 * the user's work bank through the host activity, and hands the lists as JSON to the target
 * fragment's onActivityResult; the activity must implement OnRosterFragmentInteractionListener and
 * a target fragment must be set.
 */
package com.meltevel.lokitime.roster;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.model.Roster;
import com.meltevel.lokitime.model.RosterSettings;
import com.meltevel.lokitime.widgets.NDSpinner;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Dialog for editing the rosters of one worker on one day.
 * Activities that contain this fragment must implement the
 * {@link OnRosterFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ShiftDialogList#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShiftDialogList extends DialogFragment {
	/**
	 * Tag for the debug log lines written while rows are built and their spinners are selected.
	 */
	private static final String TAG = "ShiftDialogList";

	/**
	 * Intent extra keys under which saveData puts JSON arrays of rosters; a key is present only
	 * when its list is non-empty, so a receiver must check each one.
	 */
	public static final String RESULT_DELETED = "deleted";
	public static final String RESULT_UPDATED = "updated";
	public static final String RESULT_ADDED = "added";
	// the fragment initialization parameters
	private static final String ARG_ROSTERS = "rosters";
	/**
	 * Bundle keys for the newInstance arguments; objects are stored as Gson JSON strings, ids as
	 * plain strings and the two times as longs.
	 */
	private static final String ARG_USER = "user";
	private static final String ARG_GROUP = "group";
	private static final String ARG_DATE = "date";
	private static final String ARG_SITE_ID = "site_id";
	private static final String ARG_WORKER_ID = "worker_id";
	private static final String ARG_CLICKED_TIME = "clicked_time";


	/**
	 * Adapter reading mRosters directly with no copy, so any change to mRosters needs
	 * notifyDataSetChanged.
	 */
	private RosterAdapter mAdapter;
	/**
	 * Its work_bank is in seconds, the unit calculateWorkBank produces; the work-bank helpers
	 * change it in place and push it to the listener after each change.
	 */
	private RosterSettings.RosterUser mUser;
	/**
	 * The rosters shown in the list; row listeners write start, end, type and updated straight
	 * into these objects.
	 */
	private Roster.List mRosters;
	/**
	 * Rosters removed with a row's delete button; saveData reports and credits only those that
	 * have an id.
	 */
	private Roster.List mDeletedRosters = new Roster.List();
	private RosterSettings.RosterGroup mGroup;
	/**
	 * The edited day in epoch milliseconds; rosters store it in seconds as mDate / 1000.
	 */
	private long mDate;
	/**
	 * Epoch milliseconds of the spot the user clicked, or 0 when the argument is absent; it sets
	 * the default start of a new roster.
	 */
	private long mClickedTime;
	/**
	 * Spinner choices rebuilt by createShifts: enabled group shifts first, then six fixed types,
	 * so the list is never empty after onCreate.
	 */
	private List<ShiftType> mShifts = new ArrayList<>();
	private String mSiteId;
	private String mUserId;
	/**
	 * Copy of the incoming user's work bank, taken when the user JSON parses.
	 */
	private int work_bank;

	private ListView mRostersList;
	private Button mCancel;
	private Button mAddNew;
	private Button mDone;
	/**
	 * Host activity, set in onAttach and cleared in onDetach; every work-bank change calls it, so
	 * those changes need the fragment attached.
	 */
	private OnRosterFragmentInteractionListener mListener;


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ShiftDialogList.
	 */
	public static ShiftDialogList newInstance(String siteId, String workerId, Roster.List rosters,
											  RosterSettings.RosterUser user,
											  RosterSettings.RosterGroup group, long date, long clickedTime) {
		// Null object and id arguments are left out of the bundle, so onCreate leaves the matching
		// fields null, except the user, which it replaces with an empty one.
		ShiftDialogList fragment = new ShiftDialogList();
		Bundle args = new Bundle();
		if (rosters != null) {
			// As a string, the list survives in the argument bundle, which the framework keeps
			// when it re-creates the fragment.
			args.putString(ARG_ROSTERS, new Gson().toJson(rosters));
		}
		if (user != null) {
			args.putString(ARG_USER, new Gson().toJson(user));

		}
		if (group != null) {
			args.putString(ARG_GROUP, new Gson().toJson(group));
		}
		if (siteId != null) {
			args.putString(ARG_SITE_ID, siteId);
		}
		if (workerId != null) {
			args.putString(ARG_WORKER_ID, workerId);
		}
		args.putLong(ARG_DATE, date);
		args.putLong(ARG_CLICKED_TIME, clickedTime);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Overload without a user; onCreate then creates an empty RosterUser.
	 */
	public static ShiftDialogList newInstance(String siteId, String workerId, Roster.List rosters,
											  RosterSettings.RosterGroup group, long date, long clickedTime) {
		return newInstance(siteId, workerId, rosters, null, group, date, clickedTime);
	}

	/**
	 * The framework re-creates fragments through this no-argument constructor and restores their
	 * data only from the argument bundle.
	 */
	public ShiftDialogList() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each JSON argument is decoded on its own; a syntax error leaves that field null and only
		// prints the stack trace.
		if (getArguments() != null) {
			String json = getArguments().getString(ARG_ROSTERS);
			if (json != null) {
				try {
					mRosters = new Gson().fromJson(json, Roster.List.class);

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
			json = getArguments().getString(ARG_GROUP);
			if (json != null) {
				try {
					mGroup = new Gson().fromJson(json, RosterSettings.RosterGroup.class);

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
			json = getArguments().getString(ARG_USER);
			if (json != null) {
				try {
					mUser = new Gson().fromJson(json, RosterSettings.RosterUser.class);
					// Read only after a successful parse, so the copy stays 0 when the user JSON
					// is missing or malformed.
					work_bank = mUser.work_bank;

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
			// Without a roster user the dialog keeps a work bank of its own, starting at 0.
			if (mUser == null) {
				mUser = new RosterSettings.RosterUser();
			}
			// Missing long keys read as 0, and a clicked time of 0 makes addNewRoster fall back to
			// 08:00–16:00.
			mDate = getArguments().getLong(ARG_DATE);
			mClickedTime = getArguments().getLong(ARG_CLICKED_TIME);
			mSiteId = getArguments().getString(ARG_SITE_ID);
			mUserId = getArguments().getString(ARG_WORKER_ID);
		}
		// Runs after mGroup and mDate are set because it reads both to pick the day's shifts.
		createShifts();

	}

	/**
	 * Snapshots start, end and type into the org_ fields, which the work-bank difference and the
	 * change checks compare against later.
	 */
	private void setOriginalStates() {
		for (Roster r : mRosters) {
			r.org_start_time = r.start_time;
			r.org_end_time = r.end_time;
			r.org_type = r.type;
		}
	}

	/**
	 * For each group shift enabled on mDate's weekday, adds a ShiftType whose bounds are that
	 * day's start and end as minutes after midnight. A TYPE that does not parse as a number keeps
	 * Roster.SHIFT, and an empty or null title falls back to the template filled with TYPE. The
	 * fixed types carry -1 bounds, which updateDateTime reads as no preset times.
	 */
	private void createShifts() {
		mShifts.clear();
		if (mGroup != null && mGroup.shifts != null && mGroup.shifts.size() > 0) {
			long date = mDate;
			for (RosterSettings.RosterShift shift : mGroup.shifts) {
				if (checkShift(date, shift)) {
					int start = TimeHelper.getMinutes(getStartPredefinedShift(date, shift));
					int end = TimeHelper.getMinutes(getEndPredefinedShift(date, shift));
					int type = Roster.SHIFT;
					try {
						type = Integer.parseInt(shift.TYPE);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					mShifts.add(new ShiftType((shift.title != null && !shift.title.equals("")) ? shift.title : getString(R.string.shift_template, shift.TYPE), type, start, end));
				}
			}
		}
		// Appended after the group shifts, so index 0 is the first enabled group shift when there
		// is one and the custom shift otherwise.
		mShifts.add(new ShiftType(getString(R.string.customShift), Roster.CUSTOMSHIFT, -1, -1));
		mShifts.add(new ShiftType(getString(R.string.remotework), Roster.REMOTEWORK, -1, -1));
		mShifts.add(new ShiftType(getString(R.string.businesstrip), Roster.BUSINESSTRIP, -1, -1));
		mShifts.add(new ShiftType(getString(R.string.workbank), Roster.WORKBANK, -1, -1));
		mShifts.add(new ShiftType(getString(R.string.vocation), Roster.VACATION, -1, -1));
		mShifts.add(new ShiftType(getString(R.string.sickleave), Roster.SICKLEAVE, -1, -1));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_shift_dialog_list, container, false);
		// The dialog already exists by onCreateView for a fragment shown as a dialog, so its title
		// can be set here.
		getDialog().setTitle(R.string.title_update);
		// Must run before fillViews, which attaches click listeners to the buttons found here.
		handleViews(rootView);
		fillViews();
		return rootView;
	}

	private void fillViews() {
		// A day without rosters opens with one new roster ready to edit.
		if (mRosters == null) {
			mRosters = new Roster.List();
		}
		if (mRosters.size() == 0) {
			addNewRoster();
		}
		// Taken after the default roster is added, so that roster's originals equal its current
		// values.
		setOriginalStates();
		createAdapter();
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only dismisses: edits already written into the Roster objects are not reported
				// to the target fragment.
				dismiss();
			}
		});
		mAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The new roster has no id, so saveData reports it as added.
				addNewRoster();
				mAdapter.notifyDataSetChanged();
			}
		});
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveData();
			}
		});
	}

	/**
	 * Builds a roster for mDate marked updated, so saveData includes it even if the user never
	 * touches it. Its type comes from mShifts.get(0). If that shift has preset times,
	 * updateDateTime sets them; otherwise the start and end minutes go through TimeHelper,
	 * defaulting to 480 and 960, which is 08:00 to 16:00.
	 */
	private void addNewRoster() {
		Roster r = new Roster();
		r.date = mDate / 1000;
		r.site_id = mSiteId;
		r.user_id = mUserId;
		r.updated = true;
		int start = 480;
		int end = 960;
		ShiftType sType = mShifts.get(0);
		if (mClickedTime != 0) {
			Calendar clicked = TimeHelper.getCalendar();
			clicked.setTimeInMillis(mClickedTime);
			// Clicked time is read in the device's zone. Example: 13:30 gives start 810 and end 1290 (21:30).
			start = clicked.get(Calendar.HOUR_OF_DAY) * 60 + clicked.get(Calendar.MINUTE);
			end = start + 8 * 60;
		}
		if (sType != null) {
			r.type = sType.type;
		}
		// Returns false for types without preset minutes, leaving the clicked or default times to
		// be used.
		if (!updateDateTime(r, sType)) {

			r.start_time = TimeHelper.getShiftStartTime(r.date * 1000, start) / 1000;
			r.end_time = TimeHelper.getShiftEndTime(r.date * 1000, end, r.start_time * 1000) / 1000;

		}

		mRosters.add(r);
	}

	/**
	 * Each work-bank change reaches the activity at once; mListener must be non-null here.
	 */
	private void notifyWorkBankUpdate() {
		mListener.updateUserWorkBank(mUser);
	}

	private void removeWorkBank(Roster r) {
		// Credits back the per-day amount that calculateWorkBank charged.
		mUser.work_bank += calculateWorkBank(r);
		notifyWorkBankUpdate();

	}

	/**
	 * Credits the roster's full original span in seconds from the org_ snapshot, not the per-day
	 * amount used elsewhere.
	 */
	private void removeOldWorkBank(Roster r) {
		mUser.work_bank += (r.org_end_time - r.org_start_time);
		notifyWorkBankUpdate();

	}

	/**
	 * Charges the per-day total from calculateWorkBank.
	 */
	private void addWorkBank(Roster r) {
		mUser.work_bank -= calculateWorkBank(r);
		notifyWorkBankUpdate();

	}

	/**
	 * Sums, for each day the roster covers, the span from the start's time of day to the end's
	 * time of day, in seconds. Example: 09:00 on day 1 to 17:00 on day 3 gives diffDays 2 and
	 * three terms of 8h each, 86400 seconds in all.
	 */
	private long calculateWorkBank(Roster r) {
		long estimatedWorkBank = 0;

		Date s = new Date(r.start_time * 1000);
		Date e = new Date(r.end_time * 1000);
		// Day boundaries are taken in the device default zone through Calendar.getInstance(),
		// as are rosters, which are built with the calendar from TimeHelper.
		long diffDays = daysBetween(s, e);
		Calendar scal = Calendar.getInstance();
		scal.setTime(s);
		Calendar ecal = Calendar.getInstance();
		ecal.setTime(e);
		// An end at or before the start's time of day means each shift runs past midnight, so
		// there is one shift fewer than days touched, each ending on the day after it starts.
		// Example: 22:00 to 06:00 the next day gives one term of 8h.
		if (ecal.get(Calendar.HOUR_OF_DAY) * 60 + ecal.get(Calendar.MINUTE)
				<= scal.get(Calendar.HOUR_OF_DAY) * 60 + scal.get(Calendar.MINUTE)) {
			diffDays--;
		}
		// Term i moves the start forward i days and the end back diffDays - i days, so each term
		// pairs the same two times of day within one shift.
		for (int i = 0; i <= diffDays; i++) {
			Calendar tsCal = (Calendar) scal.clone();
			Calendar teCal = (Calendar) ecal.clone();
			tsCal.add(Calendar.DATE, i);
			teCal.add(Calendar.DATE, (int) (i - diffDays));
			estimatedWorkBank += (teCal.getTime().getTime() - tsCal.getTime().getTime()) / 1000;
		}
		return estimatedWorkBank;
	}

	/**
	 * Midnight of the given instant's day in the device default zone.
	 */
	private Calendar getDatePart(Date date) {
		Calendar cal = Calendar.getInstance();       // get calendar instance
		cal.setTime(date);                            // set cal to date
		cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
		cal.set(Calendar.MINUTE, 0);                 // set minute in hour
		cal.set(Calendar.SECOND, 0);                 // set second in minute
		cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

		return cal;                                  // return the date part
	}

	/**
	 * Counts one-day steps from the start's midnight until it reaches the end's midnight; returns
	 * 0 when both fall on the same day or the end's day is earlier. Stepping by calendar day
	 * counts a daylight-saving day as one day.
	 */
	public long daysBetween(Date startDate, Date endDate) {

		Calendar sDate = getDatePart(startDate);
		Calendar eDate = getDatePart(endDate);

		long daysBetween = 0;
		while (sDate.before(eDate)) {
			sDate.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * Charges only the change in length, new span minus original span, in seconds. Example: a 2h
	 * roster stretched to 3h takes 3600 more; a shortened one gives the difference back.
	 */
	private void updateWorkBank(Roster r) {
		mUser.work_bank -= (r.end_time - r.start_time) - (r.org_end_time - r.org_start_time);
		notifyWorkBankUpdate();
	}

	/**
	 * Always returns true after charging, as does canUpdateWorkBank.
	 */
	private boolean canAddNewWorkBank(Roster r) {
		addWorkBank(r);
		return true;
	}

	private boolean canUpdateWorkBank(Roster r) {
		updateWorkBank(r);
		return true;
	}

	/**
	 * Charges by difference when the roster is marked updated and its original type is -1 or
	 * WORKBANK; otherwise it charges the whole per-day amount.
	 */
	private boolean hasEnoughWorkBank(Roster r) {
		if (r.updated && (r.org_type == -1 || r.org_type == Roster.WORKBANK)) {
			return canUpdateWorkBank(r);
		}
		return canAddNewWorkBank(r);
	}

	/**
	 * Credits deleted work-bank rosters that have ids, then walks the rosters marked updated.
	 * Those with an id different from newId that report a change go to updated; those without an
	 * id, or with an id equal to newId, go to added. A roster whose end is not after its start
	 * stops the save with a toast. The lists go to the target fragment as JSON extras with
	 * RESULT_OK, and the dialog closes.
	 */
	private void saveData() {
		// Restored when the save stops, so pressing Done again charges and credits only once.
		int workBank = mUser.work_bank;
		Roster.List deleted = new Roster.List();
		Roster.List updated = new Roster.List();
		Roster.List added = new Roster.List();
		for (Roster r : mDeletedRosters) {
			// A roster without an id was never stored, so deleting it reports and credits nothing.
			if (r.id != null) {
				deleted.add(r);
				if (r.isWorkBank()) {
					removeWorkBank(r);
				}

			}
		}
		for (Roster r : mRosters) {
			if (r.updated) {
				// Checked only for rosters marked updated; the others pass through unreported.
				if (r.start_time >= r.end_time) {
					Toast.makeText(getActivity(), R.string.date_end_bigger_start, Toast.LENGTH_LONG).show();
					mUser.work_bank = workBank;
					notifyWorkBankUpdate();
					return;
				}
				if (r.id != null && !r.id.equals(r.newId)) {
					if (r.hasChanged()) {
						updated.add(r);
						if (r.isWorkBank()) {
							if (!hasEnoughWorkBank(r)) {
								return;
							}
						} else if (r.isFromWorkBank()) {
							removeOldWorkBank(r);
						}
					}
				} else {
					added.add(r);
					if (r.isWorkBank()) {
						if (!hasEnoughWorkBank(r)) {
							return;
						}
					}
				}

			}

		}
		Intent data = new Intent();
		if (deleted.size() > 0) {
			data.putExtra(RESULT_DELETED, new Gson().toJson(deleted));
		}
		if (added.size() > 0) {
			data.putExtra(RESULT_ADDED, new Gson().toJson(added));
		}
		if (updated.size() > 0) {
			data.putExtra(RESULT_UPDATED, new Gson().toJson(updated));
		}
		// The caller must have set a target fragment; the result goes to it directly, not through
		// the activity.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		dismiss();
	}

	private void createAdapter() {
		mAdapter = new RosterAdapter(getActivity());
		mRostersList.setAdapter(mAdapter);

	}

	/**
	 * Picks the given day's start string for the shift by weekday.
	 */
	private String getStartPredefinedShift(long date, RosterSettings.RosterShift shift) {
		Calendar calendar = TimeHelper.getCalendar();
		calendar.setTimeInMillis(date);
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
		// Weekday is taken in the device's zone, matching how mDate is read elsewhere. The result can be null
		// and goes straight into TimeHelper.getMinutes.
		return day_of_week == Calendar.MONDAY ? shift.monday_start :
				day_of_week == Calendar.TUESDAY ? shift.tuesday_start :
						day_of_week == Calendar.WEDNESDAY ? shift.wednesday_start :
								day_of_week == Calendar.THURSDAY ? shift.thursday_start :
										day_of_week == Calendar.FRIDAY ? shift.friday_start :
												day_of_week == Calendar.SATURDAY ? shift.saturday_start :
														day_of_week == Calendar.SUNDAY ? shift.sunday_start :
																null
				;
	}

	/**
	 * Same weekday lookup for the end string, using the same calendar as checkShift so both agree
	 * on the day.
	 */
	private String getEndPredefinedShift(long date, RosterSettings.RosterShift shift) {
		Calendar calendar = TimeHelper.getCalendar();
		calendar.setTimeInMillis(date);
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
		return day_of_week == Calendar.MONDAY ? shift.monday_end :
				day_of_week == Calendar.TUESDAY ? shift.tuesday_end :
						day_of_week == Calendar.WEDNESDAY ? shift.wednesday_end :
								day_of_week == Calendar.THURSDAY ? shift.thursday_end :
										day_of_week == Calendar.FRIDAY ? shift.friday_end :
												day_of_week == Calendar.SATURDAY ? shift.saturday_end :
														day_of_week == Calendar.SUNDAY ? shift.sunday_end :
																null
				;
	}


	/**
	 * Offers a shift only when its flag for mDate's weekday equals the string "1"; a null or other
	 * flag counts as off.
	 */
	private boolean checkShift(long date, RosterSettings.RosterShift shift) {
		Calendar calendar = TimeHelper.getCalendar();
		calendar.setTimeInMillis(date);
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
		return
				day_of_week == Calendar.MONDAY && "1".equals(shift.is_monday_on) ||
						day_of_week == Calendar.TUESDAY && "1".equals(shift.is_tuesday_on) ||
						day_of_week == Calendar.WEDNESDAY && "1".equals(shift.is_wednesday_on) ||
						day_of_week == Calendar.THURSDAY && "1".equals(shift.is_thursday_on) ||
						day_of_week == Calendar.FRIDAY && "1".equals(shift.is_friday_on) ||
						day_of_week == Calendar.SATURDAY && "1".equals(shift.is_saturday_on) ||
						day_of_week == Calendar.SUNDAY && "1".equals(shift.is_sunday_on);
	}

	/**
	 * Finds the dialog's views; fillViews depends on these being set.
	 */
	private void handleViews(View rootView) {
		mRostersList = (ListView) rootView.findViewById(R.id.rosters);
		mCancel = (Button) rootView.findViewById(R.id.cancel);
		mAddNew = (Button) rootView.findViewById(R.id.add_new);
		mDone = (Button) rootView.findViewById(R.id.done);
	}

	/**
	 * Sets the roster's date to mDate, its start to minTime on that day and its end to maxTime,
	 * moving the end to the next day when maxTime is not after minTime. Example: minTime 1320 and
	 * maxTime 360 give 22:00 to 06:00 the next day. It returns false and leaves the roster
	 * untouched when the group has no shifts, the type is 0, or either bound is -1, which covers
	 * all six fixed types.
	 */
	private boolean updateDateTime(Roster roster, ShiftType shiftType) {
		if (mGroup == null || mGroup.shifts == null || mGroup.shifts.size() == 0 || shiftType.type == 0 || shiftType.minTime == -1 || shiftType.maxTime == -1) {
			return false;
		}
		int hour = shiftType.minTime / 60;
		int min = shiftType.minTime % 60;
		roster.date = mDate / 1000;
		Calendar calendar = TimeHelper.getCalendar();
		calendar.setTimeInMillis(mDate);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		roster.start_time = calendar.getTimeInMillis() / 1000;
		if (shiftType.maxTime <= shiftType.minTime) {
			calendar.add(Calendar.DATE, 1);
		}
		hour = shiftType.maxTime / 60;
		min = shiftType.maxTime % 60;
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		roster.end_time = calendar.getTimeInMillis() / 1000;
		return true;
	}


	/**
	 * Fails at once with ClassCastException when the activity lacks the listener interface.
	 */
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
		// Cleared so the detached fragment keeps no reference to the activity.
		mListener = null;
	}


	/**
	 * Receives the picked moment in epoch milliseconds.
	 */
	public interface OnDateTimeChangeListener {
		public void onDateTimeChange(long time);
	}


	/**
	 * Date picker that forwards only the positive button to the superclass, so the date reaches
	 * the callback only on OK; onStop is left empty so the superclass's stop handling does not
	 * run.
	 */
	public static class IBSDatePickerDialog extends DatePickerDialog {

		public IBSDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		public IBSDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
			super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		}

		/* (non-Javadoc)
         * @see android.app.DatePickerDialog#onClick(android.content.DialogInterface, int)
         */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == BUTTON_POSITIVE) {
				super.onClick(dialog, which);
			}
		}

		/* (non-Javadoc)
         * @see android.app.DatePickerDialog#onStop()
         */
		@Override
		protected void onStop() {
			//do nothing.
		}
	}

	/**
	 * Time picker with the same rule: only the positive button reaches the superclass, and onStop
	 * does nothing.
	 */
	public static class IBSTimePickerDialog extends TimePickerDialog {

		public IBSTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		public IBSTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
			super(context, theme, callBack, hourOfDay, minute, is24HourView);
		}

		/* (non-Javadoc)
         * @see android.app.TimePickerDialog#onClick(android.content.DialogInterface, int)
         */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == BUTTON_POSITIVE) {
				super.onClick(dialog, which);
			}
		}

		/* (non-Javadoc)
         * @see android.app.TimePickerDialog#onStop()
         */
		@Override
		protected void onStop() {
			//do nothing.
		}
	}

	/**
	 * List adapter over mRosters; getItemId returns 0 for every row, so ids cannot tell rows
	 * apart.
	 */
	private class RosterAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public RosterAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRosters.size();
		}

		@Override
		public Object getItem(int position) {
			return mRosters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new view gets a ViewHolder stored in its tag; recycled views reuse it, and build
		 * rebinds every listener to the current position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.shift_dialog_list_item, parent, false);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.build(position);
			return convertView;
		}

		/**
		 * Opens a time picker at the given milliseconds; its own cancel button only dismisses, so
		 * the listener is not called.
		 */
		private void selectTime(long start_time, final OnDateTimeChangeListener listener) {
			final Calendar calendar = TimeHelper.getCalendar();
			calendar.setTimeInMillis(start_time);
			IBSTimePickerDialog dlg = new IBSTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
					// Only hour and minute change; the date and the seconds of the original time
					// are kept.
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					if (listener != null) {
						listener.onDateTimeChange(calendar.getTimeInMillis());
					}
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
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
		 * Opens a date picker at the given milliseconds with the calendar view hidden; cancel only
		 * dismisses.
		 */
		private void selectDate(long start_time, final OnDateTimeChangeListener listener) {
			final Calendar calendar = TimeHelper.getCalendar();
			calendar.setTimeInMillis(start_time);
			IBSDatePickerDialog dlg = new IBSDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
					// Only the date changes; the time of day is kept.
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DATE, dayOfMonth);
					if (listener != null) {
						listener.onDateTimeChange(calendar.getTimeInMillis());
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			dlg.getDatePicker().setCalendarViewShown(false);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						dialog.dismiss();
					}
				}
			});
			dlg.setTitle(R.string.title_select_date);
			dlg.show();
		}

		/**
		 * Holds one row's views; isInited marks whether the spinner's next callback comes from the
		 * user or from build's own setSelection.
		 */
		private class ViewHolder {
			private boolean isInited = false;
			private NDSpinner type;
			private Button delete;
			private TextView text_work_bank;
			private TextView text_from_date;
			private TextView text_from_time;
			private TextView text_to_date;
			private TextView text_to_time;

			public ViewHolder(View rootView) {
				text_from_date = (TextView) rootView.findViewById(R.id.text_from_date);
				text_from_time = (TextView) rootView.findViewById(R.id.text_from_time);
				text_to_date = (TextView) rootView.findViewById(R.id.text_to_date);
				text_to_time = (TextView) rootView.findViewById(R.id.text_to_time);
				delete = (Button) rootView.findViewById(R.id.delete);
				text_work_bank = (TextView) rootView.findViewById(R.id.tvWorkBank);
				// Hidden until build fills in the available work bank.
				text_work_bank.setVisibility(View.GONE);
				type = (NDSpinner) rootView.findViewById(R.id.spinner_type);
				// Every row's spinner shares mShifts, so a selected position indexes mShifts
				// directly.
				ArrayAdapter<ShiftType> spinnerArrayAdapter = new ArrayAdapter<ShiftType>
						(ShiftDialogList.this.getActivity(), android.R.layout.simple_spinner_item,
								mShifts);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				type.setAdapter(spinnerArrayAdapter);
				rootView.setTag(this);
			}

			/**
			 * Binds the row to mRosters.get(position); the listeners capture that roster and
			 * position, so they change it even after the row scrolls away, until the row is
			 * rebound.
			 */
			public void build(final int position) {
				final Roster roster = mRosters.get(position);
				boolean isNewItem = false;
				if (roster.id == null) {
					isNewItem = true;
				}
				updateDateTimeViews(roster);
				setTimeState(roster.type);
				text_from_time.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectTime(roster.start_time * 1000, new OnDateTimeChangeListener() {
							@Override
							public void onDateTimeChange(long time) {
								// Marking the roster updated is what makes saveData include it.
								roster.start_time = time / 1000;
								roster.updated = true;
								text_from_date.setText(TimeHelper.getDateString(time));
								text_from_time.setText(TimeHelper.getTimeString(time));
							}
						});
					}
				});
				text_to_time.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectTime(roster.end_time * 1000, new OnDateTimeChangeListener() {
							@Override
							public void onDateTimeChange(long time) {
								roster.updated = true;
								roster.end_time = time / 1000;
								text_to_date.setText(TimeHelper.getDateString(time));
								text_to_time.setText(TimeHelper.getTimeString(time));
							}
						});
					}
				});
				text_from_date.setEnabled(true);
				text_to_date.setEnabled(true);
				text_from_date.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectDate(roster.start_time * 1000, new OnDateTimeChangeListener() {
							@Override
							public void onDateTimeChange(long time) {
								roster.updated = true;
								roster.start_time = time / 1000;
								text_from_date.setText(TimeHelper.getDateString(time));
								text_from_time.setText(TimeHelper.getTimeString(time));
							}
						});
					}
				});
				text_to_date.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectDate(roster.end_time * 1000, new OnDateTimeChangeListener() {
							@Override
							public void onDateTimeChange(long time) {
								roster.updated = true;
								roster.end_time = time / 1000;
								text_to_date.setText(TimeHelper.getDateString(time));
								text_to_time.setText(TimeHelper.getTimeString(time));
							}
						});
					}
				});

				text_work_bank.setVisibility(View.VISIBLE);
				text_work_bank.setText(getString(R.string.avaiablewb) + getTimeString(mUser.work_bank));
				Log.d(TAG, "build: "+ position);
				isInited = false;
				// Removing the old listener keeps a recycled row's previous roster from receiving
				// this programmatic selection.
				type.setOnItemSelectedListener(null);
				// Selects the first shift type whose type matches the roster's, or index 0 when
				// none matches.
				type.setSelection(getShiftPosition(roster, roster.start_time * 1000, roster.end_time * 1000));
				type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int selectedPosition, long id) {
						Log.d(TAG, "selected: "+isInited +", "+ selectedPosition);
						// the first callback comes from setSelection above and is ignored
						if (isInited) {
							ShiftType sType = mShifts.get(selectedPosition);
							text_work_bank.setVisibility(View.VISIBLE);
							text_work_bank.setText("Available Work Bank:" + getTimeString(mUser.work_bank));
							// A preset group shift moves the roster to its preset hours; a fixed
							// type keeps the current times because updateDateTime returns false.
							updateDateTime(roster, sType);
							updateDateTimeViews(roster);
							setTimeState(sType.type);
							roster.updated = true;
							if (sType != null) {
								roster.type = sType.type;
							}
						}
						isInited = true;
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
				if (isNewItem) {
					type.setEnabled(true);
				}
				delete.setEnabled(true);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Removes by the captured position; the refresh rebinds the remaining rows
						// so their captured positions match the list again.
						mDeletedRosters.add(mRosters.remove(position));
						mAdapter.notifyDataSetChanged();
					}
				});
			}

			/**
			 * Roster times are in seconds and TimeHelper takes milliseconds, hence the
			 * multiplication.
			 */
			private void updateDateTimeViews(Roster roster) {
				text_from_date.setText(TimeHelper.getDateString(roster.start_time * 1000));
				text_from_time.setText(TimeHelper.getTimeString(roster.start_time * 1000));
				text_to_date.setText(TimeHelper.getDateString(roster.end_time * 1000));
				text_to_time.setText(TimeHelper.getTimeString(roster.end_time * 1000));
			}

			/**
			 * Types 0 to 3 disable both time fields and leave only the dates editable; every other
			 * type enables them.
			 */
			private void setTimeState(int rosterType) {
				if (rosterType == 1 || rosterType == 2 || rosterType == 3 || rosterType == 0) {
					text_from_time.setEnabled(false);
					text_to_time.setEnabled(false);
				} else {
					text_from_time.setEnabled(true);
					text_to_time.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Formats minutes after midnight in 12-hour or 24-hour form following the device setting.
	 * Example: 0 gives 12 with am, 720 gives 12 with pm, 810 gives 1:30 with pm.
	 */
	private String getAmPmTime(int timeInMin) {
		String am = getString(R.string.am);
		String pm = getString(R.string.pm);
		int hour = timeInMin / 60;
		int min = timeInMin % 60;
		String res;
		if (!DateFormat.is24HourFormat(getActivity())) {
			String template = getString(R.string.template_hour_min_ampm);
			String ampm;
			if (hour == 0) {
				hour = 12;
				ampm = am;
			} else if (hour == 12) {
				ampm = pm;
			} else if (hour > 12) {
				hour = hour - 12;
				ampm = pm;
			} else {
				ampm = am;
			}
			res = String.format(template, hour, min, ampm);
		} else {
			String template = getString(R.string.template_hour_min);
			res = String.format(template, hour, min);
		}
		return res;
	}

	/**
	 * Splits the absolute value of seconds into days, hours and minutes, with a leading "-" for a
	 * negative value; zero parts are left out and leftover seconds are dropped. Example: -93780
	 * gives "-" then 1 day, 2 hours and 3 minutes with the localized words.
	 */
	private String getTimeString(long seconds) {
		String res = "";
		if (seconds < 0) {
			res = "-";
		}
		seconds = Math.abs(seconds);
		int days = (int) TimeUnit.SECONDS.toDays(seconds);
		long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24);
		// Total minutes minus whole hours times 60 leaves the minutes within the hour.
		long minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
		if (days > 0) {
			res += days + " " + getString(R.string.days) + " ";
		}
		if (hours > 0) {
			res += hours + " " + getString(R.string.hours) + " ";
		}
		if (minutes > 0) {
			res += minutes + " " + getString(R.string.minutes);
		}
		if (res.equals("")) {
			res = "0";
		}
		return res;

	}

	/**
	 * Matches on the roster's type only and returns the first matching index.
	 */
	private int getShiftPosition(Roster roster, long minTime, long maxTime) {
		if (mShifts == null || mShifts.size() <=0) {
			return 0;
		}
		for (int i = 0; i < mShifts.size(); i++) {
			ShiftType sType = mShifts.get(i);
			if (sType.type == roster.type) {
				return i;
			}
		}
		return 0;
	}



	/**
	 * One spinner entry; minTime and maxTime are minutes after midnight, or -1 when the type has
	 * no preset times, and toString supplies the title the ArrayAdapter shows.
	 */
	private static class ShiftType {
		public String title;
		public int type = Roster.SHIFT;
		public int minTime;
		public int maxTime;

		public ShiftType(String title, int type, int minTime, int maxTime) {
			this.title = title;
			this.type = type;
			this.minTime = minTime;
			this.maxTime = maxTime;
		}

		@Override
		public String toString() {
			return title;
		}
	}
}
