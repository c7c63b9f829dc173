/*
 * Shows a dialog where the user first picks a group and then picks workers from that group,
 * filtered by a search box. It picks either one worker (single mode) or a set of workers (multi
 * mode). The factories pass the worker list, the preselection and the groups as Gson JSON in the
 * arguments. onCreate decodes them and maps the preselection onto elements of the worker list by
 * worker id. A single ListView switches between the group adapter and the worker adapter depending
 * on mSelectedGroup. Done sends the selection as JSON to the target fragment's onActivityResult,
 * so the caller must set a target fragment.
 */
package com.meltevel.lokitime.roster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltevel.lokitime.R;
import com.meltevel.lokitime.model.RosterSettings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment class to select users from all the workers
 */
public class UserSelectionDialog extends DialogFragment {

	/**
	 * Key for the single-mode preselection argument and also for the single-mode result extra.
	 */
	public static final String ARG_SELECTED_WORKER = "selected_worker";

	/**
	 * Only the multi-select factory sets this flag; when true, index 0 of the visible worker list
	 * is the select-all placeholder row.
	 */
	public static final String ALLOW_GROUPS_SELECTION = "allow_groups_selection";

	//--------------------------------------------------------------------------------------------
	//	Properties
	//--------------------------------------------------------------------------------------------

	public static final String ARG_WORKERS = "workers";
	/**
	 * Key for the multi-mode preselection argument and also for the multi-mode result extra.
	 */
	public static final String ARG_SELECTED = "selected";
	public static final String ARG_GROUPS = "groups";

	/**
	 * Selections store elements of this list, not the deserialised preselection copies, so later
	 * contains and remove calls compare against the same objects the list shows.
	 */
	private List<CopyShiftFragment.WorkerItem> mWorkersList;
	/**
	 * Multi-mode selection; it persists across group changes and searches because only
	 * mVisibleItems is rebuilt.
	 */
	private Set<CopyShiftFragment.WorkerItem> mSelected = new HashSet<>();
	private Set<RosterSettings.RosterGroup> mGroupSelected = new HashSet<>();
	/**
	 * Group rows; index 0 is the all-workers entry that onCreate adds before the passed groups.
	 */
	private List<RosterSettings.RosterGroup> mGroups = new ArrayList<>();


	/**
	 * Backing list of WorkerAdapter, cleared and refilled in place so the adapter keeps the same
	 * reference.
	 */
	private List<CopyShiftFragment.WorkerItem> mVisibleItems = new ArrayList<>();
	/**
	 * Null means the list shows groups; non-null means it shows the workers of this group.
	 */
	private RosterSettings.RosterGroup mSelectedGroup = null;
	/**
	 * Decided once in onCreate by which preselection argument is present, so the row layout stays
	 * fixed for the dialog's lifetime.
	 */
	private boolean mIsSingleChooseMode = false;
	private WorkerAdapter mWorkerAdapter;
	private GroupsAdapter mGroupAdapter;

	private OnRosterFragmentInteractionListener mListener;

	// UI components
	private TextView mTextGroup;
	private ImageView mImageDelete;
	private EditText mEditSearch;
	private ListView mListWorkers;
	private Button mButtonCancel;
	private Button mButtonDone;
	private boolean allowGroupSelection = false;

	/**
	 * Single-mode choice; it stays null until the user taps a worker or the preselected id is
	 * found.
	 */
	private CopyShiftFragment.WorkerItem mSelectedWorker;


	//--------------------------------------------------------------------------------------------
	//  Constructor Methods
	//--------------------------------------------------------------------------------------------

	public UserSelectionDialog() {
		// Required empty public constructor
	}

	/**
	 * Single-select factory; it sets no ALLOW_GROUPS_SELECTION flag, so no placeholder row
	 * appears. A null selectedWorker is serialised by Gson as "null", which reads back as null in
	 * onCreate.
	 */
	public static UserSelectionDialog newInstance(List<CopyShiftFragment.WorkerItem> workers,
	                               CopyShiftFragment.WorkerItem selectedWorker,
	                               Set<RosterSettings.RosterGroup> groups) {
		UserSelectionDialog fragment = new UserSelectionDialog();
		Bundle args = new Bundle();
		args.putString(ARG_WORKERS, new Gson().toJson(workers));
		args.putString(ARG_SELECTED_WORKER, new Gson().toJson(selectedWorker));
		args.putString(ARG_GROUPS, new Gson().toJson(groups));
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Multi-select factory; it always enables the placeholder row.
	 */
	public static UserSelectionDialog newInstance(List<CopyShiftFragment.WorkerItem> workers,
	                               Set<CopyShiftFragment.WorkerItem> selected,
	                               Set<RosterSettings.RosterGroup> groups) {
		UserSelectionDialog fragment = new UserSelectionDialog();
		Bundle args = new Bundle();
		args.putString(ARG_WORKERS, new Gson().toJson(workers));
		args.putString(ARG_SELECTED, new Gson().toJson(selected));
		args.putString(ARG_GROUPS, new Gson().toJson(groups));
		args.putBoolean(ALLOW_GROUPS_SELECTION , true);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			allowGroupSelection = getArguments().getBoolean(ALLOW_GROUPS_SELECTION);

			Gson gson = new Gson();
			mWorkersList = gson.fromJson(getArguments().getString(ARG_WORKERS) ,
					CopyShiftFragment.WorkerItem.LIST_TYPE);

			// If ARG_SELECTED is present, the dialog runs in multi mode; otherwise it falls back
			// to ARG_SELECTED_WORKER for single mode.
			String selectedArray = getArguments().getString(ARG_SELECTED);

			if(selectedArray != null) {

				mIsSingleChooseMode = false;

				Set<CopyShiftFragment.WorkerItem> selected = gson.fromJson(selectedArray,
						CopyShiftFragment.WorkerItem.SET_TYPE);

				// Preselected workers whose id is null or not in the worker list are dropped; only
				// the first matching list element is taken for each id.
				for (CopyShiftFragment.WorkerItem selectedWorker : selected){
					String workerId = selectedWorker.worker.id;
					if (workerId != null) {
						for (CopyShiftFragment.WorkerItem workerItem : mWorkersList){
							if (workerId.equals(workerItem.worker.id)){
								mSelected.add(workerItem);
								break;
							}
						}
					}	
				}
			} else {
				
				selectedArray = getArguments().getString(ARG_SELECTED_WORKER);

				if(selectedArray != null) {
					
					mIsSingleChooseMode = true;
					CopyShiftFragment.WorkerItem selectedWorker = gson.fromJson(selectedArray, CopyShiftFragment.WorkerItem.class);
					if(selectedWorker != null){
						for(CopyShiftFragment.WorkerItem worker : mWorkersList) {
							if (selectedWorker.worker.id.equals(worker.worker.id)){
								mSelectedWorker = worker;
								break;
							}
						}
					}
				}
			}
			Set<RosterSettings.RosterGroup> groups = gson.fromJson(getArguments().getString(ARG_GROUPS),
					RosterSettings.RosterGroup.SET_TYPE);

			// The added entry sets only a title, and the group filter treats a group with a null
			// id as matching every worker.
			RosterSettings.RosterGroup allSelection = new RosterSettings.RosterGroup();
			allSelection.title = getString(R.string.all_workers);
			mGroups.add(allSelection);

			// Gson returns null when the groups were serialised as null, leaving only the
			// all-workers entry.
			if(groups != null) {
				for (RosterSettings.RosterGroup group : groups) {
					mGroups.add(group);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_selection_dialog, container, false);

		// Views must be bound before handlers and text updates use them, and the adapters must
		// exist before updateListView attaches one.
		handleViews(v);
		setHandlers();
		createAdapters();
		updateGroupText();
		updateListView();
		getDialog().setTitle(R.string.select_workers);

		return v;
	}

	private void createAdapters() {
		mGroupAdapter = new GroupsAdapter(getActivity(), mGroups);
		mWorkerAdapter = new WorkerAdapter(getActivity(), mVisibleItems);
	}

	private void setHandlers() {
		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// In single mode an empty string is sent when nothing is chosen; in multi mode the whole
		// set is sent, including workers outside the current group or search.
		mButtonDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();

				if(mIsSingleChooseMode) {
					i.putExtra(ARG_SELECTED_WORKER, mSelectedWorker != null ? new Gson().toJson(mSelectedWorker) :"");
				} else {
					i.putExtra(ARG_SELECTED, new Gson().toJson(mSelected));
				}
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
				dismiss();
			}
		});

		// Clearing the group returns to the group list; updateGroupText also empties the search,
		// but selections are kept.
		mImageDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedGroup = null;
				updateGroupText();
				updateListView();
			}
		});

		// Position indexes mGroups while no group is chosen and mVisibleItems afterwards; for
		// example, tapping row 0 in the group list picks all workers.
		mListWorkers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mSelectedGroup == null) {
					// Group has to be selected first
					mSelectedGroup = mGroupAdapter.getItem(position);
					updateGroupText();
					updateListView();
				} else {
					if(mIsSingleChooseMode) {
						CopyShiftFragment.WorkerItem worker = mVisibleItems.get(position);
						mSelectedWorker = worker;
					} else {
						// Multi mode only comes from the factory that enables the placeholder, so
						// row 0 here is the select-all row.
						if (position == 0) {
							// Toggle all visible workers at once
							WorkerAdapter.ViewHolder holder = (WorkerAdapter.ViewHolder) view.getTag();
							boolean isChecked = !holder.listItem.isChecked();
							holder.listItem.setChecked(isChecked);
							// Starts at 1 to skip the placeholder. For example, visible
							// [placeholder, A, B] with A selected: checking the placeholder adds
							// B, and unchecking removes A and B. Workers hidden by the filter are
							// untouched.
							for (int i = 1; i < mVisibleItems.size(); i++) {
								CopyShiftFragment.WorkerItem worker = mVisibleItems.get(i);
								if (isChecked && !mSelected.contains(worker)) {
									mSelected.add(worker);
								} else if (!isChecked && mSelected.contains(worker)){
									mSelected.remove(worker);
								}
							}
						} else {
							// Select or deselect worker
							CopyShiftFragment.WorkerItem worker = mVisibleItems.get(position);
							if (mSelected.contains(worker)) {
								mSelected.remove(worker);
							} else {
								mSelected.add(worker);
							}
						}
					}
					// Redraws all rows, so the placeholder's derived check state follows
					// individual toggles.
					mWorkerAdapter.notifyDataSetChanged();
				}
			}
		});

		mEditSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit refilters; while no group is chosen, updateVisibleWorkers returns
				// without doing anything.
				updateVisibleWorkers();
			}
		});
	}

	private void updateListView() {
		if (mSelectedGroup == null) {
			mListWorkers.setAdapter(mGroupAdapter);
		} else {
			updateVisibleWorkers();
			mListWorkers.setAdapter(mWorkerAdapter);
		}
	}

	private void updateVisibleWorkers() {
		// Aggregate all the workers in the selected group which contains the given string
		// Show the aggregate set in the list view
		if (mSelectedGroup != null) {
			// Case-insensitive substring match on the name, lowercased with the default locale; an
			// empty search keeps every worker of the group.
			String searchString = mEditSearch.getText().toString();
			searchString = searchString.toLowerCase();

			List<CopyShiftFragment.WorkerItem> items = new ArrayList<>();
			if(allowGroupSelection){
				items.add(CopyShiftFragment.WorkerItem.getAllPlaceHolder());
			}

			for  (CopyShiftFragment.WorkerItem worker : mWorkersList){
				// A group without id stands for all workers
				if (mSelectedGroup.id == null || (worker.group != null && mSelectedGroup.id.equals(worker.group.id))) {
					String workerName = worker.worker.getName();
					String lowerName =  workerName.toLowerCase();
					if (lowerName.contains(searchString)) {
						items.add(worker);
					}
				}
			}
			mVisibleItems.clear();
			mVisibleItems.addAll(items);
			mWorkerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Setting the text to "" fires afterTextChanged, which is harmless because mSelectedGroup is
	 * already null.
	 */
	private void updateGroupText() {
		if (mSelectedGroup == null) {
			mTextGroup.setText(R.string.select_group);
			mImageDelete.setVisibility(View.GONE);
			mEditSearch.setEnabled(false);
			mEditSearch.setText("");
		} else {
			mTextGroup.setText(mSelectedGroup.title);
			mImageDelete.setVisibility(View.VISIBLE);
			mEditSearch.setEnabled(true);
		}
	}

	private void handleViews(View v) {
		mTextGroup = (TextView) v.findViewById(R.id.text_group);
		mImageDelete = (ImageView) v.findViewById(R.id.clear_group);
		mEditSearch = (EditText) v.findViewById(R.id.search);
		mListWorkers = (ListView) v.findViewById(R.id.list);
		mButtonCancel = (Button) v.findViewById(R.id.cancel);
		mButtonDone = (Button) v.findViewById(R.id.done);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Attaching to an activity that does not implement the listener fails immediately with
			// a ClassCastException.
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
	}

	//------------------------------------------------------------------------------------------------------
	//  Private classes
	//------------------------------------------------------------------------------------------------------

	private class WorkerAdapter extends ArrayAdapter<CopyShiftFragment.WorkerItem> {

		private LayoutInflater mInflater;

		public WorkerAdapter(Context context, List<CopyShiftFragment.WorkerItem> objects) {
			// Resource 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Single mode uses radio-style rows and multi mode uses checkbox rows; recycled
				// rows always match because the mode never changes after onCreate.
				if(mIsSingleChooseMode) {
					convertView = mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
				} else {
					convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
				}
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.build(position);
			return convertView;
		}

		private class ViewHolder {

			private final CheckedTextView listItem;

			public ViewHolder(View rootView) {
				listItem = (CheckedTextView) rootView.findViewById(android.R.id.text1);
				rootView.setTag(this);
			}

			public void build(int position) {
				// The placeholder row shows no text and is checked while every visible worker is
				// selected, also when a recycled worker row is reused for it.
				if(allowGroupSelection && position == 0) {
					listItem.setText("");
					// With only the placeholder visible (size 1), the row stays unchecked instead
					// of counting as an empty select-all.
					listItem.setChecked(mVisibleItems.size() > 1 && mSelected.containsAll(mVisibleItems.subList(1, mVisibleItems.size())));
				}else {
					CopyShiftFragment.WorkerItem item = mVisibleItems.get(position);
					listItem.setText(item.worker.getName());
					if(mIsSingleChooseMode) {
						// Only the row equal to mSelectedWorker is checked; the other rows are
						// unchecked explicitly so that recycled views do not keep a stale check.
						listItem.setChecked(mSelectedWorker != null && mSelectedWorker.equals(item));
					}else {
						listItem.setChecked(mSelected.contains(item));
					}
				}
			}
		}
	}


	private class GroupsAdapter extends ArrayAdapter<RosterSettings.RosterGroup> {

		private LayoutInflater mInflater;

		public GroupsAdapter(Context context, List<RosterSettings.RosterGroup> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
				holder = new ViewHolder(convertView);
			} else {
					holder = (ViewHolder) convertView.getTag();
			}
			holder.build(position);
			return convertView;
		}

		private class ViewHolder {
			private final CheckedTextView listItem;
			public ViewHolder(View rootView) {
				listItem = (CheckedTextView) rootView.findViewById(android.R.id.text1);
				rootView.setTag(this);
			}

			public void build(int position) {
				RosterSettings.RosterGroup item = mGroups.get(position);
				listItem.setText(item.title);
				// Removing the check mark makes the multiple-choice layout show group rows as
				// plain titles.
				listItem.setCheckMarkDrawable(null);
			}
		}
	}
}
