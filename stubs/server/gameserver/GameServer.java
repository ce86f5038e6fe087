// Stand-in for the Spin the Bottle game server that the app talks to: its REST API (form posts to
// /api/..., JSON answers {"error", "result"}), its images (/images/NAME.png) and its socket.io
// server (netty-socketio; a client is known by its `channel` query, its socket_token, and gets
// {"event", "data"} messages on the event named after that token). A plain stand-in, not the real
// game's rules: the logic and the in-memory store are in Game. Binds 127.0.0.1 only.
package gameserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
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
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final int restPortWanted, socketPortWanted;
    private int restPort, socketPort;
    private HttpServer http;
    private ExecutorService httpPool;
    private SocketIOServer socket;
    private ScheduledExecutorService timer;
    /** How long a user whose sockets all closed stays seated before TableUserDroppedEvent. */
    private final long dropDelayMillis = 5000;
    /** socket_token -> its connected clients (a token may connect several times). */
    private final Map<String, Set<SocketIOClient>> clients = new HashMap<>();
    private final Game game = new Game(this::send, this::apiUrl);
    /** For tests: the API path that this server answers with HTTP 500, or null. */
    public volatile String failing;

    /** Ports on 127.0.0.1; 0 picks a free port. */
    public GameServer(int restPort, int socketPort) {
        this.restPortWanted = restPort;
        this.socketPortWanted = socketPort;
        this.restPort = restPort;
        this.socketPort = socketPort;
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, restPortWanted), 50);
        restPort = http.getAddress().getPort();
        httpPool = Executors.newFixedThreadPool(4);
        http.setExecutor(httpPool);
        http.createContext("/", this::serve);
        http.start();

        if (socketPortWanted == 0) {
            try (ServerSocket s = new ServerSocket(0, 1, local)) { socketPort = s.getLocalPort(); }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gameserver-drop");
            t.setDaemon(true);
            return t;
        });
        socket.addConnectListener(client -> {
            String token = client.getHandshakeData().getSingleUrlParam("channel");
            if (token == null || token.isEmpty()) { client.disconnect(); return; }
            synchronized (clients) { clients.computeIfAbsent(token, k -> new LinkedHashSet<>()).add(client); }
        });
        socket.addDisconnectListener(client -> {
            String token = client.getHandshakeData().getSingleUrlParam("channel");
            if (token == null) return;
            synchronized (clients) {
                Set<SocketIOClient> set = clients.get(token);
                if (set == null || !set.remove(client) || !set.isEmpty()) return;
                clients.remove(token);
            }
            timer.schedule(() -> {
                synchronized (clients) { if (clients.containsKey(token)) return; }
                game.socketGone(token);
            }, dropDelayMillis, TimeUnit.MILLISECONDS);
        });
        try {
            socket.start();
        } catch (RuntimeException e) {
            stop();
            throw new IOException("socket.io server did not start on port " + socketPort, e);
        }
    }

    public void stop() {
        if (socket != null) socket.stop();
        if (http != null) http.stop(0);
        if (httpPool != null) httpPool.shutdownNow();
        if (timer != null) timer.shutdownNow();
        socket = null; http = null; httpPool = null; timer = null;
        synchronized (clients) { clients.clear(); }
    }

    /** e.g. http://127.0.0.1:8080 (the app's paths start with /api/...). */
    public String apiUrl() { return "http://127.0.0.1:" + restPort; }

    public String socketUrl() { return "http://127.0.0.1:" + socketPort; }

    /** Whether a socket with that token is connected. */
    public boolean connected(String socketToken) {
        synchronized (clients) { return clients.containsKey(socketToken); }
    }

    /**
     * Runs the handler that an HTTP POST of this form to path would run and returns its JSON text.
     * keyValues alternate name, value; "auth_token" identifies the caller.
     */
    public String post(String path, String... keyValues) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) if (keyValues[i + 1] != null) form.put(keyValues[i], keyValues[i + 1]);
        return GSON.toJson(game.handle(path, form));
    }

    private void send(String token, String event, Map<String, Object> data) {
        if (token == null) return;
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("event", event);
        message.put("data", data);
        List<SocketIOClient> to;
        synchronized (clients) { to = new ArrayList<>(clients.getOrDefault(token, Collections.emptySet())); }
        for (SocketIOClient c : to) c.sendEvent(token, message);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/images/") && path.endsWith(".png") && (method.equals("GET") || method.equals("HEAD"))) {
                byte[] png = game.image(path.substring(8, path.length() - 4));
                if (png == null) { reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                reply(ex, 200, "image/png", method.equals("HEAD") ? null : png);
            } else if (path.equals(failing)) {
                reply(ex, 500, "application/json; charset=utf-8", "{\"error\":\"ERROR_SERVER\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/") && method.equals("POST")) {
                Map<String, String> form = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), form);
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
                String json = GSON.toJson(game.handle(path, form));
                reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, "application/json; charset=utf-8",
                        "{\"error\":\"ERROR_UNKNOWN_METHOD\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "application/json; charset=utf-8",
                    "{\"error\":\"ERROR_SERVER\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** form-urlencoded pairs into form; a later value of a name wins over an earlier one. */
    private static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(k, v);
        }
    }

    /** Args: restPort socketPort (defaults 8080 3000). Runs until killed. */
    public static void main(String[] args) throws Exception {
        int rest = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int sock = args.length > 1 ? Integer.parseInt(args[1]) : 3000;
        GameServer server = new GameServer(rest, sock);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API " + server.apiUrl());
        System.out.println("Socket " + server.socketUrl());
        Thread.currentThread().join();
    }
}
