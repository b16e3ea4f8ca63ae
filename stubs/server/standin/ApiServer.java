// Stand-in for the company's driver API server, which cannot be had: a small working replacement
// that answers every endpoint the app calls (ApiClient, ApiClient2) and no other. Its state is kept
// in memory, loaded from data.json beside this folder: drivers with their passwords, settings,
// balance, messages and statistics; orders; colleagues' positions; ads; registrations.
// Start: ApiServer.start(port) from a test or the start host, or `java standin.ApiServer [port]`.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    /** Order statuses that keep an order on its driver's active list. */
    private static final List<String> ACTIVE = Arrays.asList("", "Arriving", "DelayedArriving", "Arrived", "Carrying", "Delayed");

    private final File folder;
    private final JsonObject data;
    private final HttpServer server;
    /** Server time in seconds, rising with every login reply (also across servers in one process, as a real clock would). */
    private static long lastTimestamp;
    private long nextStatusLogId = 1000;
    /** What drivers sent with SendMsg, and uploaded registration files: kept for tests and the start. */
    public final List<String> sentMessages = new ArrayList<>();
    public final Map<String, Integer> uploads = new LinkedHashMap<>();
    /** The driver who logged in last, whom the dispatcher stand-in addresses. */
    public String lastLogin;

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("API stand-in on " + server.baseUrl());
    }

    /** Starts a server on 127.0.0.1 with a fresh copy of the shipped data. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(new File(System.getProperty("standin.dir", "stubs/server")), port);
    }

    public ApiServer(File folder, int port) throws IOException {
        this.folder = folder;
        this.data = JsonParser.parseString(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Drivers/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The in-memory state, for tests and the start host to read or change (e.g. a driver's balance). */
    public synchronized JsonObject driver(String username) {
        for (JsonElement d : data.getAsJsonArray("drivers")) {
            if (d.getAsJsonObject().get("username").getAsString().equals(username)) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    public synchronized JsonObject order(String id) {
        for (JsonElement o : data.getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("OrderIDString").getAsString().equals(id)) {
                return o.getAsJsonObject();
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                File f = new File(new File(folder, "files"), path.substring("/files/".length()).replace("..", ""));
                reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0], "application/octet-stream");
                return;
            }
            String call = path.replaceFirst("^/Drivers/", "").replaceAll("/$", "");
            synchronized (this) {
                route(ex, call, params(query), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0], "text/plain");
        }
    }

    private void route(HttpExchange ex, String call, Map<String, String> q, byte[] body) throws IOException {
        switch (call) {
            case "GetRegistration": {
                JsonObject r = data.getAsJsonObject("registrations").getAsJsonObject(q.getOrDefault("RegistrationID", ""));
                json(ex, r == null ? 404 : 200, r == null ? new JsonObject() : r);
                return;
            }
            case "Register": {
                String id = q.getOrDefault("RegistrationID", "");
                JsonObject r = new JsonObject();
                q.forEach(r::addProperty);
                data.getAsJsonObject("registrations").add(id.isEmpty() ? "new" + data.getAsJsonObject("registrations").size() : id, r);
                json(ex, 200, new JsonObject());
                return;
            }
            case "UploadFile":
                uploads.put(q.get("RegistrationID") + "/" + q.get("DocType"), body.length);
                json(ex, body.length > 0 ? 200 : 400, new JsonObject());
                return;
            default:
        }
        JsonObject driver = authorized(ex);
        if (driver == null) {
            reply(ex, 400, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        String user = driver.get("username").getAsString();
        if (call.startsWith("Messages/")) {
            for (JsonElement m : driver.getAsJsonArray("messages")) {
                if (m.getAsJsonObject().get("ID").getAsString().equals(call.substring("Messages/".length()))) {
                    m.getAsJsonObject().addProperty("IsRead", true);
                }
            }
            json(ex, 200, new JsonObject());
            return;
        }
        switch (call) {
            case "GetSettings": {
                if (driver.get("balance").getAsInt() < data.get("minimumBalance").getAsInt()) {
                    reply(ex, 403, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                }
                JsonObject s = driver.getAsJsonObject("settings").deepCopy();
                s.addProperty("Balance", driver.get("balance").getAsInt());
                s.addProperty("ActiveOrdersCount", activeOrders(user).size());
                s.addProperty("ServerUnixTimeUTC", System.currentTimeMillis() / 1000);
                s.addProperty("AMQPrealm", System.getProperty("standin.vhost", "/"));
                if (s.has("AppUpdateURL") && !s.get("AppUpdateURL").getAsString().startsWith("http")) {
                    s.addProperty("AppUpdateURL", baseUrl().replace("/Drivers/", "/files/") + s.get("AppUpdateURL").getAsString());
                }
                lastLogin = user;
                lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis() / 1000);
                ex.getResponseHeaders().add("x-timestamp", String.valueOf(lastTimestamp));
                json(ex, 200, s);
                return;
            }
            case "Messages":
                json(ex, 200, driver.getAsJsonArray("messages"));
                return;
            case "UpdateDriver": {
                JsonObject update = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                update.entrySet().forEach(e -> driver.getAsJsonObject("state").add(e.getKey(), e.getValue()));
                json(ex, 200, new JsonObject());
                return;
            }
            case "GetActiveOrders":
                json(ex, 200, activeOrders(user));
                return;
            case "GetOpenOrders": {
                JsonArray open = new JsonArray();
                for (JsonElement o : data.getAsJsonArray("orders")) {
                    JsonObject order = o.getAsJsonObject();
                    if ("Open".equals(order.get("Status").getAsString())) {
                        JsonObject copy = order.deepCopy();
                        copy.addProperty("DateToAccept", "/Date(" + (System.currentTimeMillis() + 1000L * order.get("AcceptSeconds").getAsInt()) + ")/");
                        open.add(copy);
                    }
                }
                json(ex, 200, open);
                return;
            }
            case "ChangeOrderStatus":
                changeOrderStatus(ex, user, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                return;
            case "SendMsg":
                sentMessages.add(user + ": " + q.get("msg"));
                json(ex, 200, new JsonObject());
                return;
            case "GetBalance":
                reply(ex, 200, String.valueOf(driver.get("balance").getAsInt()).getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            case "GetOrdersStatistic":
                json(ex, 200, driver.getAsJsonArray("statistics"));
                return;
            case "GetDrivers":
                json(ex, 200, data.getAsJsonArray("positions"));
                return;
            case "Advertisements": {
                JsonArray ads = new JsonArray();
                for (JsonElement a : data.getAsJsonArray("ads")) {
                    JsonObject ad = a.getAsJsonObject().deepCopy();
                    ad.addProperty("Url", baseUrl().replace("/Drivers/", "/files/") + ad.get("Url").getAsString());
                    ads.add(ad);
                }
                json(ex, 200, ads);
                return;
            }
            default:
                reply(ex, 404, new byte[0], "text/plain");
        }
    }

    /**
     * Accepts or moves an order along for this driver; an order another driver holds, or a cancelled one, is gone (410);
     * a driver whose balance is below the minimum may not (403); the order's status and minutes as they already are change nothing (304).
     */
    private void changeOrderStatus(HttpExchange ex, String user, JsonObject request) throws IOException {
        JsonObject order = order(request.get("OrderID").getAsString());
        String holder = order == null || !order.has("Driver") ? null : order.get("Driver").getAsString();
        if (order == null || "Canceled".equals(order.get("Status").getAsString()) || (holder != null && !holder.equals(user))) {
            json(ex, 410, new JsonObject());
            return;
        }
        String status = request.get("Status").getAsString();
        if (driver(user).get("balance").getAsInt() < data.get("minimumBalance").getAsInt()) {
            json(ex, 403, new JsonObject());
            return;
        }
        if (user.equals(holder) && status.equals(order.get("Status").getAsString())
                && (request.has("MinutesToArrive") ? request.get("MinutesToArrive").getAsString() : "")
                        .equals(order.has("MinutesToArrive") ? order.get("MinutesToArrive").getAsString() : "")) {
            reply(ex, 304, new byte[0], "application/json");
            return;
        }
        order.addProperty("Driver", user);
        order.addProperty("Status", status);
        order.addProperty("StatusTimeStamp", "/Date(" + System.currentTimeMillis() + ")/");
        if (request.has("MinutesToArrive")) {
            order.addProperty("MinutesToArrive", request.get("MinutesToArrive").getAsString());
        }
        if (request.has("priceTotal")) {
            order.addProperty("PriceTotal", request.get("priceTotal").getAsString());
        }
        order.addProperty("StatusLogID", nextStatusLogId++);
        order.add("LastStatusUpdate", request);
        JsonObject reply = new JsonObject();
        reply.addProperty("Phone", order.get("Phone").getAsString());
        reply.addProperty("ToAddress", order.getAsJsonObject("ToAddress").get("AddressText").getAsString());
        reply.addProperty("ToLatitude", order.getAsJsonObject("ToAddress").get("Latitude").getAsString());
        reply.addProperty("ToLongitude", order.getAsJsonObject("ToAddress").get("Longitude").getAsString());
        reply.addProperty("Comment", order.get("Comment").getAsString());
        reply.addProperty("StatusLogID", order.get("StatusLogID").getAsLong());
        for (String key : new String[] {"PriceKM", "PriceStart", "PriceIdle", "PriceMin", "PushTag", "PriceTotal"}) {
            if (order.has(key)) {
                reply.add(key, order.get(key));
            }
        }
        json(ex, 200, reply);
    }

    private JsonArray activeOrders(String user) {
        JsonArray active = new JsonArray();
        for (JsonElement o : data.getAsJsonArray("orders")) {
            JsonObject order = o.getAsJsonObject();
            if (order.has("Driver") && order.get("Driver").getAsString().equals(user) && ACTIVE.contains(order.get("Status").getAsString())) {
                active.add(order);
            }
        }
        return active;
    }

    /** The driver named by the Basic authorization header when the password matches, else null. */
    private JsonObject authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        JsonObject driver = driver(pair[0]);
        return driver != null && pair.length == 2 && driver.get("password").getAsString().equals(pair[1]) ? driver : null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        reply(ex, status, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
