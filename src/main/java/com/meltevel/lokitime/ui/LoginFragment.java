/*
 * Signs the user in with email and password and stores the results for the host activity.
 * tryToSign validates the fields and sends a LoginRequest, carrying the listener's registration
 * and device ids, through the listener's SpiceManager while a progress dialog is shown. Cancelling
 * that dialog cancels all pending requests. LoginRequestListener receives the reply: on a success
 * status it saves the user id, pin, an auto-checkout flag, the email and a hash of the password to
 * the listener's preferences, then hands the user id and hash to onLoggedIn. On any other status
 * it shows the server's message.
 */
package com.meltevel.lokitime.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.model.LoginInfo;
import com.meltevel.lokitime.network.LoginRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class LoginFragment extends Fragment {

	private OnFragmentInteractionListener mListener;

	private EditText editEmail;
	private EditText editPassword;
	private Button buttonSign;

	/**
	 * Kept in fields because the response arrives later in LoginRequestListener, which reads them
	 * to store the email and hash the password.
	 */
	private String email;
	private String password;

	private LoadingProgressDialog progressDialog;

	public LoginFragment() {
		
	}

	/**
	 * onAttach runs before onCreate, so mListener is normally set here and the host's dialog is
	 * reused; the fallback creates a dialog of its own.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mListener != null) {
			progressDialog = mListener.getProgressDialog();
		} else {
			progressDialog = new LoadingProgressDialog(getActivity());
		} 
		progressDialog
				.setOnCancelListener(new LoadingProgressDialog.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mListener != null) {
							mListener.getSpiceManager().cancelAllRequests();
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container,
				false);
		handleViews(rootView);
		loadLoginData();
		return rootView;
	}

	private void handleViews(View rootView) {
		editEmail = (EditText) rootView.findViewById(R.id.edit_email);
		editPassword = (EditText) rootView.findViewById(R.id.edit_password);
		buttonSign = (Button) rootView.findViewById(R.id.button_sign);
		buttonSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tryToSign();
			}
		});

	}
	/**
	 * Both fields are trimmed first, so whitespace-only input counts as empty and only triggers
	 * the toast. With no listener, nothing is sent and the dialog stays hidden.
	 */
	private void tryToSign() {
		email = editEmail.getText().toString().trim();
		password = editPassword.getText().toString().trim();
		if (email.length() == 0 || password.length() == 0) {
			Toast.makeText(getActivity(), R.string.error_enter_login_data, Toast.LENGTH_LONG).show();

		} else {
			if (mListener != null) {
				LoginRequest request = new LoginRequest(email, password,
						mListener.getRegistrationId(), mListener.getDeviceID());
				mListener.getSpiceManager().execute(request,
						new LoginRequestListener());
				progressDialog.showProgressDialog();
			}
		}
	}
	
	private void saveUserId(LoginInfo loginInfo) {
		if (mListener != null) {
			SharedPreferences settings = mListener.getSettings();
			SharedPreferences.Editor ed = settings.edit();
			ed.putString(Constants.PREF_USER_ID, loginInfo.user_id);
			ed.putString(Constants.PREF_BUSINESS_PIN, loginInfo.pin);
			ed.commit();
		}
	}
	
	/**
	 * Set to true on every successful login; nothing in this fragment clears it.
	 */
	private void saveAutoCheckout() {
		if (mListener != null) {
			SharedPreferences settings = mListener.getSettings();
			SharedPreferences.Editor ed = settings.edit();
			ed.putBoolean(Constants.PREF_HAS_AUTO_CHECK, true);
			ed.commit();
		}
	}

	/**
	 * The caller passes the already hashed value as password, not the typed text.
	 */
	private void saveLoginData(String email, String password) {
		if (mListener != null) {
			SharedPreferences settings = mListener.getSettings();
			SharedPreferences.Editor ed = settings.edit();
			ed.putString(Constants.PREF_EMAIL, email);
			// only a salted hash of the password is kept
			ed.putString(Constants.PREF_PASSWORD, password);
			ed.commit();
		}
	}

	/**
	 * Only the email is pre-filled, and it is empty when none was saved; the password field always
	 * starts blank.
	 */
	private void loadLoginData() {
		if (mListener != null) {
			SharedPreferences settings = mListener.getSettings();
			editEmail.setText(settings.getString(Constants.PREF_EMAIL, ""));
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

	public final class LoginRequestListener implements
			RequestListener<LoginInfo> {

		@Override
		public void onRequestFailure(SpiceException e) {
			progressDialog.hideProgressDialog();
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onRequestSuccess(LoginInfo loginInfo) {
			progressDialog.hideProgressDialog();
			// The constant is the receiver of equals, so a null status takes the else branch
			// rather than throwing.
			if (Constants.STATUS_SUCCESS.equals(loginInfo.status)) {
				String toastMessage = getActivity().getResources()
						.getString(R.string.toast_login_success,
								loginInfo.user_name);
				Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG)
						.show();
				saveUserId(loginInfo);
				saveAutoCheckout();
				// kept only once the server has accepted the password
				String storedPassword = Utils.hashPassword(password);
				saveLoginData(email, storedPassword);
				if (mListener != null) {
					mListener.forceHideKeyboard();
					// The same hash that was just stored is passed on, so the host sees exactly
					// what the preferences hold.
					mListener.onLoggedIn(loginInfo.user_id, storedPassword);
				}
			} else {
				Toast.makeText(getActivity(), loginInfo.message,
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
