/*
 * Stand-in for the radio's API servers (wr1 ... wr10.radio.example:48700), which can't be had here.
 * A small working replacement: it listens on 127.0.0.1:48700 (stubs/hosts points the ten names
 * there) and computes each answer from the request and the data files beside it:
 *   GET  /                   a short text, so that MainActivity.isLiveStreamingAvailable passes
 *   POST /api/streams        city, area, bitrate: the city's stream URLs and the list of cities
 *   POST /api/news           city: that city's news (news.txt)
 *   GET  /api/news/<id>      one news item
 *   GET  /api/text/<name>    text/<name>.html
 *   GET  /images/<file>      images/<file>
 *   GET  /stream/<name>/<bitrate>   a second of silent MP3 frames at that bitrate
 * Start it from the project folder: java stubs/ApiServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    public static final int PORT = 48700;
    /** The fallback region, as MainActivity names it. */
    static final String COUNTRY = "Россия";
    static final Path DATA = Paths.get("stubs");

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API stand-in on 127.0.0.1:" + PORT);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        byte[] body = null;
        String type = "text/xml; charset=utf-8";
        if (path.equals("/")) {
            body = "DIM FM API".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (path.equals("/api/streams")) {
            body = streams(form.getOrDefault("city", ""), form.getOrDefault("area", ""), form.getOrDefault("bitrate", ""), host);
        } else if (path.equals("/api/news")) {
            body = news(city(form.getOrDefault("city", ""), "")[0], null, host);
        } else if (path.startsWith("/api/news/")) {
            body = news(null, path.substring("/api/news/".length()), host);
        } else if (path.startsWith("/api/text/")) {
            body = file("text", path.substring("/api/text/".length()) + ".html");
            type = "text/html; charset=utf-8";
        } else if (path.startsWith("/images/")) {
            body = file("images", path.substring("/images/".length()));
            type = "image/png";
        } else if (path.startsWith("/stream/")) {
            String[] parts = path.split("/");
            body = parts.length == 4 ? audio(parts[2], parts[3]) : null;
            type = "audio/mpeg";
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static Map<String, String> form(String query) {
        Map<String, String> form = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** cities.txt: city;area;stream names. */
    static List<String[]> cities() throws IOException {
        List<String[]> cities = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("cities.txt")))
            if (!line.isBlank())
                cities.add(line.split(";"));
        return cities;
    }

    /** The city's line; else the first city of the area; else the country's line. */
    static String[] city(String name, String area) throws IOException {
        String[] byArea = null, country = null;
        for (String[] city : cities()) {
            if (city[0].equals(name))
                return city;
            if (byArea == null && !area.isEmpty() && city[1].equals(area))
                byArea = city;
            if (city[0].equals(COUNTRY))
                country = city;
        }
        return byArea != null ? byArea : country;
    }

    static byte[] streams(String name, String area, String bitrate, String host) throws IOException {
        if (!bitrate.equals("64") && !bitrate.equals("128"))
            return null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stream-list>\n");
        for (String stream : city(name, area)[2].split(","))
            xml.append("<stream href=\"").append(host).append("/stream/").append(stream).append('/').append(bitrate).append("\"/>\n");
        for (String[] city : cities())
            xml.append("<city name=\"").append(escape(city[0])).append("\"/>\n");
        return xml.append("</stream-list>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** news.txt: id, time (Unix seconds), city, name, date, text (HTML), image file; tab-separated. */
    static byte[] news(String city, String id, String host) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<news>\n");
        boolean found = false;
        for (String line : Files.readAllLines(DATA.resolve("news.txt"))) {
            String[] n = line.split("\t");
            if (n.length < 7 || (city != null && !n[2].equals(city)) || (id != null && !n[0].equals(id)))
                continue;
            found = true;
            xml.append("<news-item id=\"").append(n[0]).append("\" time=\"").append(n[1]).append("\">")
                    .append("<name>").append(escape(n[3])).append("</name>")
                    .append("<date>").append(escape(n[4])).append("</date>")
                    .append("<text>").append(escape(n[5].replace("{host}", host))).append("</text>")
                    .append("<image href=\"").append(host).append("/images/").append(n[6]).append("\"/>")
                    .append("</news-item>\n");
        }
        return id != null && !found ? null : xml.append("</news>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] file(String folder, String name) throws IOException {
        Path file = DATA.resolve(folder).resolve(name).normalize();
        return file.startsWith(DATA.resolve(folder)) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** Silent MPEG-1 Layer III frames, 44.1 kHz: a header, then zeros, which decode to silence. */
    static byte[] audio(String stream, String bitrate) throws IOException {
        boolean known = false;
        for (String[] city : cities())
            known |= List.of(city[2].split(",")).contains(stream);
        int index = bitrate.equals("64") ? 5 : bitrate.equals("128") ? 9 : 0;
        if (!known || index == 0)
            return null;
        int frame = 144 * Integer.parseInt(bitrate) * 1000 / 44100;
        byte[] audio = new byte[frame * 38];
        for (int i = 0; i < audio.length; i += frame) {
            audio[i] = (byte) 0xFF;
            audio[i + 1] = (byte) 0xFB;
            audio[i + 2] = (byte) (index << 4);
            audio[i + 3] = (byte) 0xC4;
        }
        return audio;
    }
}
