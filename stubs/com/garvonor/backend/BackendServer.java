package com.garvonor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the news backend that ApiClient calls (the v3 and v4 API on www.newsfeed.example
 * and the counter host counter.newsfeed.example; also &lt;env&gt;.newsfeed.example and 203.0.113.10).
 * It is a small HTTP server on a loopback port. The app reaches it through the JVM proxy setting
 * (http.proxyHost/http.proxyPort), so requests arrive with absolute URIs and are routed on host and
 * path. Answers use ApiClient's envelope: {"status":"success","data":...}, and
 * {"status":"error","message":...} for a refused call (HTTP 200). An unknown path or a missing data
 * file gives HTTP 404 with the error envelope.
 *
 * Data folder (JSON files, read again on every request, so a test may change them):
 *   leagues.json          v3 leagues: [{"league":{LeagueInformation},"teams":[Team]}]
 *   categories.json       v4 categories: {"categories":[{"name","text","image"}]}
 *   feeds/KEY.json        v4 feed, KEY = category_NAME | team_ID | league_ID (none: empty feed):
 *                         {"relative_created_at":true|false, "pages":[[FeedItem,...],[...]]}
 *   matches.json          v3 matches (matches_LEAGUEID.json is used instead when present)
 *   streams/ID.json       v4 matches/ID/stream
 *   tables.json           v3 tables
 *   notifications.json    v4 notifications: {"relative_created_at":..,"notifications":[...]}
 *
 * Feed paging: next_page=N answers page N of "pages" (1-based; past the end: an empty feed).
 * last_tweet_date_time=T keeps only the items of that page older than T. first_tweet_date_time=T
 * (pull to refresh) answers the items of all pages newer than T, whatever next_page says. Items
 * added with addFeedItem come before page 1.
 *
 * Dates: with "relative_created_at":true every "created_at" number in the file is seconds from
 * the moment the server started (-3600 = an hour before), so the cursors stay stable while it
 * runs. In matches.json, "relative_days":true means: each day has "day":N (days from today,
 * local time zone) in place of "formatted_date", "selected_day" is such an N too, and each
 * match's "start_time" is "HH:mm" on its day, or a number of minutes from now (for a live match).
 * The server writes them out as "D-M" and "yyyy-MM-ddTHH:mm:ss+hh:mm".
 *
 * State kept: accounts per Facebook id (login, switch_team), device ids per udid (device_id),
 * follows per user, push settings and push registrations per udid, reactions (one answer per user
 * and post), and a count and last query per counter name (logins, shares, mobile, ...).
 */
public class BackendServer {

    private static final DateTimeFormatter START_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private String oldProxyHost;
    private String oldProxyPort;

    private final Map<String, String> userIdByFbUid = new LinkedHashMap<String, String>();
    private final Map<String, String> teamIdByUserId = new HashMap<String, String>();
    private final Map<String, String> deviceIdByUdid = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, List<String>>> followsByUser = new HashMap<String, Map<String, List<String>>>();
    private final Map<String, Map<String, String>> pushSettingsByUdid = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> pushRegistrationByUdid = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> answersByPost = new HashMap<String, Map<String, String>>();
    private final Map<String, Integer> counters = new HashMap<String, Integer>();
    private final Map<String, Map<String, String>> lastQueries = new HashMap<String, Map<String, String>>();
    private final Map<String, List<JsonObject>> addedFeedItems = new HashMap<String, List<JsonObject>>();
    private final List<String> requests = new ArrayList<String>();

    private BackendServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port and points the JVM's http proxy at it. */
    public static BackendServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    public static BackendServer start(File dataDir, int port) throws IOException {
        BackendServer backend = new BackendServer(dataDir, port);
        backend.oldProxyHost = System.getProperty("http.proxyHost");
        backend.oldProxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        return backend;
    }

    /** Args: data folder, optional port. Prints the port. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(backend.port());
        synchronized (BackendServer.class) {
            try {
                BackendServer.class.wait();
            } catch (InterruptedException e) {
                backend.stop();
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server and puts the proxy properties back as they were. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        restoreProperty("http.proxyHost", oldProxyHost);
        restoreProperty("http.proxyPort", oldProxyPort);
    }

    private static void restoreProperty(String name, String value) {
        if (value == null)
            System.clearProperty(name);
        else
            System.setProperty(name, value);
    }

    // ---- state readers for tests ----

    /** The Account JSON that login answers for this Facebook id, or null. */
    public synchronized JsonObject account(String fbUid) {
        String userId = userIdByFbUid.get(fbUid);
        return userId == null ? null : accountJson(userId);
    }

    public synchronized String deviceId(String udid) {
        return deviceIdByUdid.get(udid);
    }

    /** {"team_follow[]":[ids], "league_follow[]":[ids]} as last sent for this user, or null. */
    public synchronized Map<String, List<String>> follows(String userId) {
        return followsByUser.get(userId);
    }

    /** The last push_settings query for this udid (push_live_match, push_top_news, ...), or null. */
    public synchronized Map<String, String> pushSettings(String udid) {
        return pushSettingsByUdid.get(udid);
    }

    /** The last push_register query for this udid (language, team_id, token, ...), or null. */
    public synchronized Map<String, String> pushRegistration(String udid) {
        return pushRegistrationByUdid.get(udid);
    }

    /** Reaction id to number of users who chose it, for one post. */
    public synchronized Map<String, Integer> reactionCounts(String postId) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        Map<String, String> answers = answersByPost.get(postId);
        if (answers != null) {
            for (String answer : answers.values()) {
                Integer count = counts.get(answer);
                counts.put(answer, count == null ? 1 : count + 1);
            }
        }
        return counts;
    }

    /** How many requests the counter host got under this name (logins, shares, mobile, reactions, get). */
    public synchronized int counter(String name) {
        Integer count = counters.get(name);
        return count == null ? 0 : count;
    }

    /** The query of the last counter request under this name, or null. */
    public synchronized Map<String, String> lastQuery(String name) {
        return lastQueries.get(name);
    }

    /** Every request URI received, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Puts an item (FeedItem JSON, created_at absolute) before page 1 of a feed, e.g. key team_3. */
    public synchronized void addFeedItem(String feedKey, String itemJson) {
        List<JsonObject> items = addedFeedItems.get(feedKey);
        if (items == null) {
            items = new ArrayList<JsonObject>();
            addedFeedItems.put(feedKey, items);
        }
        items.add(0, JsonParser.parseString(itemJson).getAsJsonObject());
    }

    // ---- dispatch ----

    private static class Refusal extends Exception {
        final int httpStatus;

        Refusal(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(exchange);
        } catch (Refusal refusal) {
            status = refusal.httpStatus;
            JsonObject error = new JsonObject();
            error.addProperty("status", "error");
            error.addProperty("message", refusal.getMessage());
            body = error.toString();
        } catch (RuntimeException e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("status", "error");
            error.addProperty("message", String.valueOf(e));
            body = error.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String answer(HttpExchange exchange) throws Refusal {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = uri.getHost() == null ? "" : uri.getHost();
        if (host.contains(":") && !host.startsWith("["))
            host = host.substring(0, host.indexOf(':'));
        String path = uri.getRawPath();
        Map<String, List<String>> query = parseQuery(uri.getRawQuery());

        if (path.startsWith("/api/v3/") || path.startsWith("/api/v4/")) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("status", "success");
            envelope.add("data", api(path.substring("/api/".length()), query));
            return envelope.toString();
        }
        if (host.startsWith("counter.") || host.equals("203.0.113.10") || host.equals("127.0.0.1") || host.equals("localhost")) {
            return counterAnswer(path.substring(1), query);
        }
        throw new Refusal(404, "not found: " + uri);
    }

    private JsonElement api(String route, Map<String, List<String>> query) throws Refusal {
        String[] parts = route.split("/");
        if (route.equals("v3/leagues"))
            return readData("leagues.json");
        if (route.equals("v4/categories"))
            return readData("categories.json");
        if (route.equals("v4/feed"))
            return feed(query);
        if (route.equals("v3/matches"))
            return matches(first(query, "league_id"));
        if (parts.length == 4 && parts[0].equals("v4") && parts[1].equals("matches") && parts[3].equals("stream"))
            return readData("streams/" + parts[2] + ".json");
        if (route.equals("v3/tables"))
            return readData("tables.json");
        if (route.equals("v4/notifications"))
            return relativeCreatedAt(readData("notifications.json").getAsJsonObject());
        if (route.equals("v3/login"))
            return login(required(query, "fb_uid"), first(query, "team"));
        if (route.equals("v3/switch_team"))
            return switchTeam(required(query, "user_id"), required(query, "team"));
        if (route.equals("v4/device_id"))
            return deviceIdAnswer(required(query, "udid"));
        if (route.equals("v3/push_settings")) {
            pushSettingsByUdid.put(required(query, "udid"), singleValues(query));
            return new JsonObject();
        }
        if (route.equals("v3/push_register")) {
            pushRegistrationByUdid.put(required(query, "udid"), singleValues(query));
            return new JsonObject();
        }
        if (parts.length == 4 && parts[0].equals("v3") && parts[1].equals("user") && parts[3].equals("follow"))
            return follow(parts[2], query);
        throw new Refusal(404, "not found: " + route);
    }

    // ---- accounts ----

    private JsonElement login(String fbUid, String teamId) throws Refusal {
        String userId = userIdByFbUid.get(fbUid);
        if (userId == null) {
            if (teamId == null || findTeam(teamId) == null)
                throw new Refusal(200, "unknown team: " + teamId);
            userId = String.valueOf(userIdByFbUid.size() + 1);
            userIdByFbUid.put(fbUid, userId);
            teamIdByUserId.put(userId, teamId);
        }
        return accountJson(userId);
    }

    private JsonElement switchTeam(String userId, String teamId) throws Refusal {
        if (!teamIdByUserId.containsKey(userId))
            throw new Refusal(200, "unknown user: " + userId);
        if (findTeam(teamId) == null)
            throw new Refusal(200, "unknown team: " + teamId);
        teamIdByUserId.put(userId, teamId);
        return accountJson(userId);
    }

    private JsonObject accountJson(String userId) {
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        for (Map.Entry<String, String> entry : userIdByFbUid.entrySet()) {
            if (entry.getValue().equals(userId))
                user.addProperty("fb_uid", entry.getKey());
        }
        JsonObject account = new JsonObject();
        account.add("user", user);
        JsonObject[] teamAndLeague = findTeam(teamIdByUserId.get(userId));
        if (teamAndLeague != null) {
            account.add("team", teamAndLeague[0]);
            account.add("league", teamAndLeague[1]);
        }
        return account;
    }

    /** {team, league information} from leagues.json, or null. */
    private JsonObject[] findTeam(String teamId) {
        try {
            for (JsonElement league : readData("leagues.json").getAsJsonArray()) {
                for (JsonElement team : league.getAsJsonObject().getAsJsonArray("teams")) {
                    if (team.getAsJsonObject().get("id").getAsString().equals(teamId))
                        return new JsonObject[]{team.getAsJsonObject(), league.getAsJsonObject().getAsJsonObject("league")};
                }
            }
        } catch (Refusal noLeagues) {
        }
        return null;
    }

    private JsonElement deviceIdAnswer(String udid) {
        String deviceId = deviceIdByUdid.get(udid);
        if (deviceId == null) {
            deviceId = String.valueOf(deviceIdByUdid.size() + 1);
            deviceIdByUdid.put(udid, deviceId);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("device_id", deviceId);
        return answer;
    }

    private JsonElement follow(String userId, Map<String, List<String>> query) {
        Map<String, List<String>> follows = new LinkedHashMap<String, List<String>>();
        follows.put("team_follow[]", values(query, "team_follow[]"));
        follows.put("league_follow[]", values(query, "league_follow[]"));
        followsByUser.put(userId, follows);
        return new JsonObject();
    }

    // ---- feeds ----

    private JsonElement feed(Map<String, List<String>> query) throws Refusal {
        String key;
        if (first(query, "category") != null)
            key = "category_" + first(query, "category");
        else if (first(query, "team") != null)
            key = "team_" + first(query, "team");
        else if (first(query, "league") != null)
            key = "league_" + first(query, "league");
        else
            throw new Refusal(200, "no category, team or league");

        List<List<JsonObject>> pages = new ArrayList<List<JsonObject>>();
        File file = new File(dataDir, "feeds/" + key + ".json");
        if (file.exists()) {
            JsonObject feedFile = relativeCreatedAt(readData("feeds/" + key + ".json").getAsJsonObject());
            for (JsonElement page : feedFile.getAsJsonArray("pages")) {
                List<JsonObject> items = new ArrayList<JsonObject>();
                for (JsonElement item : page.getAsJsonArray())
                    items.add(item.getAsJsonObject());
                pages.add(items);
            }
        }
        if (pages.isEmpty())
            pages.add(new ArrayList<JsonObject>());
        if (addedFeedItems.containsKey(key))
            pages.get(0).addAll(0, addedFeedItems.get(key));

        JsonArray items = new JsonArray();
        String newerThan = first(query, "first_tweet_date_time");
        String olderThan = first(query, "last_tweet_date_time");
        if (newerThan != null) {
            for (List<JsonObject> page : pages) {
                for (JsonObject item : page) {
                    if (createdAt(item) > Long.parseLong(newerThan))
                        items.add(item);
                }
            }
        } else {
            String pageParam = first(query, "next_page");
            int pageNumber = pageParam == null ? 1 : Integer.parseInt(pageParam);
            if (pageNumber >= 1 && pageNumber <= pages.size()) {
                for (JsonObject item : pages.get(pageNumber - 1)) {
                    if (olderThan == null || createdAt(item) < Long.parseLong(olderThan))
                        items.add(item);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("feed", items);
        return answer;
    }

    private static long createdAt(JsonObject item) {
        JsonObject inner = item.has("article") ? item.getAsJsonObject("article") : item.getAsJsonObject("tweet");
        return inner == null || !inner.has("created_at") ? 0 : Long.parseLong(inner.get("created_at").getAsString());
    }

    /** With "relative_created_at":true, turns every created_at number into start time + it. */
    private JsonObject relativeCreatedAt(JsonObject file) {
        JsonElement flag = file.remove("relative_created_at");
        if (flag != null && flag.getAsBoolean())
            shiftCreatedAt(file);
        return file;
    }

    private void shiftCreatedAt(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray())
                shiftCreatedAt(child);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("created_at") && entry.getValue().isJsonPrimitive())
                    entry.setValue(new JsonPrimitive(startSeconds + entry.getValue().getAsLong()));
                else
                    shiftCreatedAt(entry.getValue());
            }
        }
    }

    // ---- matches ----

    private JsonElement matches(String leagueId) throws Refusal {
        String name = leagueId != null && new File(dataDir, "matches_" + leagueId + ".json").exists()
                ? "matches_" + leagueId + ".json" : "matches.json";
        JsonObject info = readData(name).getAsJsonObject();
        JsonElement relative = info.remove("relative_days");
        if (relative == null || !relative.getAsBoolean())
            return info;

        LocalDate today = LocalDate.now();
        if (info.has("selected_day") && info.get("selected_day").getAsJsonPrimitive().isNumber())
            info.addProperty("selected_day", dayKey(today.plusDays(info.get("selected_day").getAsInt())));
        for (JsonElement dayElement : info.getAsJsonArray("matches")) {
            JsonObject day = dayElement.getAsJsonObject();
            LocalDate date = today.plusDays(day.remove("day").getAsInt());
            day.addProperty("formatted_date", dayKey(date));
            for (JsonElement group : day.getAsJsonArray("day_matches")) {
                for (JsonElement matchElement : group.getAsJsonObject().getAsJsonArray("matches")) {
                    JsonObject match = matchElement.getAsJsonObject();
                    JsonPrimitive start = match.getAsJsonPrimitive("start_time");
                    ZonedDateTime startTime = start.isNumber()
                            ? ZonedDateTime.now().plusMinutes(start.getAsLong()).withSecond(0).withNano(0)
                            : date.atTime(LocalTime.parse(start.getAsString())).atZone(ZoneId.systemDefault());
                    match.addProperty("start_time", startTime.format(START_TIME_FORMAT));
                }
            }
        }
        return info;
    }

    private static String dayKey(LocalDate date) {
        return date.getDayOfMonth() + "-" + date.getMonthValue();
    }

    // ---- counter host ----

    private String counterAnswer(String name, Map<String, List<String>> query) throws Refusal {
        Integer count = counters.get(name);
        counters.put(name, count == null ? 1 : count + 1);
        lastQueries.put(name, singleValues(query));

        if (name.equals("get")) {
            // Raw counts, not enveloped: {"answer_ID":"COUNT",...} and one newline, which is the
            // form ApiClient.fetchPostReactions cuts apart.
            String key = required(query, "key");
            JsonObject counts = new JsonObject();
            if (key.startsWith("PostReactions_")) {
                for (Map.Entry<String, Integer> entry : reactionCounts(key.substring("PostReactions_".length())).entrySet())
                    counts.addProperty("answer_" + entry.getKey(), String.valueOf(entry.getValue()));
            }
            return counts.toString() + "\n";
        }
        JsonObject data = new JsonObject();
        if (name.equals("reactions")) {
            String post = required(query, "post");
            String user = required(query, "user");
            String answer = first(query, "answer");
            if (answer == null || answer.isEmpty())
                throw new Refusal(200, "no answer");
            Map<String, String> answers = answersByPost.get(post);
            if (answers == null) {
                answers = new LinkedHashMap<String, String>();
                answersByPost.put(post, answers);
            }
            answers.put(user, answer);
        } else if (!name.equals("logins") && !name.equals("shares") && !name.equals("mobile")) {
            throw new Refusal(404, "not found: " + name);
        }
        data.addProperty("count", counter(name));
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", "success");
        envelope.add("data", data);
        return envelope.toString();
    }

    // ---- helpers ----

    private JsonElement readData(String name) throws Refusal {
        File file = new File(dataDir, name);
        if (!file.isFile())
            throw new Refusal(404, "no data: " + name);
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new Refusal(500, "cannot read " + name + ": " + e.getMessage());
        }
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        if (rawQuery == null || rawQuery.isEmpty())
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = query.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                query.put(name, values);
            }
            values.add(value);
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String required(Map<String, List<String>> query, String name) throws Refusal {
        String value = first(query, name);
        if (value == null || value.isEmpty())
            throw new Refusal(200, "missing " + name);
        return value;
    }

    private static List<String> values(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }

    private static Map<String, String> singleValues(Map<String, List<String>> query) {
        Map<String, String> single = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : query.entrySet())
            single.put(entry.getKey(), entry.getValue().get(0));
        return single;
    }
}
