/*
 * Stand-in for the WhiteBox cloud (a server): the web service the app calls for remote access and the
 * MQTT broker behind it, used by the app's runs and tests on this machine only.
 * The web service answers HTTP GETs on 127.0.0.1 with its own state (users, application ids, boxes
 * with their association keys, channels):
 *   /websvc/reguser?name=&email=&pwd=&sn=<appId>  registers the user of an application (new users wait
 *       for activation) -> {"err":"0","mqttpwd","broker","ch"} or ERR_BAD_AUTH (suspended user),
 *       ERR_BAD_PASSWORD, ERR_DEVICE_ALREADY_ASSOCIATED (the application belongs to another user)
 *   /websvc/reqconn?pwd=&peerid=<serial>&peerassockey=&sn=  associates the application with a box
 *       -> {"err":"0","broker","ch","peerch","peerlocalip"} or ERR_REG_PENDING, ERR_BAD_AUTH, ERR_INVALID_PEER
 *   /websvc/reqip?peerid=<serial>  -> {"err":"0","peerlocalip"}
 *   /websvc/setstatus?pwd=&sn=&modcode=&osver=&appver=&oemver=  keeps the application's status
 * Channels: the application's is "<appId>.<suffix>", a box's is "<serial>.<associationKey>".
 * The broker is Moquette (io.moquette:moquette-broker from Maven Central) run in-process on
 * 127.0.0.1: it lets in the boxes with their association key, and an application with its MQTT
 * password once reqconn gave it a connection. migrate() moves the service (new application channels,
 * applications let in again only after a new reqconn). Boxes join with addBox, which starts their
 * MQTT side (WhiteBoxMqttPeer).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;

public class CloudStandIn {

    public static final String BROKER_HOST = "127.0.0.1";

    static final class User {
        String name, pwd;
        boolean pending = true, suspended;
    }

    static final class App {
        String email, mqttpwd, suffix;
        boolean connected;
        Map<String, String> status;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, WhiteBoxStandIn> boxes = new HashMap<>();
    private final Map<String, WhiteBoxMqttPeer> peers = new HashMap<>();
    private final Map<String, String> clients = new HashMap<>(); // MQTT client id -> user name
    private final Map<String, Integer> requests = new HashMap<>();
    private final Random random = new Random();
    private HttpServer http;
    private Server broker;
    private int mqttPort;

    /** Starts the web service and the broker on 127.0.0.1 (port 0: a free one). */
    public synchronized CloudStandIn start(int httpPort, int mqttPort) throws Exception {
        // the free port is picked here, as Moquette's getPort reads a HashMap that its event loop fills after the
        // bind (a read during that put can throw ConcurrentModificationException)
        if (mqttPort == 0) try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mqttPort = s.getLocalPort();
        }
        this.mqttPort = mqttPort;
        Properties p = new Properties();
        p.setProperty("host", BROKER_HOST);
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("use_metrics", "false");
        p.setProperty("use_bugsnag", "false");
        p.setProperty("netty.mqtt.message_size", String.valueOf(1 << 22));
        broker = new Server();
        broker.startServer(new MemoryConfig(p), null, null, this::authenticate, null);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/websvc/", ex -> {
            String body;
            try {
                body = answer(ex.getRequestURI().getPath().substring("/websvc/".length()), params(ex.getRequestURI().getRawQuery()));
            } catch (RuntimeException e) {
                body = error("ERR_BAD_REQUEST");
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(body.isEmpty() ? 404 : 200, body.isEmpty() ? -1 : b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return this;
    }

    public synchronized void stop() {
        for (WhiteBoxMqttPeer peer : peers.values()) peer.stop();
        peers.clear();
        if (http != null) http.stop(0);
        if (broker != null) broker.stopServer();
    }

    /** The web service base url, "http://127.0.0.1:<port>". */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int getMqttPort() {
        return mqttPort;
    }

    /** A box joins the cloud: the web service knows its key and local url, its MQTT side answers on its channel. */
    public void addBox(WhiteBoxStandIn box) throws Exception {
        synchronized (this) {
            boxes.put(box.getSerial(), box);
        }
        // outside the lock: the broker asks authenticate while the peer connects
        WhiteBoxMqttPeer peer = new WhiteBoxMqttPeer(box, "tcp://" + BROKER_HOST + ":" + getMqttPort(),
                box.getSerial() + "." + box.getAssociationKey()).start();
        synchronized (this) {
            peers.put(box.getSerial(), peer);
        }
    }

    /** The user opened the activation mail. */
    public synchronized void activate(String email) {
        users.get(email).pending = false;
    }

    public synchronized void setSuspended(String email, boolean suspended) {
        users.get(email).suspended = suspended;
    }

    public synchronized boolean isPending(String email) {
        User u = users.get(email);
        return u != null && u.pending;
    }

    /** The last status an application reported with setstatus (modcode, osver, appver, oemver), or null. */
    public synchronized Map<String, String> getStatus(String appId) {
        App a = apps.get(appId);
        return a == null ? null : a.status;
    }

    /** How many calls of a web service path ("reqip", "reqconn", ...) came in. */
    public synchronized int requestCount(String op) {
        return requests.getOrDefault(op, 0);
    }

    /** The service moves: every application gets a new channel and is let into the broker only after a new reqconn. */
    public void migrate() {
        List<String> drop = new ArrayList<>();
        synchronized (this) {
            for (App a : apps.values()) {
                a.suffix = hex();
                a.connected = false;
            }
            for (Map.Entry<String, String> c : clients.entrySet()) {
                if (apps.containsKey(c.getValue())) drop.add(c.getKey());
            }
        }
        for (String clientId : drop) broker.disconnectClient(clientId);
    }

    private synchronized boolean authenticate(String clientId, String username, byte[] password) {
        String pwd = password == null ? "" : new String(password, StandardCharsets.UTF_8);
        App a = apps.get(username);
        WhiteBoxStandIn b = boxes.get(username);
        boolean ok = a != null && a.connected && a.mqttpwd.equals(pwd) || b != null && b.getAssociationKey().equals(pwd);
        if (ok) clients.put(clientId, username);
        return ok;
    }

    private synchronized String answer(String op, Map<String, String> q) {
        requests.merge(op, 1, Integer::sum);
        String sn = q.get("sn");
        App a = sn == null ? null : apps.get(sn);
        switch (op) {
            case "reguser": {
                String email = q.get("email"), pwd = q.get("pwd");
                if (sn == null || email == null || email.isEmpty() || pwd == null || pwd.isEmpty()) return error("ERR_BAD_REQUEST");
                User u = users.get(email);
                if (u != null && u.suspended) return error("ERR_BAD_AUTH");
                if (u != null && !u.pwd.equals(pwd)) return error("ERR_BAD_PASSWORD");
                if (a != null && !a.email.equals(email)) return error("ERR_DEVICE_ALREADY_ASSOCIATED");
                if (u == null) {
                    u = new User();
                    u.pwd = pwd;
                    users.put(email, u);
                }
                u.name = q.get("name");
                if (a == null) {
                    a = new App();
                    a.email = email;
                    a.mqttpwd = hex();
                    a.suffix = hex();
                    apps.put(sn, a);
                }
                return ok("mqttpwd", a.mqttpwd, "broker", BROKER_HOST, "ch", sn + "." + a.suffix);
            }
            case "reqconn": {
                if (a == null || !a.mqttpwd.equals(q.get("pwd")) || users.get(a.email).suspended) return error("ERR_BAD_AUTH");
                if (users.get(a.email).pending) return error("ERR_REG_PENDING");
                WhiteBoxStandIn b = boxes.get(q.get("peerid"));
                if (b == null || !b.getAssociationKey().equals(q.get("peerassockey"))) return error("ERR_INVALID_PEER");
                a.connected = true;
                return ok("broker", BROKER_HOST, "ch", sn + "." + a.suffix, "peerch", b.getSerial() + "." + b.getAssociationKey(),
                        "peerlocalip", b.getLocalUrl());
            }
            case "reqip": {
                WhiteBoxStandIn b = boxes.get(q.get("peerid"));
                return b == null ? error("ERR_INVALID_PEER") : ok("peerlocalip", b.getLocalUrl());
            }
            case "setstatus": {
                if (a == null || !a.mqttpwd.equals(q.get("pwd"))) return error("ERR_BAD_AUTH");
                a.status = new HashMap<>(q);
                a.status.remove("pwd");
                return ok();
            }
            default:
                return "";
        }
    }

    private String hex() {
        return String.format("%08x", random.nextInt());
    }

    private static String ok(String... keysAndValues) {
        StringBuilder s = new StringBuilder("{\"err\":\"0\"");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            s.append(",\"").append(keysAndValues[i]).append("\":\"").append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return s.append('}').toString();
    }

    private static String error(String code) {
        return "{\"err\":\"1\",\"errcode\":\"" + code + "\"}";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            try {
                m.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return m;
    }
}
