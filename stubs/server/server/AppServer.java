/*
 * Stand-in for the app's HTTP server, which can't be had here: a small working replacement on the
 * JDK's HttpServer, listening on 127.0.0.1. It starts from stubs/server/seed.json (or the file the
 * system property "server.seed" names), keeps its state in memory and answers every call of
 * util/RequestUtil, routed by the last path segment. sendmessage, which would command devices,
 * is only recorded.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AppServer implements HttpHandler {

    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    /** Accepted time forms: the preset periods' and the date picker's. */
    static final String[] FORMS = {TIME, "yyyy-MM-dd HH:mm", "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日 HH:mm", "yyyy-MM-dd", "yyyy年MM月dd日"};
    static final String[] USER_FIELDS = {"user", "pwd", "email", "phone", "realname", "birthday", "idcard", "address", "sex",
            "groupid", "groupname", "companyid", "usertype", "loginstate"};
    static final String[] TERM_FIELDS = {"devid", "name", "termtype", "remark", "carvin", "cartype", "carownername", "carownerphone",
            "carowneraddress", "carowneremail", "manidcard", "manbirthday", "manwork", "manhomeaddr", "mansex", "ownername",
            "ownerphone", "owneraddress", "owneremail", "gunno", "guntype", "gunuse"};

    public final List<JSONObject> schools, users, groups, terminals, positions, regions, temperatures, alarms, pushes;
    /** companyid -> the company's temperature config. */
    public final JSONObject configs;
    /** Every sendmessage received: termid, cmdcode, parJson, time. */
    public final List<JSONObject> commands = new ArrayList<>();
    public final Map<String, byte[]> userPhotos = new HashMap<>(), terminalPhotos = new HashMap<>();

    private HttpServer http;
    private String base;

    AppServer(JSONObject seed) {
        long now = System.currentTimeMillis();
        schools = rows(seed, "schools");
        users = rows(seed, "users");
        groups = rows(seed, "groups");
        terminals = rows(seed, "terminals");
        positions = rows(seed, "positions");
        regions = rows(seed, "regions");
        alarms = rows(seed, "alarms");
        pushes = rows(seed, "pushes");
        temperatures = new ArrayList<>();
        configs = seed.getJSONObject("configs");
        for (JSONObject p : positions) p.put("recvtime", stamp(p, "gpstime", now));
        for (JSONObject a : alarms) stamp(a, "sgpstime", now);
        for (JSONObject m : pushes) stamp(m, "sendtime", now);
        for (JSONObject t : rows(seed, "temperatures"))
            addTemperature(find(terminals, "id", t.getString("terminalid")), stamp(t, "measureDate", now), t.getString("temperature"));
    }

    public static AppServer start(int port) {
        try {
            String path = System.getProperty("server.seed", "stubs/server/seed.json");
            AppServer s = new AppServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.http.createContext("/", s);
            s.http.start();
            s.base = "http://127.0.0.1:" + s.port() + "/";
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("app server at " + s.baseUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && b.find()) multipart(body, b.group(1), p, files);
        else form(new String(body, StandardCharsets.UTF_8), p);
        Object out;
        synchronized (this) {
            try {
                out = call(name, p, files);
            } catch (RuntimeException e) {
                out = fail("500", String.valueOf(e));
            }
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out == null ? new byte[0] : JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/jpeg" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    Object call(String name, Map<String, String> p, Map<String, byte[]> files) {
        long now = System.currentTimeMillis();
        switch (name) {
            case "getAPIAddress": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject s : schools) list.add(row("id", s.getString("id"), "name", s.getString("name"), "ipaddress", base));
                return ok("content", list);
            }
            case "login": {
                JSONObject u = find(users, "user", p.get("user"));
                if (u == null) return fail("1001", "用户不存在");
                if (!u.getString("pwd").equals(p.get("pwd"))) return fail("1002", "密码错误");
                u.put("jpushid", p.get("jpushid"));
                JSONObject content = row("id", u.get("id"));
                for (String k : USER_FIELDS) if (!k.equals("pwd")) content.put(k, u.getString(k) == null ? "" : u.getString(k));
                return ok("content", content);
            }
            case "register": {
                String user = p.getOrDefault("user", "");
                if (user.isEmpty() || p.getOrDefault("pwd", "").isEmpty()) return fail("1003", "用户名和密码不能为空");
                if (find(users, "user", user) != null) return fail("1004", "用户名已存在");
                JSONObject u = row("id", newId(users));
                for (String k : USER_FIELDS) u.put(k, p.getOrDefault(k, ""));
                users.add(u);
                if (files.containsKey("photo")) userPhotos.put(u.getString("id"), files.get("photo"));
                return ok("id", u.get("id"));
            }
            case "tuichu":
                return ok();
            case "findpwd": {
                JSONObject u = find(users, "user", p.get("username"));
                if (u == null || !u.getString("email").equalsIgnoreCase(p.getOrDefault("email", ""))) return fail("1005", "用户名与邮箱不符");
                return ok("email", u.getString("email"));
            }
            case "xiugai": { // here and in getuserimg the app sends the account name, never a numeric id
                JSONObject u = find(users, "user", p.get("id"));
                if (u == null) return fail("1001", "用户不存在");
                for (String k : new String[]{"pwd", "email", "phone", "realname", "sex", "birthday", "idcard", "address"})
                    if (p.containsKey(k) && !(k.equals("pwd") && p.get(k).isEmpty())) u.put(k, p.get(k));
                if (files.containsKey("photo")) userPhotos.put(u.getString("id"), files.get("photo"));
                return ok();
            }
            case "getuserimg": {
                JSONObject u = find(users, "user", p.get("userid"));
                return u == null ? null : userPhotos.get(u.getString("id"));
            }
            case "getterminalphoto":
                return terminalPhotos.get(p.get("termid"));
            case "getterminallist": {
                List<JSONObject> gs = new ArrayList<>(), ts = new ArrayList<>();
                for (JSONObject g : filter(groups, "parentid", p.get("id")))
                    gs.add(row("id", g.get("id"), "name", g.get("name"), "vtype", g.get("vtype"),
                            "terminalCount", filter(terminals, "groupid", g.getString("id")).size()));
                for (JSONObject t : filter(terminals, "groupid", p.get("id"))) {
                    List<JSONObject> tr = track(t.getString("id"));
                    ts.add(row("id", t.get("id"), "name", t.get("name"), "devid", t.get("devid"), "type", t.getIntValue("termtype"),
                            "state", online(tr, now) ? 1 : 0, "stoptime", stoptime(tr, now)));
                }
                return ok("groups", gs, "terminals", ts);
            }
            case "getterminal": {
                JSONObject t = find(terminals, "id", p.get("id"));
                if (t == null) return fail("2001", "终端不存在");
                JSONObject content = row("id", t.get("id"));
                for (String k : TERM_FIELDS) content.put(k, t.getString(k) == null ? "" : t.getString(k));
                content.put("termtype", t.getIntValue("termtype"));
                content.put("mansex", t.getIntValue("mansex"));
                return ok("content", content);
            }
            case "addterminal":
            case "xiugaiterminal": {
                boolean add = name.equals("addterminal");
                JSONObject t = add ? row("id", newId(terminals), "groupid", p.getOrDefault("groupid", "0"), "companyid", p.getOrDefault("companyid", "0"))
                        : find(terminals, "id", p.get("id"));
                if (t == null) return fail("2001", "终端不存在");
                JSONObject same = find(terminals, "devid", p.get("devid"));
                if (add && p.getOrDefault("devid", "").isEmpty()) return fail("2002", "设备号不能为空");
                if (same != null && same != t) return fail("2003", "设备号已存在");
                for (String k : TERM_FIELDS) if (p.containsKey(k)) t.put(k, p.get(k));
                if (add) terminals.add(t);
                if (files.containsKey("photo")) terminalPhotos.put(t.getString("id"), files.get("photo"));
                return ok("id", t.get("id"));
            }
            case "deleterminal": {
                JSONObject t = find(terminals, "id", p.get("termid"));
                if (t == null) return fail("2001", "终端不存在");
                terminals.remove(t);
                regions.removeAll(filter(regions, "terminalid", p.get("termid")));
                terminalPhotos.remove(p.get("termid"));
                return ok();
            }
            case "getpos": {
                JSONObject t = find(terminals, "id", p.get("termid"));
                if (t == null) return fail("2001", "终端不存在");
                List<JSONObject> tr = track(p.get("termid"));
                if (tr.isEmpty()) return fail("2004", "没有位置数据");
                JSONObject last = tr.get(tr.size() - 1);
                return ok("content", row("terminalid", t.getIntValue("id"), "locate", last.containsKey("locate") ? last.getIntValue("locate") : 1,
                        "lng", last.getDoubleValue("lng"), "lat", last.getDoubleValue("lat"), "recvtime", last.getString("recvtime"),
                        "gpstime", last.getString("gpstime"), "starnumber", t.getIntValue("starnumber"), "power", t.getIntValue("power"),
                        "speed", last.getIntValue("speed"), "altitude", t.getIntValue("altitude"), "gsm", t.getIntValue("gsm"),
                        "openlbs", t.getBooleanValue("openlbs"), "stoptime", stoptime(tr, now), "online", online(tr, now)));
            }
            case "guiji": {
                String from = time(p.get("starttime"), false), to = time(p.get("endtime"), true);
                if (from == null || to == null) return fail("2005", "时间格式错误");
                List<JSONObject> out = new ArrayList<>();
                JSONObject prev = null;
                double mileage = 0;
                for (JSONObject pos : track(p.get("termid"))) {
                    if (pos.getString("gpstime").compareTo(from) < 0 || pos.getString("gpstime").compareTo(to) > 0) continue;
                    if (prev != null) mileage += metres(prev, pos);
                    prev = pos;
                    out.add(row("terminalid", pos.getIntValue("terminalid"), "lng", pos.getDoubleValue("lng"), "lat", pos.getDoubleValue("lat"),
                            "speed", pos.getIntValue("speed"), "gpstime", pos.getString("gpstime"), "direct", pos.getIntValue("direct"),
                            "mileage", (int) mileage));
                }
                return ok("content", out);
            }
            case "getregion": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject r : filter(regions, "terminalid", p.get("terminalid")))
                    out.add(row("id", r.get("id"), "name", r.get("name"), "regionjson", r.get("regionjson")));
                return ok("content", out);
            }
            case "addregion":
            case "edregion": {
                if (find(terminals, "id", p.get("terminalid")) == null) return fail("2001", "终端不存在");
                boolean add = name.equals("addregion");
                JSONObject r = add ? row("id", newId(regions), "terminalid", p.get("terminalid")) : region(p.get("terminalid"), p.get("id"));
                if (r == null) return fail("3001", "围栏不存在");
                try {
                    JSON.parseObject(p.get("regionjson"));
                } catch (RuntimeException e) {
                    return fail("3002", "围栏数据无效");
                }
                r.put("name", p.get("name"));
                r.put("regionjson", p.get("regionjson"));
                if (add) regions.add(r);
                return ok("id", r.get("id"));
            }
            case "deleregion": {
                JSONObject r = region(p.get("terminalid"), p.get("region3id"));
                if (r == null) return fail("3001", "围栏不存在");
                regions.remove(r);
                return ok();
            }
            case "sendmessage":
                commands.add(row("termid", p.get("termid"), "cmdcode", p.get("cmdcode"), "parJson", p.get("parJson"), "time", fmt(now)));
                return ok();
            case "getTermTemperatureList": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject t : filter(terminals, "groupid", p.get("groupid"))) {
                    List<JSONObject> tr = track(t.getString("id"));
                    JSONObject last = tr.isEmpty() ? new JSONObject() : tr.get(tr.size() - 1);
                    JSONObject temp = newest(filter(temperatures, "terminalid", t.getString("id")), "measureDate").stream().findFirst().orElse(new JSONObject());
                    out.add(row("id", t.getIntValue("id"), "devid", t.get("devid"), "name", t.get("name"), "lng", last.getString("lng"),
                            "lat", last.getString("lat"), "isAlarm", temp.getString("isAlarm"), "temperature", temp.getString("temperature")));
                }
                return ok("total", out.size(), "rows", out);
            }
            case "getTemperatureConfig": {
                JSONObject c = configs.getJSONObject(p.getOrDefault("companyid", ""));
                return c == null ? fail("4001", "未找到体温配置") : ok("content", c);
            }
            case "reportTemperatureList": {
                JSONArray list = JSON.parseArray(p.get("temperatures"));
                if (list == null) return fail("4002", "没有体温数据");
                int count = 0;
                for (int i = 0; i < list.size(); i++) {
                    JSONObject r = list.getJSONObject(i);
                    JSONObject t = find(terminals, "id", r.getString("terminalid"));
                    if (t == null || r.getString("temperature") == null) continue;
                    String when = r.getString("measureDate") == null ? null : time(r.getString("measureDate"), false);
                    addTemperature(t, when == null ? fmt(now) : when, r.getString("temperature"));
                    count++;
                }
                return ok("count", count);
            }
            case "getTemperatureList": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject h : newest(filter(temperatures, "terminalid", p.get("terminalid")), "measureDate"))
                    out.add(row("name", nameOf(h), "measureDate", h.get("measureDate"), "temperature", h.get("temperature"), "isAlarm", h.get("isAlarm")));
                return page(out, p);
            }
            case "getAlarmList": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject a : newest(alarms, "sgpstime")) {
                    JSONObject t = find(terminals, "id", a.getString("terminalid"));
                    if (t != null && t.getString("groupid").equals(p.get("groupid")))
                        out.add(row("name", t.get("name"), "alarmcode", a.getIntValue("alarmcode"), "sgpstime", a.get("sgpstime"),
                                "temperature", a.get("temperature"), "devid", t.get("devid")));
                }
                return page(out, p);
            }
            case "gettuisong":
                return page(newest(pushes, "sendtime"), p);
            default:
                return fail("404", "未知的接口：" + name);
        }
    }

    /** Stores a reading; at or above the company's threshold it is an alarm (as the class grid colours it). */
    void addTemperature(JSONObject t, String when, String value) {
        JSONObject c = configs.getJSONObject(t.getString("companyid"));
        boolean alarm = c != null && Double.parseDouble(value) >= Double.parseDouble(c.getString("temperatureThreshold"));
        temperatures.add(row("terminalid", t.get("id"), "measureDate", when, "temperature", value, "isAlarm", alarm ? "1" : "0"));
        if (alarm) alarms.add(row("terminalid", t.get("id"), "alarmcode", 24, "sgpstime", when, "temperature", value));
    }

    String nameOf(JSONObject r) {
        JSONObject t = find(terminals, "id", r.getString("terminalid"));
        return t == null ? "" : t.getString("name");
    }

    JSONObject region(String terminalid, String id) {
        for (JSONObject r : filter(regions, "terminalid", terminalid)) if (r.getString("id").equals(id)) return r;
        return null;
    }

    /** The terminal's positions, oldest first. */
    List<JSONObject> track(String termid) {
        List<JSONObject> tr = filter(positions, "terminalid", termid);
        tr.sort(Comparator.comparing(r -> r.getString("gpstime")));
        return tr;
    }

    static boolean online(List<JSONObject> tr, long now) {
        return !tr.isEmpty() && now - parse(tr.get(tr.size() - 1).getString("gpstime")) < 10 * 60_000;
    }

    /** Seconds since the terminal stopped: the start of the trailing run of speed-0 positions. */
    static int stoptime(List<JSONObject> tr, long now) {
        int i = tr.size() - 1;
        if (i < 0 || tr.get(i).getIntValue("speed") > 0) return 0;
        while (i > 0 && tr.get(i - 1).getIntValue("speed") == 0) i--;
        return (int) ((now - parse(tr.get(i).getString("gpstime"))) / 1000);
    }

    static double metres(JSONObject a, JSONObject b) {
        double la1 = Math.toRadians(a.getDoubleValue("lat")), la2 = Math.toRadians(b.getDoubleValue("lat"));
        double dla = la2 - la1, dlo = Math.toRadians(b.getDoubleValue("lng") - a.getDoubleValue("lng"));
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static JSONObject page(List<JSONObject> rows, Map<String, String> p) {
        int n = rows.size(), off = Math.min(n, Math.max(0, num(p.get("offset"), 0)));
        int end = Math.min(n, off + Math.max(0, num(p.get("limit"), n)));
        return ok("total", n, "rows", new ArrayList<>(rows.subList(off, end)));
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static List<JSONObject> rows(JSONObject seed, String key) {
        JSONArray a = seed.getJSONArray(key);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.toJavaList(JSONObject.class));
    }

    static List<JSONObject> filter(List<JSONObject> rows, String key, String value) {
        return rows.stream().filter(r -> r.get(key) != null && r.getString(key).equals(value)).collect(Collectors.toList());
    }

    static JSONObject find(List<JSONObject> rows, String key, String value) {
        return filter(rows, key, value).stream().findFirst().orElse(null);
    }

    static List<JSONObject> newest(List<JSONObject> rows, String timeKey) {
        List<JSONObject> l = new ArrayList<>(rows);
        l.sort(Comparator.comparing((JSONObject r) -> r.getString(timeKey)).reversed());
        return l;
    }

    static int newId(List<JSONObject> rows) {
        return rows.stream().mapToInt(r -> r.getIntValue("id")).max().orElse(0) + 1;
    }

    /** Turns the seed's "minutesAgo" into a time under key, counted back from now. */
    static String stamp(JSONObject r, String key, long now) {
        r.put(key, fmt(now - r.getLongValue("minutesAgo") * 60_000));
        r.remove("minutesAgo");
        return r.getString(key);
    }

    static String fmt(long ms) { return new SimpleDateFormat(TIME).format(new Date(ms)); }

    static long parse(String s) { return new SimpleDateFormat(TIME).parse(s, new ParsePosition(0)).getTime(); }

    /** Any accepted form, as TIME; an end given to the minute or the day covers all of it. */
    static String time(String s, boolean end) {
        if (s == null) return null;
        s = s.trim().replaceAll("\\s+", " ");
        for (String f : FORMS) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            ParsePosition pp = new ParsePosition(0);
            Date d = df.parse(s, pp);
            if (d != null && pp.getIndex() == s.length())
                return fmt(d.getTime() + (!end || f.endsWith("ss") ? 0 : f.endsWith("mm") ? 59_000 : 86_399_000));
        }
        return null;
    }

    static JSONObject row(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject ok(Object... kv) {
        JSONObject o = row(kv);
        o.put("success", true);
        return o;
    }

    static JSONObject fail(String code, String msg) {
        return row("success", false, "errCode", code, "errString", msg);
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body at the boundary into text fields and file parts. */
    static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) return;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, next - 2);
            Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) files.put(name.group(1), content);
                else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
