/*
 * Runs as a started Android service that sends roster changes to the server one request at a time.
 * Its static helpers pack each change into an intent with one of three actions, and handleCommand
 * turns each intent into one or more QueueItems. The items are type 0 for an update, 1 for an add
 * per roster entry and 2 for a shift copy, and they wait in a FIFO queue. proceedQueue starts a
 * request only when none is in flight. RosterUpdateListener then broadcasts
 * Constants.ROSTER_UPDATED on success or re-queues the item on failure, and moves on to the next
 * item. The service stops itself once no request is running and the queue is empty.
 */
package com.meltevel.lokitime.roster;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.MainActivity;
import com.meltevel.lokitime.helpers.TimeHelper;
import com.meltevel.lokitime.model.Roster;
import com.meltevel.lokitime.model.RosterEventStatus;
import com.meltevel.lokitime.model.Week;
import com.meltevel.lokitime.network.AddRostersRequest;
import com.meltevel.lokitime.network.CopyShiftsRequest;
import com.meltevel.lokitime.network.LokitimeApi;
import com.meltevel.lokitime.network.LokitimeApiService;
import com.meltevel.lokitime.network.UpdateRostersRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class RosterUpdateService extends Service {
    private static final String TAG = "RosterUpdateService";

    /**
     * Each action string picks a handler in handleCommand. The ARG_ keys are shared by the start
     * intents and the ROSTER_UPDATED broadcasts.
     */
    private static final String ACTION_ADD_DATA = "com.meltevel.lokitime.roster.ADD_DATA";
    private static final String ACTION_ADD_NEW = "com.meltevel.lokitime.roster.ADD_NEW";
    private static final String ACTION_COPY_SHIFTS = "com.meltevel.lokitime.roster.COPY_SHIFTS";
    public static final String ARG_SITE_ID = "site_id";
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_YEAR = "year";
    public static final String ARG_WEEK = "week";
    public static final String ARG_WEEKS = "weeks";
    public static final String ARG_DATA = "data";
    public static final String ARG_SUCCESS = "success";

    /**
     * Serialized with Gson into a queue item's data, then parsed back in proceedNextItem and
     * sendBroadcastCopyShifts. workers is a comma-separated list of ids that the success broadcast
     * splits.
     */
    public static class CopyShiftsData {
        public String site_id;
        public String user_id;
        public String start_date;
        public String end_date;
        public String start_time;
        public String end_time;
        public String workers;
    }

    /**
     * Built once per roster entry in handleActionNewData, with dates as dd/MM/yyyy and times as
     * HH:mm:ss, and passed to AddRostersRequest after a Gson round trip.
     */
    public static class AddRangeData {
        public String site_id;
        public String user_id;
        public String start_date;
        public String end_date;
        public String start_time;
        public String end_time;
        public int type;
    }

    /**
     * type selects the request: 0 sends data to UpdateRostersRequest, 1 to AddRostersRequest and 2
     * to CopyShiftsRequest.
     */
    private static class QueueItem {
        public String site_id;
        public String user_id;
        public int year;
        public int week;
        public String data;
        /**
         * Decremented before each attempt, and the item is dropped once it reaches zero, so 3
         * allows two requests: 3→2 on the first send, 2→1 on the retry, 1→0 gives up.
         */
        public int attemptCount = 3;
        public int type = 0;
        /**
         * Filled from the server's response on success and forwarded in the broadcast.
         */
        public ArrayList<Week> weeks = null;
    }

    private Queue<QueueItem> mQueue = new LinkedList<RosterUpdateService.QueueItem>();
    /**
     * Non-null while a request is in flight, which makes proceedQueue wait. Each new request
     * replaces it, and it is cleared only when proceedNextItem finds the queue empty.
     */
    private RetrofitSpiceRequest<RosterEventStatus, LokitimeApi> mRequest = null;

    /**
     * Started in onCreate and stopped in onDestroy, so requests run only while the service exists.
     */
    public final MainActivity.RaksmittarySpiceManager spiceManager = new MainActivity.RaksmittarySpiceManager(LokitimeApiService.class);

    /**
     * Null or empty data returns without starting the service. Null ids and a zero year or week
     * are left out of the intent, and the handler reads them back as null or 0, so the queued item
     * is the same either way.
     */
    public static void addRosterUpdate(Context ctx, String site_id, String user_id, int year, int week, String data){
        if (data == null || data.length() == 0)
            return;

        Intent intent = new Intent(ctx, RosterUpdateService.class);
        intent.setAction(ACTION_ADD_DATA);
        if (site_id != null)
            intent.putExtra(ARG_SITE_ID, site_id);
        if (user_id != null)
            intent.putExtra(ARG_USER_ID, user_id);
        if (year != 0)
            intent.putExtra(ARG_YEAR, year);
        if (week != 0)
            intent.putExtra(ARG_WEEK, week);
        intent.putExtra(ARG_DATA, data);

        ctx.startService(intent);
    }

    /**
     * data is JSON for a Roster.List, which handleActionNewData splits into one add request per
     * roster.
     */
    public static void addRosterNew(Context ctx, String site_id, String user_id, int year, int week, String data){
        if (data == null || data.length() == 0)
            return;

        Intent intent = new Intent(ctx, RosterUpdateService.class);
        intent.setAction(ACTION_ADD_NEW);
        if (site_id != null)
            intent.putExtra(ARG_SITE_ID, site_id);
        if (user_id != null)
            intent.putExtra(ARG_USER_ID, user_id);
        if (year != 0)
            intent.putExtra(ARG_YEAR, year);
        if (week != 0)
            intent.putExtra(ARG_WEEK, week);
        intent.putExtra(ARG_DATA, data);

        ctx.startService(intent);
    }

    /**
     * start and end are epoch milliseconds and are formatted in the device's zone. Only the year
     * goes into the intent, so the item's week stays 0 and is never broadcast.
     */
    public static void addCopyShifts(Context ctx, String site_id, String user_id, long start, long end, String workers){
        // Only null workers is rejected; an empty string is still queued.
        if (workers == null)
            return;

        Intent intent = new Intent(ctx, RosterUpdateService.class);
        intent.setAction(ACTION_COPY_SHIFTS);
        if (site_id != null)
            intent.putExtra(ARG_SITE_ID, site_id);
        if (user_id != null)
            intent.putExtra(ARG_USER_ID, user_id);

        // Both formatters use TimeHelper's zone, so the date and time strings describe the same
        // instant.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        fmt.setTimeZone(TimeHelper.getTimeZone());
        SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm:ss");
        fmtTime.setTimeZone(TimeHelper.getTimeZone());

        CopyShiftsData data = new CopyShiftsData();
        data.user_id = user_id;
        data.site_id = site_id;
        data.start_date = fmt.format(start);

        // The start date is formatted and parsed back only to read its year. If parsing fails, the
        // year extra is omitted, the item's year stays 0 and its broadcasts carry no year.
        try {
            Date dateStart = fmt.parse(data.start_date);
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(dateStart);
            int year = calendarStart.get(Calendar.YEAR);
            if (year != 0)
                intent.putExtra(ARG_YEAR, year);

        } catch (ParseException e) {
        }

        data.end_date = fmt.format(end);
        data.start_time = fmtTime.format(start);
        data.end_time = fmtTime.format(end);
        data.workers = workers;

        intent.putExtra(ARG_DATA, new Gson().toJson(data));

        ctx.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);

        // After a restart the system may deliver a null intent, which handleCommand ignores.
        return Service.START_STICKY;
    }

    /**
     * checkStop runs after every non-null intent, including one with an unknown action, so a
     * command that queued nothing while idle stops the service at once.
     */
    private void handleCommand(Intent intent){
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_ADD_DATA.equals(action)) {
                handleActionAddData(intent);
            } else if (ACTION_ADD_NEW.equals(action)){
                handleActionNewData(intent);
            } else if (ACTION_COPY_SHIFTS.equals(action)){
                handleCopyShifts(intent);
            }

            checkStop();
        }
    }

    /**
     * Both conditions are needed, because stopping while a request runs would stop the spice
     * manager in onDestroy.
     */
    private void checkStop() {
        if (mRequest == null && mQueue.size() == 0)
            stopSelf();
    }

    /**
     * The type stays 0, so data goes unchanged to UpdateRostersRequest.
     */
    private void handleActionAddData(Intent intent) {
        QueueItem item = new QueueItem();
        item.data = intent.getStringExtra(ARG_DATA);
        if (item.data == null)
            return;
        item.user_id = intent.getStringExtra(ARG_USER_ID);
        item.site_id = intent.getStringExtra(ARG_SITE_ID);
        item.week = intent.getIntExtra(ARG_WEEK, 0);
        item.year = intent.getIntExtra(ARG_YEAR, 0);
        mQueue.offer(item);

        proceedQueue();
    }

    private void handleCopyShifts(Intent intent) {
        QueueItem item = new QueueItem();
        item.data = intent.getStringExtra(ARG_DATA);
        if (item.data == null)
            return;
        item.user_id = intent.getStringExtra(ARG_USER_ID);
        item.site_id = intent.getStringExtra(ARG_SITE_ID);
        // addCopyShifts never sets a week, so this reads 0.
        item.week = intent.getIntExtra(ARG_WEEK, 0);
        item.year = intent.getIntExtra(ARG_YEAR, 0);
        item.type = 2;
        mQueue.offer(item);

        proceedQueue();
    }

    /**
     * Malformed JSON or an empty list queues nothing. Otherwise each roster becomes its own type 1
     * item that shares the intent's site, user, year and week.
     */
    private void handleActionNewData(Intent intent) {
        String data = intent.getStringExtra(ARG_DATA);
        if (data == null)
            return;

        Roster.List toUpdate;
        try {
            toUpdate = new Gson().fromJson(data, Roster.List.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }

        if (toUpdate == null || toUpdate.size() == 0)
            return;

        for (Roster roster : toUpdate){
            QueueItem item = new QueueItem();
            item.user_id = intent.getStringExtra(ARG_USER_ID);
            item.site_id = intent.getStringExtra(ARG_SITE_ID);
            item.week = intent.getIntExtra(ARG_WEEK, 0);
            item.year = intent.getIntExtra(ARG_YEAR, 0);
            item.type = 1;

            AddRangeData addData = new AddRangeData();
            addData.site_id = item.site_id;
            // The request's user comes from each roster, while item.user_id, which the broadcast
            // uses, comes from the intent.
            addData.user_id = roster.user_id;
            addData.type = roster.type;

            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
            fmt.setTimeZone(TimeHelper.getTimeZone());
            SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm:ss");
            fmtTime.setTimeZone(TimeHelper.getTimeZone());

            // Roster times are epoch seconds, hence *1000L. For example, 3600 gives "01/01/1970"
            // and "01:00:00" where the device's zone is UTC.
            addData.start_date = fmt.format(new Date(roster.start_time*1000L));
            addData.end_date = fmt.format(new Date(roster.end_time*1000L));
            addData.start_time = fmtTime.format(new Date(roster.start_time*1000L));
            addData.end_time = fmtTime.format(new Date(roster.end_time*1000L));

            item.data = new Gson().toJson(addData);

            mQueue.offer(item);
            // Only the first call starts a request. Later calls see mRequest set and leave their
            // items queued.
            proceedQueue();
        }
    }

    private void proceedQueue() {
        if (mRequest == null) {
            if (!proceedNextItem()){
                checkStop();
            }
        }
    }

    /**
     * Returns true after dispatching the head item. Items whose attempts are used up are discarded
     * on the way. When the queue runs dry it clears mRequest and returns false, so callers then
     * call checkStop.
     */
    private boolean proceedNextItem() {
        while (mQueue.size() > 0){
            QueueItem item = mQueue.poll();
            if (item == null)
                continue;

            item.attemptCount--;

            if (item.attemptCount <= 0) {
                //add failed broadcast
                failedBroadcast(item);
                continue;
            }

            // mRequest is set before execute, so a later proceedQueue sees a request in flight.
            if (item.type == 0) {
                mRequest = new UpdateRostersRequest(item.data);
                spiceManager.execute(mRequest, new RosterUpdateListener(item));
            } else if (item.type == 1){
                mRequest = new AddRostersRequest(new Gson().fromJson(item.data, AddRangeData.class));
                spiceManager.execute(mRequest, new RosterUpdateListener(item));
            } else if (item.type == 2){
                mRequest = new CopyShiftsRequest(new Gson().fromJson(item.data, CopyShiftsData.class));
                spiceManager.execute(mRequest, new RosterUpdateListener(item));
            }

            return true;
        }

        mRequest = null;
        return false;
    }

    /**
     * Only type 0 items send a failure broadcast. Add and copy items that run out of attempts are
     * dropped without one.
     */
    private void failedBroadcast(QueueItem item) {
        if (item.type == 0){
            Intent intent = new Intent(Constants.ROSTER_UPDATED);
            if (item.site_id != null)
                intent.putExtra(ARG_SITE_ID, item.site_id);
            if (item.user_id != null)
                intent.putExtra(ARG_USER_ID, item.user_id);
            if (item.year != 0)
                intent.putExtra(ARG_YEAR, item.year);
            if (item.week != 0)
                intent.putExtra(ARG_WEEK, item.week);
            intent.putExtra(ARG_SUCCESS, false);
            sendBroadcast(intent);
        }
    }

    /**
     * Types 0 and 1 give one broadcast each; type 2 gives one per worker.
     */
    private void sendBroadcast(QueueItem item) {
        switch (item.type){
            case 0: {
                sendBroadcastUpdate(item);
                break;
            }

            case 1: {
                sendBroadcastAdd(item);
                break;
            }

            case 2:{
                sendBroadcastCopyShifts(item);
                break;
            }
        }
    }

    /**
     * Sends one success broadcast per comma-separated worker id, with that id as the user. For
     * example, workers "12,15" gives two broadcasts. The user extra is added only when the item
     * has a user id, and an empty workers string splits into a single empty id.
     */
    private void sendBroadcastCopyShifts(QueueItem item) {
        CopyShiftsData data = null;
        try {
            data =  new Gson().fromJson(item.data, CopyShiftsData.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (data == null || data.workers == null)
            return;

        String[] ids = data.workers.split(",");
        if (ids == null || ids.length <= 0)
            return;

        for (String id : ids) {
            Intent intent = new Intent(Constants.ROSTER_UPDATED);
            if (item.site_id != null)
                intent.putExtra(ARG_SITE_ID, item.site_id);
            if (item.user_id != null)
                intent.putExtra(ARG_USER_ID, id);
            if (item.year != 0)
                intent.putExtra(ARG_YEAR, item.year);
            if (item.week != 0)
                intent.putExtra(ARG_WEEK, item.week);
            if (item.weeks != null)
                intent.putExtra(ARG_WEEKS, item.weeks);
            intent.putExtra(ARG_SUCCESS, true);
            // The log shows the item's user, not the per-worker id.
            Log.d(TAG, "Send broadcast update: " + item.user_id + ", " + item.year + ", " + item.week);
            sendBroadcast(intent);
        }
    }

    private void sendBroadcastAdd(QueueItem item) {
        sendBroadcastUpdate(item);
    }

    private void sendBroadcastUpdate(QueueItem item) {
        Intent intent = new Intent(Constants.ROSTER_UPDATED);
        if (item.site_id != null)
            intent.putExtra(ARG_SITE_ID, item.site_id);
        if (item.user_id != null)
            intent.putExtra(ARG_USER_ID, item.user_id);
        if (item.year != 0)
            intent.putExtra(ARG_YEAR, item.year);
        if (item.week != 0)
            intent.putExtra(ARG_WEEK, item.week);
        // weeks are present only after a successful response supplied them.
        if (item.weeks != null)
            intent.putExtra(ARG_WEEKS, item.weeks);
        intent.putExtra(ARG_SUCCESS, true);
        Log.d(TAG, "Send broadcast update: " + item.user_id + ", " + item.year + ", " + item.week);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (spiceManager.isStarted())
            spiceManager.shouldStop();

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with the application context, and only if it is not already running.
        if (!spiceManager.isStarted())
            spiceManager.start(getApplicationContext());
    }

    /**
     * Continues the queue after each request, and stops the service once it is empty. A failure
     * re-queues the item at the tail, so other items run before its retry.
     */
    public final class RosterUpdateListener implements RequestListener<RosterEventStatus> {
        private QueueItem item = null;
        public RosterUpdateListener(QueueItem item){
            this.item = item;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mQueue.add(item);
            if (!proceedNextItem()) {
                checkStop();
            }
        }

        @Override
        public void onRequestSuccess(RosterEventStatus rosterEventStatus) {
            // The response's weeks are copied into the item before the broadcast, so listeners
            // receive them.
            item.weeks = rosterEventStatus.weeks;
            sendBroadcast(item);
            if (!proceedNextItem()) {
                checkStop();
            }
        }
    }
}
