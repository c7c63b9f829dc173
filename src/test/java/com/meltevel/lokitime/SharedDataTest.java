/*
 * Checks the SharedData singleton and the database model classes directly, with no activity. Every
 * test starts from workers 7 and 8 set for "10". One test runs check-in, break start, break stop
 * and check-out, then reads the stored attendance and the order of the queued user actions. The
 * other shows setWorkers refusing a new list while an action waits, then replacing the workers and
 * their attendances once the queue is empty.
 */
package com.meltevel.lokitime;

import com.meltevel.lokitime.db.model.Attendance;
import com.meltevel.lokitime.db.model.Break;
import com.meltevel.lokitime.db.model.UserAction;
import com.meltevel.lokitime.model.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local database rules the grid and the sync rest on, through SharedData as the screens use it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {
    private final SharedData data = SharedData.getInstance();

    /**
     * Each worker gets isBreak = 1 and a user name that is the lowercased first name.
     */
    private static Worker worker(String id, String first, String last) {
        Worker w = new Worker();
        w.id = id;
        w.first_name = first;
        w.last_name = last;
        w.user_name = first.toLowerCase();
        w.isBreak = 1;
        return w;
    }

    @Before
    public void setUp() {
        data.setWorkers(new ArrayList<>(Arrays.asList(worker("7", "Ulla", "Virtanen"), worker("8", "Olli", "Aho"))), "10");
    }

    @Test
    public void actionsQueueInOrderAndBreaksAddToTheTotal() {
        Worker w = data.getWorker("7");
        data.checkInWorker(w, "10", null);
        data.startBreak("7", "10", 3);
        // The break of type 3 for worker 7 is read from the database. Its start is moved back 300
        // and saved, so stopping it adds at least 300 to total_lunch.
        Break lunch = Break.getLast(Attendance.getLast(com.meltevel.lokitime.db.model.Worker.getById(7), 10), 3);
        lunch.start -= 300;
        lunch.save();
        data.stopBreak("7", "10", 3);
        // The last argument true is what makes as_extra true on the stored attendance.
        data.checkOutWorker(w, "10", null, true);

        Attendance a = Attendance.getLast(com.meltevel.lokitime.db.model.Worker.getById(7), 10);
        assertTrue(a.as_extra);
        assertTrue(a.check_out > 0);
        assertTrue(a.total_lunch >= 300);
        assertTrue(w.check_out > 0);
        // Types 1, 3, 4 and 2 match the calls above in order. getQueue returns the oldest waiting
        // action, and deleting it exposes the next one.
        for (int type : new int[]{1, 3, 4, 2}) {
            UserAction next = UserAction.getQueue();
            assertEquals(type, next.type);
            UserAction.deleteQueueAction(next.getId());
        }
        assertNull(UserAction.getQueue());
    }

    @Test
    public void serverListReplacesTheWorkersUnlessActionsWait() {
        // "Aho" comes first although Olli was added second, so the list is ordered by last name.
        assertEquals("Aho", data.getWorkers().get(0).last_name);
        data.checkInWorker(data.getWorker("8"), "10", null);

        // while an action waits, the server's list is refused and local data stays
        assertFalse(data.setWorkers(new ArrayList<>(Arrays.asList(worker("9", "Eeva", "Niemi"))), "10"));
        // The refused list leaves a pending notification flagged, and both old workers stay in the
        // database.
        assertTrue(data.hasPendingNotification());
        assertEquals(2, com.meltevel.lokitime.db.model.Worker.getAll().size());

        // Deleting the only queued action, the check-in above, empties the queue so the next
        // setWorkers is accepted.
        UserAction.deleteQueueAction(UserAction.getQueue().getId());
        assertTrue(data.setWorkers(new ArrayList<>(Arrays.asList(worker("9", "Eeva", "Niemi"))), "10"));
        assertEquals(1, com.meltevel.lokitime.db.model.Worker.getAll().size());
        assertEquals("9", data.getWorkers().get(0).id);
        // clearing the workers took their attendances along
        assertNull(Attendance.getAttendanceByID(1));
    }
}
