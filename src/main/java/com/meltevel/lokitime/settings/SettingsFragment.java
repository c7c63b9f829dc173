/*
 * Builds the settings screen from one inflated layout, binding each switch to a boolean preference
 * and each clickable row to a navigation call on the hosting activity. All preference reads and
 * writes go through the listener's getSettings(), so the host owns the storage and the fragment
 * keeps no copy of the values. Each edit is committed synchronously as its switch flips. The
 * listener is set in onAttach and cleared in onDetach, and every handler checks it first, so taps
 * after detaching are ignored. The two checkout switches are coupled so that turning both off is
 * undone at once.
 */
package com.meltevel.lokitime.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.R;

public class SettingsFragment extends Fragment {

	/**
	 * Host activity cast in onAttach. It is null before attach and after detach, and the is...()
	 * readers below return false whenever it is null, whatever their default.
	 */
	private OnSettingsFragmentInteractionListener mListener;

	private LinearLayout mLChangeSite;
	private LinearLayout mLLogout;
	private LinearLayout mLHoliday;

	private LinearLayout mLSetPin;

	private Switch mPinSwitch;

	private Switch mTagSwitch;

	private Switch mCheckoutSwitch;
	private Switch mCheckoutExtraSwitch;

	private Switch mLunchSwitch;
	private Switch mMorningSwitch;
	private Switch mEveningSwitch;

	private Switch mBusinessSwitch;
	private Switch mPersonalSwitch;
	private Switch mSickSwitch;

	public SettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container,
				false);
		handleViews(rootView);
		return rootView;
	}

	/**
	 * Pin and tag default to off when the key is absent; the checkout, break, business-trip,
	 * personal-time and sick-leave readers below default to on.
	 */
	private boolean isPinSettingOn() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_PIN_SETTINGS,
						false);
	}

	private boolean isTagSettingOn() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_TAG_SETTINGS, false);
	}
	
	private boolean isCheckoutEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_CHECKOUT_SETTINGS, true);
	}

	private boolean isCheckoutExtraEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_CHECKOUT_EXTRA_SETTINGS, true);
	}
	
	private boolean isMorningBreakEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_MORNING_SETTINGS, true);
	}
	
	private boolean isLunchBreakEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_LUNCH_SETTINGS, true);
	}
	
	private boolean isEveningBreakEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_EVENING_SETTINGS, true);
	}
	
	private boolean isBusinessTripEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_BUSINESS_TRIP_SETTINGS, true);
	}
	
	private boolean isPersonalTimeEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_PERSONAL_TIME_SETTINGS, true);
	}
	
	private boolean isSickLeaveEnable() {
		return mListener != null
				&& mListener.getSettings().getBoolean(Constants.PREF_SICK_LEAVE_SETTINGS, true);
	}
	
	/**
	 * Each switch gets its stored state through setChecked before its listener is attached, so
	 * filling the screen does not write the same values back to the preferences.
	 */
	private void handleViews(View rootView) {
		mLChangeSite = (LinearLayout) rootView
				.findViewById(R.id.action_change_office);
		// These rows only forward to the listener; what changing office, logging out or opening
		// holidays does is decided by the host.
		mLChangeSite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.toChangeOffice();
				}
			}
		});
		mLLogout = (LinearLayout) rootView.findViewById(R.id.action_logout);
		mLLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.toLogoutClick();
				}
			}
		});
		
		mLHoliday = (LinearLayout) rootView.findViewById(R.id.action_holiday);
		mLHoliday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.toHolidayClick();
				}
			}
		});

		mPinSwitch = (Switch) rootView.findViewById(R.id.pin_switch);
		mPinSwitch.setChecked(isPinSettingOn());
		mPinSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_PIN_SETTINGS, isChecked)
							.commit();
				}
			}
		});

		// The pin dialog opens only while the pin preference is on. isPinSettingOn also checks for
		// a null listener, so mListener is not null at the call.
		mLSetPin = (LinearLayout) rootView.findViewById(R.id.action_setpin);
		mLSetPin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPinSettingOn()) {
					mListener.showPinDialog();
				}
			}
		});
		
		mTagSwitch = (Switch) rootView.findViewById(R.id.tag_switch);
		mTagSwitch.setChecked(isTagSettingOn());
		mTagSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_TAG_SETTINGS, isChecked)
							.commit();
				}
			}
		});
		
		// mCheckoutExtraSwitch is assigned a few lines later, but this handler only runs after a
		// user toggle, by which time both fields are set.
		mCheckoutSwitch = (Switch) rootView.findViewById(R.id.check_out_switch);
		mCheckoutSwitch.setChecked(isCheckoutEnable());
		mCheckoutSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_CHECKOUT_SETTINGS, isChecked)
							.commit();
					// Keeps at least one checkout option on. Switching this off while the extra
					// option is already off turns the extra switch back on, and that setChecked
					// fires the extra switch's own handler, which commits true for its key.
					// Example: checkout on, extra off, user turns checkout off, giving stored
					// checkout false and extra true.
					if (!isChecked && !isCheckoutExtraEnable()) {
						mCheckoutExtraSwitch.setChecked(true);
					}
				}
			}
		});
		mCheckoutExtraSwitch = (Switch) rootView.findViewById(R.id.check_out_extra_switch);
		mCheckoutExtraSwitch.setChecked(isCheckoutExtraEnable());
		mCheckoutExtraSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_CHECKOUT_EXTRA_SETTINGS, isChecked)
							.commit();
					// Mirror of the rule above. By this point the extra preference is committed as
					// false, and if checkout is also off, the checkout switch is forced on and
					// persists true through its handler. The forced value is true, so the other
					// handler's guard does not fire again and the two cannot loop.
					if (!isChecked && !isCheckoutEnable()) {
						mCheckoutSwitch.setChecked(true);
					}
				}
			}
		});
		
		mMorningSwitch = (Switch) rootView.findViewById(R.id.morning_coffee_switch);
		mMorningSwitch.setChecked(isMorningBreakEnable());
		mMorningSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_MORNING_SETTINGS, isChecked)
							.commit();
				}
			}
		});
		mLunchSwitch = (Switch) rootView.findViewById(R.id.lunch_switch);
		mLunchSwitch.setChecked(isLunchBreakEnable());
		mLunchSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_LUNCH_SETTINGS, isChecked)
							.commit();
				}
			}
		});
		mEveningSwitch = (Switch) rootView.findViewById(R.id.evening_coffee_switch);
		mEveningSwitch.setChecked(isEveningBreakEnable());
		mEveningSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_EVENING_SETTINGS, isChecked)
							.commit();
				}
			}
		});
		
		mBusinessSwitch = (Switch) rootView.findViewById(R.id.business_trip_switch);
		mBusinessSwitch.setChecked(isBusinessTripEnable());
		mBusinessSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_BUSINESS_TRIP_SETTINGS, isChecked)
							.commit();
				}
			}
		});
		mPersonalSwitch = (Switch) rootView.findViewById(R.id.personal_time_switch);
		mPersonalSwitch.setChecked(isPersonalTimeEnable());
		mPersonalSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_PERSONAL_TIME_SETTINGS, isChecked)
							.commit();
				}
			}
		});
		mSickSwitch = (Switch) rootView.findViewById(R.id.sick_leave_switch);
		mSickSwitch.setChecked(isSickLeaveEnable());
		mSickSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (mListener != null) {
					mListener.getSettings().edit()
							.putBoolean(Constants.PREF_SICK_LEAVE_SETTINGS, isChecked)
							.commit();
				}
			}
		});
	}
	
	/**
	 * The host must implement OnSettingsFragmentInteractionListener; any other activity gets a
	 * ClassCastException naming it.
	 */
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
	 * Sets the activity title each time the fragment resumes, including after returning from
	 * another screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mListener != null) {
			mListener.setTitle(R.string.title_activity_settings);
		}
	}
}
