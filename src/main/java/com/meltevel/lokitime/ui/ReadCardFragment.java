/*
 * Registers an NFC card for one worker at a site. The activity hands a scanned Tag to
 * registerCard, which sends an add request when the worker has no card and an update request
 * otherwise. AddCardRequestListener answers both requests. The scanned number is kept in
 * card_number until the answer arrives, then copied into the worker info that goes back to the
 * workers list. The activity must implement OnFragmentInteractionListener, which supplies the
 * spice manager and the progress dialog; while the fragment is detached, no request is sent.
 */
package com.meltevel.lokitime.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.model.CardStatus;
import com.meltevel.lokitime.model.WorkersInfo;
import com.meltevel.lokitime.network.AddCardRequest;
import com.meltevel.lokitime.network.UpdateCardRequest;
import com.google.gson.Gson;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class ReadCardFragment extends Fragment {

	/**
	 * Taken from the listener when one is attached, so the dialog is the activity's own;
	 * cancelling it cancels every pending spice request.
	 */
	private LoadingProgressDialog progressDialog;
	private OnFragmentInteractionListener mListener;

	private String site_id;
	private WorkersInfo.WorkerInfo info;
	
	/**
	 * Hex form of the last scanned tag id, kept so the success callback can store it in info.
	 */
	private String card_number;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fragment the system made again through the empty constructor has them in its arguments.
		if (info == null && getArguments() != null) {
			site_id = getArguments().getString("site_id");
			info = new Gson().fromJson(getArguments().getString("info"), WorkersInfo.WorkerInfo.class);
		}

		// onAttach runs before onCreate, so the listener is normally set here; the new dialog
		// covers a fragment created with no listener attached.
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

	/**
	 * Also writes both values into the arguments, with info as Gson JSON, so a copy the system
	 * rebuilds through the empty constructor can restore them in onCreate.
	 */
	@SuppressLint("ValidFragment")
	public ReadCardFragment(String site_id, WorkersInfo.WorkerInfo info) {
		this.site_id = site_id;
		this.info = info;
		Bundle args = new Bundle();
		args.putString("site_id", site_id);
		args.putString("info", new Gson().toJson(info));
		setArguments(args);
	}
	/**
	 * Leaves site_id and info null; onCreate reads them from the arguments.
	 */
	public ReadCardFragment() {
		this.site_id = null;
		this.info = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_read_card,
				container, false);

		return rootView;
	}

	public void registerCard(Tag tag) {
		// The tag id bytes become a string through Utils.byte2HexString; this string is the number
		// sent to the server.
		card_number = Utils.byte2HexString(tag.getId());
		if (mListener != null) {
			// a worker without a card gets one added, otherwise the existing card is replaced
			if (info.card_number == null) {
				AddCardRequest request = new AddCardRequest(site_id, info.id, card_number);
				mListener.getSpiceManager().execute(request,
						new AddCardRequestListener());
			} else {
				UpdateCardRequest request = new UpdateCardRequest(site_id, info.id, card_number);
				mListener.getSpiceManager().execute(request,
						new AddCardRequestListener());				
			}
			// Shown only after a request was queued; both listener callbacks hide it again.
			progressDialog.showProgressDialog();
		}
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

	/**
	 * Serves both the add and the update request, since both answer with a CardStatus.
	 */
	public final class AddCardRequestListener implements
	RequestListener<CardStatus> {

		@Override
		public void onRequestFailure(SpiceException e) {
			progressDialog.hideProgressDialog();
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onRequestSuccess(final CardStatus cardStatus) {
			progressDialog.hideProgressDialog();

			if (cardStatus.isSuccess()) {
				if (mListener != null) {
					// info is changed locally only when the server reports success, so the workers
					// list gets the new card without loading it again.
					info.card_number = card_number;
					mListener.goBackToWorkersList(info);
				}
			} else {
				Toast.makeText(getActivity(), cardStatus.message,
						Toast.LENGTH_LONG).show();
			}

		}

	}
}
