// Stand-in for the Dutsapp app's backend: a small in-memory HTTP server for tests and the start command.
// Same endpoints, fields and JSON keys as the app's ApiService; all data is lost on stop.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String NO_DATE = "0000-00-00 00:00:00";
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T]+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private static final class User {
        String id, name, number, fcm, avatar = "";
        boolean in = true;
        Set<String> contacts = new LinkedHashSet<>();
    }

    private static final class Task {
        int id;
        User owner;
        String title, desc, due, post, file = "", repeat;
        List<Link> links = new ArrayList<>();
    }

    private static final class Link {
        String id, status = "0", userstatus = "0", feedback = "", submit = NO_DATE;
        User user;
    }

    /** A request's text fields (repeatable) and file parts. */
    private static final class Req {
        Map<String, List<String>> fields = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();

        String get(String name) {
            List<String> v = fields.get(name);
            return v == null || v.isEmpty() ? "" : v.get(0).trim();
        }

        List<String> all(String name) {
            List<String> v = fields.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, User> users = new LinkedHashMap<>(); // by last 10 digits of the mobile
    private final TreeMap<Integer, Task> tasks = new TreeMap<>();
    private final Map<String, byte[]> stored = new HashMap<>(); // uploaded pictures and task files by name
    private int userSeq, taskSeq, linkSeq;
    private int failNext; // HTTP status for the next POST, as a failing server gives; 0 for none
    private final HttpServer server;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dutsapp/v1/index.php/";
    }

    /** Answers the next POST with this HTTP error status (and an error body) instead of its work. */
    public synchronized void failNext(int code) {
        failNext = code;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Map<String, Object> out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] file;
                synchronized (this) {
                    file = stored.get(endpoint);
                }
                if (file != null) {
                    ex.sendResponseHeaders(200, file.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(file);
                    }
                    return;
                }
                code = 404;
                out = res(0, "No file: " + endpoint);
            } else if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                code = 405;
                out = res(0, "Use POST");
            } else {
                Req req = parse(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
                synchronized (this) {
                    code = failNext == 0 ? 200 : failNext;
                    failNext = 0;
                    out = code == 200 ? route(endpoint, req) : res(0, "Server error");
                }
                if (out == null) {
                    code = 404;
                    out = res(0, "Unknown endpoint: " + endpoint);
                }
            }
        } catch (RuntimeException e) {
            code = 400;
            out = res(0, "Bad request: " + e.getMessage());
        }
        byte[] body = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private Req parse(String type, byte[] body) {
        Req req = new Req();
        String ct = type == null ? "" : type;
        if (!ct.toLowerCase().startsWith("multipart/")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                req.add(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
            }
            return req;
        }
        Matcher bm = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(ct);
        if (!bm.find()) throw new IllegalArgumentException("no multipart boundary");
        String delim = "--" + (bm.group(2) != null ? bm.group(2) : bm.group(1));
        // ISO-8859-1 maps bytes 1:1 to chars, so parts can be cut as strings and turned back into bytes.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break;
            int next = all.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            String part = all.substring(all.startsWith("\r\n", start) ? start + 2 : start, next);
            pos = next + 2;
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? part : part.substring(0, split);
            byte[] data = (split < 0 ? "" : part.substring(split + 4)).getBytes(StandardCharsets.ISO_8859_1);
            String disp = "", partType = "";
            for (String h : head.split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-disposition:")) disp = new String(h.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (lower.startsWith("content-type:")) partType = lower;
            }
            Matcher nm = NAME.matcher(disp.substring(disp.indexOf(':') + 1).trim());
            if (!nm.find()) continue;
            Matcher fm = FILENAME.matcher(disp);
            if (fm.find()) {
                String fn = fm.group(1).replace("%22", "\"");
                fn = fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
                req.fileNames.put(nm.group(1), fn);
                req.files.put(nm.group(1), data);
            } else {
                String v = new String(data, StandardCharsets.UTF_8);
                // Retrofit's Gson converter sends List<String> parts as JSON strings ("\"98...\"").
                if (partType.contains("json") && v.trim().startsWith("\"")) v = gson.fromJson(v, String.class);
                req.add(nm.group(1), v);
            }
        }
        return req;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static Map<String, Object> res(int success, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> res(int success, String message, String key, List<?> list) {
        Map<String, Object> m = res(success, message);
        m.put(key, list);
        return m;
    }

    /** Last 10 digits of a phone number, "" if it has none. */
    private static String key(String mobile) {
        String d = mobile == null ? "" : mobile.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private User user(String mobile) {
        String k = key(mobile);
        return k.isEmpty() ? null : users.get(k);
    }

    private static String now() {
        return LocalDateTime.now().format(FMT);
    }

    /** Normalized date, "" for empty input (the app allows no due date), null if unparseable. */
    private static String date(String s) {
        if (s.isEmpty()) return "";
        Matcher m = DATE.matcher(s);
        if (!m.matches()) return null;
        try {
            return LocalDateTime.of(num(m.group(1)), num(m.group(2)), num(m.group(3)),
                    num(m.group(4)), num(m.group(5)), num(m.group(6))).format(FMT);
        } catch (DateTimeException e) {
            return null;
        }
    }

    private static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private Task task(String id) {
        try {
            return tasks.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Link link(Task t, User u) {
        for (Link l : t.links) if (l.user == u) return l;
        return null;
    }

    private static boolean isSelf(Task t) {
        return t.links.size() == 1 && t.links.get(0).user == t.owner;
    }

    private String keep(Req req, String part) {
        String name = req.fileNames.get(part);
        if (name == null) return null;
        stored.put(name, req.files.get(part));
        return name;
    }

    private static Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("name", u.name);
        m.put("number", u.number);
        m.put("fcm", u.fcm);
        m.put("avatar", u.avatar);
        m.put("status", u.in ? "1" : "0");
        return m;
    }

    private static Map<String, Object> forMe(Task t, Link l) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(t.id));
        m.put("owner", t.owner.number);
        m.put("title", t.title);
        m.put("desc", t.desc);
        m.put("duedate", t.due);
        m.put("postdate", t.post);
        m.put("submitdate", l.submit);
        m.put("status", l.status);
        m.put("userstatus", l.userstatus);
        m.put("taskfile", t.file);
        m.put("feedback", l.feedback);
        m.put("ownername", t.owner.name);
        m.put("avatar", t.owner.avatar);
        m.put("repeatmode", t.repeat);
        return m;
    }

    private static Map<String, Object> fromMe(Task t) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        for (Link l : t.links) names.add(l.user.name);
        m.put("id", String.valueOf(t.id));
        m.put("owner", t.owner.number);
        m.put("title", t.title);
        m.put("desc", t.desc);
        m.put("duedate", t.due);
        m.put("postdate", t.post);
        m.put("status", "1");
        m.put("taskfile", t.file);
        m.put("repeatmode", t.repeat);
        m.put("taskusers", isSelf(t) ? "Self Task" : String.join(",", names));
        m.put("avatar", t.links.size() == 1 ? t.links.get(0).user.avatar : "");
        return m;
    }

    // ---- endpoints ----

    private Map<String, Object> route(String endpoint, Req r) {
        switch (endpoint) {
            case "register": return register(r);
            case "doLogin": return login(r);
            case "doLogout": return logout(r);
            case "uploadfile": return uploadContacts(r);
            case "getAllUsers": return allUsers(r);
            case "editPicture": return editPicture(r);
            case "publishTaskSingle": return publish(r);
            case "editPublishTaskSingle": return editTask(r);
            case "getTasksforme": return tasksForMe(r, null);
            case "getSingleTask": return tasksForMe(r, r.get("taskid"));
            case "getTasksfromme": return tasksFromMe(r, null);
            case "getSingleTaskPosted": return tasksFromMe(r, r.get("taskid"));
            case "getTaskusers": return taskUsers(r);
            case "getReplyTask": return reply(r);
            case "deleteTasks": return deleteTasks(r);
            case "deleteMyExpireTasks": return deleteExpired(r);
            default: return null;
        }
    }

    private Map<String, Object> register(Req r) {
        String name = r.get("username"), mobile = r.get("mobile");
        List<Object> list = new ArrayList<>();
        if (name.isEmpty() || key(mobile).isEmpty()) return res(0, "Name and mobile number are required", "user", list);
        if (user(mobile) != null) return res(0, "This mobile number is already registered", "user", list);
        User u = new User();
        u.id = String.valueOf(++userSeq);
        u.name = name;
        u.number = mobile;
        u.fcm = r.get("key");
        users.put(key(mobile), u);
        list.add(userJson(u));
        return res(1, "Registered successfully", "user", list);
    }

    private Map<String, Object> login(Req r) {
        User u = user(r.get("mobile"));
        List<Object> list = new ArrayList<>();
        if (u == null) return res(0, "This mobile number is not registered", "user", list);
        u.in = true;
        u.fcm = r.get("key");
        list.add(userJson(u));
        return res(1, "Logged in successfully", "user", list);
    }

    private Map<String, Object> logout(Req r) {
        User u = user(r.get("mobile"));
        if (u == null) return res(0, "This mobile number is not registered");
        u.in = false;
        return res(1, "Logged out successfully");
    }

    private Map<String, Object> uploadContacts(Req r) {
        User u = user(r.get("mobile"));
        if (u == null) return res(0, "This mobile number is not registered");
        if (r.files.isEmpty()) return res(0, "No contacts file received");
        String csv = new String(r.files.values().iterator().next(), StandardCharsets.UTF_8);
        // Quoted CSV: "" inside quotes is a quote; the phone number is the second field.
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c != '"') f.append(c);
                else if (i + 1 < csv.length() && csv.charAt(i + 1) == '"') f.append(csv.charAt(i++));
                else quoted = false;
            } else if (c == '"') quoted = true;
            else if (c == ',') { row.add(f.toString()); f.setLength(0); }
            else if (c == '\n' || c == '\r') {
                if (f.length() > 0 || !row.isEmpty()) { row.add(f.toString()); rows.add(row); }
                row = new ArrayList<>();
                f.setLength(0);
            } else f.append(c);
        }
        if (f.length() > 0 || !row.isEmpty()) { row.add(f.toString()); rows.add(row); }
        Set<String> contacts = new LinkedHashSet<>();
        for (List<String> cols : rows) {
            if (cols.size() < 2 || cols.get(0).trim().equalsIgnoreCase("Contact Name")) continue;
            String k = key(cols.get(1));
            if (!k.isEmpty()) contacts.add(k);
        }
        u.contacts = contacts;
        return res(1, contacts.size() + " contacts uploaded");
    }

    private Map<String, Object> allUsers(Req r) {
        User me = user(r.get("mobile"));
        List<Object> list = new ArrayList<>();
        if (me == null) return res(0, "This mobile number is not registered", "user", list);
        for (String k : me.contacts) {
            User u = users.get(k);
            if (u != null && u != me) list.add(userJson(u));
        }
        return res(1, list.isEmpty() ? "None of your contacts is registered" : "Users found", "user", list);
    }

    private Map<String, Object> editPicture(Req r) {
        User u = user(r.get("usermobile"));
        if (u == null) return res(0, "This mobile number is not registered");
        if (r.files.isEmpty()) return res(0, "No picture received");
        String part = r.files.keySet().iterator().next();
        u.avatar = keep(r, part);
        return res(1, "Picture updated");
    }

    private Map<String, Object> publish(Req r) {
        User owner = user(r.get("mobile"));
        if (owner == null) return res(0, "This mobile number is not registered");
        String title = r.get("title"), due = date(r.get("datetime"));
        if (title.isEmpty()) return res(0, "Title is required");
        if (due == null) return res(0, "Invalid date and time: " + r.get("datetime"));
        List<User> to = new ArrayList<>();
        for (String m : r.all("usermobile[]")) {
            User u = user(m);
            if (u == null) return res(0, "Unknown assignee: " + m);
            if (!to.contains(u)) to.add(u);
        }
        if (to.isEmpty()) return res(0, "No assignee given");
        Task t = new Task();
        t.id = ++taskSeq;
        t.owner = owner;
        t.title = title;
        t.desc = r.get("desc");
        t.due = due;
        t.post = now();
        t.repeat = r.get("repeatmode");
        String file = keep(r, "taskfile");
        t.file = file == null ? "" : file;
        for (User u : to) {
            Link l = new Link();
            l.id = String.valueOf(++linkSeq);
            l.user = u;
            t.links.add(l);
        }
        tasks.put(t.id, t);
        return res(1, "Task published");
    }

    private Map<String, Object> editTask(Req r) {
        User owner = user(r.get("mobile"));
        Task t = task(r.get("taskid"));
        if (owner == null) return res(0, "This mobile number is not registered");
        if (t == null) return res(0, "Unknown task");
        if (t.owner != owner) return res(0, "Only the task's owner can edit it");
        String title = r.get("title"), due = date(r.get("datetime"));
        if (title.isEmpty()) return res(0, "Title is required");
        if (due == null) return res(0, "Invalid date and time: " + r.get("datetime"));
        t.title = title;
        t.desc = r.get("desc");
        t.due = due;
        t.repeat = r.get("repeatmode");
        String file = keep(r, "taskfile");
        if (file != null) t.file = file;
        return res(1, "Task updated");
    }

    private Map<String, Object> tasksForMe(Req r, String taskId) {
        User me = user(r.get("mobile"));
        List<Object> list = new ArrayList<>();
        if (me == null || !me.in) return res(3, "Mobile number unknown or logged out", "taskforme", list);
        for (Task t : tasks.descendingMap().values()) {
            Link l = link(t, me);
            if (l != null && (taskId == null || taskId.equals(String.valueOf(t.id)))) list.add(forMe(t, l));
        }
        if (taskId != null && list.isEmpty()) return res(0, "No such task given to you", "taskforme", list);
        return res(1, list.isEmpty() ? "No tasks" : "Tasks found", "taskforme", list);
    }

    private Map<String, Object> tasksFromMe(Req r, String taskId) {
        User me = user(r.get("mobile"));
        List<Object> list = new ArrayList<>();
        if (me == null || !me.in) return res(3, "Mobile number unknown or logged out", "taskfromme", list);
        for (Task t : tasks.descendingMap().values())
            if (t.owner == me && (taskId == null || taskId.equals(String.valueOf(t.id)))) list.add(fromMe(t));
        if (taskId != null && list.isEmpty()) return res(0, "No such task of yours", "taskfromme", list);
        return res(1, list.isEmpty() ? "No tasks" : "Tasks found", "taskfromme", list);
    }

    private Map<String, Object> taskUsers(Req r) {
        Task t = task(r.get("taskid"));
        List<Object> list = new ArrayList<>();
        if (t == null) return res(0, "Unknown task", "taskuser", list);
        for (Link l : t.links) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", l.id);
            m.put("taskid", String.valueOf(t.id));
            m.put("userid", l.user.number);
            m.put("submitdate", l.submit);
            m.put("feedback", l.feedback);
            m.put("status", l.status);
            m.put("username", l.user.name);
            m.put("avatar", l.user.avatar);
            list.add(m);
        }
        return res(1, "Task users found", "taskuser", list);
    }

    private Map<String, Object> reply(Req r) {
        User u = user(r.get("mobile"));
        Task t = task(r.get("taskid"));
        Link l = u == null || t == null ? null : link(t, u);
        if (l == null) return res(0, "Unknown task or not given to this mobile");
        String action = r.get("action");
        if (action.isEmpty()) return res(0, "Action is required");
        l.status = action;
        l.userstatus = action;
        l.feedback = r.get("reply");
        l.submit = now();
        return res(1, "Reply saved");
    }

    private Map<String, Object> deleteTasks(Req r) {
        int n = 0;
        for (String id : r.all("taskids[]")) {
            Task t = task(id);
            if (t != null && tasks.remove(t.id) != null) n++;
        }
        return n == 0 ? res(0, "No such tasks") : res(1, n + " task(s) deleted");
    }

    private Map<String, Object> deleteExpired(Req r) {
        User me = user(r.get("mobile"));
        if (me == null) return res(0, "This mobile number is not registered");
        String now = now();
        int n = 0;
        for (Task t : new ArrayList<>(tasks.values())) {
            Link l = link(t, me);
            if (l == null || t.due.isEmpty() || t.due.compareTo(now) >= 0) continue;
            t.links.remove(l);
            if (t.links.isEmpty()) tasks.remove(t.id);
            n++;
        }
        return res(1, n + " expired task(s) removed");
    }
}
