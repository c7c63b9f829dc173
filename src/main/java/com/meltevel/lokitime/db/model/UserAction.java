/*
 * Stores user actions as a queue of rows: getQueue returns the unsynced row with the lowest id,
 * and deleteQueueAction marks that row synced so the next call moves on to the following one.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class UserAction extends BaseModel {

    long id;

    public long localId;

    public int type;

    public long referenceId;

    public boolean sync;

    /**
     * New actions start unsynced, so they join the queue.
     */
    public UserAction(long localId, int type, long referenceId){
        this.localId = localId;
        this.type = type;
        this.referenceId = referenceId;
        this.sync = false;
    }

    public UserAction() {}

    // Oldest action that has not been synced yet
    public static UserAction getQueue() {
        // Ordering by the auto-increment id means insertion order; returns null when every action
        // is synced.
        return new Select()
                .from(UserAction.class)
                .where(UserAction_Table.sync.eq(false))
                .orderBy(OrderBy.fromString("id asc"))
                .limit(1)
                .offset(0)
                .querySingle();
    }

    public static UserAction getActionById(long action_id) {
        return new Select()
                .from(UserAction.class)
                .where(UserAction_Table.id.eq(action_id))
                .querySingle();
    }

    // Marks the action as synced instead of removing the row
    public static void deleteQueueAction(long action_id) {
        // action_id must name an existing row, as the result is used without a null check.
        UserAction action = getActionById(action_id);
        action.sync = true;
        action.save();
    }

    public long getId() {
        return this.id;
    }
}
