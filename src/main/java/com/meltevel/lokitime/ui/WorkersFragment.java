/*
 * Shows the current site's workers as a grid of buttons whose colour and label follow each
 * worker's attendance state, and turns a tap, an NFC card read or a long press into the next
 * attendance action for that worker. A tap or card first passes the PIN or card-only settings,
 * then proceedCheckin picks one action: check in, end whichever break or leave is running, or open
 * the worker's detail. Server calls that change attendance go through a FIFO queue that runs one
 * request at a time: EventRequestListener's constructor sets inLoop, and each callback calls
 * nextRequest to start the next item. A Handler loop redraws the grid every second, so running
 * durations advance, and restarts a stalled queue. The host activity, held in mListener between
 * onAttach and onDetach, supplies the site, user, network manager, camera helper and settings.
 */
package com.meltevel.lokitime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.MainActivity;
import com.meltevel.lokitime.OnFragmentInteractionListener;
import com.meltevel.lokitime.R;
import com.meltevel.lokitime.SharedData;
import com.meltevel.lokitime.db.model.Attendance;
import com.meltevel.lokitime.helpers.CameraHelper;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.helpers.Utils;
import com.meltevel.lokitime.model.CardAction;
import com.meltevel.lokitime.model.Detail;
import com.meltevel.lokitime.model.EventStatus;
import com.meltevel.lokitime.model.Roster;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.model.Workers;
import com.meltevel.lokitime.network.DetailRequest;
import com.meltevel.lokitime.network.UpdateCheckinRequest;
import com.meltevel.lokitime.network.WorkersRequest;
import com.meltevel.lokitime.pin.OnPinSetListener;
import com.meltevel.lokitime.pin.PinDialog;
import com.meltevel.lokitime.roster.RosterActivity;
import android.util.Log;
import com.meltevel.lokitime.widgets.CustomSurfaceView;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;

import retrofit.mime.TypedFile;

public class WorkersFragment extends Fragment {
	private static final String TAG = "WorkersFragment";
	/**
	 * The host activity cast in onAttach and cleared in onDetach; most callers check it for null
	 * because callbacks can arrive while the fragment is detached.
	 */
	private OnFragmentInteractionListener mListener;
	private GridView gridWorkers;
	private ImageView imageSettings;
	private ImageView imageList;
	private WorkersAdapter adapter;
	private RelativeLayout rlogo;
	private CustomSurfaceView sv;
	private ProgressBar progress;
	/**
	 * True while the long-press time picker is open; the grid's item click listener ignores taps
	 * while it is set, so a check-in cannot start under the picker.
	 */
	private boolean isTimeDialog = false;
	/**
	 * Read from the site in onCreateView; when false, getView skips the on-break and on-leave
	 * colours, so such workers show the checked-in button.
	 */
	private boolean isBreak = true;
	/**
	 * Holds the grid's scroll state, captured before each network reload and reapplied in
	 * updateListView after the new adapter is set.
	 */
	private Bundle savedState = null;
	/**
	 * Set when an EventRequestListener is built and cleared when nextRequest finds nothing to run;
	 * while set, executeRequest does nothing, so only one queued request is in flight at a time.
	 */
	private boolean inLoop = false;
	/**
	 * Shared with the host through getWorkerQueue when a listener is attached in onCreate,
	 * otherwise a queue local to this fragment.
	 */
	private ConcurrentLinkedQueue<MainActivity.WorkerRequestItem> queue;
	/**
	 * The PIN dialog shown most recently; dismissPinDialog clears it only if it still points at
	 * the dialog being dismissed.
	 */
	public PinDialog dlg = null;

	/**
	 * Refresh period of the update loop, in milliseconds.
	 */
	private static final int UPDATE_TIME = 1000;
	private GestureDetector mGestures;
	private SharedData sharedData;
	private final Handler handler = new Handler();
	/**
	 * Set by stopUpdateThread so a run that is already executing does not post itself again.
	 */
	private boolean stopped = false;
	
	private CameraHelper cameraHelper;

	// Time picker that applies the selected time only on the positive button
	public static class IBSTimePickerDialog extends TimePickerDialog {
		public IBSTimePickerDialog(Context context, OnTimeSetListener callBack,
				int hour, int minute, boolean is24HourView) {
			super(context, callBack, hour, minute, is24HourView);
		}

		public IBSTimePickerDialog(Context context, int theme,
				OnTimeSetListener callBack, int hour, int minute,
				boolean is24HourView) {
			super(context, theme, callBack, hour, minute, is24HourView);
		}

		/**
		 * Overridden without calling super, so the superclass's stop handling is skipped and the
		 * chosen time reaches the listener only through the positive button in onClick.
		 */
		@Override
		protected void onStop() {
			// do nothing
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any other button is ignored here; selectTime gives the negative button its own
			// listener.
			if (which == DialogInterface.BUTTON_POSITIVE)
				super.onClick(dialog, which);
		}
	}

	/**
	 * Receives epoch milliseconds with the picked hour and minute applied.
	 */
	public interface OnDateTimeChangeListener {
		public void onDateTimeChange(long datetime);
	}	
	
	/**
	 * Only HOUR_OF_DAY and MINUTE are replaced, so date, seconds and milliseconds of dateTime
	 * carry through; for example a start at 08:15:30 with 07:50 picked yields the same day at
	 * 07:50:30.
	 */
	private void selectTime(long dateTime,
			final OnDateTimeChangeListener listener) {
		// Hour and minute are read from and written to TimeHelper's calendar, in the device's
		// zone.
		final Calendar calendar = TimeHelper.getCalendar();

		calendar.setTimeInMillis(dateTime);
		
		IBSTimePickerDialog dlg = new IBSTimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);

						if (listener != null)
							listener.onDateTimeChange(calendar.getTimeInMillis());
					}
				}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), DateFormat
						.is24HourFormat(getActivity()));
		
		// Replaces the default negative button so that cancelling also clears isTimeDialog and
		// taps on the grid work again.
		dlg.setButton(TimePickerDialog.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							dialog.dismiss();
							isTimeDialog = false;
						}
					}
				});

		// Covers every other way the dialog closes, such as back or a tap outside; without it
		// isTimeDialog could stay true and block all grid taps.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isTimeDialog = false;
			}
		});

		dlg.setTitle(R.string.title_select_time);
		dlg.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onAttach has already run at this point, so mListener and the host queue are available
		// here when the fragment is attached.
		super.onCreate(savedInstanceState);

		this.sharedData = SharedData.getInstance();
		if (getActivity() != null)
			mGestures = new GestureDetector(getActivity(),
					new GestureDetector.OnGestureListener() {
						// Minimum fling distance in pixels and speed in pixels per second for a
						// swipe to count.
						private static final int SWIPE_THRESHOLD = 100;
						private static final int SWIPE_VELOCITY_THRESHOLD = 100;

						@Override
						public boolean onDown(MotionEvent e) {
							return false;
						}

						@Override
						public void onShowPress(MotionEvent e) {
						}

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							return false;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
							return false;
						}

						@Override
						public void onLongPress(MotionEvent e) {
						}

						// Only a mostly horizontal fling toward the left opens the roster: |dx| >
						// |dy|, |dx| > 100 and |vx| > 100, with dx negative. For example x 500 to
						// 350, y 200 to 230, vx -800 gives dx -150, so onSwipeLeft runs; the same
						// fling to the right returns false.
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							boolean result = false;
							// Any exception while reading the events is printed and the fling is
							// reported as unhandled.
							try {
								float diffY = e2.getY() - e1.getY();
								float diffX = e2.getX() - e1.getX();
								if (Math.abs(diffX) > Math.abs(diffY)) {
									if (Math.abs(diffX) > SWIPE_THRESHOLD
											&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
										if (!(diffX > 0)) {
											onSwipeLeft();
											result = true;
										}
									}
								}
							} catch (Exception exception) {
								exception.printStackTrace();
							}

							return result;
						}
					});

		// Taking the host's queue lets requests queued by the host or a previous fragment instance
		// run here.
		if (mListener != null) {
			queue = mListener.getWorkerQueue();
		} else {
			queue = new ConcurrentLinkedQueue<MainActivity.WorkerRequestItem>();
		}

		// execute any requests still pending in the queue
		executeRequest();
	}

	private void onSwipeLeft() {
		showRoster();
	}

	/**
	 * Starts the request chain only when nothing is in flight; while a request runs, its listener
	 * callbacks call nextRequest and the chain continues from there.
	 */
	private void executeRequest() {
		if (!inLoop) { // we are currently not in loop
			nextRequest();
		}
	}

	/**
	 * Polls the head item and submits it with an EventRequestListener, whose constructor sets
	 * inLoop, then returns true. When the queue is empty or no listener is attached, it clears
	 * inLoop and returns false; without a listener the queue is not polled, so items stay for
	 * later.
	 */
	private boolean nextRequest() {
		if (mListener != null) {
			MainActivity.WorkerRequestItem item = queue.poll();

			if (item != null) {
				Log.d(TAG, "New request (" + item.worker.first_name + " "
						+ item.worker.last_name + "), queue size is:"
						+ queue.size());
				mListener.getSpiceManager().execute(
						item.request,
						new EventRequestListener(item.worker, item.failedResId));

				return true;
			}
		}

		Log.d(TAG, "Queue empty");
		inLoop = false;
		return false;
	}

	/**
	 * The redraw comes first so the busy spinner shows before the request runs;
	 * ConcurrentLinkedQueue is unbounded, so offer always succeeds and executeRequest is always
	 * reached.
	 */
	private void addNewRequest(MainActivity.WorkerRequestItem item) {
		adapter.notifyDataSetChanged(); // notify the views to display is_busy
										// state
		if (queue.offer(item)) {
			executeRequest();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Views are bound before loadData, which reads gridWorkers' state and sets the adapter on
		// it.
		View rootView = inflater.inflate(R.layout.fragment_workers, container, false);

		handleViews(rootView);

		this.isBreak = getSiteBreaks();

		loadData();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The camera helper is created on the preview surface at every resume and released in
		// onPause; a null helper means photos are skipped.
		cameraHelper = mListener.createCameraHelper(sv);
		if ( cameraHelper != null )
			cameraHelper.startPreview();

		// The refresh loop runs only between onResume and onPause.
		startUpdateThread();

		executeRequest(); // execute our queue if available
	}

	@Override
	public void onPause() {
		super.onPause();

		// The helper is released through the host, which created it, and the field is cleared so
		// takePhoto reports no camera until the next resume.
		if (cameraHelper != null && mListener != null ) {
			mListener.destroyCameraHelper();
			cameraHelper = null;
		}
		
		stopUpdateThread();
	}

	private void handleViews(View rootView) {
		rlogo = (RelativeLayout) rootView.findViewById(R.id.rlogo);
		// Touches on the logo area and on the grid are both passed to the gesture detector, which
		// only reacts to a left swipe.
		rlogo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestures.onTouchEvent(event);
			}
		});

		imageSettings = (ImageView) rootView.findViewById(R.id.image_settings);
		imageSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onSettingsTap();
				}
			}
		});

		imageList = (ImageView) rootView.findViewById(R.id.image_list);
		imageList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.showWorkersList();
				}
			}
		});

		imageSettings.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// sends a test report through ACRA
				ACRA.getErrorReporter().handleException(null);
				return true;
			}
		});

		gridWorkers = (GridView) rootView.findViewById(R.id.grid_workers);
		gridWorkers
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position is checked against the site's current list, which a reload
						// may have replaced since the grid was drawn.
						if (sharedData.getWorkers(getSiteId()) != null
								&& position < sharedData.getWorkers(getSiteId())
										.size()) {
							if (mListener != null && !isTimeDialog) {
								checkinClick(sharedData.getWorkers(getSiteId())
										.get(position));
							}
						}
					}
				});

		gridWorkers
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Editing is offered only when the worker's last attendance at this site
						// has no check-out. The picker starts at check_in (seconds times 1000),
						// and the chosen time goes back in seconds with that attendance's remote
						// id. isTimeDialog is set before the picker opens, and returning false
						// leaves the long press unconsumed.
						final Worker worker = sharedData.getWorkers(getSiteId())
								.get(position);
						com.meltevel.lokitime.db.model.Worker w = com.meltevel.lokitime.db.model.Worker
								.getById(Long.parseLong(worker.id));

						if (w != null) {
							final Attendance attendance = Attendance
									.getLast(w, Long.parseLong(getSiteId()));
							if (attendance != null
									&& attendance.check_out == 0L) {
								isTimeDialog = true;

								selectTime(worker.check_in * 1000L,
										new OnDateTimeChangeListener() {
											@Override
											public void onDateTimeChange(
													long time) {
												isTimeDialog = false;
												sendUpdateCheckinRequest(
														worker, time / 1000L,
														String.valueOf(attendance.remoteId));
											}
										});
							}
						}

						return false;
					}
				});

		sv = (CustomSurfaceView) rootView.findViewById(R.id.photo);
		progress = (ProgressBar) rootView.findViewById(R.id.progress);

		gridWorkers.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestures.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Timestamps are in seconds, and both null and 0 mean "not set".
	 */
	private boolean isEmpty(Long time) {
		return time == null || time.equals(0L);
	}	

	/**
	 * A busy worker is ignored, so repeated taps do not start a second action. Otherwise the
	 * worker is marked busy. Not checked in (check_out set, or no check_in) leads to checkIn. If
	 * checked in, the first open period in the order morning, lunch, evening, personal, business
	 * trip, sick leave is ended, and with none open the detail screen opens. Example: check_in
	 * 1000, check_out 0, lunch_start 1200, lunch_end 0 sends the lunch end.
	 */
	private void proceedCheckin(final Worker worker, boolean accessCard) {
		if (!worker.isBusy) {
			boolean isCheckedIn = false;

			setIsBusy(worker, true);

			if (isEmpty(worker.check_out) && !isEmpty(worker.check_in)) {
				isCheckedIn = true;
			}

			if (!isCheckedIn) {
				checkIn(worker, accessCard);
			} else if (isEmpty(worker.break_morning_end) && !isEmpty(worker.break_morning_start)) {
				sendMorningRequest(worker); // end of morning
			} else if (isEmpty(worker.lunch_end) && !isEmpty(worker.lunch_start)) {
				sendLunchRequest(worker); // end of lunch
			} else if (isEmpty(worker.break_evening_end) && !isEmpty(worker.break_evening_start)) {
				sendEveningRequest(worker); // end of evening break
			} else if (isEmpty(worker.personal_time_end) && !isEmpty(worker.personal_time_start)) { 
				sendPersonalRequest(worker);  
			} else if (isEmpty(worker.business_trip_end) && !isEmpty(worker.business_trip_start)) {
				sendBusinessRequest(worker);             
			} else if (isEmpty(worker.sick_leave_end) && !isEmpty(worker.sick_leave_start)) {
				sendSickRequest(worker);   
			} else { 
				if (mListener != null) {
					mListener.gotoDetail(worker);
					setIsBusy(worker, false);
				}
			}
		}
	}

    /**
     * Clearing dlg only when it still points here keeps a newer PIN dialog reachable through the
     * field.
     */
    private void dismissPinDialog(PinDialog pinDialog)
    {
        pinDialog.dismiss();
        if (dlg == pinDialog)
            dlg = null;
    }

    /**
     * The PIN setting takes precedence: the worker's own PIN or the business PIN must be entered,
     * and a wrong PIN leaves the dialog open with nothing done. With only the card setting on,
     * grid taps (accessCard false) are ignored and only card reads proceed. With neither setting
     * on, the action proceeds directly.
     */
    private void checkinClick( final Worker worker, final boolean accessCard ) {
        if (isPinSettingsEnable()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSetMode", false);
            final PinDialog pinDialog = new PinDialog();
            dlg = pinDialog;
            dlg.setArguments(bundle);
            dlg.setOnPinSetListener(new OnPinSetListener() {
                @Override
                public void onPinSet(String pin) {
                    if (isBusinessAdmin(pin) || pin.equals(worker.pin )) {
                        // the dialog this PIN was typed in, which a later read may have replaced in dlg
                        dismissPinDialog(pinDialog);
                        checkinClick(worker, accessCard, true);
                    }
                }
            });
            dlg.show(getFragmentManager(), "Pin");
        } else if ( isTagSettingsEnable() ) {
        		if (accessCard) { // don't need pin
                checkinClick(worker, accessCard, true);
        		}
        } else {
            checkinClick(worker, accessCard, true);
        }
    }

	/**
	 * Does nothing for a busy worker. unixTime is in seconds, like the worker timestamps. Example:
	 * check_out 2000 with now at 1500 shows the confirmation; "yes" continues to proceedCheckin
	 * and "no" only closes the dialog.
	 */
	private void checkinClick(final Worker worker, final boolean accessCard, boolean authorized) {
		if (!worker.isBusy) {
			final long unixTime = System.currentTimeMillis() / 1000L;

			// checked out until a future time: ask before deleting older entries
			if ( !isEmpty(worker.check_out) && worker.check_out > unixTime ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				
				
				builder.setMessage(getString(R.string.willdeleteolderentries))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										proceedCheckin(worker, accessCard);
									}
								}).setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				proceedCheckin(worker, accessCard);
			}
		}
	}

	/**
	 * Grid taps use this path, so they always count as non-card actions.
	 */
	private void checkinClick(final Worker worker) {
		this.checkinClick(worker, false);
	}

	/**
	 * The check-in is recorded through SharedData with the photo path, or null without a photo,
	 * and the grid is redrawn to show the new state.
	 */
	private void sendCheckingRequest(Worker worker, File file) {		
		sharedData.checkInWorker(worker, mListener.getSiteId(), file != null ? file.getPath() : null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the worker's detail by user_name for this site; DetailRequestListener then clears
	 * the busy flag. With no listener attached, the flag is cleared at once.
	 */
	private void updateWorker(Worker worker) {
		DetailRequest request = new DetailRequest(worker.user_name, getSiteId());
		if (mListener != null) {
			mListener.getSpiceManager().execute(request, new DetailRequestListener(worker));
		} else {
			worker.isBusy = false;
			Log.d(TAG, "Worker changed: " + worker.isBusy);
		}
	}

	private void sendCheckoutRequest(Worker worker, File file) {
		sharedData.checkOutWorker(worker,getSiteId(), file != null ? file.getPath() : null, false);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The redraw shows or hides the cell's spinner to match the flag.
	 */
	private void setIsBusy(Worker worker, boolean isBusy) {
		worker.isBusy = isBusy;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Card check-ins skip the photo. Otherwise, if takePhoto returns true, the check-in is sent
	 * later from onPhotoTaken with the file; if it returns false (no camera helper, or the helper
	 * declined), it is sent at once without a photo.
	 */
	private void checkIn(Worker worker, boolean accessCard) {
		if (accessCard || !takePhoto(new CameraHelper.OnPhotoTaked() {
			@Override
			public void onPhotoTaked(TypedFile file) {}
			@Override
			public void onPhotoTaken(File file) {
				sendCheckingRequest(worker, file);
			}
		})) {
			sendCheckingRequest(worker, null);
		}
	}

	private void checkIn(Worker worker) {
		this.checkIn(worker, false);
	}

	/**
	 * Same photo handling as checkIn, ending in sendCheckoutRequest.
	 */
	private void checkOut(Worker worker, boolean accessCard) {
		if (accessCard || !takePhoto(new CameraHelper.OnPhotoTaked() {
			@Override
			public void onPhotoTaked(TypedFile file) {}

			@Override
			public void onPhotoTaken(File file) {
				sendCheckoutRequest(worker, file);
			}
		})) {
			Log.d(TAG, "photo not took");
			sendCheckoutRequest(worker, null);
		}
	}

	private void checkOut(Worker worker) {
		this.checkOut(worker, false);
	}

	/**
	 * Returns false before onResume or after onPause, when no camera helper is held.
	 */
	private boolean takePhoto(CameraHelper.OnPhotoTaked photoListener) {
		if ( cameraHelper != null ) {
			return cameraHelper.takePhoto(photoListener);
		} else {
			return false;
		}
	}

	/**
	 * Continues the queue after each result, so the next queued item starts only when this one has
	 * answered. The constructor marks the chain as running.
	 */
	public final class EventRequestListener implements
			RequestListener<EventStatus> {
		private final Worker worker;
		private final int resFailed;

		public EventRequestListener(Worker worker, int resFailed) {
			inLoop = true;
			this.resFailed = resFailed;
			this.worker = worker;
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			Log.d(TAG, "event request failed (" + worker.first_name + " "
					+ worker.last_name + ")");

			// The list is reloaded and the next item started before the toast is shown.
			loadData();
			nextRequest();

			showFailedToast(e.getMessage());
		}

		@Override
		public void onRequestSuccess(EventStatus status) {
			Log.d(TAG, "event request success (" + worker.first_name + " "
					+ worker.last_name + "): " + status);

			// On success the worker's detail is fetched, which clears its busy flag; any other
			// status shows the server message and reloads the whole list.
			if (Constants.STATUS_SUCCESS.equals(status.status)) {
				updateWorker(worker);
			} else {
				showFailedToast(status.message);
				loadData(); // <- reload workers
			}

			nextRequest();
		}

		/**
		 * resFailed is a string resource with a placeholder filled by the message.
		 */
		private void showFailedToast(String message) {
			String toast = getActivity().getResources().getString(resFailed, message);
			Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On success, copies detail.worker_info into every shared worker with the same id and saves
	 * each to the database, then clears the requesting worker's busy flag. A null detail changes
	 * nothing.
	 */
	public final class DetailRequestListener implements
			RequestListener<Detail> {

		private final Worker worker;

		public DetailRequestListener(Worker worker) {
			this.worker = worker;
		}

		@Override
		public void onRequestFailure(SpiceException e) {
			String toast = getActivity()
					.getResources()
					.getString(R.string.toast_fetch_detail_failed,
							e.getMessage());
			Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG)
					.show();

			// No redraw here; the refresh loop redraws the grid within UPDATE_TIME while the
			// fragment is resumed.
			worker.isBusy = false;
		}

		@Override
		public void onRequestSuccess(Detail detail) {
			if (detail != null) {
				for (int i = 0; i < sharedData.getWorkers().size(); i++) {
					Worker sharedWorker = sharedData.getWorkers().get(i);

					if (worker.id.equals(sharedWorker.id)) {
						sharedWorker.updateFrom(detail.worker_info);

						sharedData.updateWorkerToDB(sharedWorker,
								getSiteId());
						worker.isBusy = false;
					}
				}

				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Both outcomes hide the spinner, which is null after onDetach. Success replaces the site's
	 * list, tells the host, and rebuilds the adapter; a non-success status shows the server
	 * message and keeps the current list.
	 */
	public final class WorkersRequestListener implements
			RequestListener<Workers> {
		@Override
		public void onRequestFailure(SpiceException exception) {
			exception.printStackTrace();
			Toast.makeText(getActivity(), exception.getMessage(),
					Toast.LENGTH_LONG).show();
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
		}

		@Override
		public void onRequestSuccess(Workers workersObj) {
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			if (workersObj != null) {
				if (Constants.STATUS_SUCCESS.equals(workersObj.status)) { 
					sharedData.setWorkers(workersObj.workers, getSiteId());
					if (mListener != null)
						mListener.setWorkers();
					updateListView();
				} else {
					Toast.makeText(getActivity(), workersObj.message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Online, the grid state is saved and the list is requested from the server; the spinner shows
	 * only if the request was actually submitted. Offline, the list is loaded from the database
	 * for a non-empty site id. In both cases the adapter is rebuilt through updateListView, which
	 * restores the last saved grid state.
	 */
	private void loadData() {
		DefaultNetworkStateChecker networkStateChecker = new DefaultNetworkStateChecker();
		if (networkStateChecker.isNetworkAvailable(getActivity())) { // if
																				// available
																				// load
																				// data
																				// from
																				// server
			savedState = new Bundle();
			savedState.putParcelable("grid", gridWorkers.onSaveInstanceState());
			String user_id = getUserId();
			String site_id = getSiteId();

			Log.d(TAG, "load data: " + user_id + ", " + site_id);

			WorkersRequest request = new WorkersRequest(user_id, site_id);
			if (mListener != null) {
				mListener.getSpiceManager().execute(request,
						new WorkersRequestListener());
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
			}
		} else { // no network is available, load data from db
			if (!getSiteId().isEmpty()) { 
				sharedData.getWorkersFromDb( getSiteId() );
				updateListView();
			}
		}
	}

	public void reload() {
		loadData();
	}

	/**
	 * Reloads the site's workers from the database into the existing adapter; updateListView must
	 * have created that adapter first.
	 */
	public void update() {
		sharedData.getWorkersFromDb( getSiteId() );
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns "" while no listener is attached.
	 */
	private String getUserId() {
		Log.d(TAG, "getUserId: ");
		String userId;

		if (mListener != null) {
			Log.d(TAG, "getUserId: " + mListener.getLoginUserId());
			userId = mListener.getLoginUserId();
		} else {
			Log.d(TAG, "getUserId: <empty>");
			userId = "";
		}

		return userId;
	}

	private String getSiteId() {
		return (mListener != null ? mListener.getSiteId() : "");
	}

	/**
	 * Defaults to showing breaks while detached.
	 */
	private boolean getSiteBreaks() {
		return (mListener != null ? mListener.getSiteBreaks() : true);
	}

	/**
	 * A new adapter resets the grid's scroll position, so the state saved in loadData is reapplied
	 * after it is set.
	 */
	private void updateListView() {
		adapter = new WorkersAdapter(getActivity());
		gridWorkers.setAdapter(adapter);
		if (savedState != null) {
			Parcelable gridState = savedState.getParcelable("grid");
			if (gridState != null) {
				gridWorkers.onRestoreInstanceState(gridState);
			}
		}
	}

	private class WorkersHolder {
		public TextView name;
		public FrameLayout progress;
	}

	/**
	 * Reads SharedData on every call instead of keeping its own list, so any change to the site's
	 * workers appears on the next notifyDataSetChanged; getCount is 0 while that list is null.
	 */
	private class WorkersAdapter extends BaseAdapter {
		Context context;

		public WorkersAdapter(Context context) {
			this.context = context;
		}

		// BaseAdapter.isEmpty() would hide the fragment's isEmpty(Long) here.
		private boolean isEmpty(Long time) {
			return WorkersFragment.this.isEmpty(time);
		}

		@Override
		public int getCount() {
			return sharedData.getWorkers(getSiteId()) == null ? 0 : sharedData.getWorkers( getSiteId()).size();
		}

		@Override
		public Object getItem(int position) {
			if (sharedData.getWorkers(getSiteId()) != null && position < sharedData.getWorkers( getSiteId()).size()) {
				return sharedData.getWorkers( getSiteId()).get(position);
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; workers are not identified by it.
			return position;
		}

		/**
		 * Not checked out: no check_in gives the check-in button; an open morning, evening or
		 * lunch break gives the on-break button when isBreak is on; open leave is described at the
		 * leave branch; otherwise the checked-in button. Checked out until a future time shows
		 * bg_checkedout with disabled text for the listed roster types. Example: check_in 1000,
		 * check_out 0, lunch_start 1100, lunch_end 0 with isBreak on gives button_on_break.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			WorkersHolder holder;

			if (sharedData.getWorkers(getSiteId()) == null) {
				return null;
			} else {
				view = convertView;

				// Inflates a cell only when there is no recycled view to reuse, and stores the
				// holder in its tag so later calls skip findViewById.
				if (view == null) {
					view = ((Activity) context).getLayoutInflater().inflate(
							R.layout.workers_item, parent, false);

					holder = new WorkersHolder();
					holder.name = (TextView) view.findViewById(R.id.name);
					holder.progress = (FrameLayout) view.findViewById(R.id.layout_progress);

					view.setTag(holder);
				} else {
					holder = (WorkersHolder) view.getTag();
				}
			}

			Worker worker = sharedData.getWorkers( getSiteId()).get(position);
			long unixTime = System.currentTimeMillis() / 1000L;

			if (isEmpty(worker.check_out)) {
				if (isEmpty(worker.check_in)) {
					holder.name.setBackgroundResource(R.drawable.button_checkin);
					holder.name.setTextColor(getResources().getColor(R.color.button_text_enabled));
				} else if (isBreak && ((isEmpty(worker.break_morning_end) && !isEmpty(worker.break_morning_start)) ||
										(isEmpty(worker.break_evening_end) && !isEmpty(worker.break_evening_start)) ||
										(isEmpty(worker.lunch_end) && !isEmpty(worker.lunch_start)))) {
					holder.name.setBackgroundResource(R.drawable.button_on_break);
					holder.name.setTextColor(getResources().getColor(R.color.button_text_enabled));
				} else if (isBreak && ((isEmpty(worker.personal_time_end) && !isEmpty(worker.personal_time_start)) ||
										(isEmpty(worker.sick_leave_end) && !isEmpty(worker.sick_leave_start)) ||
										(isEmpty(worker.business_trip_end) && !isEmpty(worker.business_trip_start))
										)) {
					holder.name.setBackgroundResource(R.drawable.button_checkin); // grey button with disabled text while on leave
					holder.name.setTextColor(getResources().getColor(R.color.button_text_disabled));
				} else {
					holder.name.setBackgroundResource(R.drawable.button_checkout);
					holder.name.setTextColor(getResources().getColor(R.color.button_text_enabled));
				}
			} else {
				if (!isEmpty(worker.check_out) && worker.check_out > unixTime) {
					if ( (worker.type == Roster.WORKBANK) || (worker.type == Roster.SICKLEAVE) || (worker.type == Roster.VACATION)
							 || (worker.type == Roster.REMOTEWORK)
							 || (worker.type == Roster.CUSTOMSHIFT)
							 || (worker.type == Roster.BUSINESSTRIP)
					) {
						holder.name.setBackgroundResource(R.drawable.bg_checkedout);
						holder.name.setTextColor(getResources().getColor(R.color.button_text_disabled));
					} else {
						holder.name.setBackgroundResource(R.drawable.bg_checkedout);
						holder.name.setTextColor(getResources().getColor(R.color.button_text_enabled));
					}
				} else {
					holder.name.setBackgroundResource(R.drawable.bg_checkedout);
				}
			}

			// A busy cell shows only its spinner, with the name text cleared.
			if (worker.isBusy) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.name.setText("");
			} else {
				holder.progress.setVisibility(View.GONE);
				holder.name.setText(getName(worker));
			}

			return view;
		}

		/**
		 * Builds "Last First" and then appends, in parentheses, the time of the first open period,
		 * in the same order proceedCheckin uses. With no open period and a running check-in, it
		 * appends the time since check_in. The text comes from TimeHelper, fed the stored total,
		 * the period start and the current time in seconds.
		 */
		private String getName(Worker worker) {
			String first = worker.first_name;
			String last = worker.last_name;
			String name = "";

			if (last != null) {
				name += last + " ";
			}

			if (first != null) {
				name += first;
			}

			if (isEmpty(worker.break_morning_end) && !isEmpty(worker.break_morning_start)) {
				name += " ("
						+ TimeHelper.getPeriodDurationS(
								worker.total_break_morning,
								worker.break_morning_start,
								System.currentTimeMillis() / 1000L) + ")";
			} else if (isEmpty(worker.lunch_end) && !isEmpty(worker.lunch_start)) {
				name += " ("
						+ TimeHelper.getPeriodDurationS(worker.total_lunch,
								worker.lunch_start,
								System.currentTimeMillis() / 1000L) + ")";
			} else if (isEmpty(worker.break_evening_end) && !isEmpty(worker.break_evening_start)) {
				name += " ("
						+ TimeHelper.getPeriodDurationS(
								worker.total_break_evening,
								worker.break_evening_start,
								System.currentTimeMillis() / 1000L) + ")";
			} else if (isEmpty(worker.personal_time_end) && !isEmpty(worker.personal_time_start)) {
				name += " ("
						+ TimeHelper.getPeriodDurationS(
								worker.total_personal_time,
								worker.personal_time_start,
								System.currentTimeMillis() / 1000L) + ")";
			} else if (isEmpty(worker.business_trip_end) && !isEmpty(worker.business_trip_start)) {
				name += " ("
						+ TimeHelper.getPeriodDurationS(
								worker.total_business_trip,
								worker.business_trip_start,
								System.currentTimeMillis() / 1000L) + ")";
			} else if (isEmpty(worker.sick_leave_end) && !isEmpty(worker.sick_leave_start)) {
				name += " ("
						+ TimeHelper.getPeriodDurationS(
								worker.total_sick_leave,
								worker.sick_leave_start,
								System.currentTimeMillis() / 1000L) + ")";
			} else if ( isEmpty(worker.check_out) && !isEmpty(worker.check_in) ) {
				name += " ("
						+ TimeHelper.getPeriodDurationS(
								worker.check_in,
								System.currentTimeMillis() / 1000L) + ")";				
			}

			return name;
		}
	}

	/**
	 * The update goes through the queue, so it waits for any request in flight. On success,
	 * EventRequestListener refreshes the worker's detail. The request carries the listener's
	 * registration id; the one read from preferences is only logged.
	 */
	private void sendUpdateCheckinRequest(Worker worker, Long check_in, String attendance_id) {
		if (mListener != null) {
			String registration_id = getRegistrationId();
			Log.i("registration_id:", registration_id);
			UpdateCheckinRequest request = new UpdateCheckinRequest(
					attendance_id, check_in,
					mListener.getRegistrationId());

			addNewRequest(new MainActivity.WorkerRequestItem(request, worker,
					R.string.toast_update_checkin_failed));
		}
	}

	/**
	 * The notification receiver is registered here and unregistered in onDetach. An activity that
	 * does not implement the listener interface gets a ClassCastException naming the interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
			registerReceiver();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The receiver is unregistered while getActivity can still return the host.
		unregisterReceiver();

		mListener = null;
		// Nulling progress makes late WorkersRequestListener callbacks skip the spinner.
		progress = null;
	}

	/**
	 * Every UPDATE_TIME ms this redraws the grid, so running durations in names advance. It also
	 * restarts the queue if items are waiting and none is in flight. stopUpdateThread also drops a
	 * run already posted, so a quick pause and resume leaves a single loop.
	 */
	private void startUpdateThread() {
		stopped = false;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Covers a run that was already executing when stopUpdateThread was called, which
				// removeCallbacksAndMessages cannot cancel.
				if (!stopped) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					// The queue restarts only when items are waiting and no request is in flight;
					// for example, items queued while the fragment was detached.
					if (queue != null
							&& queue.size() > 0
							&& !inLoop) {
						executeRequest();
					}

					// The run posts itself again, so the loop continues until stopped is set.
					handler.postDelayed(this, UPDATE_TIME);
				}
			}
		}, UPDATE_TIME);
	}

	private void stopUpdateThread() {
		stopped = true;
		// Removes every pending post on this handler, including the next loop run.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Ends the running period locally through SharedData with this method's kind code, then clears
	 * busy and redraws; the six senders below differ only in that code.
	 */
	private void sendMorningRequest(Worker worker) {
		sharedData.stopBreak(worker.id, mListener.getSiteId(), 1);

		worker.isBusy = false;
		adapter.notifyDataSetChanged();
	}

	private void sendEveningRequest(Worker worker) {
		sharedData.stopBreak(worker.id, mListener.getSiteId(), 2);

		worker.isBusy = false;
		adapter.notifyDataSetChanged();
	}

	private void sendLunchRequest(Worker worker) {		
		sharedData.stopBreak(worker.id, mListener.getSiteId(), 3);

		worker.isBusy = false;
		adapter.notifyDataSetChanged();
	}

	private void sendBusinessRequest(Worker worker) {
		sharedData.stopBreak(worker.id, mListener.getSiteId(), 4);
		
		worker.isBusy = false;
		adapter.notifyDataSetChanged();
	}
	
	private void sendPersonalRequest(Worker worker) {
		sharedData.stopBreak(worker.id, mListener.getSiteId(), 5);

		worker.isBusy = false;
		adapter.notifyDataSetChanged();
	}

	private void sendSickRequest(Worker worker) {
		sharedData.stopBreak(worker.id, mListener.getSiteId(), 6);

		worker.isBusy = false;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Refreshes a worker of the current site when a notification for it arrives
	 */
	private final BroadcastReceiver onNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only when the site_id extra matches the current site. A busy matching worker
			// ends the whole method, since an update for it is already running. Otherwise its
			// detail is requested and it is marked busy until DetailRequestListener clears the
			// flag.
			if (intent != null
					&& Constants.ACTION_NOTIFICATION.equals(intent.getAction())) {
				String site_id = intent.getExtras().getString("site_id");
				String worker_id = intent.getExtras().getString("worker_id");

				if (site_id != null && getSiteId().equals(site_id)) {
					if (worker_id != null) {
						for (int i = 0; i < sharedData.getWorkers().size(); i++) {
							Worker sharedWorker = sharedData.getWorkers().get(i);

							if (worker_id.equals(sharedWorker.id)) {
								if (sharedWorker.isBusy) {
									return; // <-- update in progress, so we
											// dont need additional update
								}

								updateWorker(sharedWorker);
								sharedData.getWorkers().get(i).isBusy = true;

								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * GCM
	 */
	private String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences(getActivity()
				.getApplicationContext());
		return prefs.getString(MainActivity.PROPERTY_REG_ID, "");
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// Uses the preferences file named after MainActivity's simple class name, so it reads the
		// store MainActivity writes under PROPERTY_REG_ID.
		return getActivity().getSharedPreferences(
				MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Register/unregister receiver
	 */
	private void registerReceiver() {
		Activity activity = getActivity();
		// Without an activity the receiver is not registered, and unregisterReceiver skips it the
		// same way.
		if (activity != null) {
			IntentFilter filter = new IntentFilter(
					Constants.ACTION_NOTIFICATION);

			activity.registerReceiver(onNotification, filter);
			Log.d(TAG, "Receiver registered");
		}
	}

	private void unregisterReceiver() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.unregisterReceiver(onNotification);
			Log.d(TAG, "Receiver unregistered");
		}
	}

	private void showRoster() {
		// Opened by a left swipe; the roster gets the current site and user ids as extras.
		Intent intent = new Intent(getActivity(), RosterActivity.class);
		String user_id = getUserId();
		String site_id = getSiteId();
		intent.putExtra(Constants.ARG_CURRENT_SITE, site_id);
		intent.putExtra(Constants.ARG_CURRENT_USER, user_id);
		startActivity(intent);
	}

	/**
	 * The tag's id bytes become a hex string, which is matched against each worker's card_number.
	 */
	public void processTag(Tag tag) {
		String tagID = Utils.byte2HexString( tag.getId() );
		processTag(tagID);
	}

	/**
	 * The last accepted card read, used to drop repeats of the same card.
	 */
	CardAction lastCardAction = null;
	
	/**
	 * A read of the same card within 2 whole seconds counts as a duplicate, and the reference time
	 * is not moved. Because toSeconds rounds down, a read 2.9 s later (2 s) is dropped, while one
	 * 3.5 s later (3 s) is accepted and becomes the new reference. Any other card number is
	 * accepted at once.
	 */
	private boolean isDuplicateCardAction(String card_number) {

		if (lastCardAction != null) {
			Date now = new Date();
			long diffInMs = now.getTime() - lastCardAction.getDate().getTime();
			long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

			if (lastCardAction.getCardNumber().equals(card_number)
					&& diffInSec <= 2L) {
				return true;
			}
		}
		
		lastCardAction = new CardAction();
		lastCardAction.setCardNumber(card_number);
		lastCardAction.setDate( new Date() );

		return false;
	}

	/**
	 * Searches the list returned by getWorkers() without a site id, and the first worker with an
	 * equal card_number is handled as a card action. An unknown card does nothing.
	 */
	private void processTag(String card_number) {
		if (!isDuplicateCardAction(card_number)) {
			for (int i = 0; i < sharedData.getWorkers().size(); i++) {
				Worker worker = sharedData.getWorkers().get(i);

				if (worker.card_number != null) {

					if (worker.card_number.equals(card_number)) {
						Log.d(TAG, worker.first_name + " " + worker.last_name
								+ "'s Tag Detected");
						this.checkinClick(worker, true);
						return;
					}
				}
			}
		}
	}

	
	public boolean isPinSettingsEnable() {
		// Needs an attached listener; defaults to false when the setting was never saved.
		return mListener.getSettings().getBoolean(Constants.PREF_PIN_SETTINGS, false);
	}

    public boolean isTagSettingsEnable() {
        return mListener.getSettings().getBoolean(Constants.PREF_TAG_SETTINGS, false);
    }

	private Boolean isBusinessAdmin(String pin) {
		// Compares the entered PIN with the business PIN stored in the host's settings.
		return mListener.getSettings().getString(Constants.PREF_BUSINESS_PIN, "").equals(pin);
	}
}
