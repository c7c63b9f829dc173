/*
 * Stand-in for DBFlow 3's Model (not served by any registry).
 */
package com.raizlabs.android.dbflow.structure;

public interface Model {
    void save();

    void delete();
}
