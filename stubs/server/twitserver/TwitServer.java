// Stand-in for the TWiT server that the app reads from AppSettings.getDomain, serving its own small
// data files (shows.tsv, episodes.tsv, schedule.tsv, tab-separated with a header line, UTF-8).
// The data folder is the system property "twitserver.data" if set, else "stubs/server/twitserver"
// relative to the working directory (tests and the launcher run from the project root).
// Run alone from the project root: java stubs/server/twitserver/TwitServer.java [port]   (default 8080)
package twitserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Requests arrive on the pool's threads and go through handle, which turns route's Reply or
 * exception into one HTTP response. route picks the page, and the helpers build JSON or HTML from
 * the three row lists, which the constructor loads once and nothing changes afterwards. Only
 * tokens and feedback change while the server runs; they are copy-on-write lists, so handler
 * threads can append while a test reads them.
 */
public class TwitServer {
    /**
     * Exact paths; the live image's space is literal because route matches the decoded path.
     */
    private static final Set<String> PAGES = Set.of("/twit/get/shows.php", "/twit/get/episodes.php",
            "/twit/get/search.php", "/twit/register.php", "/twit/feedback", "/twit/schedule", "/twit/live image.jpg");
    /**
     * A fixed body served for every .mp4 media path, whatever the show or episode.
     */
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
    private static final byte[] MP3 = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0};
    // columns of episodes.tsv: showid, episode, label_episode, teaser, date; newest first = date desc, episode desc
    private static final Comparator<String[]> NEWEST = Comparator.<String[], String>comparing(e -> e[4])
            .thenComparingInt(e -> Integer.parseInt(e[1])).reversed();

    private record Reply(int status, String type, byte[] body) {}

    private final List<String[]> shows;
    private final List<String[]> episodes;
    private final List<String[]> schedule;
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final List<String> feedback = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;

    /**
     * All three files are read before the socket is bound, so a missing file fails with no port
     * taken; the server listens on loopback only and is already running when the constructor
     * returns.
     */
    private TwitServer(int port, Path dir) throws IOException {
        shows = read(dir.resolve("shows.tsv"));
        episodes = read(dir.resolve("episodes.tsv"));
        schedule = read(dir.resolve("schedule.tsv"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the server on the given port (0 = any free port). */
    public static TwitServer start(int port) {
        Path dir = Paths.get(System.getProperty("twitserver.data", "stubs/server/twitserver"));
        try {
            return new TwitServer(port, dir);
        } catch (IOException e) {
            // Wrapped so that callers need not handle a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The bound port; this is how a caller learns which port was chosen when start was given 0.
     */
    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Tokens sent to /twit/register.php, in arrival order. */
    public List<String> registeredTokens() { return tokens; }

    /** Feedback kept from POST /twit/feedback, each as "device|app_version|appid|message". */
    public List<String> feedback() { return feedback; }

    public static void main(String[] args) {
        // A non-numeric port argument throws NumberFormatException before anything starts.
        TwitServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TWiT server stand-in on http://localhost:" + s.port());
    }

    private static List<String[]> read(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String[]> rows = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) { // line 0 is the header
            // Blank lines are skipped, and the -1 limit keeps trailing empty columns, so "a\t\t"
            // gives the three fields a, "" and "" rather than one.
            if (!lines.get(i).isBlank()) rows.add(lines.get(i).split("\t", -1));
        }
        return rows;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply r;
            try {
                r = route(ex);
            } catch (IllegalArgumentException e) { // bad number or bad %-escape
                r = text(400, "bad request");
            } catch (RuntimeException e) {
                r = text(500, "server error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            // Length -1 tells HttpServer there is no body; any other value is a fixed length that
            // the write below must match.
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(); // already decoded: "/twit/live%20image.jpg" -> "/twit/live image.jpg"
        String method = ex.getRequestMethod();
        // Unknown paths get 404 before the method is looked at, so a POST to an unknown path is a
        // 404, not a 405.
        boolean known = PAGES.contains(path)
                || path.startsWith("/twit/art/") && path.endsWith(".png")
                || path.startsWith("/twit/media/") && (path.endsWith(".mp4") || path.endsWith(".mp3"));
        if (!known) return text(404, "not found");
        boolean post = method.equals("POST") && path.equals("/twit/feedback");
        // GET is allowed on every known path, POST only on /twit/feedback.
        if (!method.equals("GET") && !post) return text(405, "method not allowed");

        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        // URLs in replies use the Host the client sent, so art and media links point back at the
        // address the client reached; without that header they fall back to localhost and the
        // bound port.
        String base = "http://" + (host != null ? host : "localhost:" + port());
        switch (path) {
            case "/twit/get/shows.php": return json(shows(q, base));
            case "/twit/get/episodes.php":
                // The key is ShowId, with that exact case, and a missing or unknown id gives [].
                // NEWEST sorts by date compared as text, then by episode number, both descending.
                return json(episodeArray(episodes.stream().filter(e -> e[0].equals(q.get("ShowId")))
                        .sorted(NEWEST).collect(Collectors.toList()), base));
            case "/twit/get/search.php": return json(search(q.getOrDefault("query", ""), base));
            case "/twit/register.php":
                String token = q.get("token");
                // A missing or blank token is refused and nothing is stored.
                if (token == null || token.isBlank()) return text(400, "missing token");
                tokens.add(token);
                return text(200, "ok");
            case "/twit/feedback":
                if (post) {
                    // The body is read as form-encoded fields; a field left out is stored as an
                    // empty string.
                    Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    feedback.add(String.join("|", f.getOrDefault("device", ""), f.getOrDefault("app_version", ""),
                            f.getOrDefault("appid", ""), f.getOrDefault("message", "")));
                    return html("Thank you", "<h1>Thank you</h1><p>Your feedback has been received.</p>");
                }
                // The GET form copies device, app_version and appid from its query into hidden
                // fields, so the POST sends them back along with the message.
                return html("Feedback", "<h1>Feedback</h1><form method=\"POST\" action=\"/twit/feedback\">"
                        + hidden("device", q) + hidden("app_version", q) + hidden("appid", q)
                        + "<textarea name=\"message\" rows=\"8\" cols=\"40\"></textarea><br>"
                        + "<input type=\"submit\" value=\"Send\"></form>");
            case "/twit/schedule":
                StringBuilder rows = new StringBuilder("<tr><th>Day</th><th>Time</th><th>Show</th></tr>");
                for (String[] s : schedule) {
                    // Schedule columns are day, time and show, each escaped for HTML.
                    rows.append("<tr><td>").append(esc(s[0])).append("</td><td>").append(esc(s[1]))
                            .append("</td><td>").append(esc(s[2])).append("</td></tr>");
                }
                return html("Live schedule", "<h1>Live schedule</h1><table>" + rows + "</table>");
            case "/twit/live image.jpg": return new Reply(200, "image/jpeg", image("jpg", path));
            default:
                // Only art .png paths and media .mp4 or .mp3 paths reach here, because the known
                // check admits no others, so the last return serves .mp3 paths.
                if (path.endsWith(".png")) return new Reply(200, "image/png", image("png", path));
                if (path.endsWith(".mp4")) return new Reply(200, "video/mp4", MP4);
                return new Reply(200, "audio/mpeg", MP3);
        }
    }

    private String shows(Map<String, String> q, String base) {
        String id = q.get("showid");
        if (id != null) {
            OptionalInt latest = episodes.stream().filter(e -> e[0].equals(id)).mapToInt(e -> Integer.parseInt(e[1])).max();
            // With showid, the reply is a one-element array holding the highest episode number
            // compared as a number (10 beats 9), or [] when the show has no episodes.
            return latest.isPresent() ? "[" + obj("latest_episode", String.valueOf(latest.getAsInt())) + "]" : "[]";
        }
        // Any active value other than false, and no value at all, selects active shows; the fourth
        // column is compared trimmed and case-insensitively.
        String active = "false".equalsIgnoreCase(q.get("active")) ? "false" : "true";
        return shows.stream().filter(s -> s[3].trim().equalsIgnoreCase(active))
                .map(s -> obj("showid", s[0], "label_shows", s[1], "description", s[2],
                        "art", base + "/twit/art/" + s[0] + ".png"))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private String search(String query, String base) {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // An empty query returns the 20 newest episodes. Otherwise every episode is returned whose
        // label, teaser or show label contains the lowercased needle; the fields are joined by
        // newlines, so an ordinary needle cannot match across two of them.
        List<String[]> found = episodes.stream()
                .filter(e -> needle.isEmpty() || (e[2] + "\n" + e[3] + "\n" + showLabel(e[0])).toLowerCase(Locale.ROOT).contains(needle))
                .sorted(NEWEST).limit(needle.isEmpty() ? 20 : Long.MAX_VALUE).collect(Collectors.toList());
        return episodeArray(found, base);
    }

    private String episodeArray(List<String[]> list, String base) {
        return list.stream().map(e -> {
            // All media URLs share one stem: show 2 episode 5 gives base/twit/media/2_5_hd.mp4 for
            // both videourl and videohd, and 2_5.mp3 for audio.
            String id = e[0], n = e[1], media = base + "/twit/media/" + id + "_" + n;
            return obj("showid", id, "label_shows", showLabel(id), "label_episode", e[2], "episode", n,
                    "teaser", e[3], "episode_image", base + "/twit/art/episode_" + id + "_" + n + ".png",
                    "date", e[4], "videourl", media + "_hd.mp4", "videohd", media + "_hd.mp4",
                    "videolarge", media + "_large.mp4", "videosmall", media + "_small.mp4", "videoaudio", media + ".mp3");
        }).collect(Collectors.joining(",", "[", "]"));
    }

    private String showLabel(String id) {
        return shows.stream().filter(s -> s[0].equals(id)).map(s -> s[1]).findFirst().orElse("");
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            // putIfAbsent keeps the first of repeated keys, and a pair without = maps to "", so
            // "a=1&a=2&b" gives a=1 and b=""; URLDecoder also turns + into a space.
            map.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Takes alternating keys and values and writes every value as a JSON string, numbers included;
     * an odd count indexes past the end of the array and throws.
     */
    private static String obj(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    private static String esc(String s) {
        // & is replaced first, so the & of the entities added after it is not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String hidden(String name, Map<String, String> q) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(q.getOrDefault(name, "")) + "\">";
    }

    private static Reply json(String body) {
        return new Reply(200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A solid placeholder whose colour depends on the path, so that shows tell apart. */
    private static byte[] image(String format, String path) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // The hue is the low 8 bits of the path's hash divided by 255, so a low byte of 0x80 gives
        // about 0.502; the same path always gets the same colour.
        int colour = java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.7f);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) img.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO picks its writer by the format name, png or jpg.
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
