/*
 * Stand-in server: replaces, on this machine, the servers the app calls and that can't be had here
 * (the restriction server, the update server and the feedback endpoint). Every reply is computed
 * from the request and the few rules below; nothing is canned.
 *
 *   java stubs/StandInServer.java PORT [LATEST_VERSION_CODE [MINIMUM_VERSION_CODE]]
 *
 * Rules: weekdays restrict tail numbers by pairs (Mon 1 6, Tue 2 7, Wed 3 8, Thu 4 9, Fri 5 0),
 * weekends are free, a few holidays are free with their own display text, and data exists only
 * up to two days after the server's today (later days are "not configured").
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    static final String PATH = "/api/v1/restrictions";
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final String[] PAIRS = {"1\",\"6", "2\",\"7", "3\",\"8", "4\",\"9", "5\",\"0"};
    static final String[] WEEKDAY_CN = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    /** Feedback bodies received, in order. */
    public static final List<String> feedback = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int latest = args.length > 1 ? Integer.parseInt(args[1]) : 11;
        int minimum = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        start(port, latest, minimum);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port, int latest, int minimum) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, ex -> {
            Map<String, String> q = query(ex);
            LocalDate date;
            try {
                date = LocalDate.parse(q.getOrDefault("date", ""));
            } catch (Exception e) {
                reply(ex, "{\"code\":400,\"message\":\"date 参数缺失或格式错误\"}");
                return;
            }
            if (ex.getRequestURI().getPath().equals(PATH + "/week")) {
                LocalDate start = date.minusDays(3);
                StringBuilder days = new StringBuilder();
                for (int i = 0; i < 7; i++) {
                    LocalDate d = start.plusDays(i);
                    boolean configured = !d.isAfter(LocalDate.now(ZONE).plusDays(2));
                    String day = configured ? day(d) : "\"restricted\":false,\"numbers\":[],\"display\":\"\"";
                    days.append(i == 0 ? "" : ",").append("{\"date\":\"").append(d)
                        .append("\",\"weekday_cn\":\"").append(WEEKDAY_CN[d.getDayOfWeek().getValue() - 1])
                        .append("\",\"configured\":").append(configured).append(',').append(day).append('}');
                }
                reply(ex, "{\"code\":0,\"week_start\":\"" + start + "\",\"week_end\":\"" + start.plusDays(6)
                    + "\",\"time_range\":\"07:00-20:00\",\"area_desc\":\"五环路以内道路（不含五环路）\",\"data\":["
                    + days + "]}");
            } else {
                StringBuilder days = new StringBuilder();
                for (int i = -1; i <= 1; i++) {
                    LocalDate d = date.plusDays(i);
                    days.append(i == -1 ? "" : ",").append("{\"date\":\"").append(d).append("\",").append(day(d)).append('}');
                }
                reply(ex, "{\"code\":0,\"data\":[" + days + "]}");
            }
        });
        server.createContext("/api/v1/version/check", ex -> {
            int current;
            try {
                current = Integer.parseInt(query(ex).getOrDefault("current", ""));
            } catch (NumberFormatException e) {
                reply(ex, "{\"code\":400,\"message\":\"current 参数错误\"}");
                return;
            }
            String host = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
            reply(ex, "{\"code\":0,\"has_update\":" + (current < latest) + ",\"force\":" + (current < minimum)
                + ",\"version_name\":\"build " + latest + "\",\"changelog\":\"版本 " + current + " → " + latest
                + "\",\"download_url\":\"" + host + "/download/" + latest + "\"}");
        });
        server.createContext("/api/v1/feedback", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
            if (!m.find() || m.group(1).trim().isEmpty()) {
                reply(ex, "{\"code\":422,\"message\":\"反馈内容不能为空\"}");
                return;
            }
            synchronized (feedback) {
                feedback.add(body);
            }
            System.out.println("feedback: " + body);
            reply(ex, "{\"code\":0}");
        });
        server.start();
        return server;
    }

    /** One day's fields by the rules above. */
    static String day(LocalDate d) {
        String holiday = d.getMonthValue() == 1 && d.getDayOfMonth() == 1 ? "元旦"
            : d.getMonthValue() == 5 && d.getDayOfMonth() <= 5 ? "劳动节"
            : d.getMonthValue() == 10 && d.getDayOfMonth() <= 7 ? "国庆" : null;
        if (holiday != null) return "\"restricted\":false,\"numbers\":[],\"display\":\"" + holiday + "不限行\"";
        DayOfWeek w = d.getDayOfWeek();
        if (w == DayOfWeek.SATURDAY || w == DayOfWeek.SUNDAY) return "\"restricted\":false,\"numbers\":[],\"display\":null";
        return "\"restricted\":true,\"numbers\":[\"" + PAIRS[w.getValue() - 1] + "\"],\"display\":null";
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
