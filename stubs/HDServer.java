/*
 * Stand-in for the hdmedia relay, config and metrics servers (not the real servers): one file, run as
 *   java stubs/HDServer.java        (from the project's root)
 * Relay, TCP port 7000: packets are  u32 length of the rest (big-endian) | u8 type | u8 flags | i64 timestamp
 *   | u8 idLen | id | u8 roomLen | room | payload;  type 1 JOIN (id = my id, room = room to hear), 2 AUDIO, 3 VIDEO.
 *   Each media packet goes unchanged to every connection joined to its room whose id is not the sender's.
 * HTTP, port 7001: GET /config?app=X serves stubs/config.json; POST /api/put stores and prints a status point;
 *   GET /api/query?m=METRIC returns the stored points of that metric as a JSON array.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HDServer {

    private static final Pattern METRIC = Pattern.compile("\"metric\"\\s*:\\s*\"([^\"]*)\"");

    // one relay connection: who joined it to which room
    static class Peer {
        final DataOutputStream out;
        volatile String id = "";
        volatile String room = "";

        Peer(Socket socket) throws IOException {
            out = new DataOutputStream(socket.getOutputStream());
        }
    }

    private final Map<Socket, Peer> peers = new ConcurrentHashMap<>();
    private final List<String> points = new CopyOnWriteArrayList<>();
    private final Path config;

    HDServer(Path config) {
        this.config = config;
    }

    public static void main(String[] args) throws IOException {
        HDServer server = new HDServer(Path.of(args.length > 0 ? args[0] : "stubs/config.json"));
        server.startHttp(7001);
        server.startRelay(7000);
        System.out.println("HDServer: relay on 7000, config and metrics on 7001");
    }

    void startRelay(int port) throws IOException {
        ServerSocket listener = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    peers.put(socket, new Peer(socket));
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    System.out.println("HDServer: accept failed " + e);
                }
            }
        });
        accept.start();
    }

    private void serve(Socket socket) {
        Peer self = peers.get(socket);
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] packet = new byte[in.readInt()];
                in.readFully(packet);
                int idLen = packet[10] & 0xff;
                String id = new String(packet, 11, idLen, StandardCharsets.UTF_8);
                String room = new String(packet, 12 + idLen, packet[11 + idLen] & 0xff, StandardCharsets.UTF_8);
                if (packet[0] == 1) {
                    self.id = id;
                    self.room = room;
                    continue;
                }
                for (Peer peer : peers.values()) {
                    if (peer.room.equals(room) && !peer.id.equals(id)) {
                        forward(peer, packet);
                    }
                }
            }
        } catch (IOException e) {
            peers.remove(socket);
        }
    }

    private void forward(Peer peer, byte[] packet) {
        synchronized (peer.out) {
            try {
                peer.out.writeInt(packet.length);
                peer.out.write(packet);
                peer.out.flush();
            } catch (IOException e) {
                peers.values().remove(peer);
            }
        }
    }

    void startHttp(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/config", exchange -> {
            String app = query(exchange, "app");
            if (app == null || app.isEmpty() || !Files.exists(config)) {
                reply(exchange, 404, "{\"error\":\"no config\"}");
            } else {
                reply(exchange, 200, Files.readString(config));
            }
        });
        http.createContext("/api/put", exchange -> {
            String point = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            points.add(point);
            System.out.println("HDServer: point " + point);
            reply(exchange, 204, null);
        });
        http.createContext("/api/query", exchange -> {
            String metric = query(exchange, "m");
            List<String> found = new ArrayList<>();
            for (String point : points) {
                Matcher m = METRIC.matcher(point);
                if (m.find() && m.group(1).equals(metric)) {
                    found.add(point);
                }
            }
            reply(exchange, 200, "[" + String.join(",", found) + "]");
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
