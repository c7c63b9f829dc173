/*
 * Carries a status, a message and a list of Worker records as one response.
 */
package com.meltevel.lokitime.model;

import java.util.ArrayList;

public class Workers {

    public String status;
    public String message;
    public ArrayList<Worker> workers;
}
