/*
 * Name and version of the app's database, as constants.
 */
package com.meltevel.lokitime.db.model;

public class MyDatabase {
    public static final String NAME = "Lokitime";
    public static final int VERSION = 1;
}
