/*
 * Stand-in for the Lokitime REST server, which cannot be had: a small working replacement on the
 * JDK's HTTP server, bound to 127.0.0.1. It keeps the state that shared/SERVER.md describes,
 * starts from the seed file beside it, and computes every answer from that state and the request.
 * Run: java server.LokitimeServer PORT [stubs/server/seed.json]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LokitimeServer {
    public static final String[] KINDS = {"break_morning", "lunch", "break_evening", "business_trip", "personal_time", "sick_leave"};
    private static final Map<String, String> KIND_OF_PATH = new HashMap<>();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    static {
        KIND_OF_PATH.put("morning_break_start_end", "break_morning");
        KIND_OF_PATH.put("lunch_start_end", "lunch");
        KIND_OF_PATH.put("evening_break_start_end", "break_evening");
        KIND_OF_PATH.put("business_trip", "business_trip");
        KIND_OF_PATH.put("personal_time", "personal_time");
        KIND_OF_PATH.put("sick_leave", "sick_leave");
    }

    // region State

    public static class User {
        public String user_id, user_name, password, email, pin;
        public List<Holiday> holidays = new ArrayList<>();
        public Set<String> registrations = new LinkedHashSet<>();
    }

    public static class Holiday {
        public String id, date, title;
    }

    public static class Site {
        public String id, user_id, title;
        public int breaks;
    }

    public static class Worker {
        public String id, user_name, first_name, last_name, pin, card_number, group_id;
        public int breaks;
        public List<String> sites = new ArrayList<>();
    }

    public static class Period {
        public long start, end;
    }

    public static class Attendance {
        public long id, check_in, check_out;
        public String worker_id, site_id;
        public int type = 1, from_roster, as_extra;
        public boolean photo;
        public Map<String, List<Period>> periods = new HashMap<>();
        public Map<String, Long> totals = new HashMap<>();
    }

    public static class Roster {
        public String id, site_id, user_id, action;
        public long date, start_time, end_time;
        public int type, work_bank;
    }

    public static class Group {
        public String id, site_id, title, weekly_hours;
        public List<Map<String, String>> shifts = new ArrayList<>();
    }

    public static class State {
        public List<User> users = new ArrayList<>();
        public List<Site> sites = new ArrayList<>();
        public List<Worker> workers = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();
        public List<Attendance> attendances = new ArrayList<>();
        public List<Roster> rosters = new ArrayList<>();
        public List<String> approvals = new ArrayList<>();
    }

    // endregion

    public final State state;
    private final Gson gson = new Gson();
    private final ZoneId zone = ZoneId.systemDefault();
    private final HttpServer http;
    private long nextId = 1;

    public LokitimeServer(int port, File seed) throws IOException {
        state = gson.fromJson(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8), State.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        LokitimeServer server = new LokitimeServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("Lokitime server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // region HTTP

    private static class Reply extends RuntimeException {
        final int code;

        Reply(int code) {
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Object result;
            synchronized (this) {
                if (path.equals("/fi/API/update_roster")) {
                    result = updateRoster(JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonArray());
                } else {
                    result = call(path.substring(path.lastIndexOf('/') + 1), parse(contentType, raw));
                }
            }
            body = result == null ? "" : gson.toJson(result);
        } catch (Reply reply) {
            code = reply.code;
            body = "";
        } catch (RuntimeException e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Url-encoded fields or multipart parts; a file part counts as present with the value "file".
     */
    static Map<String, String> parse(String contentType, byte[] raw) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        if (contentType != null && contentType.startsWith("multipart/")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(headerEnd + 4, part.length() - 2);
                boolean file = part.substring(0, headerEnd).contains("filename=");
                fields.put(name, file ? "file" : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }

    private Object call(String name, Map<String, String> f) {
        if (KIND_OF_PATH.containsKey(name)) {
            return period(KIND_OF_PATH.get(name), f);
        }
        switch (name) {
            case "constructionSite": return login(f);
            case "logout": {
                User user = findUser(f.get("user_id"));
                if (user != null) user.registrations.remove(f.get("registration_id"));
                return null;
            }
            case "get_list": return sites(f.get("user_id"));
            case "get_workers": return workers(f.get("site_id"));
            case "get_workers_cards": return workersCards(f.get("site_id"));
            case "register_site_device": {
                User user = findUser(f.get("user_id"));
                if (user == null) return status("404", "Unknown user");
                user.registrations.add(f.get("registration_id"));
                return status("200", "Device registered");
            }
            case "login_worker": {
                Worker worker = findWorkerByName(f.get("user_name"));
                if (worker == null) throw new Reply(404);
                JsonObject detail = status("200", null);
                detail.add("worker_info", workerJson(worker, f.get("site_id")));
                return detail;
            }
            case "add_card":
            case "update_card": return card(f);
            case "update_pin": {
                User user = findUser(f.get("user_id"));
                if (user == null) return status("404", "Unknown user");
                user.pin = f.get("pin");
                return status("200", "PIN changed");
            }
            case "checkin": return checkin(f);
            case "checkout": return checkout(f);
            case "update_checkin": return updateCheckin(f);
            case "get_workbank": return workbank(f);
            case "get_roster_settings": return rosterSettings(f.get("user_id"), f.get("site_id"));
            case "get_roster": return rosters(f);
            case "add_roster_range": return addRosterRange(f);
            case "copy_roster": return copyRoster(f);
            case "approve_roster": {
                state.approvals.add(f.get("site_id") + ":" + f.get("year") + ":" + f.get("week")
                        + (f.containsKey("user_id") ? ":" + f.get("user_id") : ""));
                return status("200", "Approved");
            }
            case "get_holidays": return holidays(f.get("user_id"));
            case "insert_holiday": {
                User user = findUser(f.get("user_id"));
                LocalDate date = parseDate(f.get("date"));
                if (user == null || date == null || f.get("title") == null) return status("400", "Name and date are needed");
                Holiday holiday = new Holiday();
                holiday.id = String.valueOf(nextId++);
                holiday.date = date.format(DATE);
                holiday.title = f.get("title");
                user.holidays.add(holiday);
                return status("200", "Holiday added");
            }
            default: throw new Reply(404);
        }
    }

    private static JsonObject status(String status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        if (message != null) json.addProperty("message", message);
        return json;
    }

    // endregion

    // region Lookups

    private User findUser(String id) {
        for (User user : state.users) if (user.user_id.equals(id)) return user;
        return null;
    }

    private Worker findWorker(String id) {
        for (Worker worker : state.workers) if (worker.id.equals(id)) return worker;
        return null;
    }

    private Worker findWorkerByName(String userName) {
        for (Worker worker : state.workers) if (worker.user_name.equals(userName)) return worker;
        return null;
    }

    private List<Worker> siteWorkers(String siteId) {
        List<Worker> result = new ArrayList<>();
        for (Worker worker : state.workers) if (worker.sites.contains(siteId)) result.add(worker);
        return result;
    }

    private Attendance openAttendance(String workerId) {
        for (Attendance a : state.attendances) if (a.worker_id.equals(workerId) && a.check_out == 0) return a;
        return null;
    }

    private Attendance lastAttendance(String workerId, String siteId) {
        Attendance last = null;
        for (Attendance a : state.attendances) {
            if (a.worker_id.equals(workerId) && a.site_id.equals(siteId) && (last == null || a.id > last.id)) last = a;
        }
        return last;
    }

    private long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private long time(Map<String, String> f, String name) {
        String value = f.get(name);
        return value == null || value.isEmpty() ? now() : Long.parseLong(value);
    }

    private LocalDate day(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(zone).toLocalDate();
    }

    private long seconds(LocalDate date, LocalTime time) {
        return LocalDateTime.of(date, time).atZone(zone).toEpochSecond();
    }

    private static LocalDate parseDate(String date) {
        try {
            return LocalDate.parse(date, DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // endregion

    // region Login, sites, workers, cards

    private Object login(Map<String, String> f) {
        for (User user : state.users) {
            if (user.user_name.equals(f.get("user_name")) && user.password.equals(f.get("password"))) {
                if (f.get("registration_id") != null && !f.get("registration_id").isEmpty()) {
                    user.registrations.add(f.get("registration_id"));
                }
                JsonObject json = status("200", "Logged in");
                json.addProperty("user_id", user.user_id);
                json.addProperty("email", user.email);
                json.addProperty("pin", user.pin);
                json.addProperty("user_name", user.user_name);
                return json;
            }
        }
        return status("401", "Wrong user name or password");
    }

    private Object sites(String userId) {
        JsonArray sites = new JsonArray();
        for (Site site : state.sites) {
            if (site.user_id.equals(userId)) {
                JsonObject json = new JsonObject();
                json.addProperty("id", site.id);
                json.addProperty("title", site.title);
                json.addProperty("break", site.breaks);
                json.addProperty("worker_count", siteWorkers(site.id).size());
                sites.add(json);
            }
        }
        JsonObject json = status("200", null);
        json.add("sites", sites);
        return json;
    }

    private Object workers(String siteId) {
        JsonArray workers = new JsonArray();
        for (Worker worker : siteWorkers(siteId)) workers.add(workerJson(worker, siteId));
        JsonObject json = status("200", null);
        json.add("workers", workers);
        return json;
    }

    /**
     * The current attendance is the latest one at the site that is open or started today.
     */
    private JsonObject workerJson(Worker worker, String siteId) {
        JsonObject json = new JsonObject();
        json.addProperty("id", worker.id);
        json.addProperty("user_name", worker.user_name);
        json.addProperty("first_name", worker.first_name);
        json.addProperty("last_name", worker.last_name);
        json.addProperty("card_number", worker.card_number);
        json.addProperty("pin", worker.pin);
        json.addProperty("breaks", worker.breaks);
        Attendance a = lastAttendance(worker.id, siteId);
        if (a != null && (a.check_out == 0 || day(a.check_in).equals(LocalDate.now(zone)))) {
            json.addProperty("attendance_id", String.valueOf(a.id));
            json.addProperty("check_in", a.check_in);
            json.addProperty("check_out", a.check_out);
            json.addProperty("type", a.type);
            json.addProperty("from_roster", a.from_roster);
            for (String kind : KINDS) {
                List<Period> periods = a.periods.get(kind);
                if (periods != null && !periods.isEmpty()) {
                    Period last = periods.get(periods.size() - 1);
                    json.addProperty(kind + "_start", last.start);
                    json.addProperty(kind + "_end", last.end);
                }
                json.addProperty("total_" + kind, a.totals.containsKey(kind) ? a.totals.get(kind) : 0L);
            }
        }
        return json;
    }

    private Object workersCards(String siteId) {
        JsonArray workers = new JsonArray();
        for (Worker worker : siteWorkers(siteId)) {
            JsonObject json = new JsonObject();
            json.addProperty("id", worker.id);
            json.addProperty("first_name", worker.first_name);
            json.addProperty("last_name", worker.last_name);
            json.addProperty("card_number", worker.card_number);
            workers.add(json);
        }
        JsonObject json = status("200", null);
        json.add("workers", workers);
        return json;
    }

    private Object card(Map<String, String> f) {
        Worker worker = findWorker(f.get("user_id"));
        String card = f.get("card_number");
        if (worker == null || card == null || card.isEmpty()) return status("400", "Unknown worker or card");
        for (Worker other : state.workers) {
            if (other != worker && card.equals(other.card_number)) {
                return status("409", "The card belongs to " + other.first_name + " " + other.last_name);
            }
        }
        worker.card_number = card;
        return status("200", "Card saved");
    }

    // endregion

    // region Attendance

    private JsonObject event(Attendance a, long time) {
        JsonObject json = status("200", null);
        json.addProperty("id", a.id);
        json.addProperty("result", true);
        json.addProperty("time", time);
        json.addProperty("check_in", a.check_in);
        JsonObject attendance = new JsonObject();
        attendance.addProperty("id", String.valueOf(a.id));
        attendance.addProperty("check_in", a.check_in);
        attendance.addProperty("check_out", a.check_out);
        attendance.addProperty("type", a.type);
        attendance.addProperty("from_roster", a.from_roster);
        json.add("attendance", attendance);
        return json;
    }

    private Object checkin(Map<String, String> f) {
        Worker worker = findWorker(f.get("user_id"));
        if (worker == null || !worker.sites.contains(f.get("site_id"))) return status("404", "Unknown worker");
        long time = time(f, "user_time");
        Attendance open = openAttendance(worker.id);
        if (open != null) {
            if (open.check_in == time && open.site_id.equals(f.get("site_id"))) return event(open, time);
            return status("409", "Already checked in");
        }
        Attendance a = new Attendance();
        a.id = nextId++;
        a.worker_id = worker.id;
        a.site_id = f.get("site_id");
        a.check_in = time;
        a.photo = f.containsKey("user_file");
        state.attendances.add(a);
        return event(a, time);
    }

    private Object checkout(Map<String, String> f) {
        long time = time(f, "user_time");
        Attendance open = openAttendance(f.get("user_id"));
        if (open == null || !open.site_id.equals(f.get("site_id"))) {
            Attendance last = lastAttendance(f.get("user_id"), f.get("site_id"));
            if (last != null && last.check_out == time) return event(last, time);
            return status("409", "Not checked in");
        }
        if (time < open.check_in) return status("400", "Check-out before check-in");
        open.check_out = time;
        open.as_extra = "1".equals(f.get("as_extra")) ? 1 : 0;
        return event(open, time);
    }

    private Object period(String kind, Map<String, String> f) {
        long time = time(f, "user_time");
        boolean start = "1".equals(f.get("init"));
        Attendance a = start ? openAttendance(f.get("user_id")) : lastAttendance(f.get("user_id"), f.get("site_id"));
        if (a == null || !a.site_id.equals(f.get("site_id"))) return status("409", "Not checked in");
        List<Period> periods = a.periods.get(kind);
        if (periods == null) a.periods.put(kind, periods = new ArrayList<>());
        Period last = periods.isEmpty() ? null : periods.get(periods.size() - 1);
        if (start) {
            if (last != null && last.start == time) return event(a, time);
            if (last != null && last.end == 0) return status("409", "Already started");
            Period period = new Period();
            period.start = time;
            periods.add(period);
            return event(a, time);
        }
        if (last != null && last.end == time) return event(a, time);
        if (last == null || last.end != 0) return status("409", "Not started");
        if (time < last.start) return status("400", "End before start");
        last.end = time;
        a.totals.put(kind, (a.totals.containsKey(kind) ? a.totals.get(kind) : 0L) + last.end - last.start);
        return event(a, time);
    }

    private Object updateCheckin(Map<String, String> f) {
        Attendance a = null;
        for (Attendance item : state.attendances) if (String.valueOf(item.id).equals(f.get("attendance_id"))) a = item;
        if (a == null) return status("404", "Unknown attendance");
        long checkIn = Long.parseLong(f.get("check_in"));
        if (a.check_out != 0 && checkIn >= a.check_out) return status("400", "Check-in must come before check-out");
        a.check_in = checkIn;
        return event(a, checkIn);
    }

    /**
     * Worked seconds (less morning, lunch and evening breaks) minus rostered work, for today and for
     * the days before.
     */
    private Object workbank(Map<String, String> f) {
        Worker worker = findWorker(f.get("user_id"));
        if (worker == null) throw new Reply(404);
        long[] days = workbank(worker, f.get("site_id"));
        JsonObject bank = new JsonObject();
        bank.addProperty("today_workbank", days[0]);
        bank.addProperty("overall_workbank", days[1]);
        JsonObject json = status("200", null);
        json.add("work_bank", bank);
        return json;
    }

    /**
     * The work bank of today and of the days before, in seconds.
     */
    private long[] workbank(Worker worker, String siteId) {
        LocalDate today = LocalDate.now(zone);
        long todayBank = 0, overall = 0;
        for (Attendance a : state.attendances) {
            if (!a.worker_id.equals(worker.id) || !a.site_id.equals(siteId)) continue;
            long worked = (a.check_out == 0 ? now() : a.check_out) - a.check_in;
            for (String kind : new String[]{"break_morning", "lunch", "break_evening"}) {
                if (a.totals.containsKey(kind)) worked -= a.totals.get(kind);
            }
            if (day(a.check_in).equals(today)) todayBank += worked; else if (day(a.check_in).isBefore(today)) overall += worked;
        }
        for (Roster r : state.rosters) {
            if (!r.user_id.equals(worker.id) || !r.site_id.equals(siteId) || !isWork(r.type)) continue;
            long planned = r.end_time - r.start_time;
            if (day(r.start_time).equals(today)) todayBank -= planned; else if (day(r.start_time).isBefore(today)) overall -= planned;
        }
        return new long[]{todayBank, overall};
    }

    private static boolean isWork(int type) {
        return (type >= 1 && type <= 4) || type == 6;
    }

    // endregion

    // region Roster

    private Object rosterSettings(String userId, String siteId) {
        User user = findUser(userId);
        JsonArray groups = new JsonArray();
        for (Group group : state.groups) {
            if (!group.site_id.equals(siteId)) continue;
            JsonObject json = gson.toJsonTree(group).getAsJsonObject();
            json.remove("site_id");
            if (group.weekly_hours == null) json.addProperty("weekly_hours", "");
            JsonArray holidays = new JsonArray();
            if (user != null) {
                for (Holiday holiday : user.holidays) {
                    JsonObject h = new JsonObject();
                    h.addProperty("DATE", LocalDate.parse(holiday.date, DATE).toString());
                    h.addProperty("title", holiday.title);
                    holidays.add(h);
                }
            }
            json.add("holidays", holidays);
            groups.add(json);
        }
        JsonArray users = new JsonArray();
        for (Worker worker : siteWorkers(siteId)) {
            JsonObject json = new JsonObject();
            json.addProperty("id", worker.id);
            json.addProperty("group_id", worker.group_id);
            json.addProperty("user_name", worker.user_name);
            json.addProperty("first_name", worker.first_name);
            json.addProperty("last_name", worker.last_name);
            // the work bank left to take: the bank less the worker's "Work bank" shifts
            long[] days = workbank(worker, siteId);
            long left = days[0] + days[1];
            for (Roster r : state.rosters) {
                if (r.user_id.equals(worker.id) && r.site_id.equals(siteId) && r.type == 8) left -= r.end_time - r.start_time;
            }
            json.addProperty("work_bank", left);
            users.add(json);
        }
        JsonObject json = status("200", null);
        json.add("roster_groups", groups);
        json.add("roster_users", users);
        return json;
    }

    private LocalDate weekStart(int year, int week) {
        return LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(DayOfWeek.MONDAY);
    }

    private Object rosters(Map<String, String> f) {
        LocalDate monday = weekStart(Integer.parseInt(f.get("year")), Integer.parseInt(f.get("week")));
        long from = seconds(monday, LocalTime.MIDNIGHT), to = seconds(monday.plusDays(7), LocalTime.MIDNIGHT);
        JsonArray rosters = new JsonArray();
        for (Roster r : state.rosters) {
            if (r.site_id.equals(f.get("site_id")) && r.start_time < to && r.end_time > from
                    && (f.get("user_id") == null || f.get("user_id").equals(r.user_id))) {
                JsonObject json = gson.toJsonTree(r).getAsJsonObject();
                json.remove("action");
                rosters.add(json);
            }
        }
        JsonObject json = status("200", null);
        json.add("rosters", rosters);
        return json;
    }

    private JsonObject rosterEvent(Set<String> weeks) {
        JsonObject json = status("200", null);
        json.addProperty("result", "true");
        JsonArray list = new JsonArray();
        for (String week : weeks) {
            JsonObject item = new JsonObject();
            item.addProperty("year", Integer.parseInt(week.substring(0, 4)));
            item.addProperty("week", Integer.parseInt(week.substring(5)));
            list.add(item);
        }
        json.add("weeks", list);
        return json;
    }

    private void touch(Set<String> weeks, Roster r) {
        for (long t : new long[]{r.start_time, Math.max(r.start_time, r.end_time - 1)}) {
            LocalDate d = day(t);
            weeks.add(String.format(Locale.US, "%04d_%02d", d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)));
        }
    }

    /**
     * Puts a roster in, removing the worker's rosters that overlap it.
     */
    private void place(Roster roster, Set<String> weeks) {
        for (Iterator<Roster> it = state.rosters.iterator(); it.hasNext(); ) {
            Roster r = it.next();
            if (r.user_id.equals(roster.user_id) && r.site_id.equals(roster.site_id)
                    && r.start_time < roster.end_time && r.end_time > roster.start_time) {
                touch(weeks, r);
                it.remove();
            }
        }
        roster.id = String.valueOf(nextId++);
        roster.date = seconds(day(roster.start_time), LocalTime.MIDNIGHT);
        state.rosters.add(roster);
        touch(weeks, roster);
    }

    private Roster roster(String siteId, String userId, int type, long start, long end) {
        Roster r = new Roster();
        r.site_id = siteId;
        r.user_id = userId;
        r.type = type;
        r.start_time = start;
        r.end_time = end;
        return r;
    }

    private Object addRosterRange(Map<String, String> f) {
        Worker worker = findWorker(f.get("user_id"));
        LocalDate first = parseDate(f.get("start_date")), last = parseDate(f.get("end_date"));
        if (worker == null || first == null || last == null || last.isBefore(first)) return status("400", "Unknown worker or dates");
        int type = Integer.parseInt(f.get("type"));
        Map<String, String> shift = null;
        if (type >= 1 && type <= 3) {
            for (Group group : state.groups) {
                if (group.id.equals(worker.group_id)) {
                    for (Map<String, String> s : group.shifts) if (String.valueOf(type).equals(s.get("TYPE"))) shift = s;
                }
            }
            if (shift == null) return status("400", "No such shift in the worker's group");
        }
        Set<String> weeks = new TreeSet<>();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            long start, end;
            if (type == 0) {
                start = seconds(d, LocalTime.MIDNIGHT);
                end = seconds(d.plusDays(1), LocalTime.MIDNIGHT);
            } else {
                String dayName = DAYS[d.getDayOfWeek().getValue() - 1];
                if (shift != null && !"1".equals(shift.get("is_" + dayName + "_on"))) continue;
                LocalTime from = LocalTime.parse(shift != null ? shift.get(dayName + "_start") : f.get("start_time"), TIME);
                LocalTime to = LocalTime.parse(shift != null ? shift.get(dayName + "_end") : f.get("end_time"), TIME);
                // a night shift's range ends on the date it ends
                if (!to.isAfter(from) && d.equals(last) && last.isAfter(first)) continue;
                start = seconds(d, from);
                end = seconds(to.isAfter(from) ? d : d.plusDays(1), to);
            }
            place(roster(f.get("site_id"), worker.id, type, start, end), weeks);
        }
        return rosterEvent(weeks);
    }

    private Object updateRoster(JsonArray list) {
        Set<String> weeks = new TreeSet<>();
        for (JsonElement element : list) {
            Roster change = gson.fromJson(element, Roster.class);
            Roster existing = null;
            for (Roster r : state.rosters) if (r.id.equals(change.id)) existing = r;
            if ("insert".equals(change.action) || existing == null) {
                if (!"delete".equals(change.action)) place(roster(change.site_id, change.user_id, change.type, change.start_time, change.end_time), weeks);
            } else if ("delete".equals(change.action)) {
                touch(weeks, existing);
                state.rosters.remove(existing);
            } else {
                state.rosters.remove(existing);
                touch(weeks, existing);
                place(roster(existing.site_id, existing.user_id, change.type, change.start_time, change.end_time), weeks);
            }
        }
        return rosterEvent(weeks);
    }

    private Object copyRoster(Map<String, String> f) {
        LocalDate first = parseDate(f.get("start_date")), last = parseDate(f.get("end_date"));
        if (first == null || last == null) return status("400", "Dates are needed");
        long from = seconds(first, LocalTime.parse(f.get("start_time"), TIME));
        long to = seconds(last, LocalTime.parse(f.get("end_time"), TIME));
        List<String> targets = new ArrayList<>();
        if (f.get("workers") != null && !f.get("workers").isEmpty()) {
            for (String id : f.get("workers").split(",")) targets.add(id.trim());
        } else {
            for (Worker worker : siteWorkers(f.get("site_id"))) if (!worker.id.equals(f.get("user_id"))) targets.add(worker.id);
        }
        List<Roster> source = new ArrayList<>();
        for (Roster r : state.rosters) {
            if (r.user_id.equals(f.get("user_id")) && r.site_id.equals(f.get("site_id")) && r.start_time >= from && r.start_time < to) source.add(r);
        }
        Set<String> weeks = new TreeSet<>();
        for (String target : targets) {
            for (Roster r : source) place(roster(r.site_id, target, r.type, r.start_time, r.end_time), weeks);
        }
        return rosterEvent(weeks);
    }

    private Object holidays(String userId) {
        User user = findUser(userId);
        JsonArray list = new JsonArray();
        if (user != null) {
            for (Holiday holiday : user.holidays) {
                LocalDate date = LocalDate.parse(holiday.date, DATE);
                JsonObject json = gson.toJsonTree(holiday).getAsJsonObject();
                json.addProperty("begin", seconds(date, LocalTime.MIDNIGHT));
                json.addProperty("end", seconds(date.plusDays(1), LocalTime.MIDNIGHT) - 1);
                list.add(json);
            }
        }
        JsonObject json = status("200", null);
        json.add("holidays", list);
        return json;
    }

    // endregion
}
