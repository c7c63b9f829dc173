/*
 * Login reply carrying status, message and the user's id, email, pin and name.
 */
package com.meltevel.lokitime.model;

public class LoginInfo {
    public String status;
    public String message;
    public String user_id;
    public String email;
    public String pin;
    public String user_name;
}
