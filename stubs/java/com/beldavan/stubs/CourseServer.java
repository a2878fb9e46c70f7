/*
 * CourseServer: a stand-in for the app's course sync server (sync_android.php).
 * It was written from the app's client code (ActivityLessonNewWords.runExchange /
 * sendData) and serves course content from stubs/course.json on 127.0.0.1 only.
 *
 * Protocol: the client POSTs "json=<URL-encoded JSON>" with
 * {"data": {"last_time_receive_data", "last_id", "imei", "device_name",
 * "user_name", "points", "type", "course_uuid"}} and gets back, on one line,
 * {"rating", "user_name", "lessons": [...], "words": [...]}: the records changed
 * after last_time_receive_data, 100 per page starting at last_id.
 */
package com.beldavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class CourseServer {
    private static final int PAGE_SIZE = 100;

    private final List<JSONObject> lessons;
    private final List<JSONObject> words;
    private final Map<String, Device> devices = new HashMap<>();
    private HttpServer server;

    private static final class Device {
        String name = "";
        long points;
    }

    public CourseServer(Path courseFile) {
        try {
            JSONObject course = new JSONObject(Files.readString(courseFile, StandardCharsets.UTF_8));
            lessons = toList(course.getJSONArray("lessons"));
            words = toList(course.getJSONArray("words"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad course file " + courseFile + ": " + e.getMessage(), e);
        }
    }

    public String start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync_android.php";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/course.json");
        System.out.println(new CourseServer(file).start());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status;
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject data = new JSONObject(formValue(form, "json")).getJSONObject("data");
            body = answer(data).toString().getBytes(StandardCharsets.UTF_8);
            status = 200;
        } catch (Exception e) {
            body = new byte[0];
            status = 400;
        }
        if (status == 200) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(JSONObject data) throws Exception {
        String imei = data.optString("imei");
        Device device = devices.computeIfAbsent(imei, k -> new Device());
        device.points = parsePoints(data.optString("points"));
        String userName = data.optString("user_name");
        if (!userName.isEmpty()) {
            device.name = userName;
        } else if (device.name.isEmpty()) {
            device.name = data.optString("device_name");
        }
        int rating = 1;
        for (Device other : devices.values()) {
            if (other.points > device.points) rating++;
        }

        String since = data.optString("last_time_receive_data");
        String courseUuid = data.optString("course_uuid");
        Set<String> courseLessons = new HashSet<>();
        for (JSONObject lesson : lessons) {
            if (lesson.optString("parent_uuid").equals(courseUuid)) courseLessons.add(lesson.optString("uuid"));
        }
        List<JSONObject> changed = new ArrayList<>();
        for (JSONObject lesson : lessons) {
            boolean inCourse = courseUuid.isEmpty() || lesson.optString("uuid").equals(courseUuid)
                    || lesson.optString("parent_uuid").equals(courseUuid);
            if (inCourse && isAfter(lesson, since)) changed.add(lesson);
        }
        int lessonCount = changed.size();
        for (JSONObject word : words) {
            boolean inCourse = courseUuid.isEmpty() || courseLessons.contains(word.optString("lesson_uuid"));
            if (inCourse && isAfter(word, since)) changed.add(word);
        }

        int from = Math.min(Math.max(data.optInt("last_id"), 0), changed.size());
        int to = Math.min(from + PAGE_SIZE, changed.size());
        JSONArray pageLessons = new JSONArray();
        JSONArray pageWords = new JSONArray();
        for (int i = from; i < to; i++) {
            (i < lessonCount ? pageLessons : pageWords).put(changed.get(i));
        }

        JSONObject result = new JSONObject();
        result.put("rating", rating);
        result.put("user_name", device.name);
        result.put("lessons", pageLessons);
        result.put("words", pageWords);
        return result;
    }

    private static boolean isAfter(JSONObject record, String since) {
        return record.optString("date_change").compareTo(since) > 0;
    }

    private static long parsePoints(String points) {
        try {
            return Long.parseLong(points.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String formValue(String form, String key) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalArgumentException("no " + key + " in form body");
    }

    private static List<JSONObject> toList(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }
}
