/*
 * Drains a locally stored queue of user actions to the server one at a time. A Handler loop
 * started from onStartCommand calls sendUpdateToServer every 2000 ms, which reads the queue head
 * and sends a check-in, check-out or break request through the RoboSpice manager. The loop runs on
 * the thread that delivers onStartCommand, which is Android's main thread. A tick is skipped
 * whenever the site ID is unset, no Wi-Fi or mobile network is connected, or a request is still
 * pending, so a new action is never sent while an earlier request is outstanding.
 * EventRequestListener writes the server's id, time and sync flags back into the Attendance or
 * Break row and removes the action; a non-success status instead triggers a worker detail refresh
 * whose listener removes the action. When the queue head stays unchanged for more than 120 idle
 * ticks, or a pending notification is flagged, a ReloadTimeEvent is posted on EventBus.
 */
package com.meltevel.lokitime;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.meltevel.lokitime.Event.ReloadTimeEvent;
import com.meltevel.lokitime.Event.SickLeaveUpdated;
import com.meltevel.lokitime.db.model.Attendance;
import com.meltevel.lokitime.db.model.Break;
import com.meltevel.lokitime.db.model.UserAction;
import com.meltevel.lokitime.model.Detail;
import com.meltevel.lokitime.model.EventStatus;
import com.meltevel.lokitime.model.Worker;
import com.meltevel.lokitime.network.BusinnesRequest;
import com.meltevel.lokitime.network.CheckinRequest;
import com.meltevel.lokitime.network.CheckoutRequest;
import com.meltevel.lokitime.network.DetailRequest;
import com.meltevel.lokitime.network.EveningRequest;
import com.meltevel.lokitime.network.LokitimeApiService;
import com.meltevel.lokitime.network.LunchRequest;
import com.meltevel.lokitime.network.MorningRequest;
import com.meltevel.lokitime.network.PersonalTimeRequest;
import com.meltevel.lokitime.network.SickLeaveRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import retrofit.mime.TypedFile;

public class SyncService extends IntentService {
    private Handler mHandler;
    /**
     * Delay in milliseconds before each reposted tick. With 2000, the threshold in processIdle is
     * passed on the 121st idle tick, about 242 seconds of ticks that reach the idle branch.
     */
    private int mInterval = 2000;
    private SharedPreferences settings;
    /**
     * Started lazily by getSpiceManager, which every request path here goes through. Its pending
     * request count gates each tick.
     */
    public final MainActivity.RaksmittarySpiceManager spiceManager = new MainActivity.RaksmittarySpiceManager(LokitimeApiService.class);
    /**
     * Counts ticks that reached processIdle. It is reset to 0 when a new action is sent, after a
     * reload fires, and when the loop is started.
     */
    private int idleTime = 0;
    /**
     * Tells EventRequestListener whether its id refers to an Attendance row or a Break row.
     */
    public enum EventType{
        ATTENDANCE,
        BREAK
    }
    /**
     * Selects what the listener writes: check_in and sync, or start and sync, on START; check_out
     * and sync_checkout, or end and sync_end, on END.
     */
    public enum ActionType{
        START,
        END
    }
    /**
     * One tick of the polling loop. The finally block reposts it even when sendUpdateToServer
     * throws, though the exception still propagates to the Handler.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                sendUpdateToServer();
            } finally {
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * Queue head seen on an earlier tick, compared by reference. An action identical to it is
     * treated as handled, and the tick idles instead of sending.
     */
    private UserAction lastAction = null;

    public SyncService() {
        super("Sync Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void sendUpdateToServer(){
        // Skip the whole tick, without counting it as idle, when no site is configured, no network
        // is up, or a request started earlier is still pending.
        if  (getSiteID().isEmpty()||!isNetworkAvailable(getApplicationContext())||getSpiceManager().getPendingRequestCount()>0){
            return;
        }
        UserAction userAction = UserAction.getQueue();
        // The first action seen is stored here, so on that tick it equals lastAction and the tick
        // idles. It is sent on a later tick only if getQueue then returns a different object.
        if (lastAction ==null){
            lastAction = userAction;
        }
        if (userAction ==null ||lastAction==userAction) {
            // A pending notification forces a reload on this idle tick
            if (SharedData.getInstance().hasPendingNotification()){
                // Setting 121 lets processIdle's increment reach 122, past the threshold, so the
                // reload fires on this same tick; network availability was already checked above.
                idleTime = 121;
            }

            processIdle();

            return;
        }
        // Remember the action being sent and restart the idle count, since the queue has moved.
        lastAction = userAction;
        idleTime = 0;
        // Type 1 is a check-in of an Attendance row. If the row or its worker is missing, the
        // action is deleted, since there is nothing to send.
        if (userAction.type ==1) {
            Attendance attendance = Attendance.getAttendanceByID(userAction.referenceId);
            if (attendance != null&&attendance.worker!=null) {
                TypedFile tFile = null;
                // Only check-ins not yet confirmed by the server are sent; the action of a
                // confirmed one is done and leaves the queue.
                if ( !attendance.sync) {
                    if (attendance.check_in_image != null) {
                        // The stored image path is sent as a JPEG file part. A null path sends the
                        // request without an image.
                        tFile = new TypedFile("image/jpeg", new File(attendance.check_in_image));
                    }
                    CheckinRequest request = new CheckinRequest(String.valueOf(attendance.worker.workerId),getSiteID(), tFile, getRegistrationId(), attendance.check_in.toString());
                    // The listener carries the attendance id, START, the queue action id and the
                    // worker id, so the result can be written back and the action deleted.
                    getSpiceManager().execute(request, new EventRequestListener(attendance.getId(), EventType.ATTENDANCE, ActionType.START,userAction.getId(),String.valueOf(attendance.worker.workerId)));
                } else {
                    UserAction.deleteQueueAction(userAction.getId());
                }
            }else {
                userAction.delete();
            }
        }else if (userAction.type ==2) {
            Attendance attendance = Attendance.getAttendanceByID(userAction.referenceId);
            if (attendance != null&&attendance.worker!=null) {
                TypedFile tFile = null;

                if (attendance.check_out_image != null)
                    tFile = new TypedFile("image/jpeg", new File(attendance.check_out_image));
                CheckoutRequest request = new CheckoutRequest(String.valueOf(attendance.worker.workerId), getSiteID(), tFile, getRegistrationId(), attendance.as_extra?1:0,attendance.check_out.toString());
                getSpiceManager().execute(request, new EventRequestListener(attendance.getId(), EventType.ATTENDANCE, ActionType.END,userAction.getId(),String.valueOf(attendance.worker.workerId)));
            }else {
                userAction.delete();
            }
        }else if (userAction.type ==3 || userAction.type ==4){
            Break dbBreak = Break.getBreakByID(userAction.referenceId);
            if (dbBreak!=null) {
                sendBreakRequest(dbBreak,userAction.getId());
            }else {
                userAction.delete();
            }
        }
    }

    private void processIdle(){
        idleTime++;
        if (idleTime>120 && isNetworkAvailable(getApplicationContext())){
            idleTime= 0;
            SharedData.getInstance().setPendingNotification(false);
            EventBus.getDefault().post(new ReloadTimeEvent());
        }
    }

    /**
     * Picks the request class from dbBreak.type, where 1 to 6 are handled and other values send
     * nothing. It sends EVENT_START with the start time while sync is false, or EVENT_STOP with
     * the end time once sync is true. Example: a type 3 break whose start was confirmed sends
     * LunchRequest with EVENT_STOP and dbBreak.end, and its listener then sets sync_end.
     */
    private void sendBreakRequest(Break dbBreak,long actionId){
        String worker_id = String.valueOf(dbBreak.workerId);
        switch (dbBreak.type){
            case 1:
                if (!dbBreak.sync) {
                    MorningRequest request = new MorningRequest(worker_id, getSiteID(), Constants.EVENT_START, getRegistrationId(), dbBreak.start.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.START,actionId,worker_id));
                }else {
                    MorningRequest request = new MorningRequest(worker_id, getSiteID(), Constants.EVENT_STOP, getRegistrationId(), dbBreak.end.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.END,actionId,worker_id));
                }
                break;
            case 2:
                if (!dbBreak.sync) {
                    EveningRequest request = new EveningRequest(worker_id, getSiteID(), Constants.EVENT_START, getRegistrationId(), dbBreak.start.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.START,actionId,worker_id));
                }else {
                    EveningRequest request = new EveningRequest(worker_id, getSiteID(), Constants.EVENT_STOP, getRegistrationId(), dbBreak.end.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.END,actionId,worker_id));
                }
                break;
            case 3:
                if (!dbBreak.sync) {
                    LunchRequest request = new LunchRequest(worker_id, getSiteID(), Constants.EVENT_START, getRegistrationId(), dbBreak.start.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.START,actionId,worker_id));
                }else {
                    LunchRequest request = new LunchRequest(worker_id, getSiteID(), Constants.EVENT_STOP, getRegistrationId(), dbBreak.end.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.END,actionId,worker_id));
                }
                break;
            case 4:
                if (!dbBreak.sync) {
                    BusinnesRequest request = new BusinnesRequest(worker_id, getSiteID(), Constants.EVENT_START, getRegistrationId(), dbBreak.start.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.START,actionId,worker_id));
                }else {
                    BusinnesRequest request = new BusinnesRequest(worker_id, getSiteID(), Constants.EVENT_STOP, getRegistrationId(), dbBreak.end.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.END,actionId,worker_id));
                }
                break;
            case 5:
                if (!dbBreak.sync) {
                    PersonalTimeRequest request = new PersonalTimeRequest(worker_id, getSiteID(), Constants.EVENT_START, getRegistrationId(), dbBreak.start.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.START,actionId,worker_id));
                }else {
                    PersonalTimeRequest request = new PersonalTimeRequest(worker_id, getSiteID(), Constants.EVENT_STOP, getRegistrationId(), dbBreak.end.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.END,actionId,worker_id));
                }
                break;
            case 6:
                if (!dbBreak.sync) {
                    SickLeaveRequest request = new SickLeaveRequest(worker_id, getSiteID(), Constants.EVENT_START, getRegistrationId(), dbBreak.start.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.START,actionId,worker_id));
                }else {
                    SickLeaveRequest request = new SickLeaveRequest(worker_id, getSiteID(), Constants.EVENT_STOP, getRegistrationId(), dbBreak.end.toString());
                    getSpiceManager().execute(request, new EventRequestListener(dbBreak.getId(), EventType.BREAK, ActionType.END,actionId,worker_id));
                }
                break;
        }
    }

    /**
     * Empty when no site is stored, which sendUpdateToServer treats as not configured. settings is
     * assigned in onStartCommand before the first tick calls this.
     */
    private String getSiteID(){
        return settings.getString(Constants.PREF_SITE_ID,"");
    }

    private String getUserID(){
        return settings.getString(Constants.PREF_USER_ID,"");
    }


        /**
         * Gets the current registration ID for application on GCM service, if there is one.
         *
         * @return registration ID, or empty string if there is no existing
         *         registration ID.
         */
        private String getRegistrationId() {
            final SharedPreferences prefs = getGCMPreferences(getApplicationContext());
            return prefs.getString(MainActivity.PROPERTY_REG_ID, "");
        }

        /**
         * A private preferences file named after MainActivity's simple class name, separate from
         * the default preferences that hold the site and user IDs.
         */
        private SharedPreferences getGCMPreferences(Context context) {
            return getSharedPreferences(MainActivity.class.getSimpleName(),
                    Context.MODE_PRIVATE);
        }


    /**
     * Starts the manager with the application context on first use, so every request executed
     * through this getter runs on a started manager.
     */
    public SpiceManager getSpiceManager() {
        if ( ! spiceManager.isStarted()) {
            spiceManager.start(getApplicationContext());
        }
        return spiceManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Start the spice manager before the first tick queries its pending request count.
        getSpiceManager();
        // This Handler is bound to the thread calling onStartCommand, so the polling loop runs
        // there and not in onHandleIntent. A loop from an earlier start is stopped first.
        if (mHandler != null) {
            stopRepeatingTask();
        }
        mHandler = new Handler();
        // settings must be assigned before startRepeatingTask, because its first tick runs
        // synchronously and reads the site ID.
        settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        startRepeatingTask();
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // the loop through onStartCommand.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
    }

    void startRepeatingTask() {
        // The first tick runs synchronously here. The idle count is then reset, discarding any
        // increment from that tick.
        mStatusChecker.run();
        idleTime = 0;
    }

    void stopRepeatingTask() {
        // Removes the queued next tick from the old Handler, so a restart does not leave two loops
        // reposting.
        mHandler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true as soon as the Wi-Fi or mobile network reports CONNECTED; other network types
     * are not checked. Any exception, such as a missing ConnectivityManager, yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try{
            int[] networkTypes = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for(int networkType : networkTypes) {
                NetworkInfo netInfo = cm.getNetworkInfo(networkType);
                if(netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }catch(Exception e){
            return false;
        }
        return false;
    }

    /**
     * Completes one event request. On a success status it copies the server's values into the
     * local row and deletes the queue action. Otherwise it starts a worker refresh whose listener
     * deletes the action.
     */
    public class EventRequestListener implements RequestListener<EventStatus> {
        /**
         * Local id of the Attendance or Break row, read according to type.
         */
        long id;
        EventType type;
        ActionType action;
        long actionId;
        String workerId;
        public EventRequestListener(long id,EventType type, ActionType action,long actionId,String workerId){
            this.id = id;
            this.type = type;
            this.action = action;
            this.actionId= actionId;
            this.workerId = workerId;
        }
        /**
         * A failure leaves the queue action in place, and nothing is resent from here.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(EventStatus eventStatus) {
            Worker worker = SharedData.getInstance().getWorker(workerId);
            if(eventStatus.status.equals(Constants.STATUS_SUCCESS)){
                updateLocalDB(eventStatus);
                UserAction.deleteQueueAction(actionId);
            }else {
                if (worker != null) {
                    updateWorker(worker, actionId);
                }
            }
        }

        /**
         * The server's time replaces the locally recorded one, and later ticks read the flags set
         * here. attendance.sync makes a repeated check-in action be deleted unsent, and Break.sync
         * switches sendBreakRequest from the start event to the stop event.
         */
        private void updateLocalDB(EventStatus eventStatus){
            if (this.type == EventType.ATTENDANCE){
                Attendance attendance = Attendance.getAttendanceByID(this.id);

                if(attendance!=null){
                    if (action== ActionType.START){
                        attendance.remoteId = eventStatus.id;
                        attendance.check_in = eventStatus.time;
                        attendance.sync = true;
                    }else{
                        attendance.remoteId = eventStatus.id;
                        attendance.sync_checkout = true;
                        attendance.check_out = eventStatus.time;
                    }
                    attendance.save();
                }
            }else{
                Break dbBreak = Break.getBreakByID(this.id);
                if (dbBreak!=null) {
                    if (action == ActionType.START) {
                        dbBreak.start = eventStatus.time;
                        dbBreak.sync = true;
                        // When a break start response carries an attendance, the linked local
                        // attendance takes the server's id, parsed from a string, and its check-in
                        // time.
                        if (eventStatus.attendance != null) {
                            dbBreak.attendance.remoteId = Long.parseLong(eventStatus.attendance.id);
                            dbBreak.attendance.check_in = eventStatus.attendance.check_in;
                            dbBreak.attendance.save();
                        }
                    } else {
                        dbBreak.sync_end = true;
                        dbBreak.end = eventStatus.time;
                    }
                    dbBreak.save();
                    // type 6 is sick leave
                    if (dbBreak.type== 6){
                        EventBus.getDefault().post(new SickLeaveUpdated());
                    }
                }
            }
        }
    }

    /**
     * Fetches the worker's details by user_name for the current site after the server answered an
     * event with a non-success status.
     */
    private void updateWorker(Worker worker,long actionId){
        DetailRequest request = new DetailRequest(worker.user_name,getSiteID());
        this.getSpiceManager().execute(request,new DetailRequestListener(worker,actionId));
    }

    public final class DetailRequestListener implements RequestListener<Detail> {

        private final Worker worker;
        private final long actionId;

        public DetailRequestListener(Worker worker,long actionId){
            this.worker = worker;
            this.actionId= actionId;
        }
        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Detail detail) {
            // A null detail or an empty site keeps the action queued. Otherwise the worker is
            // saved for this site, the action is removed, and SickLeaveUpdated is posted.
            if (detail == null){
                return;
            }
            Worker w = detail.worker_info;
            String siteId = getSiteID();
            if(siteId ==null || siteId.isEmpty()) return;

            SharedData.getInstance().updateWorkerToDB(w,getSiteID());
            UserAction.deleteQueueAction(actionId);
            EventBus.getDefault().post(new SickLeaveUpdated());
        }
    }
}
