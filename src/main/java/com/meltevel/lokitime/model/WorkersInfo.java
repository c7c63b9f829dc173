/*
 * Holds a status, a message and a list of short worker entries with id, names and card number.
 * isSuccess compares status with Constants.STATUS_SUCCESS.
 */
package com.meltevel.lokitime.model;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.helpers.Utils;

import java.util.ArrayList;

public class WorkersInfo {

    public String status;

    public String message;

    public WorkersInfo.WorkerInfo.List workers;

    public boolean isSuccess() {
        return Constants.STATUS_SUCCESS.equals(this.status);
    }

    public static class WorkerInfo {
        public String id;
        public String first_name;
        public String last_name;
        public String card_number;

        /**
         * A named ArrayList of WorkerInfo with no extra members, used as the declared type of
         * workers.
         */
        public static class List extends ArrayList<WorkersInfo.WorkerInfo> {
        }

        public String getName() {
            return getName(first_name, last_name);
        }

        /**
         * Puts the last name first: a last name that Utils.isEmpty does not report as empty is
         * added with a trailing space, and then the first name. Example: "Ann" and "Lee" give "Lee
         * Ann"; if only the last name is added, the result keeps its trailing space, as in "Lee ".
         */
        public static String getName(String firstName, String lastName) {
            String name = "";
            if (!Utils.isEmpty(lastName))
                name += lastName + " ";

            if (!Utils.isEmpty(firstName))
                name += firstName;

            return name;
        }

        /**
         * Returns "" for null, otherwise the value with leading and trailing whitespace removed.
         */
        public static String getValue(String name){
            return name == null ? "" : name.trim();
        }

    }
}
