/*
 * Shows the workers of one site with their card numbers and opens the card reader for a tapped
 * worker. The site and user ids come from the arguments set by newInstance, and the site title
 * comes from the JSON that SitesFragment saved in preferences. The instance is retained across
 * activity re-creation, so mWorkers, the adapter and isDataRequesting survive while onCreateView
 * rebuilds the views and fetches the workers again with a WorkersInfoRequest. The list's scroll
 * state is handed to the listener in onSaveInstanceState, read back under TAG when the view is
 * rebuilt, and applied when the next response arrives.
 */
package com.meltevel.lokitime.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.model.Sites;
import com.meltevel.lokitime.model.WorkersInfo;
import com.meltevel.lokitime.network.WorkersInfoRequest;
import com.google.gson.Gson;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class WorkersListFragment extends Fragment {

	private static final String TAG = "WorkersListFrgment";

	private static final String LIST_STATE = "WorkersListFrgment.workers_list";

	/**
	 * Starts empty and is replaced, not modified, by each response; a failed or unsuccessful
	 * response puts in a new empty list.
	 */
	private WorkersInfo.WorkerInfo.List mWorkers = new WorkersInfo.WorkerInfo.List();
	/**
	 * True from sending a request until either callback runs, so handleViews can show the progress
	 * bar on a rebuilt view while a request is still pending.
	 */
	private boolean isDataRequesting = false;
	private ProgressBar mProgress;
	private ListView mList;
	private TextView textSiteName;

	private WorkersListAdapter mAdapter;

	private static final String ARG_SITE_ID = "site_id";
	private static final String ARG_USER_ID = "user_id";

	private String mSiteId;
	private String mUserId;
	private Sites.Site mSite = null;
	
	/**
	 * Scroll state waiting to be applied; it is cleared after its one use in onRequestSuccess.
	 */
	private Parcelable listState = null;

	private OnFragmentInteractionListener mListener;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param site_id
	 *            id of the Site.
	 * @return A new instance of fragment WorkersListFragment.
	 */
	public static WorkersListFragment newInstance(String site_id, String user_id) {
		WorkersListFragment fragment = new WorkersListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SITE_ID, site_id);
		args.putString(ARG_USER_ID, user_id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only redraws the rows from the current mWorkers; the info argument is not read.
	 */
	public void updateWorkerInfo(WorkersInfo.WorkerInfo info) {
		mAdapter.notifyDataSetChanged();
	}
	
	public WorkersListFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance does not get onCreate again when the activity is re-created, so the
		// arguments and mSite read below are kept from the first call.
		setRetainInstance(true);
		
		if (getArguments() != null) {
			mSiteId = getArguments().getString(ARG_SITE_ID);
			mUserId = getArguments().getString(ARG_USER_ID);

			// mListener is set by onAttach, which runs first; without a listener mSite stays null
			// and no site title is shown.
			if (mListener != null) {
	            String json = mListener.getSettings().getString(Constants.PREF_SITE, null);
	    		if (json != null) {
	    			Gson gson = new Gson();
	    			mSite = gson.fromJson(json, Sites.Site.class);
	    		}
            }
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_workers_list,
				container, false);

		// get Saved Instance
		Bundle savedState = null;
		if (mListener != null) {
			// Asks the listener for the state stored under TAG by onSaveInstanceState, which is
			// where the list's scroll state is kept.
			savedState = mListener.getSavedInstance(TAG);
		}
		if (savedState != null) {
			listState = savedState.getParcelable(LIST_STATE);
		}
		
		handleViews(rootView);

		updateData();

		return rootView;
	}

	public void updateData() {
		// The retained adapter is reused and bound to the newly created ListView, unless it was
		// made for an earlier activity.
		if (mAdapter == null || mAdapter.context != getActivity()) {
			mAdapter = new WorkersListAdapter(getActivity());
		}
		// The ListView is new on each view creation, so the adapter has to be set again even when
		// the same adapter is reused.
		mList.setAdapter(mAdapter);

		if (mListener != null) {
			WorkersInfoRequest request = new WorkersInfoRequest(mSiteId);
			mListener.getSpiceManager().execute(request,
					new WorkersInfoRequestListener());
			// Set only when a request was actually sent, so the progress bar is never left showing
			// for a request that was not made.
			isDataRequesting = true;

			if (mProgress != null) {
				mProgress.setVisibility(View.VISIBLE);
			}
		}

		if (mSite != null && mSite.title != null) {
			textSiteName.setText(mSite.title);
		}
	}

	private class WorkersListAdapter extends BaseAdapter {
		private final Context context;

		private class ViewsHolder {
			public TextView name;
			public TextView card_number;
		}

		public WorkersListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mWorkers != null ? mWorkers.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			Object result = null;

			if (mWorkers != null && mWorkers.size() > position) {
				result = mWorkers.get(position);
			}

			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewsHolder vh;
			// A new row is inflated only when convertView is null; its ViewsHolder is stored in
			// the row tag so recycled rows skip the findViewById calls.
			if (row == null) {
				row = LayoutInflater.from(context).inflate(
						R.layout.worker_info, parent, false);
				vh = new ViewsHolder();
				vh.name = (TextView) row.findViewById(R.id.name);
				vh.card_number = (TextView) row.findViewById(R.id.card_number);
				row.setTag(vh);
			} else {
				vh = (ViewsHolder) row.getTag();
			}

			final WorkersInfo.WorkerInfo info = mWorkers.get(position);
			vh.name.setText(WorkersInfo.WorkerInfo.getName(info.first_name,
					info.last_name));
			// A worker with no card shows the add_card_description text; that branch also replaces
			// the old number on a recycled row.
			if (info.card_number != null) {
				vh.card_number.setText(info.card_number);
			} else {
				vh.card_number.setText(R.string.add_card_description);

			}

			// A new click listener is set on each bind, so a recycled row opens the worker it now
			// shows and not the one it showed before.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// replacing an existing card requires password verification
					mListener.gotoReadCard(mSiteId, info,
							info.card_number != null);
				}
			});

			return row;
		}

	}

	private void showFailedToast(String message) {
		String toast = getActivity().getResources().getString(
				R.string.toast_workers_info_failed, message);
		Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
	}

	private void handleViews(View rootView) {
		mList = (ListView) rootView.findViewById(R.id.list_workers);

		mProgress = (ProgressBar) rootView.findViewById(R.id.progress);

		if (isDataRequesting) {
			mProgress.setVisibility(View.VISIBLE);
		}

		textSiteName = (TextView) rootView.findViewById(R.id.text_name);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list's scroll state goes into outState, and the same Bundle is handed to the
		// listener so onCreateView can read it when the retained fragment gets a new view.
		outState.putParcelable(LIST_STATE, mList.onSaveInstanceState());
		
		if (mListener != null) {
			mListener.setSavedInstance(TAG, outState);
		} 
	}

	public final class WorkersInfoRequestListener implements
			RequestListener<WorkersInfo> {

		@Override
		public void onRequestFailure(SpiceException e) {
			isDataRequesting = false;
			
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			
			// The old list is replaced with an empty one, so stale workers are not shown after a
			// failure.
			mWorkers = new WorkersInfo.WorkerInfo.List();
			mAdapter.notifyDataSetChanged();

			showFailedToast(e.getMessage());
		}

		@Override
		public void onRequestSuccess(final WorkersInfo workersInfo) {
			isDataRequesting = false;

			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}

			// A null response, an unsuccessful status or a null workers list each empty the list;
			// the failure message is shown only when a response object exists.
			if (workersInfo != null && workersInfo.isSuccess()
					&& workersInfo.workers != null) {
				mWorkers = workersInfo.workers;
			} else {
				if (workersInfo != null) {
					showFailedToast(workersInfo.message);
				}
				mWorkers = new WorkersInfo.WorkerInfo.List();
			}

			// restore the scroll position saved before the view was recreated
			if (listState != null && mList != null) {
				// Cleared once used, so later refreshes keep the current scroll position instead
				// of jumping back to the saved one.
				mList.onRestoreInstanceState(listState);
				listState = null;
			}

			mAdapter.notifyDataSetChanged();

		}

	}

}
