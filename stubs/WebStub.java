/*
 * Stand-in for the app's web server (server.example:8080 and notice.example:8080), which can't be
 * had here. It answers the app's *.jsp requests from the data in stubs/webdata.txt, read at its
 * start; renames and registrations change that data while it runs. As the licence server it
 * always refuses: a right login gets "licenseover", never "success".
 *
 * Run from the project's root: java stubs/WebStub.java [port] [data file]
 * (the app's host names reach it through stubs/hosts, given as -Djdk.net.hosts.file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Reads the data file's records once, at construction, into the latest version, notices, passwords
 * by cpCode and user, groups, systems and per-system details, and throws on a record type it does
 * not know. It then serves each request under /android/asdoctor/ by the last segment of its path.
 * The form body and the query string are merged into one map, and query values override body
 * values with the same key. handle is synchronized, so requests are served one at a time. Replies
 * are XML under a root element with a result field, except two: the system list is gzipped and
 * then Base64-encoded as plain text, and notice pages are HTML. An unknown page gets a 404, and a
 * RuntimeException gets a 500.
 */
public class WebStub {

    static class SystemEntry {
        String cpCode;
        String groupId;
        String id;
        String name;
        boolean online;
        String os;
        Map<String, String> detail;
    }

    int latestVersion;
    final List<String[]> notices = new ArrayList<>();
    final Map<String, String> passwords = new HashMap<>();          // cpCode|userId -> password
    final Map<String, Map<String, String>> groups = new LinkedHashMap<>(); // cpCode -> id -> name
    final List<SystemEntry> systems = new ArrayList<>();
    final List<String> registered = new ArrayList<>();

    WebStub(Path dataFile) throws IOException {
        Map<String, Map<String, String>> details = new HashMap<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "version" -> latestVersion = Integer.parseInt(f[1]);
                case "notice" -> notices.add(new String[]{f[1], f[2], f[3]});
                case "user" -> passwords.put(f[1] + "|" + f[2], f[3]);
                case "group" -> groups.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], f[3]);
                case "system" -> {
                    SystemEntry s = new SystemEntry();
                    s.cpCode = f[1];
                    s.groupId = f[2];
                    s.id = f[3];
                    s.name = f[4];
                    s.online = f[5].equals("online");
                    s.os = f[6];
                    systems.add(s);
                }
                case "detail" -> {
                    Map<String, String> d = new LinkedHashMap<>();
                    for (int i = 2; i < f.length; i++) {
                        d.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
                    }
                    details.put(f[1], d);
                }
                default -> throw new IOException("unknown record " + f[0]);
            }
        }
        for (SystemEntry s : systems) {
            s.detail = details.get(s.id);
        }
    }

    /** Starts the stand-in on 127.0.0.1:port. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        WebStub stub = new WebStub(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/android/asdoctor/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("WebStub listening on 127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/webdata.txt"));
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String element(String name, String text) {
        return "<" + name + ">" + xml(text) + "</" + name + ">";
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("JSESSIONID=") && c.length() > "JSESSIONID=".length()) {
                    return c.substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private SystemEntry system(String id) {
        for (SystemEntry s : systems) {
            if (s.id.equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        form.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
        System.out.println("WebStub " + exchange.getRequestMethod() + " " + page + " " + form);

        String session = session(exchange);
        String body;
        String type = "text/xml; charset=utf-8";
        switch (page) {
            case "update.jsp" -> body = update(form.get("version"));
            case "login.jsp" -> body = login(form);
            case "regist.jsp" -> body = regist(session, form.getOrDefault("systemId", ""));
            case "system_list_compressed.jsp" -> {
                body = systemList(form.get("cpCode"), form.get("userId"));
                type = "text/plain; charset=utf-8";
            }
            case "system_detail.jsp" -> body = detail(session, form.get("systemId"));
            case "system_edit.jsp" -> body = edit(form.get("systemId"), form.get("editName"));
            case "noticeview.jsp", "notice.jsp" -> {
                body = noticePage(form.get("id"));
                type = "text/html; charset=utf-8";
            }
            default -> {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String root(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + content + "</root>";
    }

    String update(String version) {
        int code;
        try {
            code = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return root(element("result", "failed"));
        }
        if (code < latestVersion) {
            return root(element("result", "new"));
        }
        String[] notice = notices.get(0);
        return root(element("result", "success") + element("notice", notice[2])
                + element("noticeid", notice[0]) + element("noticedate", notice[1]));
    }

    String login(Map<String, String> form) {
        String cpCode = form.getOrDefault("cpCode", "");
        if (!groups.containsKey(cpCode) && passwords.keySet().stream().noneMatch(k -> k.startsWith(cpCode + "|"))) {
            return root(element("result", "emptycpcode"));
        }
        String password = passwords.get(cpCode + "|" + form.get("userId"));
        if (password == null || !password.equals(form.get("password"))) {
            return root(element("result", "failed"));
        }
        // the licence server's part: it always refuses
        return root(element("result", "licenseover"));
    }

    String regist(String session, String systemId) {
        if (session == null) {
            return root(element("result", "expiresession"));
        }
        if (systemId.isEmpty()) {
            return root(element("result", "failed"));
        }
        registered.add(systemId);
        return root(element("result", "success") + element("systemid", systemId));
    }

    String systemList(String cpCode, String userId) throws IOException {
        StringBuilder xml = new StringBuilder();
        if (!passwords.containsKey(cpCode + "|" + userId)) {
            xml.append(root(element("result", "failed")));
        } else {
            StringBuilder content = new StringBuilder(element("result", "success"));
            Map<String, String> names = new LinkedHashMap<>(groups.getOrDefault(cpCode, Map.of()));
            names.put("0", "none");
            for (Map.Entry<String, String> group : names.entrySet()) {
                StringBuilder members = new StringBuilder();
                int count = 0;
                int online = 0;
                for (SystemEntry s : systems) {
                    if (s.cpCode.equals(cpCode) && s.groupId.equals(group.getKey())) {
                        count++;
                        online += s.online ? 1 : 0;
                        // a line for each element, as a server's page writes them
                        members.append("<system id=\"").append(s.id).append("\">\n").append(element("name", s.name))
                                .append('\n').append(element("session", s.online ? base64("session:" + s.id) : ""))
                                .append('\n').append(element("os", base64(s.os))).append("\n</system>\n");
                    }
                }
                if (count > 0) {
                    content.append("<group id=\"").append(group.getKey()).append("\" name=\"").append(xml(group.getValue()))
                            .append("\" systems=\"").append(count).append("\" online=\"").append(online).append("\">")
                            .append(members).append("</group>");
                }
            }
            xml.append(root(content.toString()));
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(compressed.toByteArray());
    }

    String detail(String session, String systemId) {
        if (session == null) {
            return root(element("result", "expiresession"));
        }
        SystemEntry s = system(systemId);
        if (s == null) {
            return root(element("result", "failed"));
        }
        if (s.detail == null) {
            return root(element("result", "empty"));
        }
        StringBuilder content = new StringBuilder(element("result", "success") + element("systemid", s.id));
        for (Map.Entry<String, String> field : s.detail.entrySet()) {
            content.append(element(field.getKey(), field.getValue()));
        }
        return root(content.toString());
    }

    String edit(String systemId, String editName) {
        SystemEntry s = system(systemId);
        if (s == null || editName == null) {
            return root(element("result", "none"));
        }
        // the app encodes the name once more than the form does
        s.name = URLDecoder.decode(editName, StandardCharsets.UTF_8);
        return root(element("result", "success"));
    }

    String noticePage(String id) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Notice</title></head><body>");
        for (String[] notice : notices) {
            if (id == null || notice[0].equals(id)) {
                html.append("<h3>").append(notice[1]).append("</h3><p>").append(notice[2]).append("</p>");
            }
        }
        return html.append("</body></html>").toString();
    }
}
