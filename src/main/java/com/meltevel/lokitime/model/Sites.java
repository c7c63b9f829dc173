/*
 * Sites reply holding a status, message and a list of Site records. Each record describes a work
 * site by address, coordinates, radius and worker count, along with a contact person.
 */
package com.meltevel.lokitime.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Sites {
    public String status;
    public String message;
    public ArrayList<Site> sites;

    /**
     * An inner, non-static class, so each Site belongs to an enclosing Sites instance.
     */
    public class Site {
        public String id;
        /**
         * break is a Java keyword, so the JSON key "break" is mapped onto isBreak. As an Integer,
         * it stays null when the key is absent.
         */
        @SerializedName("break")
        public Integer isBreak;
        public String title;
        public String user_id;
        public String site_id;
        public String site_number;
        public String site_street_addr;
        public String site_city;
        public String site_loc_desc;
        /**
         * Latitude, longitude and radius are kept as strings, so any use as numbers needs parsing
         * first.
         */
        public String ltd;
        public String lng;
        public String radius;
        public Integer worker_count;

        public String person_first_name;
        public String person_last_name;
        public String person_co_name;
        public String person_address;
        public String person_city;
        public String person_po_box;
        public String postal_code;
        public String person_postal_code;
        public String person_country;
        public String phone_country_code;
        public String person_phone_number;
        public String person_email;
    }

}
