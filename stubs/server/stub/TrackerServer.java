// A stand-in for the tracker server the app talks to: one HTTPS server on 127.0.0.1:443 for
// tracker-server.example, server.example and updates.example (stubs/hosts points those names here).
// Every answer is worked out from the data file stubs/data/tracker-data.txt (its format is described
// at its top), or the file named by the system property stub.data; the file is read again on every
// request. Tests call TrackerServer.ensureStarted(); by hand, from the project folder:
// java stubs/server/stub/TrackerServer.java
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class TrackerServer {
    /** Issued token -> {login, login whose trackers and zones the session shows}. */
    private static final Map<String, String[]> sessions = new HashMap<>();
    /**
     * Prefix of each admin's last user choice (set by unum and by a login's selected_user), which a
     * login that carries none is answered with; before any choice the data file's index stands. A
     * System property, so that tests in any sandbox can clear it.
     */
    private static final String CHOICE = "stub.selected_user.";
    /** The records of the data file, split into fields; read again for each request. */
    private static List<String[]> rows;

    /**
     * Starts the server once per JVM. The flag is a System property, so every Robolectric sandbox
     * (each loads its own copy of this class) sees it. A stand-in already listening on 443 (one
     * started by hand) is used as it is; anything else there is an error.
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty("stub.server.started") != null) return;
            try {
                start();
            } catch (BindException e) {
                if (!answersHere()) {
                    throw new IllegalStateException("127.0.0.1:443 is taken by something that is not the tracker server stand-in", e);
                }
            } catch (Exception e) {
                throw new IllegalStateException("the tracker server stand-in did not start", e);
            }
            System.setProperty("stub.server.started", "true");
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("tracker server stand-in on https://127.0.0.1:443, data " + dataFile());
    }

    private static String dir() {
        return System.getProperty("stub.dir", "stubs");
    }

    private static Path dataFile() {
        return Path.of(System.getProperty("stub.data", dir() + "/data/tracker-data.txt"));
    }

    private static void start() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir() + "/keys/stub-keystore.p12")) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        // The JDK's own TLS, also when a Robolectric test has put Conscrypt first.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", TrackerServer::handle);
        server.start();
    }

    /** Whether the server on 443 gives this stand-in's update feed (trusted through javax.net.ssl.trustStore). */
    private static boolean answersHere() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init((KeyStore) null);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://updates.example/download/update.xml").openConnection();
            c.setSSLSocketFactory(ssl.getSocketFactory());
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), UTF_8).contains("<updateInfo>");
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            rows = new ArrayList<>();
            for (String line : Files.readAllLines(dataFile())) {
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
            }
            String path = ex.getRequestURI().getPath();
            Path file = Path.of(dir(), "data", path.substring(path.lastIndexOf('/') + 1));
            String answer;
            if (ex.getRequestMethod().equals("POST") && path.matches("/app_scripts/(datloc_)?server\\.php")
                    && (answer = answer(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)))) != null) {
                send(ex, 200, "text/html; charset=utf-8", answer.getBytes(UTF_8));
            } else if (ex.getRequestMethod().equals("GET") && path.equals("/download/update.xml")) {
                send(ex, 200, "application/xml; charset=utf-8", updateXml().getBytes(UTF_8));
            } else if (ex.getRequestMethod().equals("GET") && path.matches("/(cam|download)/[^/]+") && Files.isRegularFile(file)) {
                String type = URLConnection.guessContentTypeFromName(file.toString());
                send(ex, 200, type != null ? type : "application/vnd.android.package-archive", Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        }
    }

    /** The answer to a form posted to the scripts, or null (404) when no field names a request. */
    private static String answer(Map<String, String> f) {
        if (f.containsKey("fcm_confirm")) {
            System.setProperty("stub.fcm_confirmed", f.get("id"));
            return "1";
        }
        if (f.containsKey("login")) {
            String[] user = first("user", 1, f.get("login"));
            if (user == null) return "1";
            if (!user[2].equals(f.get("password"))) return "2";
            String[] admin = first("admin", 1, user[1]);
            if (f.containsKey("selected_user")) System.setProperty(CHOICE + user[1], f.get("selected_user"));
            String index = System.getProperty(CHOICE + user[1], admin == null ? "-1" : admin[3]);
            String shown = shownUser(user[1], index);
            if (f.containsKey("get_cam_data")) return zones(shown);
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, new String[]{user[1], shown});
            if (f.containsKey("fcm_token")) {
                // Seen by tests in any sandbox: push token, device name and OS of the last login.
                System.setProperty("stub.push." + user[1], f.get("fcm_token") + "|" + f.get("device_name") + "|" + f.get("device_os"));
            }
            String adminData = admin == null ? "[]" : "[" + list(Arrays.asList(admin[4].split(","))) + "," + admin[2] + "," + index + "]";
            // app_type 0: the user left the alarm screen for monitoring, so no alarm data.
            String alarmData = "0".equals(f.get("app_type")) ? "[]" : zones(shown);
            return "[" + quote(token) + "," + quote(user[2]) + "," + trackers(shown) + "," + adminData + "," + alarmData + "]";
        }
        if (!f.containsKey("token")) return null;
        String[] session = sessions.get(f.get("token"));
        if (session == null) return "0";
        if ("1".equals(f.get("type"))) return history(session[1], f.get("imei"), Long.parseLong(f.get("startdate")), Long.parseLong(f.get("enddate")));
        if (f.containsKey("unum")) {
            session[1] = shownUser(session[0], f.get("unum"));
            System.setProperty(CHOICE + session[0], f.get("unum"));
        }
        return trackers(session[1]);
    }

    /** For an admin the user at that index of its list (the admin itself when out of range), else the login itself. */
    private static String shownUser(String login, String index) {
        String[] admin = first("admin", 1, login);
        if (admin == null) return login;
        String[] users = admin[4].split(",");
        int i = Integer.parseInt(index);
        return i >= 0 && i < users.length ? users[i] : login;
    }

    /** [groupNames, groupColours, trackersPerGroup]; each group column-major: imeis, names, lats, lons, speeds, times, ignitions of the latest points. */
    private static String trackers(String owner) {
        List<String> names = new ArrayList<>(), colours = new ArrayList<>(), groups = new ArrayList<>();
        for (String[] g : find("group", 1, owner)) {
            names.add(g[2]);
            colours.add(g[3]);
            List<String[]> table = new ArrayList<>();
            for (String[] t : find("tracker", 3, owner)) {
                if (!t[4].equals(g[2])) continue;
                List<String[]> points = points(t[1]);
                String[] p = points.isEmpty() ? new String[]{"", "", "0", "0", "0", "0", "0"} : points.get(points.size() - 1);
                table.add(new String[]{t[1], t[2], p[3], p[4], p[5], p[2], p[6]});
            }
            groups.add(columns(table, 7));
        }
        return "[" + list(names) + "," + list(colours) + ",[" + String.join(",", groups) + "]]";
    }

    /** [[lat],[lon],[speed],[time]] of the tracker's points from start to end, "4" for another user's imei, "5" for none. */
    private static String history(String owner, String imei, long start, long end) {
        if (find("tracker", 3, owner).stream().noneMatch(t -> t[1].equals(imei))) return "4";
        List<String[]> table = new ArrayList<>();
        for (String[] p : points(imei)) {
            long time = Long.parseLong(p[2]);
            if (time >= start && time <= end) table.add(new String[]{p[3], p[4], p[5], p[2]});
        }
        return table.isEmpty() ? "5" : columns(table, 4);
    }

    /** The zone array: {"imei", "name", "alarm" (only when alarmed), "sensors": [[title, code]], "cam": camera group -> sensor index -> URLs}. */
    private static String zones(String owner) {
        List<String> zones = new ArrayList<>();
        for (String[] z : find("zone", 1, owner)) {
            List<String[]> sensors = find("sensor", 1, z[2]);
            List<String[]> cams = find("cam", 1, z[2]);
            List<String> sensorList = new ArrayList<>(), camList = new ArrayList<>();
            for (String[] s : sensors) sensorList.add(list(List.of(s[2], s[3])));
            int groups = cams.stream().mapToInt(c -> Integer.parseInt(c[2]) + 1).max().orElse(0);
            for (int g = 0; g < groups; g++) {
                List<String> perSensor = new ArrayList<>();
                for (int s = 0; s < sensors.size(); s++) {
                    List<String> urls = new ArrayList<>();
                    for (String[] c : cams) {
                        if (Integer.parseInt(c[2]) == g && Integer.parseInt(c[3]) == s) urls.add(c[4]);
                    }
                    perSensor.add(list(urls));
                }
                camList.add("[" + String.join(",", perSensor) + "]");
            }
            zones.add("{\"imei\":" + quote(z[2]) + ",\"name\":" + quote(z[3]) + (z[4].equals("1") ? ",\"alarm\":1" : "")
                    + ",\"sensors\":[" + String.join(",", sensorList) + "],\"cam\":[" + String.join(",", camList) + "]}");
        }
        return "[" + String.join(",", zones) + "]";
    }

    /** The update feed; updateTips comes last, as the app's parser needs. */
    private static String updateXml() {
        String[] u = first("update", 0, "update");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<updateInfo>\n<appName>" + u[4] + "</appName>\n<versionCode>" + u[1]
                + "</versionCode>\n<versionName>" + u[2] + "</versionName>\n<apkUrl>https://updates.example/download/" + u[3]
                + "</apkUrl>\n<appDescription>" + u[5] + "</appDescription>\n<updateTips><tip>" + u[6] + "</tip></updateTips>\n</updateInfo>\n";
    }

    private static List<String[]> points(String imei) {
        List<String[]> points = find("point", 1, imei);
        points.sort(Comparator.comparingLong(p -> Long.parseLong(p[2])));
        return points;
    }

    /** The records of one kind whose field col equals value, in file order. */
    private static List<String[]> find(String kind, int col, String value) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : rows) {
            if (r[0].equals(kind) && r[col].equals(value)) found.add(r);
        }
        return found;
    }

    private static String[] first(String kind, int col, String value) {
        List<String[]> found = find(kind, col, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Rows as column-major JSON ([[row0[0], row1[0], ...], [row0[1], ...], ...]); no rows give []. */
    private static String columns(List<String[]> table, int width) {
        if (table.isEmpty()) return "[]";
        List<String> cols = new ArrayList<>();
        for (int c = 0; c < width; c++) {
            List<String> col = new ArrayList<>();
            for (String[] r : table) col.add(r[c]);
            cols.add(list(col));
        }
        return "[" + String.join(",", cols) + "]";
    }

    private static String list(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String v : values) quoted.add(quote(v));
        return "[" + String.join(",", quoted) + "]";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
