/*
 * Holiday list reply; each Holiday has a date string, begin and end numbers, and a title.
 */
package com.meltevel.lokitime.model;

import java.util.List;

public class Holidays {
    public String status;
    public List<Holiday> holidays;

    public static class Holiday {
        public String id;
        public String date;
        public long begin;
        public long end;
        public String title;
    }
}
