/*
 * Keeps an in-memory list of workers and mirrors it to the local database, which is then read back
 * to fill in each worker's latest attendance and breaks. Server lists come in through setWorkers.
 * It writes workers, attendances and breaks to the database only when no user actions are queued,
 * then rebuilds the list from the database. Local check-in, check-out, break start and break stop
 * each write rows directly, queue a UserAction, and then refresh that worker's entry from the
 * database. One shared instance holds the list and a flag telling callers that a server update was
 * held back.
 */
package com.meltevel.lokitime;

import android.util.Log;

import com.meltevel.lokitime.db.model.Attendance;
import com.meltevel.lokitime.db.model.Break;
import com.meltevel.lokitime.db.model.UserAction;
import com.meltevel.lokitime.model.Worker;

import java.util.ArrayList;
import java.util.List;

public class SharedData {
    /**
     * Cached list returned to callers. It is null until setWorkers or getWorkersFromDb runs, and
     * each of them replaces it whole rather than merging into it.
     */
    private ArrayList<Worker> workers;

    /**
     * Raised when setWorkers holds back a server list because actions are still queued. setWorkers
     * only ever sets it true.
     */
    private boolean pendingNotification = false;

    /**
     * Created once when the class is initialised, so getInstance never returns null.
     */
    private static SharedData ourInstance = new SharedData();

    public static SharedData getInstance() {
        return ourInstance;
    }

    private SharedData() {
    }

    private boolean hasUnSyncData()
    {
        // A non-null action queue counts as local changes not yet sent, and that is what stops a
        // server list from overwriting the database.
        return UserAction.getQueue() != null;
    }

    /**
     * Returns false when the server list was held back and true when it was written. With queued
     * actions the incoming list is ignored, and the cache is rebuilt from the database only if it
     * is null or empty. Otherwise the workers table is cleared, each worker is written with its
     * attendance and breaks, and the cache is rebuilt from the database. The workers argument must
     * be non-null on the write path.
     */
    public boolean setWorkers(ArrayList<Worker> workers, String site_id) {
        boolean updated = true;

        if(hasUnSyncData())
        {
            setPendingNotification(true);
            updated = false;

            if(this.workers == null || this.workers.size() == 0)
            {
                this.workers = getWorkersFromDb(site_id);
            }
        }
        else {
            // Clearing first means workers missing from the server list do not reappear in the
            // rebuilt cache.
            com.meltevel.lokitime.db.model.Worker.deleteAllWorkers();

            this.workers = workers;

            for (int i = 0; i < workers.size(); i++) {
                Worker worker = workers.get(i);

                updateWorkerToDB(worker, site_id);
            }
            // Rebuilding replaces the raw server objects with ones filled from the saved rows, so
            // the cache matches what the database now holds for this site.
            this.workers = getWorkersFromDb(site_id);
        }
        return updated;
    }

    /**
     * Writes one server worker into the database. A missing worker row is created from the
     * incoming names, pin and card, while an existing row is saved as found. With no attendance id
     * nothing else is written. Otherwise the attendance is matched by remote id and then created
     * or updated. Each break kind that has a start time is matched by attendance, start and kind,
     * then created or updated. Ids are parsed with Long.parseLong, so a non-numeric id throws
     * NumberFormatException.
     */
    public void updateWorkerToDB(Worker worker, String site_id)
    {
        com.meltevel.lokitime.db.model.Worker w = com.meltevel.lokitime.db.model.Worker.getById(Long.parseLong(worker.id));

        if(w == null) {
            w = new com.meltevel.lokitime.db.model.Worker(Long.parseLong(worker.id), worker.first_name, worker.last_name, worker.isBreak, worker.pin, worker.card_number, worker.user_name);
        }
        w.save();

        if(worker.attendance_id != null) {
            long at_id = Long.parseLong(worker.attendance_id);
            // Null server times and totals are stored as 0. For example, a worker who has not
            // checked out yet is saved with co = 0.
            long ci = worker.check_in !=null? worker.check_in : 0;
            long co = worker.check_out !=null? worker.check_out : 0;
            int fr = worker.from_roster;
            int t = worker.type;
            long tm = worker.total_break_morning != null ? worker.total_break_morning : 0;
            long te = worker.total_break_evening != null ? worker.total_break_evening : 0;
            long tl = worker.total_lunch != null ? worker.total_lunch : 0;
            long tb = worker.total_business_trip != null ? worker.total_business_trip : 0;
            long tp = worker.total_personal_time != null ? worker.total_personal_time : 0;
            long ts = worker.total_sick_leave != null ? worker.total_sick_leave : 0;
            long st_id = Long.parseLong(site_id);
            Attendance a = Attendance.getByRemoteId(at_id);

            if (a == null) {
                a = new Attendance(at_id, ci, co, fr, t, tm, te, tl, tb, tp, ts, true, true, st_id);
                // Only a new attendance needs linking to its worker; an updated one keeps the link
                // it already has.
                a.associateWorker(w);
            } else {
                a.update(at_id, ci, co, fr, t, tm, te, tl, tb, tp, ts, st_id);
            }
            a.save();

            // Kinds 1 to 6 are morning break, evening break, lunch, business trip, personal time
            // and sick leave, matching the worker fields read for each kind.
            if(worker.break_morning_start !=null)
            {
                // A break is found by its start time, so a server break whose start has moved is
                // stored as a new row instead of updating the old one.
                Break b = Break.getBreakByStart(a, worker.break_morning_start, 1);

                if(b == null)
                {
                    b = new Break(worker.break_morning_start, worker.break_morning_end, 1, true, true, w.workerId);
                    b.associateAttendance(a);
                }
                else
                {
                    // On a matched break only start and end are refreshed; its other fields stay
                    // as they were saved.
                    b.start = worker.break_morning_start;
                    b.end = worker.break_morning_end;
                }
                b.save();
            }

            if(worker.break_evening_start !=null)
            {
                Break b = Break.getBreakByStart(a, worker.break_evening_start, 2);

                if(b == null)
                {
                    b = new Break(worker.break_evening_start, worker.break_evening_end, 2, true, true, w.workerId);
                    b.associateAttendance(a);
                }
                else
                {
                    b.start = worker.break_evening_start;
                    b.end = worker.break_evening_end;
                }
                b.save();
            }

            if(worker.lunch_start !=null)
            {
                Break b = Break.getBreakByStart(a, worker.lunch_start, 3);

                if(b == null)
                {
                    b = new Break(worker.lunch_start, worker.lunch_end, 3, true, true, w.workerId);
                    b.associateAttendance(a);
                }
                else
                {
                    b.start = worker.lunch_start;
                    b.end = worker.lunch_end;
                }
                b.save();
            }

            if(worker.business_trip_start !=null)
            {
                Break b = Break.getBreakByStart(a, worker.business_trip_start, 4);

                if(b == null)
                {
                    b = new Break(worker.business_trip_start, worker.business_trip_end, 4, true, true, w.workerId);
                    b.associateAttendance(a);
                }
                else
                {
                    b.start = worker.business_trip_start;
                    b.end = worker.business_trip_end;
                }
                b.save();
            }

            if(worker.personal_time_start !=null)
            {
                Break b = Break.getBreakByStart(a, worker.personal_time_start, 5);

                if(b == null)
                {
                    b = new Break(worker.personal_time_start, worker.personal_time_end, 5, true, true, w.workerId);
                    b.associateAttendance(a);
                }
                else
                {
                    b.start = worker.personal_time_start;
                    b.end = worker.personal_time_end;
                }
                b.save();
            }

            if(worker.sick_leave_start !=null)
            {
                Break b = Break.getBreakByStart(a, worker.sick_leave_start, 6);

                if(b == null)
                {
                    b = new Break(worker.sick_leave_start, worker.sick_leave_end, 6, true, true, w.workerId);
                    b.associateAttendance(a);
                }
                else
                {
                    b.start = worker.sick_leave_start;
                    b.end = worker.sick_leave_end;
                }
                b.save();
            }
        }
    }

    /**
     * Copies the site's latest attendance for dbWorker into the in-memory worker, along with the
     * latest break of each kind within that attendance. Kinds with no break get null start and
     * end, so times from an earlier attendance do not linger. When there is no attendance the
     * worker is left untouched.
     */
    public void updateWorker(String site_id, Worker worker, com.meltevel.lokitime.db.model.Worker dbWorker)
    {
        Attendance a = Attendance.getLast(dbWorker, Long.parseLong(site_id));

        if(a != null) {
            worker.attendance_id = String.valueOf(a.remoteId);
            worker.check_in = a.check_in;
            worker.check_out = a.check_out;
            // Narrowed to short, so the stored value must fit in the short range.
            worker.from_roster = (short) a.from_roster;
            worker.type = (short) a.type;
            worker.total_break_morning = a.total_break_morning;
            worker.total_break_evening = a.total_break_evening;
            worker.total_lunch = a.total_lunch;
            worker.total_business_trip = a.total_business_trip;
            worker.total_personal_time = a.total_personal_time;
            worker.total_sick_leave = a.total_sick_leave;

            Break morningBreak = Break.getLast(a, 1);
            Break eveningBreak = Break.getLast(a, 2);
            Break lunchBreak = Break.getLast(a, 3);
            Break businessTrip = Break.getLast(a, 4);
            Break personalTime = Break.getLast(a, 5);
            Break sickLeave = Break.getLast(a, 6);

            if (morningBreak != null) {
                worker.break_morning_start = morningBreak.start;
                worker.break_morning_end = morningBreak.end;
            } else {
                worker.break_morning_start = null;
                worker.break_morning_end = null;
            }

            if (eveningBreak != null) {
                worker.break_evening_start = eveningBreak.start;
                worker.break_evening_end = eveningBreak.end;
            } else {
                worker.break_evening_start = null;
                worker.break_evening_end = null;
            }

            if (lunchBreak != null) {
                worker.lunch_start = lunchBreak.start;
                worker.lunch_end = lunchBreak.end;
            } else {
                worker.lunch_start = null;
                worker.lunch_end = null;
            }

            if (businessTrip != null) {
                worker.business_trip_start = businessTrip.start;
                worker.business_trip_end = businessTrip.end;
            } else {
                worker.business_trip_start = null;
                worker.business_trip_end = null;
            }

            if (personalTime != null) {
                worker.personal_time_start = personalTime.start;
                worker.personal_time_end = personalTime.end;
            } else {
                worker.personal_time_start = null;
                worker.personal_time_end = null;
            }

            if (sickLeave != null) {
                worker.sick_leave_start = sickLeave.start;
                worker.sick_leave_end = sickLeave.end;
            } else {
                worker.sick_leave_start = null;
                worker.sick_leave_end = null;
            }
            // Finding an attendance clears isBusy; the no-attendance path leaves it as it was.
            worker.isBusy = false;
        }
    }

    /**
     * Refreshes every cached entry whose id equals worker_id, so duplicate entries are all
     * updated. The cache must be non-null. The database worker is read once and shared by every
     * match.
     */
    public void updateWorkerFromDb(String site_id, String worker_id)
    {
        com.meltevel.lokitime.db.model.Worker dbWorker = com.meltevel.lokitime.db.model.Worker.getById(Long.parseLong(worker_id));

        for(int i = 0; i< workers.size(); i++) {
            Worker worker = workers.get(i);

            if(worker.id.equals(worker_id))
            {
                updateWorker(site_id, worker, dbWorker);
            }
        }
    }

    /**
     * Builds a fresh list from all database workers, whatever their site, and fills attendance and
     * breaks for the given site through updateWorker. An empty table gives an empty list.
     */
    public ArrayList<Worker> getWorkersFromDb(String site_id)
    {
        ArrayList<Worker> workers = new ArrayList<>();

        List<com.meltevel.lokitime.db.model.Worker> dbWorkers = com.meltevel.lokitime.db.model.Worker.getAll();

        for(int i = 0; i< dbWorkers.size(); i++)
        {
            com.meltevel.lokitime.db.model.Worker dbWorker = dbWorkers.get(i);

            Worker worker = new Worker();

            worker.id = String.valueOf(dbWorker.workerId);
            worker.first_name = dbWorker.firstName;
            worker.last_name = dbWorker.lastName;
            worker.pin = dbWorker.pin;
            worker.isBreak = dbWorker.isBreak;
            worker.card_number = dbWorker.card_number;
            worker.user_name = dbWorker.user_name;

            updateWorker(site_id, worker, dbWorker);

            workers.add(worker);
        }
        // The screens show this list, also when it comes from the database while offline.
        this.workers = workers;
        return workers;
    }

    /**
     * Returns the cached list as it is. site_id is not consulted, and the result is null before
     * any load.
     */
    public ArrayList<Worker> getWorkers(String site_id)
    {
        return this.workers;
    }

    /**
     * Stores one queued action holding a time in milliseconds, an action kind and the id of the
     * local row it refers to. The kinds used here are 1 check-in, 2 check-out, 3 break start and 4
     * break stop.
     */
    private UserAction addAction(long time, int type, long id)
    {
        UserAction newAction = new UserAction(time, type, id);
        newAction.save();

        // Retry when the saved action cannot be read back
        UserAction action = UserAction.getActionById(newAction.getId());
        if(action == null) addAction(time, type, id);

        return newAction;
    }

    /**
     * Records a check-in locally. It creates a new attendance with check-in at the current second,
     * no check-out and type 1, links it to the worker, then queues a kind 1 action pointing at it.
     * The finally block refreshes the cached entry even if saving fails, so callers see whatever
     * the database holds.
     */
    public void checkInWorker(Worker worker, String site_id, String file_path) {
        try {
            // Attendance times are in seconds while action times stay in milliseconds; for
            // example, 1700000000123 ms becomes 1700000000 s.
            long unix_timestamp = (System.currentTimeMillis() / 1000);

            // The timestamp also fills the remote-id slot, and the first flag is false. Rows built
            // from server data pass the server id and true in those places.
            Attendance attendance = new Attendance(unix_timestamp, unix_timestamp, 0, 0, 1, 0, 0, 0, 0, 0, 0, false, true, Long.parseLong(site_id));
            com.meltevel.lokitime.db.model.Worker dbWorker = com.meltevel.lokitime.db.model.Worker.getById(Long.parseLong(worker.id));
            attendance.associateWorker(dbWorker);
            attendance.check_in_image = file_path;
            attendance.save();

            UserAction userAction = addAction(System.currentTimeMillis(), 1, attendance.getId());
            Log.i("Offline", "Worker checked in locally:" + worker.first_name + " " + worker.last_name + " UserAction#"+userAction.getId());
        }
        finally {
            updateWorkerFromDb(site_id, worker.id);
        }
    }

    /**
     * Stamps the check-out time and image on the site's latest attendance, marks its check-out as
     * unsynced and queues a kind 2 action. An attendance must exist for the site, or the first
     * field write throws; the refresh in finally still runs.
     */
    public void checkOutWorker(Worker worker, String site_id, String file_path, boolean as_extra)
    {
        try {
            com.meltevel.lokitime.db.model.Worker dbWorker = getWorkerFromDb(Long.parseLong(worker.id));

            Attendance attendance = Attendance.getLast(dbWorker, Long.parseLong(site_id));

            long unix_timestamp = (System.currentTimeMillis() / 1000);

            attendance.check_out = unix_timestamp;
            attendance.check_out_image = file_path;
            attendance.sync_checkout = false;
            attendance.as_extra = as_extra;
            attendance.save();

            addAction(System.currentTimeMillis(), 2, attendance.getId());
        }
        finally {
            updateWorkerFromDb(site_id, worker.id);
        }
    }

    /**
     * Opens a break of the given kind on the site's latest attendance with end 0, then queues a
     * kind 3 action pointing at the new break row.
     */
    public void startBreak(String worker_id, String site_id, int type)
    {
        try {
            long s_id = Long.parseLong(site_id);
            com.meltevel.lokitime.db.model.Worker dbWorker = getWorkerFromDb(Long.parseLong(worker_id));
            long unix_timestamp = (System.currentTimeMillis() / 1000);

            Attendance attendance = Attendance.getLast(dbWorker, s_id);

            Break b = new Break(unix_timestamp, 0, type, false, true, Long.parseLong(worker_id));
            b.associateAttendance(attendance);
            b.save();

            addAction(System.currentTimeMillis(), 3, b.getId());
        }
        finally {
            updateWorkerFromDb(site_id, worker_id);
        }
    }

    /**
     * Closes the newest break of the given kind, queues a kind 4 action and adds the break's
     * length to the matching total on the attendance. Any exception in the inner block is caught
     * and dropped, so a missing break changes nothing and the method still returns normally after
     * the refresh.
     */
    public void stopBreak(String worker_id, String site_id, int type)
    {
        try {
            long unix_timestamp = (System.currentTimeMillis() / 1000);
            long s_id = Long.parseLong(site_id);
            com.meltevel.lokitime.db.model.Worker dbWorker = getWorkerFromDb(Long.parseLong(worker_id));

            Attendance attendance = Attendance.getLast(dbWorker, s_id);
            Break b = Break.getLast(attendance, type);

            try {
                b.sync_end = false;
                b.end = unix_timestamp;
                b.save();

                addAction(System.currentTimeMillis(), 4, b.getId());

                // Length in seconds; for example, start 1000 and end 1900 add 900 to that kind's
                // total. A type outside 1 to 6 still closes the break but adds to no total.
                long total_break = b.end - b.start;

                switch (type) {
                    case 1: {
                        attendance.total_break_morning = attendance.total_break_morning + total_break;
                        break;
                    }
                    case 2: {
                        attendance.total_break_evening = attendance.total_break_evening + total_break;
                        break;
                    }
                    case 3: {
                        attendance.total_lunch = attendance.total_lunch + total_break;
                        break;
                    }
                    case 4: {
                        attendance.total_business_trip = attendance.total_business_trip + total_break;
                        break;
                    }
                    case 5: {
                        attendance.total_personal_time = attendance.total_personal_time + total_break;
                        break;
                    }
                    case 6: {
                        attendance.total_sick_leave = attendance.total_sick_leave + total_break;
                        break;
                    }
                }

                // The attendance is saved after the break and its action, so a failure between the
                // two leaves the break closed with the total unchanged.
                attendance.save();
            }catch (Exception e){}
        }
        finally
        {
            updateWorkerFromDb(site_id, worker_id);
        }
    }

    private com.meltevel.lokitime.db.model.Worker getWorkerFromDb(Long worker_id)
    {
        // Returns whatever Worker.getById gives for the id; callers here use the result without a
        // null check.
        return com.meltevel.lokitime.db.model.Worker.getById(worker_id);
    }

    public ArrayList<Worker> getWorkers()
    {
        return this.workers;
    }

    /**
     * Searches the cache in order and returns the first entry with this id, or null when the cache
     * is null or nothing matches.
     */
    public Worker getWorker(String workerId)
    {
        Worker worker = null;

        if (workers != null) {
            for (int i = 0; i < workers.size(); i++) {
                if (workers.get(i).id.equals(workerId)) {

                    worker = workers.get(i);
                    break;
                }
            }
        }
        return worker;
    }

    public boolean hasPendingNotification() {
        return pendingNotification;
    }

    public void setPendingNotification(boolean pendingNotification) {
        this.pendingNotification = pendingNotification;
    }
}
