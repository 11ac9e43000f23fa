/*
 * Stand-in for the video-surveillance server the app talks to (no such server can be had here).
 * Not part of the app: a small HTTP server on 127.0.0.1, JDK only, that answers the requests the
 * app makes (see README) from the plain data file stubs/server/data.json and from what the app
 * sends: login and session keys, lists, alarm logs, recordings, video, audio, images and controls.
 * Run: java -cp target/stub vxstub.StandInServer <port> [datafile]
 */
package vxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Loads the data file once into shared lists and maps, sorting the alarm logs newest first, then
 * answers each request on a daemon thread of a cached pool by merging query and body parameters (a
 * body value wins over a query value with the same name) and routing on the path. Login, hub
 * connect, video, audio and image requests write their own responses; every other path goes
 * through the synchronized answer method, whose returned map is written as JSON. Sessions, alarm
 * logs, IO states, agent states, master control, eRec status, tokens, push filters and the
 * recorded PTZ and stream requests are all guarded by the instance's monitor. The streaming
 * handlers hold that lock only while they check the key and read the data, then send frames
 * outside it, paced against the time the stream began. A RuntimeException in a handler becomes the
 * err JSON form, unless the response had already begun. The public synchronized getters let tests
 * read the resulting state, and the list and map getters return copies.
 */
public final class StandInServer {
    private static final DateTimeFormatter TIMEID = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    private static final String NEVER = "00000000000000";
    private static final int PAGE = 20;
    private static final Duration LONGEST_STREAM = Duration.ofHours(1);

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Object> data;
    private final List<Map<String, Object>> users, areas, cameras, alarms, logs, agents, objects;
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final List<String> ptzRequests = new ArrayList<>(), streamRequests = new ArrayList<>();
    private final Map<String, String> pushFilters = new LinkedHashMap<>(), tokens = new LinkedHashMap<>();
    private final LocalDateTime started = LocalDateTime.now();
    private String masterControl, erecStatus;
    private int erecReads;

    private StandInServer(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        @SuppressWarnings("unchecked")
        Map<String, Object> d = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        data = d;
        users = list(d, "users");
        areas = list(d, "areas");
        cameras = list(d, "cameras");
        alarms = list(d, "alarms");
        logs = list(d, "alarmlogs");
        agents = list(d, "agents");
        objects = list(d, "smartsearch");
        logs.sort((a, b) -> str(b, "start").compareTo(str(a, "start")));
        masterControl = str(d, "masterctrl");
        erecStatus = str(map(d, "erec"), "status");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vxstub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) with the given data file. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        return new StandInServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <port> [datafile]");
            System.exit(2);
        }
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        StandInServer s = start(Integer.parseInt(args[0]), file);
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + " with " + file);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- state read by tests ------------------------------------------------------------------

    /** PTZ requests in order, e.g. "1 relative upper", "1 continuous 0,-25,0 autostop", "1 presetcall 1:Entrance". */
    public synchronized List<String> ptzRequests() { return new ArrayList<>(ptzRequests); }

    /** Video streams asked for, in order, e.g. "/cgi-bin/camera id=1 resolution=proxy2". */
    public synchronized List<String> streamRequests() { return new ArrayList<>(streamRequests); }

    /** "on" or "off", or null for an unknown command. */
    public synchronized String ioState(int cameraId, int commandId) {
        Map<String, Object> c = ioCommand(find(cameras, "" + cameraId), "" + commandId);
        return c == null ? null : str(c, "state");
    }

    public synchronized String agentStatus(int agentId) { return str(find(agents, "" + agentId), "status"); }

    public synchronized String masterControl() { return masterControl; }

    public synchronized String erecStatus() { return erecStatus; }

    /** How many times eRec's status was read. */
    public synchronized int erecReads() { return erecReads; }

    /** Alarm filter ("3 12") per push token, as the app set it. */
    public synchronized Map<String, String> pushFilters() { return new LinkedHashMap<>(pushFilters); }

    /** Registered push tokens, each with the login of the user key that registered it. */
    public synchronized Map<String, String> tokens() { return new LinkedHashMap<>(tokens); }

    /** Adds an alarm log (times yyyyMMddHHmmss), as if the alarm had fired; lastalarmlogskey changes. */
    public synchronized void addAlarmLog(int alarmId, String start, String stop) {
        logs.add(0, m("alarm", (long) alarmId, "start", start, "stop", stop));
        logs.sort((a, b) -> str(b, "start").compareTo(str(a, "start")));
    }

    /** Adds a zone with no cameras or alarms, as if an administrator had just created it. */
    public synchronized void addArea(int id, String name) {
        areas.add(m("id", (long) id, "name", name, "cameras", List.of(), "alarms", List.of()));
    }

    // ---- dispatch ----------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/index.php": login(ex, p); break;
                case "/vxhub2/vxhubconnect.php": hubConnect(ex, p); break;
                case "/cgi-bin/camera": case "/cgi-bin/playback": case "/cgi-bin/vxstreammptvideo": video(ex, path, p); break;
                case "/cgi-bin/vxaudiostream": audio(ex, p); break;
                case "/bin/view_m.php": case "/bin/alarm_m.php": case "/bin/alarmsnapshot.php": case "/cgi-bin/vxsnapshot": image(ex, path, p); break;
                default: json(ex, answer(ex, path, p));
            }
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) { // a request the data can't answer (bad time, number...)
            try {
                json(ex, err("Bad request: " + e));
            } catch (IOException | RuntimeException late) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    private synchronized Map<String, Object> answer(HttpExchange ex, String path, Map<String, String> p) {
        switch (path) {
            case "/cgi-bin/vxapictrl": return api(p);
            case "/cgi-bin/vxctrl": return io(p);
            case "/cgi-bin/vxsmartsearch": return user(p.get("key")) == null ? err("Invalid session key") : smartSearch(p);
            case "/dashboard/vxerec-json.php": return erec(p);
            case "/videoclients/videoclients-json.php": return vpnClients(ex);
            case "/bin/vxuserpreferences.php": return registerToken(p);
            case "/vxhub2/vxhubcheck.php": return hubCheck(p);
            default: return err("Unknown request " + path);
        }
    }

    // ---- login -------------------------------------------------------------------------------

    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Object> user;
        synchronized (this) {
            user = p.containsKey("login") ? checkPassword(p.get("login"), p.get("pass"), p.get("pass64"))
                    : users.stream().filter(u -> str(u, "userkey").equals(p.get("key"))).findFirst().orElse(null);
        }
        answerLogin(ex, user);
    }

    private void answerLogin(HttpExchange ex, Map<String, Object> user) throws IOException {
        Map<String, Object> a = m("vxcore_apiversion", str(data, "apiversion"), "vxcore_hostname", str(data, "hostname"));
        if (user == null) {
            a.putAll(m("vxcore_sessionid", "", "vxcore_err", "Bad login", "vxcore_serverblock", "0"));
        } else {
            String sid = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            synchronized (this) { sessions.put(sid, user); }
            a.putAll(m("vxcore_sessionid", sid, "user_accessrights", user.get("rights"),
                    "system_capabilities", data.get("capabilities"), "video_buffering", data.get("video_buffering")));
            ex.getResponseHeaders().set("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        }
        json(ex, a);
    }

    /** The user whose password is pass, or pass64 decoded (URL-safe or plain Base64); else null. */
    private Map<String, Object> checkPassword(String login, String pass, String pass64) {
        Map<String, Object> u = users.stream().filter(x -> str(x, "login").equals(login)).findFirst().orElse(null);
        if (u == null) return null;
        String given = pass;
        if (given == null && pass64 != null) {
            try {
                given = new String(Base64.getUrlDecoder().decode(pass64.trim().replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return str(u, "password").equals(given) ? u : null;
    }

    private Map<String, Object> user(String key) { return key == null ? null : sessions.get(key); }

    /** Hub login: checks login and pass64, then lists the hub's one server (this one) and its video system. */
    private Map<String, Object> hubCheck(Map<String, String> p) {
        if (checkPassword(p.get("login"), null, p.get("pass64")) == null) return err("Bad login");
        return m("vxconnections", Arrays.asList(m("id", "1", "hostname", "127.0.0.1", "name", str(data, "hostname"), "https_port", "" + port())),
                "vxvideosystems", Arrays.asList(m("id", "1", "name", str(data, "hostname") + " video system", "server_id", "1")));
    }

    /** Hub connect to server ?id=1: where to log in, and the user's key to log in there with. */
    private void hubConnect(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Object> u;
        synchronized (this) { u = checkPassword(p.get("user_login"), null, p.get("user_pass64")); }
        json(ex, u == null || !"1".equals(p.get("id")) ? err("Bad login") : m("user_autokey", str(u, "userkey"),
                "server_redirect_hostname", "http://127.0.0.1", "server_redirect_port", "" + port(), "server_redirect_key", str(u, "userkey")));
    }

    // ---- /cgi-bin/vxapictrl ------------------------------------------------------------------

    private Map<String, Object> api(Map<String, String> p) {
        String ctrl = p.getOrDefault("vxctrl", "");
        if (ctrl.equals("apicheck")) return m("connection_type", "", "vpn_domain", "");
        Map<String, Object> user = user(p.get("key"));
        if (user == null) return err("Invalid session key");
        String alarmId = p.getOrDefault("alarmid", "0"), date = p.getOrDefault("date", "");
        switch (ctrl) {
            case "getuserkey": return m("userkey", str(user, "userkey"));
            case "cameraslistarea": return m("areas", areaList(), "cameras", cameraList());
            case "alarmslistarea": return m("areas", areaList(), "alarms", alarmList());
            case "alarmslist": return m("alarms", alarmList());
            case "lastalarmlogskey": return m("lastalarmlogskey", logs.size() + "-" + (logs.isEmpty() ? NEVER : str(logs.get(0), "start")));
            case "lastalarmlogs": {
                String before = p.getOrDefault("starttime", "");
                return m("lastalarmlogs", logs.stream()
                        .filter(l -> alarmId.equals("0") || str(l, "alarm").equals(alarmId))
                        .filter(l -> before.isEmpty() || str(l, "start").compareTo(before) < 0)
                        .limit(PAGE).map(this::logEntry).collect(Collectors.toList()));
            }
            case "lastcameraalarms": {
                String cam = p.getOrDefault("camid", "");
                return m("lastalarmlogs", logs.stream().filter(l -> str(find(alarms, str(l, "alarm")), "camera").equals(cam))
                        .limit(PAGE).map(this::logEntry).collect(Collectors.toList()));
            }
            case "alarmlogdays":
                return m("alarmlogdays", alarmLogs(alarmId, "").map(l -> str(l, "start").substring(0, 8)).distinct()
                        .map(day -> m("day", day)).collect(Collectors.toList()));
            case "alarmlogdaycountalarms": return m("alarmlogdaycountalarms", "" + alarmLogs(alarmId, date).count());
            case "alarmlogdaydetailed":
                return m("alarmlogdaydetailed", alarmLogs(alarmId, date).map(this::logEntry).collect(Collectors.toList()));
            case "alarmlogiddetailed": return videoSequence(user, alarmId, p.getOrDefault("timeid", ""));
            case "camvideorecstreams": {
                Map<String, Object> cam = find(cameras, p.get("camid"));
                String t = p.getOrDefault("datetime", "");
                if (cam == null) return err("Unknown camera");
                boolean rec = t.matches("\\d{12,17}") && recorded(cam, t.substring(0, 8))[minuteOf(t)];
                return m("videorecstreams", rec ? streams(cam) : new ArrayList<>());
            }
            case "camvideorectimeline": {
                Map<String, Object> cam = find(cameras, p.get("idcam"));
                if (cam == null) return err("Unknown camera");
                StringBuilder sb = new StringBuilder();
                for (boolean b : recorded(cam, date)) sb.append(b ? '1' : '0');
                return m("videotimeline", sb.toString());
            }
            case "camrecordsdays": {
                Map<String, Object> cam = find(cameras, p.get("camid"));
                if (cam == null) return err("Unknown camera");
                return m("camrecordsdays", map(cam, "recorded").keySet().stream().sorted((a, b) -> b.compareTo(a))
                        .filter(day -> contains(recorded(cam, day), true)).map(day -> m("day", day)).collect(Collectors.toList()));
            }
            case "getvxmasterctrl": return m("vxmasterctrl", masterControl);
            case "setvxmasterctrl": {
                String v = p.getOrDefault("masterctrl", "");
                if (!Arrays.asList("", "novideostream", "novpnsync").contains(v)) return err("Unknown master control " + v);
                masterControl = v;
                return m("setvxmasterctrl", "ok");
            }
            case "agentslist":
                return m("agentslist", agents.stream().map(a -> m("id", str(a, "id"), "name", str(a, "name"),
                        "type", str(a, "type"), "status", str(a, "status"))).collect(Collectors.toList()));
            case "agentctrl": {
                Map<String, Object> a = find(agents, p.get("agentid"));
                String v = p.getOrDefault("agentctrl", "");
                if (a == null || !(v.equals("on") || v.equals("off"))) return err("Unknown agent or state");
                a.put("status", v);
                return m("vxreturncode", "0");
            }
            case "sysstat": {
                Map<String, Object> s = new LinkedHashMap<>(map(data, "sysstat"));
                s.put("UPTIME", Duration.between(started, LocalDateTime.now()).getSeconds() / 60 + " min");
                return m("sysstat", s);
            }
            case "ptzctrl": return ptz(p);
            case "vxnotifications": return notifications(p);
            default: return err("Unknown vxctrl " + ctrl);
        }
    }

    private List<Object> areaList() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : areas) {
            List<Object> content = new ArrayList<>();
            for (Object id : (List<?>) a.get("cameras")) content.add(m("objecttype", "camera", "objectid", "" + id));
            for (Object id : (List<?>) a.get("alarms")) content.add(m("objecttype", "alarm", "objectid", "" + id));
            out.add(m("id", str(a, "id"), "name", str(a, "name"), "content", content));
        }
        return out;
    }

    private List<Object> cameraList() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : cameras) {
            List<Object> profiles = new ArrayList<>();
            for (Map<String, Object> pr : list(c, "profiles")) {
                profiles.add(m("id", "video" + str(pr, "stream"), "profile", str(pr, "profile"), "fps", str(pr, "fps")));
            }
            out.add(m("id", str(c, "id"), "name", str(c, "name"), "connected", str(c, "connected"), "recording", str(c, "recording"),
                    "smartanalytics", str(c, "smartanalytics"), "ptzon", c.get("ptz"), "audioin", c.get("audio"),
                    "videostreams", streams(c), "videoprofiles", profiles));
        }
        return out;
    }

    private List<Object> streams(Map<String, Object> cam) {
        return list(cam, "streams").stream().map(s -> m("id", "video" + str(s, "id"), "codec", str(s, "codec"),
                "codecsize", str(s, "size"))).collect(Collectors.toList());
    }

    private List<Object> alarmList() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : alarms) {
            String last = alarmLogs(str(a, "id"), "").map(l -> str(l, "start")).findFirst().orElse(NEVER);
            String cam = str(a, "camera");
            out.add(m("id", str(a, "id"), "name", str(a, "name"), "status", str(a, "status"), "last_alarm", last,
                    "last_alarmlog", last, "associated_camera", cam.isEmpty() ? "0" : cam));
        }
        return out;
    }

    /** Logs of one alarm, newest first, on the day yyyyMMdd or any day for "". */
    private java.util.stream.Stream<Map<String, Object>> alarmLogs(String alarmId, String day) {
        return logs.stream().filter(l -> str(l, "alarm").equals(alarmId) && str(l, "start").startsWith(day));
    }

    private Map<String, Object> logEntry(Map<String, Object> l) {
        String view = str(l, "viewtime");
        return m("alarmid", l.get("alarm"), "timeid", str(l, "start"), "starttime", str(l, "start"),
                "stoptime", str(l, "stop"), "viewtime", view.isEmpty() ? NEVER : view);
    }

    private Map<String, Object> findLog(String alarmId, String timeId) {
        return alarmLogs(alarmId, "").filter(l -> str(l, "start").equals(timeId)).findFirst().orElse(null);
    }

    /** The clip of one alarm log, ready once the alarm has stopped; asking for it marks the log viewed by this user. */
    private Map<String, Object> videoSequence(Map<String, Object> user, String alarmId, String timeId) {
        Map<String, Object> log = findLog(alarmId, timeId);
        if (log == null) return err("Unknown alarm log");
        log.put("viewtime", LocalDateTime.now().format(TIMEID));
        log.put("viewlogin", str(user, "login"));
        if (parse(str(log, "stop")).isAfter(LocalDateTime.now()))
            return m("alarmlogiddetailed", m("timeid", timeId, "alarmvideosequence", m("status", "recording")));
        Map<String, Object> cam = find(cameras, str(find(alarms, alarmId), "camera"));
        Map<String, Object> stream = firstStream(cam);
        int fps = fps(cam, stream == null ? "" : str(stream, "id"));
        long seconds = clipSeconds(log);
        int frameBytes = Frames.jpeg(clipTitle(alarmId), parse(timeId), "", 0, Frames.WIDTH, Frames.HEIGHT, null).length;
        return m("alarmlogiddetailed", m("timeid", timeId, "alarmvideosequence", m("status", "ok",
                "codec", stream == null ? "MJPEG" : str(stream, "codec"), "fps", "" + fps,
                "resolution", stream == null ? Frames.WIDTH + "x" + Frames.HEIGHT : str(stream, "size"),
                "seconds", "" + seconds, "size", "" + seconds * fps * frameBytes)));
    }

    private long clipSeconds(Map<String, Object> log) {
        return Math.max(1, Duration.between(parse(str(log, "start")), parse(str(log, "stop"))).getSeconds());
    }

    private String clipTitle(String alarmId) {
        Map<String, Object> cam = find(cameras, str(find(alarms, alarmId), "camera"));
        return cam != null ? str(cam, "name") : str(find(alarms, alarmId), "name");
    }

    /** Minute by minute of day yyyyMMdd: true where the camera recorded ("HHmm-HHmm" ranges, end excluded). */
    private boolean[] recorded(Map<String, Object> cam, String day) {
        boolean[] minutes = new boolean[1440];
        Object ranges = map(cam, "recorded").get(day);
        if (ranges instanceof List) {
            for (Object r : (List<?>) ranges) {
                String[] se = r.toString().split("-");
                int from = minuteOf("00000000" + se[0]), to = Math.min(1440, minuteOf("00000000" + se[1]));
                for (int i = from; i < to; i++) minutes[i] = true;
            }
        }
        return minutes;
    }

    private static int minuteOf(String time) {
        return Integer.parseInt(time.substring(8, 10)) * 60 + Integer.parseInt(time.substring(10, 12));
    }

    private static boolean contains(boolean[] a, boolean v) {
        for (boolean b : a) if (b == v) return true;
        return false;
    }

    private Map<String, Object> ptz(Map<String, String> p) {
        Map<String, Object> cam = find(cameras, p.get("camid"));
        if (cam == null || !str(cam, "ptz").equals("1")) return err("Camera without PTZ");
        String kind = p.getOrDefault("ptz", "");
        List<?> presets = cam.get("presets") instanceof List ? (List<?>) cam.get("presets") : new ArrayList<>();
        switch (kind) {
            case "presetlist": return m("presetlist", presets);
            case "presetcall":
                if (!presets.contains(p.get("presetid"))) return err("Unknown preset");
                ptzRequests.add(str(cam, "id") + " presetcall " + p.get("presetid"));
                break;
            case "relative": case "continuous":
                String move = p.getOrDefault("move", "");
                if (move.isEmpty()) return err("No move");
                ptzRequests.add(str(cam, "id") + " " + kind + " " + move
                        + (p.containsKey("zoom_speed") ? " speed=" + p.get("zoom_speed") : "")
                        + (p.containsKey("autostop") ? " autostop" : ""));
                break;
            default: return err("Unknown ptz " + kind);
        }
        return m("vxreturncode", "0");
    }

    /** Push filter per token: get answers the alarm ids set for it (all alarms until set). */
    private Map<String, Object> notifications(Map<String, String> p) {
        String token = p.getOrDefault("token", "");
        if (token.isEmpty()) return err("No token");
        if ("set".equals(p.get("action"))) {
            pushFilters.put(token, p.getOrDefault("alarms", "").trim());
            return m("vx_returncode", "OK");
        }
        String all = alarms.stream().map(a -> str(a, "id")).collect(Collectors.joining(" "));
        return m("push_alert", Arrays.asList(m("alarms", pushFilters.getOrDefault(token, all))));
    }

    // ---- other JSON endpoints ----------------------------------------------------------------

    private Map<String, Object> io(Map<String, String> p) {
        Map<String, Object> user = user(p.get("key"));
        if (user == null) return err("Invalid session key");
        Map<String, Object> cam = find(cameras, p.get("cam_id"));
        if ("GetIoCommands".equals(p.get("vxctrl"))) {
            if (cam == null) return err("Unknown camera");
            return m("IoCommands", list(cam, "iocommands").stream().map(c -> m("io_command_id", c.get("id"),
                    "io_command_name", str(c, "name"), "io_command_actions", c.get("actions"), "io_command_state", str(c, "state")))
                    .collect(Collectors.toList()));
        }
        if (!"IoCommandCtrl".equals(p.get("vxctrl"))) return err("Unknown vxctrl");
        if (!"1".equals(str(map(user, "rights"), "user_ioctrl"))) return err("IO control not allowed");
        Map<String, Object> c = null;
        for (Map<String, Object> k : cameras) {
            if (c == null && (cam == null || k == cam)) c = ioCommand(k, p.get("id"));
        }
        String action = p.getOrDefault("action", "toggle").toUpperCase(Locale.ROOT);
        if (c == null || !((List<?>) c.get("actions")).contains(action)) return err("Unknown IO command or action");
        if (c.containsKey("fault")) return err(str(c, "fault"));
        c.put("state", action.equals("TOGGLE") ? (str(c, "state").equals("on") ? "off" : "on") : action.toLowerCase(Locale.ROOT));
        return m("vxreturncode", 0);
    }

    private Map<String, Object> ioCommand(Map<String, Object> cam, String id) {
        return cam == null ? null : find(list(cam, "iocommands"), id);
    }

    /** Objects of one camera in [starttime, +searchtime minutes) (a day if empty), then each filter given. */
    private Map<String, Object> smartSearch(Map<String, String> p) {
        String start = p.getOrDefault("starttime", "");
        if (start.length() < 12) return err("Bad starttime");
        LocalDateTime from = parse((start + "00").substring(0, 14));
        String span = p.getOrDefault("searchtime", "");
        String to = from.plusMinutes(span.matches("\\d+") ? Long.parseLong(span) : 1440).format(STAMP);
        String fromStamp = from.format(STAMP);
        long minSize = number(p.get("MIN_OBJ_SIZE"), 0), maxSize = number(p.get("MAX_OBJ_SIZE"), 100);
        List<String> dirs = csv(p.get("OBJ_DIRECTIONS")), colours = csv(p.get("OBJ_COLORS")), cells = csv(p.get("MATRIX"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> o : objects) {
            String time = str(o, "time");
            int[] b = Arrays.stream(str(o, "position").split(",")).mapToInt(Integer::parseInt).toArray();
            long size = 100L * b[2] * b[3] / (Frames.WIDTH * Frames.HEIGHT);
            String cell = "" + ((b[1] + b[3] / 2) * 8 / Frames.HEIGHT * 10 + (b[0] + b[2] / 2) * 10 / Frames.WIDTH);
            if (!str(o, "camera").equals(p.get("camid")) || time.compareTo(fromStamp) < 0 || time.compareTo(to) >= 0) continue;
            if (size < minSize || size > maxSize) continue;
            if (!dirs.isEmpty() && !dirs.contains(str(o, "direction"))) continue;
            if (!colours.isEmpty() && csv(str(o, "colors")).stream().noneMatch(colours::contains)) continue;
            if (!cells.isEmpty() && !cells.contains(cell)) continue;
            found.add(m("objectcolors", str(o, "colors"), "objectid", str(o, "id"), "objectposition", str(o, "position"),
                    "objecttime", time, "videostream", str(o, "stream")));
        }
        return m("smartsearchresults", found);
    }

    private Map<String, Object> erec(Map<String, String> p) {
        if (user(p.get("key")) == null) return err("Invalid session key");
        String ctrl = p.getOrDefault("vxctrl", "");
        if (ctrl.equals("on") || ctrl.equals("off")) erecStatus = ctrl;
        else if (!ctrl.equals("status")) return err("Unknown vxctrl " + ctrl);
        else erecReads++;
        Map<String, Object> a = new LinkedHashMap<>(map(data, "erec"));
        a.put("status", erecStatus);
        a.put("vxreturncode", "0");
        return a;
    }

    private Map<String, Object> vpnClients(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String sid = cookie == null ? null : cookie.replaceAll(".*PHPSESSID=([^;]*).*", "$1");
        if (user(sid) == null) return err("Invalid session key");
        return m("VXVPNCLIENTS", data.get("vpnclients"));
    }

    /** Push token registration: key is the user key (not a session). */
    private Map<String, Object> registerToken(Map<String, String> p) {
        Map<String, Object> u = users.stream().filter(x -> str(x, "userkey").equals(p.get("key"))).findFirst().orElse(null);
        if (!"token".equals(p.get("action")) || u == null || p.getOrDefault("token", "").isEmpty()) {
            return m("vx_returncode", "ERR", "vxcore_err", "Unknown user key or action");
        }
        tokens.put(p.get("token"), str(u, "login"));
        return m("vx_returncode", "OK");
    }

    // ---- video, audio, images ----------------------------------------------------------------

    private void video(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        Map<String, Object> playback = null; // the camera whose recorded minutes a playback follows
        String title, label;
        LocalDateTime t;
        int fps;
        long seconds = LONGEST_STREAM.getSeconds();
        synchronized (this) {
            if (user(p.get("key")) == null) { json(ex, err("Invalid session key")); return; }
            streamRequests.add(path + " id=" + p.get("id") + " resolution=" + p.get("resolution"));
            if (path.equals("/cgi-bin/vxstreammptvideo")) {
                String alarmId = p.getOrDefault("alarm", "");
                Map<String, Object> log = findLog(alarmId, p.getOrDefault("starttime", ""));
                if (log == null) { json(ex, err("Unknown alarm log")); return; }
                Map<String, Object> cam = find(cameras, str(find(alarms, alarmId), "camera"));
                title = clipTitle(alarmId);
                label = "ALARM " + str(find(alarms, alarmId), "name");
                t = parse(str(log, "start"));
                fps = fps(cam, str(firstStream(cam), "id"));
                seconds = clipSeconds(log);
            } else {
                Map<String, Object> cam = find(cameras, p.get("id"));
                if (cam == null || !str(cam, "connected").equals("1")) { json(ex, err("Camera not connected")); return; }
                boolean live = path.equals("/cgi-bin/camera");
                String stream = p.getOrDefault("resolution", "").replaceAll("\\D", "");
                fps = live && p.getOrDefault("fps", "").matches("\\d+") ? Integer.parseInt(p.get("fps")) : fps(cam, stream);
                title = str(cam, "name");
                label = (live ? "LIVE" : "REC") + " stream " + stream;
                String start = p.getOrDefault("starttime", "");
                if (!live && !start.matches("\\d{14}")) { json(ex, err("Bad starttime")); return; }
                t = live ? LocalDateTime.now() : parse(start);
                if (!live) playback = cam;
            }
        }
        fps = Math.max(1, Math.min(fps, 30));
        String fpsHeader = String.format(Locale.ROOT, "Fps: %.2f\n", (double) fps);
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=myboundary");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long begin = System.nanoTime();
        Duration step = Duration.ofMillis(1000 / fps);
        LocalDate day = t.toLocalDate();
        for (long i = 0; i < seconds * fps; i++, t = t.plus(step)) {
            if (playback != null) { // go on at the next recorded minute of the day; end after the last
                boolean[] rec;
                synchronized (this) { rec = recorded(playback, day.format(DateTimeFormatter.BASIC_ISO_DATE)); }
                int now = t.toLocalDate().equals(day) ? t.getHour() * 60 + t.getMinute() : 1440, minute = now;
                while (minute < 1440 && !rec[minute]) minute++;
                if (minute == 1440) break;
                if (minute != now) t = day.atStartOfDay().plusMinutes(minute);
            }
            Frames.part(out, "image/jpeg", "Timestamp: " + t.format(STAMP) + "\n" + fpsHeader,
                    Frames.jpeg(title, t, label, title.hashCode(), Frames.WIDTH, Frames.HEIGHT, null));
            pace(begin, (i + 1) * 1000 / fps);
        }
    }

    /** G.711 mu-law 8000 Hz mono tone of 400 + 100 * camid Hz, 800 bytes (100 ms) per part, in real time. */
    private void audio(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Object> cam;
        synchronized (this) {
            cam = find(cameras, p.get("camid"));
            if (user(p.get("key")) == null || cam == null || !str(cam, "audio").equals("1")) {
                json(ex, m("vxerrcode", "NOAUDIO", "vxcore_err", "No audio for this camera or bad session key"));
                return;
            }
        }
        double hz = 400 + 100 * Integer.parseInt(str(cam, "id"));
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=myboundary");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long begin = System.nanoTime();
        for (long i = 0; i < LONGEST_STREAM.getSeconds() * 10; i++) {
            Frames.part(out, "audio/basic", "", Frames.tone(hz, i * 800, 800));
            pace(begin, (i + 1) * 100);
        }
    }

    private static void pace(long beginNanos, long dueMillis) {
        long wait = dueMillis - (System.nanoTime() - beginNanos) / 1_000_000;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /** JPEG snapshots. The app sends some of these with no key; a key that is sent must be valid. */
    private void image(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        byte[] jpeg;
        synchronized (this) {
            String key = p.containsKey("key") ? p.get("key") : p.get("session_id");
            if (key != null && user(key) == null) { json(ex, err("Invalid session key")); return; }
            jpeg = snapshot(path, p);
        }
        if (jpeg == null) { json(ex, err("Unknown camera, alarm or time")); return; }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        ex.getResponseBody().write(jpeg);
    }

    private byte[] snapshot(String path, Map<String, String> p) {
        int w = Frames.WIDTH, h = Frames.HEIGHT;
        switch (path) {
            case "/bin/view_m.php": {
                Map<String, Object> cam = find(cameras, view(p.get("view"), "idcam"));
                return cam == null ? null : Frames.jpeg(str(cam, "name"), LocalDateTime.now(), "LIVE", str(cam, "name").hashCode(), w, h, null);
            }
            case "/bin/alarm_m.php": case "/bin/alarmsnapshot.php": {
                boolean last = path.equals("/bin/alarm_m.php");
                String alarmId = last ? view(p.get("view"), "alarm") : p.getOrDefault("alarmid", "");
                Map<String, Object> alarm = find(alarms, alarmId);
                Map<String, Object> log = last ? alarmLogs(alarmId, "").findFirst().orElse(null) : findLog(alarmId, p.getOrDefault("timeid", ""));
                if (alarm == null || (log == null && !last)) return null;
                if (p.containsKey("thumb")) { w /= 2; h /= 2; }
                String title = clipTitle(alarmId);
                return Frames.jpeg(title, log == null ? LocalDateTime.now() : parse(str(log, "start")),
                        (log == null ? "NO ALARM " : "ALARM ") + str(alarm, "name"), title.hashCode(), w, h, null);
            }
            default: { // /cgi-bin/vxsnapshot: a camera at datetime (12, 14 or 17 digits), with the object's box if given
                Map<String, Object> cam = find(cameras, p.get("camid"));
                String t = p.getOrDefault("datetime", "");
                if (cam == null || !t.matches("\\d{12}|\\d{14}|\\d{17}")) return null;
                LocalDateTime time = LocalDateTime.parse((t + "00000").substring(0, 17), STAMP);
                return Frames.jpeg(str(cam, "name"), time, "stream " + p.getOrDefault("videostream", ""), str(cam, "name").hashCode(),
                        w, h, p.get("objectposition"));
            }
        }
    }

    /** The value of name in a view= parameter: Base64 of "name=value", reversed. */
    private static String view(String v, String name) {
        if (v == null) return null;
        try {
            String[] kv = new String(Base64.getMimeDecoder().decode(new StringBuilder(v.trim()).reverse().toString()),
                    StandardCharsets.UTF_8).split("=", 2);
            return kv.length == 2 && kv[0].equals(name) ? kv[1] : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Map<String, Object> firstStream(Map<String, Object> cam) {
        return cam == null || list(cam, "streams").isEmpty() ? null : list(cam, "streams").get(0);
    }

    private int fps(Map<String, Object> cam, String streamId) {
        if (cam == null) return 5;
        List<Map<String, Object>> profiles = list(cam, "profiles");
        return profiles.stream().filter(pr -> str(pr, "stream").equals(streamId)).findFirst()
                .or(() -> profiles.stream().findFirst()).map(pr -> (int) number(str(pr, "fps"), 5)).orElse(5);
    }

    private static LocalDateTime parse(String timeId) { return LocalDateTime.parse(timeId, TIMEID); }

    private static long number(String s, long dflt) { return s != null && s.trim().matches("\\d+") ? Long.parseLong(s.trim()) : dflt; }

    private static List<String> csv(String s) {
        return s == null || s.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(s.replace(" ", "").split(","));
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
                try {
                    p.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    p.put(kv[0], kv[1]);
                }
            }
        }
        return p;
    }

    private static void json(HttpExchange ex, Map<String, Object> answer) throws IOException {
        byte[] b = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    /** The error form the app's parsers read (errorParse, parse_vxreturncode, erec's vxerrcode). */
    private static Map<String, Object> err(String message) {
        return m("vxreturncode", "1", "vxerrcode", message, "vxcore_err", message);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> find(List<Map<String, Object>> l, String id) {
        return id == null ? null : l.stream().filter(x -> str(x, "id").equals(id.trim())).findFirst().orElse(null);
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<>();
    }
}
