/*
 * Stores workers and offers lookups over them: a full list with two ordering clauses, a fetch by
 * the workerId column, and a delete of every row.
 */
package com.meltevel.lokitime.db.model;

import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class Worker extends BaseModel {

    public String card_number;

    public String pin;

    /**
     * workerId is a separate value from the row id below, which the constructor never sets.
     */
    public long workerId;

    public String lastName;

    public String firstName;

    public int isBreak;

    public String user_name;

    /**
     * Read only through getId in this class.
     */
    long id;

    public static List<Worker> getAll() {
        return new Select().from(Worker.class)
                .orderBy(OrderBy.fromNameAlias(NameAlias.joinNames("asc", "lastName")))
                .orderBy(OrderBy.fromNameAlias(NameAlias.joinNames("asc", "firstName")))
                .queryList();
    }

    public static Worker getById(long id) {
        // Matches the workerId column, not the row id; returns null when no worker has that value.
        return new Select().from(Worker.class).where(Worker_Table.workerId.eq(id)).querySingle();
    }

    public Worker() {}

    /**
     * Arguments come in a different order from the fields, and all values are kept as given.
     */
    public Worker(long workerId, String firstName, String lastName, int isBreak, String pin, String card_number, String user_name) {
        this.workerId = workerId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.isBreak = isBreak;
        this.pin = pin;
        this.card_number = card_number;
        this.user_name = user_name;
    }

    public static void deleteAllWorkers() {
        // Deletes every Worker row, with no condition.
        new Delete().from(Worker.class).execute();
    }

    public long getId() {
        return this.id;
    }

}
