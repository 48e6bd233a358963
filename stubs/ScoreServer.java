/*
 * Stand-in for the game's score server, which can't be had: a small HTTP server on a loopback port
 * that does the work ScoreClient asks of it (user ids and keys, mobile numbers, each game's ranking).
 * It keeps its users (ids, keys, mobile numbers, each game's best score and nick) in a file, written
 * when they change and read back when it starts, so that an id it handed out stays valid.
 *
 *     java stubs/ScoreServer.java [port [file]]        (port 8090 and ~/.expo-score-server when none is given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ScoreServer {

    static final class User {
        final String id;
        final String key;
        String mobile = "";
        final Map<String, Integer> best = new HashMap<>();
        final Map<String, String> nick = new HashMap<>();

        User(String id, String key) {
            this.id = id;
            this.key = key;
        }
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static File file;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        file = new File(args.length > 1 ? args[1] : System.getProperty("user.home") + "/.expo-score-server");
        load();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score/", ScoreServer::handle);
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.equals("/score/getid.jsp")) {
                String id = String.valueOf(users.size() + 1);
                String key = Long.toHexString(random.nextLong());
                users.put(id, new User(id, key));
                body = "<State>0</State><id>" + id + "</id><key>" + key + "</key>";
            } else {
                User user = users.get(query.get("id"));
                if (user == null || !md5(user.key + ":" + query.get("time")).equals(query.get("md5"))) {
                    body = "<State>1</State><Message>bad id or signature</Message>";
                } else if (path.equals("/score/changemobile.jsp")) {
                    user.mobile = query.getOrDefault("mobile", "");
                    body = "<State>0</State>";
                } else if (path.equals("/score/updateranking.jsp")) {
                    body = "<State>0</State>" + rank(user, query.get("gameid"), Integer.parseInt(query.get("score")), query.get("username"));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
            }
            System.out.println(path + " " + query + " -> " + body);
            if (body.startsWith("<State>0</State>")) {
                save();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** Keeps the user's best score for the game; answers with the game's top list and the user's place. */
    private static String rank(User user, String game, int score, String username) {
        if (!user.best.containsKey(game) || score > user.best.get(game)) {
            user.best.put(game, score);
        }
        user.nick.put(game, username);
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (other.best.containsKey(game)) {
                list.add(other);
            }
        }
        list.sort((a, b) -> b.best.get(game) - a.best.get(game));
        StringBuilder top = new StringBuilder();
        int count = Math.min(10, list.size());
        for (int i = 0; i < count; ++i) {
            User other = list.get(i);
            top.append("<Nick>").append(other.nick.get(game)).append("</Nick><Mobile>").append(other.mobile)
                .append("</Mobile><Score>").append(other.best.get(game)).append("</Score>");
        }
        return "<ScoreTop count='" + count + "'>" + top + "</ScoreTop><Ranking>" + (list.indexOf(user) + 1) + "</Ranking>";
    }

    /** Reads the users back from the file, as lines "id.key", "id.mobile", "id.best.game" and "id.nick.game". */
    private static void load() throws Exception {
        if (!file.exists()) {
            return;
        }
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            saved.load(in);
        }
        for (String name : saved.stringPropertyNames()) {
            if (name.endsWith(".key")) {
                String id = name.substring(0, name.length() - 4);
                users.put(id, new User(id, saved.getProperty(name)));
            }
        }
        for (String name : saved.stringPropertyNames()) {
            User user = users.get(name.substring(0, name.indexOf('.')));
            String field = name.substring(name.indexOf('.') + 1);
            if (field.equals("mobile")) {
                user.mobile = saved.getProperty(name);
            } else if (field.startsWith("best.")) {
                user.best.put(field.substring(5), Integer.valueOf(saved.getProperty(name)));
            } else if (field.startsWith("nick.")) {
                user.nick.put(field.substring(5), saved.getProperty(name));
            }
        }
    }

    private static void save() throws Exception {
        Properties saved = new Properties();
        for (User user : users.values()) {
            saved.setProperty(user.id + ".key", user.key);
            saved.setProperty(user.id + ".mobile", user.mobile);
            for (Map.Entry<String, Integer> best : user.best.entrySet()) {
                saved.setProperty(user.id + ".best." + best.getKey(), String.valueOf(best.getValue()));
            }
            for (Map.Entry<String, String> nick : user.nick.entrySet()) {
                saved.setProperty(user.id + ".nick." + nick.getKey(), String.valueOf(nick.getValue()));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            saved.store(out, "score server stand-in: its users");
        }
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
