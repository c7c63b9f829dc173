/*
 * Declares the Retrofit endpoints of the time-tracking server; the spice service registers this
 * interface and each request class calls one method on the proxy that getService returns. Every
 * method returns its result directly, so the call blocks on the thread that runs
 * loadDataFromNetwork and failures surface as exceptions. Form-encoded methods send arguments as
 * form fields, multipart methods send each as its own part, and several paths are declared more
 * than once with different field sets so callers decide which optional fields appear.
 */
package com.meltevel.lokitime.network;

import com.meltevel.lokitime.model.CardStatus;
import com.meltevel.lokitime.model.Detail;
import com.meltevel.lokitime.model.DeviceStatus;
import com.meltevel.lokitime.model.EventStatus;
import com.meltevel.lokitime.model.Holidays;
import com.meltevel.lokitime.model.LoginInfo;
import com.meltevel.lokitime.model.RosterEventStatus;
import com.meltevel.lokitime.model.RosterSettings;
import com.meltevel.lokitime.model.Rosters;
import com.meltevel.lokitime.model.Sites;
import com.meltevel.lokitime.model.WorkbankInfo;
import com.meltevel.lokitime.model.Workers;
import com.meltevel.lokitime.model.WorkersInfo;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public interface LokitimeApi
{
    /**
     * Posts the credentials with registration and device ids as form fields and parses the reply
     * into LoginInfo.
     */
    @FormUrlEncoded
    @POST("/login/constructionSite")
    LoginInfo login(
            @Field("user_name") String user_name,
            @Field("password") String password,
            @Field("registration_id") String registration_id,
            @Field("device_id") String device_id
    );

    /**
     * Keyed by user_id, unlike login which takes user_name.
     */
    @FormUrlEncoded
    @POST("/login/logout")
    Void logout(
            @Field("user_id") String user_id,
            @Field("registration_id") String registration_id
    );

    /**
     * Site list for a user; the path is get_list, not a sites path.
     */
    @FormUrlEncoded
    @POST("/en/API/get_list")
    Sites getSites(
            @Field("user_id") String user_id
    );

    /**
     * Needs both user and site ids; getWorkersInfo below takes only the site.
     */
    @FormUrlEncoded
    @POST("/en/API/get_workers")
    Workers getWorkers(
            @Field("user_id") String user_id,
            @Field("site_id") String site_id
    );

    /**
     * Site-wide lookup posted to get_workers_cards; no user_id is sent.
     */
    @FormUrlEncoded
    @POST("/en/API/get_workers_cards")
    WorkersInfo getWorkersInfo(
            @Field("site_id") String site_id
    );

    /**
     * Posts user, registration and device ids and parses the reply into DeviceStatus.
     */
    @FormUrlEncoded
    @POST("/en/API/register_site_device")
    DeviceStatus registerDevice(
            @Field("user_id") String user_id,
            @Field("registration_id") String registration_id,
            @Field("device_id") String device_id
    );

    /**
     * The path is login_worker, but the reply is parsed as Detail; the worker is identified by
     * user_name, not user_id.
     */
    @FormUrlEncoded
    @POST("/en/API/login_worker")
    Detail getDetail(
            @Field("user_name") String user_name,
            @Field("site_id") String site_id
    );

    /**
     * addCard and updateCard send the same three fields and return CardStatus; only the path
     * differs, so the caller picks create or update by method.
     */
    @FormUrlEncoded
    @POST("/en/API/add_card")
    CardStatus addCard(
            @Field("site_id") String site_id,
            @Field("user_id") String user_id,
            @Field("card_number") String card_number
    );

    @FormUrlEncoded
    @POST("/en/API/update_card")
    CardStatus updateCard(
            @Field("site_id") String site_id,
            @Field("user_id") String user_id,
            @Field("card_number") String card_number
    );

    /**
     * Takes no site_id, unlike the card endpoints, yet still returns CardStatus.
     */
    @FormUrlEncoded
    @POST("/en/API/update_pin")
    CardStatus updatePin(
            @Field("user_id") String user_id,
            @Field("pin") String pin
    );

    /**
     * Multipart because of user_file; a null user_time is skipped by Retrofit, so that part may be
     * absent.
     */
    @Multipart
    @POST("/en/API/checkin")
    EventStatus checkin(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("user_file") TypedFile user_file,
            @Part("device_id") String device_id,
            @Part("user_time") String user_time
    );

    /**
     * Same parts as checkin plus as_extra, which as an int is always present.
     */
    @Multipart
    @POST("/en/API/checkout")
    EventStatus checkout(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("user_file") TypedFile user_file,
            @Part("device_id") String device_id,
            @Part("as_extra") int as_extra,
            @Part("user_time") String user_time
    );

    /**
     * Shares one part layout with sick_leave, morning_break, lunch, evening_break and
     * personal_time: user, site, an init Long, device and optional user_time; a null init is
     * dropped just like a null user_time.
     */
    @Multipart
    @POST("/en/API/business_trip")
    EventStatus business_trip(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("init") Long init,
            @Part("device_id") String device_id,
            @Part("user_time") String user_time
    );

    /**
     * Same parts as business_trip; only the path differs.
     */
    @Multipart
    @POST("/en/API/sick_leave")
    EventStatus sick_leave(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("init") Long init,
            @Part("device_id") String device_id,
            @Part("user_time") String user_time
    );

    /**
     * Shared event layout; the path is morning_break_start_end, which differs from the method
     * name.
     */
    @Multipart
    @POST("/en/API/morning_break_start_end")
    EventStatus morning_break(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("init") Long init,
            @Part("device_id") String device_id,
            @Part("user_time") String user_time
    );

    /**
     * Shared event layout posted to lunch_start_end.
     */
    @Multipart
    @POST("/en/API/lunch_start_end")
    EventStatus lunch(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("init") Long init,
            @Part("device_id") String device_id,
            @Part("user_time") String user_time
    );

    /**
     * Shared event layout posted to evening_break_start_end.
     */
    @Multipart
    @POST("/en/API/evening_break_start_end")
    EventStatus evening_break(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("init") Long init,
            @Part("device_id") String device_id,
            @Part("user_time") String user_time
    );

    /**
     * Shared event layout posted to personal_time.
     */
    @Multipart
    @POST("/en/API/personal_time")
    EventStatus personal_time(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("init") Long init,
            @Part("device_id") String device_id,
            @Part("user_time") String user_time
    );

    /**
     * Identifies the record by attendance_id rather than user and site, with the new check_in
     * value as a Long.
     */
    @Multipart
    @POST("/en/API/update_checkin")
    EventStatus update_checkin(
            @Part("attendance_id") String attendance_id,
            @Part("check_in") Long check_in,
            @Part("device_id") String device_id
    );

    /**
     * Multipart although no file is sent; attendance_id goes along with the user and site ids.
     */
    @Multipart
    @POST("/en/API/get_workbank")
    WorkbankInfo get_workbank(
            @Part("user_id") String user_id,
            @Part("site_id") String site_id,
            @Part("attendance_id") String attendance_id
    );

    /**
     * Roster endpoints use the /fi/API prefix while attendance endpoints use /en/API, so a new
     * call must use the prefix of its group.
     */
    @FormUrlEncoded
    @POST("/fi/API/get_roster_settings")
    RosterSettings getSettings(
            @Field("user_id") String user_id,
            @Field("site_id") String site_id
    );

    /**
     * Three overloads post to update_roster_settings; this one sends only the first shift, so the
     * second and third shift fields are absent from the form, not empty.
     */
    @FormUrlEncoded
    @POST("/fi/API/update_roster_settings")
    EventStatus updateSettings(
            @Field("site_id") String site_id,
            @Field("first_shift_start") String first_shift_start,
            @Field("first_shift_end") String first_shift_end,
            @Field("id") String id
    );

    /**
     * Adds the second shift's start and end; which overload runs is fixed at compile time by the
     * argument count.
     */
    @FormUrlEncoded
    @POST("/fi/API/update_roster_settings")
    EventStatus updateSettings(
            @Field("site_id") String site_id,
            @Field("first_shift_start") String first_shift_start,
            @Field("first_shift_end") String first_shift_end,
            @Field("id") String id,
            @Field("second_shift_start") String second_shift_start,
            @Field("second_shift_end") String second_shift_end
    );

    /**
     * Full form with all three shifts, eight fields in total.
     */
    @FormUrlEncoded
    @POST("/fi/API/update_roster_settings")
    EventStatus updateSettings(
            @Field("site_id") String site_id,
            @Field("first_shift_start") String first_shift_start,
            @Field("first_shift_end") String first_shift_end,
            @Field("id") String id,
            @Field("second_shift_start") String second_shift_start,
            @Field("second_shift_end") String second_shift_end,
            @Field("third_shift_start") String third_shift_start,
            @Field("third_shift_end") String third_shift_end
    );

    /**
     * Sends user_id with week, year and site; the overload below posts to the same path without
     * it.
     */
    @FormUrlEncoded
    @POST("/fi/API/get_roster")
    Rosters getRosters(
            @Field("week") int week,
            @Field("year") int year,
            @Field("site_id") String site_id,
            @Field("user_id") String user_id
    );

    /**
     * Same path as above with no user_id field in the form.
     */
    @FormUrlEncoded
    @POST("/fi/API/get_roster")
    Rosters getRosters(
            @Field("week") int week,
            @Field("year") int year,
            @Field("site_id") String site_id
    );

    /**
     * Sends a raw body instead of form fields: the caller builds the JSON string and TypedString
     * carries it, while the Headers annotation declares application/json.
     */
    @Headers("Content-Type: application/json")
    @POST("/fi/API/update_roster")
    RosterEventStatus updateRosters(
            @Body TypedString rosters
    );

    /**
     * CopyShiftsRequest picks this overload only when workers is non-null and non-empty.
     */
    @Multipart
    @POST("/fi/API/copy_roster")
    RosterEventStatus copyShifts(
            @Part("site_id") String site_id,
            @Part("user_id") String user_id,
            @Part("start_date") String start_date,
            @Part("end_date") String end_date,
            @Part("start_time") String start_time,
            @Part("end_time") String end_time,
            @Part("workers") String workers
    );

    /**
     * Same path without a workers part, used for null or empty workers.
     */
    @Multipart
    @POST("/fi/API/copy_roster")
    RosterEventStatus copyShifts(
            @Part("site_id") String site_id,
            @Part("user_id") String user_id,
            @Part("start_date") String start_date,
            @Part("end_date") String end_date,
            @Part("start_time") String start_time,
            @Part("end_time") String end_time
    );

    /**
     * type always goes out as an int part; start_time and end_time may be null and are then
     * omitted, as AddRostersRequest does for type 3 or below.
     */
    @Multipart
    @POST("/fi/API/add_roster_range")
    RosterEventStatus addRostersRange(
            @Part("site_id") String site_id,
            @Part("user_id") String user_id,
            @Part("start_date") String start_date,
            @Part("end_date") String end_date,
            @Part("start_time") String start_time,
            @Part("end_time") String end_time,
            @Part("type") int type
    );

    /**
     * Three overloads of approve_roster; ApproveRostersRequest uses this one whenever it holds a
     * user_id.
     */
    @FormUrlEncoded
    @POST("/fi/API/approve_roster")
    EventStatus approveRosters(
            @Field("week") int week,
            @Field("year") int year,
            @Field("site_id") String site_id,
            @Field("user_id") String user_id
    );

    /**
     * Week-level approval with no user_id field.
     */
    @FormUrlEncoded
    @POST("/fi/API/approve_roster")
    EventStatus approveRosters(
            @Field("week") int week,
            @Field("year") int year,
            @Field("site_id") String site_id
    );

    /**
     * Only site_id is sent: week and year are absent from the form, so the -1 that
     * ApproveRostersRequest stores never reaches the server.
     */
    @FormUrlEncoded
    @POST("/fi/API/approve_roster")
    EventStatus approveRosters(
            @Field("site_id") String site_id
    );

    /**
     * Posts user_id and parses the reply into Holidays.
     */
    @FormUrlEncoded
    @POST("/fi/API/get_holidays")
    Holidays getHolidays(
            @Field("user_id") String user_id
    );

    /**
     * The holiday name goes under the field title, and date is sent as given, with no formatting
     * here.
     */
    @FormUrlEncoded
    @POST("/fi/API/insert_holiday")
    EventStatus insertHoliday(
            @Field("user_id") String user_id,
            @Field("title") String title,
            @Field("date") String date
    );
}
