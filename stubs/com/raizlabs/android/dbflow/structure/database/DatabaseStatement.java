/*
 * Stand-in for DBFlow 3's DatabaseStatement (not served by any registry): the binds the generated
 * adapters make.
 */
package com.raizlabs.android.dbflow.structure.database;

public interface DatabaseStatement {
    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);
}
