/*
 * Stand-in for the company web API used by the phone app, for tests and local runs.
 *
 * A small HTTP server (JDK HttpServer, Gson) bound to 127.0.0.1 that does the API's work over the seed data
 * in seed.json beside this class, loaded fresh at each start and kept in memory: login, account status,
 * dashboard lists per module, appointment details, push device tokens, event names, starting and stopping
 * appointments (one live at a time per engineer), and the live events and location pings it stores and
 * lists back. Requests arrive as POST /<companyName>/<path>; the company is the first segment, the rest is
 * matched without regard to case. Refusals answer HTTP 400 with {"Message": ...}, which the phone shows.
 *
 * Run: java -cp <classes>:gson-2.11.0.jar apistub.ApiStubServer [port]   (port defaults to 8089)
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiStubServer {

    private static final String[] ROW_TEXT = {"Subject", "PropertyName", "Address1", "Address2", "Address3", "Address4",
            "Address5", "Contact1", "Contact2", "Contact3", "Latitude", "Longitude", "CustomerName", "Description"};
    private static final DateTimeFormatter ROW_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.US);
    private static final DateTimeFormatter EVENT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final HttpServer server;
    /** The seed, changed in place: appointments keep their IsStarted / IsStopped state here. */
    private final JsonObject data;
    /** Stored events and location pings, each with the database name it belongs to. */
    private final List<JsonObject> events = new ArrayList<>();
    /** Registered push device tokens per engineer id (as sent in the engineerId query parameter). */
    private final Map<String, Set<String>> devices = new HashMap<>();

    private ApiStubServer(int port) throws IOException {
        try (Reader in = new InputStreamReader(ApiStubServer.class.getResourceAsStream("seed.json"), UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port) with fresh seed data. */
    public static ApiStubServer start(int port) {
        try {
            return new ApiStubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The phone's base URL, with %s where the company name goes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/%s/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The push device tokens currently registered for an engineer id. */
    public synchronized Set<String> devices(String engineerId) {
        return new LinkedHashSet<>(devices.getOrDefault(engineerId, Set.of()));
    }

    /** The events and location pings stored so far, oldest first. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public static void main(String[] args) {
        ApiStubServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Company web API stand-in listening at " + api.baseUrl() + " (%s = company name)");
    }

    /** Answers HTTP 400 with {"Message": message}. */
    private static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject answer;
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/", 3);
            JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            answer = route(parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2].toLowerCase(Locale.ROOT) : "",
                    query(exchange.getRequestURI().getQuery(), "engineerId"),
                    body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
        } catch (RuntimeException e) {
            code = e instanceof Refusal ? 400 : 500;
            answer = new JsonObject();
            answer.addProperty("Message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject route(String companyName, String path, String engineerIdParam, JsonObject body) {
        JsonObject company = null;
        for (JsonElement c : data.getAsJsonArray("companies")) {
            if (text(c.getAsJsonObject(), "name").equalsIgnoreCase(companyName)) company = c.getAsJsonObject();
        }
        if (company == null) throw new Refusal("Company '" + companyName + "' was not found.");
        String db = text(company, "databaseName");
        if (!text(body, "DatabaseName").isEmpty() && !text(body, "DatabaseName").equalsIgnoreCase(db)) {
            throw new Refusal("Database '" + text(body, "DatabaseName") + "' was not found.");
        }
        if (path.startsWith("api/appointment/")) return appointmentDetails(company, Integer.parseInt(path.substring(16)));
        switch (path) {
            case "api/checklogin": return checkLogin(company, body);
            case "api/v2/checkstatus": return checkStatus(company, body);
            case "api/v2/dashboard": return dashboard(company, body);
            case "api/pushnotification/adddevice":
            case "api/pushnotification/signoutdevice": {
                engineer(company, Integer.parseInt(engineerIdParam), "");
                Set<String> tokens = devices.computeIfAbsent(engineerIdParam, k -> new LinkedHashSet<>());
                if (path.endsWith("adddevice")) tokens.add(text(body, "DeviceCode"));
                else tokens.remove(text(body, "DeviceCode"));
                return success(new JsonPrimitive(true));
            }
            case "api/v1/map/event":
                engineer(company, body);
                return success(data.getAsJsonArray("eventNames"));
            case "api/v1/map/appstarted": return appStarted(engineer(company, body));
            case "api/v1/map/updateappstatus": return updateStatus(db, engineer(company, body), body);
            case "api/v1/map/live":
                store(db, engineer(company, body), body, text(body, "EventName"), text(body, "CreatedDate"));
                return success(new JsonPrimitive(true));
            case "api/v1/map/currenteventlist": return currentEvents(db, body);
            default: throw new Refusal("No such path: " + path);
        }
    }

    private JsonObject checkLogin(JsonObject company, JsonObject body) {
        JsonObject user = user(company, text(body, "username"));
        if (user == null || !text(user, "password").equals(text(body, "password"))) {
            throw new Refusal("Invalid username or password.");
        }
        JsonObject answer = new JsonObject();
        if (user.has("EngineerId")) {
            JsonObject engineer = engineer(company, user.get("EngineerId").getAsInt(), "");
            answer.add("EngineerId", engineer.get("EngineerId"));
            answer.add("EngineerName", engineer.get("EngineerName"));
        } else {
            // No engineer behind this user: the phone shows its invalid-employee dialog for empty values.
            answer.addProperty("EngineerId", "");
            answer.addProperty("EngineerName", "");
        }
        answer.addProperty("DatabaseName", text(company, "databaseName"));
        return success(answer);
    }

    private JsonObject checkStatus(JsonObject company, JsonObject body) {
        JsonObject user = user(company, text(body, "UserName"));
        JsonObject engineer = user == null || !user.has("EngineerId") ? null
                : engineer(company, user.get("EngineerId").getAsInt(), "");
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", engineer != null && engineer.get("Status").getAsBoolean());
        answer.addProperty("EngineerName", engineer == null ? "" : text(engineer, "EngineerName"));
        answer.addProperty("TrackingEnabled", engineer != null && engineer.get("TrackingEnabled").getAsBoolean());
        answer.addProperty("TrackingInterval", engineer == null ? 0 : engineer.get("TrackingInterval").getAsInt());
        return success(answer);
    }

    private JsonObject dashboard(JsonObject company, JsonObject body) {
        String module = text(body, "Module");
        JsonArray open = new JsonArray();
        JsonArray closed = new JsonArray();
        for (JsonElement a : engineer(company, 0, text(body, "EngineerName")).getAsJsonArray("appointments")) {
            JsonObject appointment = a.getAsJsonObject();
            if (!text(appointment, "Module").equalsIgnoreCase(module)) continue;
            (text(appointment, "Status").equalsIgnoreCase("Open") ? open : closed).add(row(appointment));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Module", module);
        answer.add("Open", open);
        answer.add("Closed", closed);
        answer.addProperty("OpenCount", open.size());
        answer.addProperty("ClosedCount", closed.size());
        return success(answer);
    }

    /** The phone passes the row's AppointmentId. */
    private JsonObject appointmentDetails(JsonObject company, int appointmentId) {
        for (JsonElement e : company.getAsJsonArray("engineers")) {
            JsonObject appointment = appointment(e.getAsJsonObject(), appointmentId);
            if (appointment == null) continue;
            JsonObject answer = row(appointment);
            answer.add("JobId", appointment.get("Id"));
            return success(answer);
        }
        throw new Refusal("Appointment " + appointmentId + " was not found.");
    }

    private JsonObject appStarted(JsonObject engineer) {
        JsonObject live = live(engineer);
        JsonObject answer = new JsonObject();
        answer.addProperty("HasAppointment", live != null);
        answer.addProperty("IsStarted", live != null);
        answer.addProperty("IsStopped", false);
        answer.addProperty("AppointmentId", live == null ? 0 : live.get("AppointmentId").getAsInt());
        // Title reads "<Module> <JobId> <Subject>"; the phone takes the job id from its second word.
        answer.addProperty("Title", live == null ? ""
                : text(live, "Module").replace(" ", "") + " " + live.get("Id").getAsInt() + " " + text(live, "Subject"));
        return success(answer);
    }

    /** Start or stop one of the engineer's appointments; a start is refused while another one is live. */
    private JsonObject updateStatus(String db, JsonObject engineer, JsonObject body) {
        JsonObject appointment = appointment(engineer, body.get("AppointmentId").getAsInt());
        boolean start = bool(body, "Start");
        boolean done = appointment != null && (start ? live(engineer) == null && !bool(appointment, "IsStopped")
                : bool(body, "Stop") && appointment == live(engineer));
        if (done) {
            appointment.addProperty(start ? "IsStarted" : "IsStopped", true);
            store(db, engineer, body, start ? "Appointment started" : "Appointment stopped", text(body, "EventDate"));
        }
        return success(new JsonPrimitive(String.valueOf(done)));
    }

    private JsonObject currentEvents(String db, JsonObject body) {
        int appointmentId = body.get("AppointmentId").getAsInt();
        JsonArray list = new JsonArray();
        for (JsonObject event : events) {
            if (!text(event, "db").equals(db) || event.get("AppointmentId").getAsInt() != appointmentId) continue;
            JsonObject item = new JsonObject();
            for (String key : new String[]{"Latitude", "Longitude", "EventName", "AppointmentId", "CreatedDate"}) {
                item.add(key, event.get(key));
            }
            list.add(item);
        }
        return success(list);
    }

    /** Keeps an event or location ping; its date is stored as ISO local time with milliseconds. */
    private void store(String db, JsonObject engineer, JsonObject body, String eventName, String date) {
        LocalDateTime when;
        try {
            when = LocalDateTime.parse(date.endsWith("Z") ? date.substring(0, date.length() - 1) : date);
        } catch (DateTimeParseException e) {
            when = LocalDateTime.now();
        }
        JsonObject event = new JsonObject();
        event.addProperty("db", db);
        event.add("EngineerId", engineer.get("EngineerId"));
        event.addProperty("AppointmentId", body.has("AppointmentId") ? body.get("AppointmentId").getAsInt() : 0);
        event.addProperty("EventName", eventName);
        event.addProperty("Latitude", text(body, "Latitude"));
        event.addProperty("Longitude", text(body, "Longitude"));
        event.addProperty("CreatedDate", EVENT_DATE.format(when));
        event.addProperty("IsEvent", bool(body, "IsEvent"));
        event.addProperty("Address", text(body, "Address"));
        event.addProperty("Postcode", text(body, "Postcode"));
        events.add(event);
    }

    /** A dashboard row; dates are the seed's day offset from today at its time, end after its minutes. */
    private static JsonObject row(JsonObject appointment) {
        JsonObject row = new JsonObject();
        row.add("Id", appointment.get("Id"));
        row.add("AppointmentId", appointment.get("AppointmentId"));
        // A field the seed leaves out goes out as JSON null, as the app expects of the API.
        for (String key : ROW_TEXT) row.add(key, appointment.get(key));
        LocalDateTime start = LocalDate.now().plusDays(appointment.get("dayOffset").getAsInt())
                .atTime(LocalTime.parse(text(appointment, "time")));
        row.addProperty("StartDate", ROW_DATE.format(start));
        row.addProperty("EndDate", ROW_DATE.format(start.plusMinutes(appointment.get("minutes").getAsInt())));
        row.addProperty("IsStarted", bool(appointment, "IsStarted"));
        row.addProperty("IsStopped", bool(appointment, "IsStopped"));
        row.addProperty("Status", text(appointment, "Status"));
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            if (!text(appointment, "Address" + i).isEmpty()) lines.add(text(appointment, "Address" + i));
        }
        row.addProperty("Address", String.join(", ", lines));
        return row;
    }

    private static JsonObject user(JsonObject company, String userName) {
        for (JsonElement u : company.getAsJsonArray("users")) {
            if (text(u.getAsJsonObject(), "userName").equalsIgnoreCase(userName)) return u.getAsJsonObject();
        }
        return null;
    }

    /** The engineer a map request names: by EngineerId when it is sent, else by EngineerName. */
    private static JsonObject engineer(JsonObject company, JsonObject body) {
        return engineer(company, body.has("EngineerId") ? body.get("EngineerId").getAsInt() : 0, text(body, "EngineerName"));
    }

    private static JsonObject engineer(JsonObject company, int id, String name) {
        for (JsonElement e : company.getAsJsonArray("engineers")) {
            JsonObject engineer = e.getAsJsonObject();
            if (id != 0 ? engineer.get("EngineerId").getAsInt() == id : text(engineer, "EngineerName").equalsIgnoreCase(name)) {
                return engineer;
            }
        }
        throw new Refusal("Engineer " + (id != 0 ? String.valueOf(id) : "'" + name + "'") + " was not found.");
    }

    private static JsonObject appointment(JsonObject engineer, int appointmentId) {
        for (JsonElement a : engineer.getAsJsonArray("appointments")) {
            if (a.getAsJsonObject().get("AppointmentId").getAsInt() == appointmentId) return a.getAsJsonObject();
        }
        return null;
    }

    /** The engineer's started and not yet stopped appointment, or null. */
    private static JsonObject live(JsonObject engineer) {
        for (JsonElement a : engineer.getAsJsonArray("appointments")) {
            if (bool(a.getAsJsonObject(), "IsStarted") && !bool(a.getAsJsonObject(), "IsStopped")) return a.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject success(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "Success");
        answer.add("data", data);
        return answer;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String query(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equalsIgnoreCase(name)) return kv.length > 1 ? kv[1] : "";
        }
        return "";
    }
}
