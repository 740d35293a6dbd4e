package stubs;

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
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's web server, which can't be had here. It answers the three requests the
 * app makes on /mbl, from the data files in DATADIR: users.txt (check user), beacons.txt (beacon
 * list) and results.txt (result upload, which appends the accepted runs and scores them).
 * Answers are "OK:" or "ERR:", the text's length in six digits, and the JSON text.
 *
 * Run: java stubs/MblServer.java PORT [DATADIR]   (DATADIR defaults to stubs)
 */
public class MblServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs"));
        System.out.println("MblServer on http://localhost:" + args[0] + "/mbl");
    }

    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mbl", exchange -> {
            String answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = answer(dir, query(exchange.getRequestURI().getRawQuery()), body);
            } catch (Exception e) {
                answer = envelope("ERR:", "{\"ID\":0,\"MSG\":" + quote(String.valueOf(e)) + "}");
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static synchronized String answer(Path dir, Map<String, String> q, String body) throws IOException {
        String[] user = null;
        for (String[] u : rows(dir.resolve("users.txt"))) {   // e-mail;password;id;admin;log;kmlmail
            if (u[0].equalsIgnoreCase(q.getOrDefault("um", ""))) {
                user = u;
            }
        }
        if (user == null) {
            return envelope("ERR:", "{\"ID\":-1}");
        }
        if (!user[1].equals(q.get("up"))) {
            return envelope("ERR:", "{\"ID\":-2}");
        }
        List<String[]> beacons = rows(dir.resolve("beacons.txt"));
        switch (q.getOrDefault("cmd", "")) {
            case "checkuser":
                return envelope("OK:", "{\"ID\":" + user[2] + ",\"ADMIN\":" + user[3] + ",\"LOG\":" + user[4] + ",\"KMLMAIL\":" + quote(user[5]) + "}");
            case "beacons": {
                // name;uuid;major;minor;lat;lon;function;rssiStart;rssiStop;distStart;distStop
                String[] keys = {"NAME", "UUID", "MAJOR", "MINOR", "LAT", "LON", "FUNCTION", "RSSISTART", "RSSISTOP", "DISTSTART", "DISTSTOP"};
                List<String> list = new ArrayList<>();
                for (String[] b : beacons) {
                    StringBuilder obj = new StringBuilder();
                    for (int n = 0; n < keys.length; n++) {
                        obj.append(n == 0 ? "{" : ",").append('"').append(keys[n]).append("\":").append(n < 2 ? quote(b[n]) : b[n]);
                    }
                    list.add(obj + "}");
                }
                return envelope("OK:", "{\"BEACONS\":[" + String.join(",", list) + "]}");
            }
            case "upload":
                return upload(dir, user[2], beacons, body);
            default:
                return envelope("ERR:", "{\"ID\":0,\"MSG\":\"unknown cmd\"}");
        }
    }

    /**
     * Body: per run "ID;startBeacon;endBeacon;startDate;endDate;dauer;...", followed by one
     * "ZW;zwBeacon;..." line per intermediate beacon. A run is accepted when it starts at a start
     * beacon, ends at a finish beacon and lasts; it scores 10 points plus 5 per intermediate beacon.
     */
    static String upload(Path dir, String userId, List<String[]> beacons, String body) throws IOException {
        Map<String, String[]> byKey = new HashMap<>();
        for (String[] b : beacons) {
            byKey.put(b[1].replace("-", "").toUpperCase() + String.format("%04X%04X", Integer.parseInt(b[2]), Integer.parseInt(b[3])), b);
        }
        List<String[]> runs = new ArrayList<>();
        List<Integer> zwCounts = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (line.startsWith("ZW;") && !runs.isEmpty()) {
                zwCounts.set(zwCounts.size() - 1, zwCounts.get(zwCounts.size() - 1) + 1);
            } else if (!line.isBlank()) {
                runs.add(line.split(";"));
                zwCounts.add(0);
            }
        }
        List<String> ids = new ArrayList<>();
        int score = 0;
        String text1 = "";
        for (int n = 0; n < runs.size(); n++) {
            String[] r = runs.get(n);   // ID;startBeacon;endBeacon;startDate;endDate;dauer;nSportart;...
            String[] start = byKey.get(r[1]);
            String[] end = byKey.get(r[2]);
            long dauer = Long.parseLong(r[5]);
            if (start == null || end == null || (Integer.parseInt(start[6]) & 1) == 0 || (Integer.parseInt(end[6]) & 2) == 0 || dauer <= 0) {
                continue;
            }
            int points = 10 + 5 * zwCounts.get(n);
            score += points;
            ids.add(r[0]);
            text1 = start[0] + " - " + end[0] + ": " + duration(dauer) + " (" + points + " Punkte)";
            Files.writeString(dir.resolve("results.txt"), String.join(";", userId, r[1], r[2], r[3], r[5], r[6], String.valueOf(points)) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        if (ids.isEmpty()) {
            return envelope("ERR:", "{\"ID\":" + userId + ",\"MSG\":\"Kein gültiger Lauf\"}");
        }
        int total = 0;
        int count = 0;
        for (String[] r : rows(dir.resolve("results.txt"))) {   // userId;start;end;startDate;dauer;sport;points
            if (r[0].equals(userId)) {
                total += Integer.parseInt(r[6]);
                count++;
            }
        }
        String text2 = "Gesamt: " + total + " Punkte in " + count + " Läufen";
        return envelope("OK:", "{\"SCORE\":" + score + ",\"TEXT1\":" + quote(text1) + ",\"TEXT2\":" + quote(text2) + ",\"IDS\":[" + String.join(",", ids) + "]}");
    }

    static String envelope(String status, String json) {
        return status + String.format("%06d", json.length()) + json;
    }

    static String duration(long seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /**
     * The lines of a data file split at ";", without blank lines and "#" comments; none when the
     * file does not exist yet.
     */
    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    rows.add(line.split(";", -1));
                }
            }
        }
        return rows;
    }
}
