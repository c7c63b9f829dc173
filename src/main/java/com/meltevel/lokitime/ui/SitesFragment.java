/*
 * Lists the sites of the logged-in user and lets the user pick one or log out. When the view is
 * created, handleViews wires the logout icon and the list, then loadData sends a SitesRequest for
 * the user id taken from the listener. SitesRequestListener stores the returned sites in the sites
 * field and binds a new SitesAdapter. Tapping a site saves its id, its break flag and its full
 * JSON to the listener's preferences, then asks the listener to open that site. The adapter keeps
 * no list of its own; it reads the fragment's sites field, so it shows whatever the last
 * successful response set.
 */
package com.meltevel.lokitime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.model.Sites;
import com.meltevel.lokitime.network.SitesRequest;
import com.google.gson.Gson;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

public class SitesFragment extends Fragment {

	private static final String TAG = "SitesFragment";

	private OnFragmentInteractionListener mListener;
	private LoadingProgressDialog progressDialog;

	private ImageView imageLogout;
	private ListView listSites;
	private SitesAdapter adapter;

	/**
	 * Filled only by a successful SitesRequest and null until then, which the adapter treats as an
	 * empty list.
	 */
	private ArrayList<Sites.Site> sites;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onAttach has already set mListener in the normal lifecycle, so the activity's dialog is
		// used; cancelling it cancels all spice requests.
		if (mListener != null) {
			progressDialog = mListener.getProgressDialog();
		} else {
			progressDialog = new LoadingProgressDialog(getActivity());
		}
		progressDialog.setOnCancelListener(new LoadingProgressDialog.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.getSpiceManager().cancelAllRequests();
				}
			}
		});
	}

	public SitesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sites, container,
				false);

		handleViews(rootView);
		// Runs on every view creation, so each return to this screen fetches the sites again.
		loadData();

		return rootView;
	}

	private void handleViews(View rootView) {
		imageLogout = (ImageView) rootView.findViewById(R.id.image_logout);
		imageLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryToLogout();
			}
		});

		listSites = (ListView) rootView.findViewById(R.id.list_sites);
	}

	/**
	 * Asks for confirmation first; only the positive button calls onLogout, and both buttons
	 * dismiss the dialog.
	 */
	private void tryToLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.title_signout);
		builder.setMessage(R.string.message_signout);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mListener != null) {
					mListener.onLogout();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * With no listener attached, nothing is sent and no progress dialog appears.
	 */
	private void loadData() {

		String user_id = getUserId();

		SitesRequest request = new SitesRequest(user_id);
		if (mListener != null) {
			mListener.getSpiceManager().execute(request, new SitesRequestListener());
			progressDialog.showProgressDialog();
		}
	}

	/**
	 * Returns an empty string rather than null when detached, so the SitesRequest always gets a
	 * non-null id.
	 */
	private String getUserId() {
		String user_id = "";

		if (mListener != null) {
			Log.d(TAG, "user_id: " + mListener.getLoginUserId());
			user_id = mListener.getLoginUserId();
		}

		return user_id;
	}
	
	/**
	 * A new adapter is made on each successful load and bound to the list, together with the tap
	 * handler.
	 */
	private void updateListView() {
	
		adapter = new SitesAdapter(getActivity());
		listSites.setAdapter(adapter);
		listSites.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns null for an index past the list, and the instanceof check skips
				// that case.
				Object o = adapter.getItem(position);
				Sites.Site site = null;
				if (o instanceof Sites.Site) {
					site = (Sites.Site)o;
					
	                if (mListener != null) {
	                    saveSite(site);
                    	// The break flag is true for any non-null isBreak other than 0: a value of
                    	// 1 or 2 gives true, while 0 or null gives false. saveSite computes the
                    	// same value.
                    	mListener.gotoSite(site.id, site.isBreak != null && !site.isBreak.equals(Integer.valueOf(0)));
	                }
				}
				
			}
		});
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

	private void saveSite(Sites.Site site) {
		if (mListener != null) {
			// Stores the site id, the break flag and the whole site as Gson JSON;
			// WorkersListFragment reads the JSON back under PREF_SITE. commit writes
			// synchronously, so the values are stored before gotoSite runs.
			SharedPreferences settings = mListener.getSettings();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.PREF_SITE_ID, site.id);
			editor.putBoolean(Constants.PREF_SITE_BREAKS, site.isBreak != null && !site.isBreak.equals(Integer.valueOf(0)));
			
			Gson gson = new Gson();
			String json = gson.toJson(site, Sites.Site.class);
			editor.putString(Constants.PREF_SITE, json);
			editor.commit();
		}
	}

	public final class SitesRequestListener implements
	RequestListener<Sites> {

		@Override
		public void onRequestFailure(SpiceException e) {
			progressDialog.hideProgressDialog();
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onRequestSuccess(final Sites sitesObj) {
			progressDialog.hideProgressDialog();

			// Only a status equal to STATUS_SUCCESS replaces the list; otherwise the server
			// message is shown and the old list stays.
			if (Constants.STATUS_SUCCESS.equals(sitesObj.status)) {
				sites = sitesObj.sites;
				updateListView();

			} else {
				Toast.makeText(getActivity(), sitesObj.message,
						Toast.LENGTH_LONG).show();
			}

		}
	}
	
	/**
	 * Binds each site to a row from sites_item and reuses recycled rows through SitesHolder.
	 */
	private class SitesAdapter extends BaseAdapter {

		Context context;
		private int colorYellow;
		private int colorBlack;
		private String countTemplate;
		
	    public SitesAdapter(Context context) {
	        this.context = context;
	        // count_template is used as a String.format pattern, with the site's worker_count as
	        // its one argument.
	        countTemplate = context.getResources().getString(R.string.count_template);
	        colorBlack = context.getResources().getColor(R.color.sites_1);
	        colorYellow = context.getResources().getColor(R.color.sites_0);
	    }

		@Override
		public int getCount() {
			return sites == null ? 0 : sites.size();
		}

		@Override
		public Object getItem(int position) {
			return (sites != null && position < sites.size()) ? sites.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (sites == null) {
				return null;
			}

			View row = convertView;
			SitesHolder holder;
			
	        if (row == null) {
	            // The context is cast to Activity to get its inflater, so the adapter has to be
	            // built with an activity, as updateListView does.
	            row = ((Activity)context).getLayoutInflater().inflate(R.layout.sites_item, parent, false);
	            holder = new SitesHolder();
	            holder.name = (TextView)row.findViewById(R.id.name);
	            holder.count = (TextView)row.findViewById(R.id.count);
	            holder.row = row.findViewById(R.id.row);
	            row.setTag(holder);
	        } else {
	            holder = (SitesHolder)row.getTag();
	        }

	        Sites.Site site = sites.get(position);
	        holder.name.setText(site.title);
	        holder.count.setText(String.format(countTemplate, site.worker_count));
	        
	        // alternate row colours
	        if ((position%2) == 0) {
		        // Even positions (0, 2, 4) get the sites_0 colour and odd positions get sites_1.
		        // Both branches set a colour because a recycled row keeps its old background.
		        holder.row.setBackgroundColor(colorYellow);
	        } else {
		        holder.row.setBackgroundColor(colorBlack);	        	
	        }

	        return row;
		}
		

	    private class SitesHolder
	    {
	        public TextView name;
	        public TextView count;
	        public View row;
	    }

	}
}
