/*
 * Stands in for the app maker's data server (the R.string.apiUrl host), which cannot be reached
 * here. Written from the app's callers: FlightsDBDownloadIntentService and
 * SearchDBDownloadIntentService (SQLite flights database, Token header, Content-Disposition),
 * WeatherFetchIntentService (Weather JSON), StatusFetchIntentService (Status JSON) and the logo
 * URLs of FlightsAdapter / FavoritesAdapter. Every answer is computed from the request and from
 * timetable.csv and weather.csv, which are re-read on every request (directory stubs/apiserver
 * relative to the working directory, or the system property "apiserver.dir").
 */
package apiserver;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ApiServer implements HttpHandler {

    private static final String FLIGHTS_SALT = "<FLIGHTS_TOKEN_SALT>";
    private static final String WEATHER_SALT = "<WEATHER_TOKEN_SALT>";
    private static final String STATUS_SALT = "<STATUS_TOKEN_SALT>";

    /** Flight.Status in ordinal order: the database stores the index of the timetable's name. */
    private static final List<String> STATUSES = Arrays.asList("SCHEDULED", "DEPARTED", "BOARDING",
            "CHECKIN", "SECURITY", "LANDED", "DELAYED", "CANCELED", "CLOSED", "UNKNOWN");

    private static final String CREATE_FLIGHTS = "CREATE TABLE flights (flightIATA TEXT, "
            + "flightNumber INTEGER, flightIATADesc TEXT, flightIATACS TEXT, flightNumberCS INTEGER, "
            + "flightIATACSDesc TEXT, scheduledTime TEXT, actualTime TEXT, airportIATA TEXT, "
            + "airportDesc TEXT, statusCode INTEGER, dir TEXT, gate INTEGER, terminal TEXT, desk TEXT, "
            + "timestamp INTEGER)";
    private static final String INSERT_FLIGHT = "INSERT INTO flights VALUES "
            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final Pattern LOGO = Pattern.compile("/data/flights/images/([A-Za-z0-9]{2})\\.png");

    private final String prefix;

    // The flights this server has served, reported by /status/.
    private long flightsTimestamp, flightsServedAt;
    private boolean flightsLastOk;
    private int flightsRows;

    private ApiServer(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Starts the server on the host and port of apiUrl (e.g. "http://127.0.0.1:8089"), serving
     * below its path. Does nothing if this JVM already started one there: the marker is a system
     * property, so it holds across Robolectric sandbox class loaders too. Server threads are
     * daemons, so they never keep the JVM alive.
     */
    public static synchronized void start(String apiUrl) {
        URI uri = URI.create(apiUrl);
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        String key = "apiserver.started." + uri.getHost() + ":" + port;
        synchronized (System.getProperties()) {
            if (System.getProperty(key) != null) return;
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
            try {
                HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName(uri.getHost()), port), 0);
                server.createContext(path + "/", new ApiServer(path));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "apiserver");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits daemon status from the thread that starts it.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException e) {
                throw new IllegalStateException("ApiServer cannot bind " + apiUrl, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            System.setProperty(key, apiUrl);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(prefix.length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher logo = LOGO.matcher(path);
            if (!"GET".equals(ex.getRequestMethod())) send(ex, 405, null, null);
            else if (logo.matches()) logo(ex, logo.group(1).toUpperCase(Locale.ROOT));
            else if (path.matches("/data/flights/?")) flights(ex, q);
            else if (path.matches("/data/weather/?")) weather(ex, q);
            else if (path.matches("/status/?")) status(ex, q);
            else send(ex, 404, null, null);
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            try { send(ex, 500, null, null); } catch (IOException alreadySent) { /* headers were out */ }
        } finally {
            ex.close();
        }
    }

    // ---- endpoints ----

    private void flights(HttpExchange ex, Map<String, String> q) throws IOException {
        Date day = parseDay(q.get("s_data"));
        int code = !tokenOk(ex, q, FLIGHTS_SALT) ? 403 : day == null ? 400 : 0;
        byte[] db = null;
        int[] rows = new int[1];
        long ts = 0;
        if (code == 0) {
            ts = timestampOn(day);
            try {
                db = buildFlightsDb(day, ts, rows);
            } catch (Exception | LinkageError e) { // LinkageError: no SQLite outside Robolectric
                e.printStackTrace();
                code = 500;
            }
        }
        synchronized (this) {
            flightsLastOk = db != null;
            if (db != null) {
                flightsTimestamp = ts;
                flightsServedAt = now();
                flightsRows = rows[0];
            }
        }
        if (db == null) send(ex, code, null, null);
        else {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=flights.sqlite");
            send(ex, 200, "application/octet-stream", db);
        }
    }

    /** The timetable's flights that fly on day, as an SQLite file's bytes; rows[0] gets the count. */
    private byte[] buildFlightsDb(Date day, long ts, int[] rows) throws IOException {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        char weekday = (char) ('0' + (dow == Calendar.SUNDAY ? 7 : dow - 1)); // 1 = Monday
        List<Map<String, String>> timetable = readCsv("timetable.csv");
        File tmp = File.createTempFile("apiserver-flights", ".sqlite");
        tmp.delete();
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            try {
                db.execSQL(CREATE_FLIGHTS);
                db.beginTransaction();
                try {
                    for (Map<String, String> f : timetable) {
                        if (f.get("days").indexOf(weekday) < 0) continue;
                        db.execSQL(INSERT_FLIGHT, flightRow(f, ts));
                        rows[0]++;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                db.close();
            }
            return Files.readAllBytes(tmp.toPath());
        } finally {
            for (String suffix : new String[] {"", "-journal", "-wal", "-shm"})
                new File(tmp.getPath() + suffix).delete();
        }
    }

    private static Object[] flightRow(Map<String, String> f, long ts) {
        int status = STATUSES.indexOf(f.get("status"));
        String dir = f.get("dir");
        if (status < 0 || !(dir.equals("A") || dir.equals("P")))
            throw new IllegalArgumentException("Bad timetable line: " + f);
        String cs = f.get("flightIATACS"), scheduled = f.get("scheduledTime");
        return new Object[] {
                f.get("flightIATA"), Integer.valueOf(f.get("flightNumber")), f.get("flightIATADesc"),
                cs.isEmpty() ? null : cs,
                cs.isEmpty() ? null : Integer.valueOf(f.get("flightNumberCS")),
                cs.isEmpty() ? null : f.get("flightIATACSDesc"),
                scheduled, f.get("actualTime").isEmpty() ? scheduled : f.get("actualTime"),
                f.get("airportIATA"), f.get("airportDesc"), status, dir,
                f.get("gate").isEmpty() ? 0 : Integer.valueOf(f.get("gate")),
                emptyToNull(f.get("terminal")), emptyToNull(f.get("desk")), ts};
    }

    private void weather(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!tokenOk(ex, q, WEATHER_SALT)) { send(ex, 403, null, null); return; }
        String units = q.get("units");
        int u = "metric".equals(units) ? 0 : "imperial".equals(units) ? 1 : -1;
        if (parseDay(q.get("s_data")) == null || u < 0) { send(ex, 400, null, null); return; }
        List<Map<String, String>> places = readCsv("weather.csv");
        Map<String, String> place = null;
        if (q.containsKey("iata")) {
            for (Map<String, String> p : places)
                if (place == null && p.get("iata").equalsIgnoreCase(q.get("iata"))) place = p;
        } else if (q.containsKey("lat") || q.containsKey("lon")) {
            double lat, lon, best = Double.MAX_VALUE;
            try {
                lat = Double.parseDouble(q.get("lat"));
                lon = Double.parseDouble(q.get("lon"));
            } catch (RuntimeException e) {
                send(ex, 400, null, null);
                return;
            }
            for (Map<String, String> p : places) {
                double dLat = Double.parseDouble(p.get("lat")) - lat;
                double dLon = (Double.parseDouble(p.get("lon")) - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) { best = dLat * dLat + dLon * dLon; place = p; }
            }
        } else if (q.containsKey("city")) {
            // The app asks by the first word of an airport's name ("Roma" for "Roma Fiumicino"),
            // so an exact name wins, else the first word of a place's name.
            String city = q.get("city").trim();
            for (Map<String, String> p : places)
                if (place == null && p.get("city").equalsIgnoreCase(city)) place = p;
            for (Map<String, String> p : places)
                if (place == null && p.get("city").split(" ")[0].equalsIgnoreCase(city)) place = p;
        } else if (!places.isEmpty()) {
            place = places.get(0); // the home airport
        }
        if (place == null) { send(ex, 404, null, null); return; }

        long ts = now();
        String json = "{\"name\":" + str(place.get("city")) + ",\"timestamp\":" + ts
                + ",\"main\":{\"temp\":" + temp(place.get("temp"), u)
                + ",\"temp_min\":" + temp(place.get("temp_min"), u)
                + ",\"temp_max\":" + temp(place.get("temp_max"), u)
                + ",\"humidity\":" + num(Double.parseDouble(place.get("humidity")))
                + "},\"wind\":{\"speed\":" + num(Double.parseDouble(place.get("wind")))
                + "},\"weather\":[{\"description\":" + str(place.get("description"))
                + ",\"icon\":" + str(place.get("icon")) + "}]}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void status(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!tokenOk(ex, q, STATUS_SALT)) { send(ex, 403, null, null); return; }
        if (parseDay(q.get("s_data")) == null) { send(ex, 400, null, null); return; }
        // The weather data were last updated when weather.csv was written, for both units.
        long weatherUpdated = dataFile("weather.csv").lastModified() / 1000;
        String json;
        synchronized (this) {
            json = "{\"timestamp\":" + now()
                    + ",\"weather\":{\"metric\":{\"timestamp\":" + weatherUpdated
                    + ",\"last_update\":" + weatherUpdated
                    + "},\"imperial\":{\"timestamp\":" + weatherUpdated
                    + ",\"last_update\":" + weatherUpdated
                    + "}},\"flights\":{\"timestamp\":" + flightsTimestamp
                    + ",\"last_update\":" + flightsServedAt
                    + ",\"last_fetch_ok\":" + flightsLastOk
                    + ",\"rows\":" + flightsRows + "}}";
        }
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A 32x32 solid square whose colour comes from the MD5 of the airline code. */
    private void logo(HttpExchange ex, String code) throws Exception {
        byte[] h = MessageDigest.getInstance("MD5").digest(code.getBytes(StandardCharsets.UTF_8));
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(h[0] & 0xff, h[1] & 0xff, h[2] & 0xff).getRGB();
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    // ---- helpers ----

    /** Token must be the lowercase 32-hex MD5 of s_data + salt, computed as the app does. */
    private static boolean tokenOk(HttpExchange ex, Map<String, String> q, String salt) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Token");
        String sData = q.get("s_data");
        if (token == null || sData == null) return false;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((sData + salt).getBytes());
            return token.equals(String.format("%032x", new BigInteger(1, md5)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** A strict dd/MM/yyyy date, or null. */
    private static Date parseDay(String s) {
        if (s == null || !s.matches("\\d{2}/\\d{2}/\\d{4}")) return null;
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Seconds: now on the given day (default time zone), i.e. exactly now for today. */
    private static long timestampOn(Date day) {
        Calendar d = Calendar.getInstance(), c = Calendar.getInstance();
        d.setTime(day);
        c.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
        return c.getTimeInMillis() / 1000;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Rows of a ';'-separated file keyed by its header; blank lines and '#' lines are skipped. */
    private static List<Map<String, String>> readCsv(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(dataFile(name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split(";", -1);
            if (header == null) { header = cells; continue; }
            if (cells.length != header.length) throw new IOException(name + ": bad line: " + line);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim(), cells[i].trim());
            rows.add(row);
        }
        return rows;
    }

    private static File dataFile(String name) {
        return new File(System.getProperty("apiserver.dir", "stubs/apiserver"), name);
    }

    private static String temp(String celsius, int units) {
        double c = Double.parseDouble(celsius);
        return num(units == 0 ? c : c * 9 / 5 + 32);
    }

    private static String num(double d) {
        return BigDecimal.valueOf(Math.round(d * 100) / 100.0).stripTrailingZeros().toPlainString();
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static String emptyToNull(String s) {
        return s.isEmpty() ? null : s;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }
}
