/*
 * Stand-in for the WhiteBox gateway (a device), used by the app's runs and tests on this machine only.
 * It answers the UDP discovery on 127.0.0.1 (the stand-ins of one process are boxes on one network:
 * a "Whois <serial>" sent to any of them finds the one with that serial) and serves the HTTPS command paths
 * comsrv/<appid>/<cid>/<command> with its own state: box info, device lists, chronos, history
 * samples, pairing, leave, rebind, sysmod, upgrade and the other node commands.
 * handle(appId, cid, command) is the one entry for every transport, so an MQTT front end can reuse it.
 *
 * Run it alone (plain JDK, no other jar needed), from the project folder:
 *   javac -d /tmp/standin-classes stubs/servers/standin/*.java
 *   java -cp /tmp/standin-classes standin.WhiteBoxStandIn [udpPort(5002)] [serial] [associationKey]
 * or, after `mvn -o -q test-compile`: java -cp target/test-classes standin.WhiteBoxStandIn
 * It prints its serial, ports and key, and runs until killed.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WhiteBoxStandIn {

    public static final String[] TYPES = {"thermostat", "tcnothermostat", "smartplug", "onoffout", "energymeter", "rangeext", "unknown"};
    static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    static final long SAMPLE = 900, WEEK = 7 * 86400;
    private static final String COMMON = " leave lbl icon parent ";
    private static final String THERMO = COMMON + "rebind opmode stptemp devicemode locked sysmod hysthigh hystlow caloffset offstp ecostp confstp"
            + " conf1stp conf2stp fbkconf offstpcool ecostpcool confstpcool fbkconfcool cron datalog ";
    private static final String ONOFF = COMMON + "opmode devicemode onoff cron datalog ";
    private static SSLContext sslContext;
    private static final List<WhiteBoxStandIn> NETWORK = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** One node as the box keeps it. */
    static final class Dev {
        final String nid, type;
        String name, lbl, icon, opmode = "man", devfwver = "1.0.3";
        boolean online = true, override;
        int signal = -60, ovOnoff;
        final Map<String, String[]> data = new LinkedHashMap<>(); // name -> {value, unit, validity}
        final Map<String, String> cfg = new LinkedHashMap<>();
        final List<String> missing = new ArrayList<>();
        final String[][] cron = new String[2][7];                  // [heating|cooling][sun..sat], lines "from;to;prox;action"
        final TreeMap<Long, String> log = new TreeMap<>();         // utc -> sample array
        String[] slot;                                             // current slot {from, to, prox, action}
        long created, clock, lastEval, ovKey, boostUntil;
        double ovStp, boostStp, frac, power;

        Dev(String nid, String type) {
            this.nid = nid;
            this.type = type;
        }

        boolean thermo() {
            return type.endsWith("thermostat");
        }

        boolean onOff() {
            return type.equals("smartplug") || type.equals("onoffout");
        }

        boolean logs() {
            return thermo() || onOff() || type.equals("energymeter");
        }
    }

    private final String serial, associationKey;
    private final Map<String, Dev> nodes = new LinkedHashMap<>();
    private final Map<String, boolean[]> apps = new HashMap<>(); // appid -> {useprox, prox}
    private final ArrayDeque<String> requests = new ArrayDeque<>();
    private String fwver = "4.1.0", timezone = "Europe/Rome", location = "Home", pairType;
    private int rstcnt = 1, seq;
    private boolean inbind, refuseUpgrade;
    private double energyPrice = 0.17;
    private long effectDelayMs = 3000;
    private HttpsServer https;
    private DatagramSocket udp;
    private ScheduledExecutorService timer;

    public WhiteBoxStandIn() {
        this(String.format("WB-%010d", new Random().nextInt(1_000_000_000)),
                String.format("%08x", new Random().nextInt()));
    }

    public WhiteBoxStandIn(String serial, String associationKey) {
        this.serial = serial;
        this.associationKey = associationKey;
    }

    // ------------------------------------------------------------------ public API

    /** Starts the UDP responder on 127.0.0.1:5002 and the HTTPS server on an ephemeral port. */
    public WhiteBoxStandIn start() throws Exception {
        return start(5002, 0);
    }

    public synchronized WhiteBoxStandIn start(int udpPort, int httpsPort) throws Exception {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        https.createContext("/comsrv/", ex -> {
            String[] p = ex.getRequestURI().getRawPath().split("/", 5); // "", comsrv, id, cid, command
            String q = ex.getRequestURI().getRawQuery(), body;
            try {
                body = handle(decode(p[2]), Integer.parseInt(p[3]), p[4] + (q == null ? "" : "?" + q));
            } catch (RuntimeException e) {
                body = "{\"err\":true,\"errmsg\":\"bad request path\"}";
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        https.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "whitebox-standin-https")));
        https.start();
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        daemon(this::discovery, "whitebox-standin-udp").start();
        NETWORK.add(this);
        return this;
    }

    public synchronized void stop() {
        NETWORK.remove(this);
        if (https != null) https.stop(0);
        if (udp != null) udp.close();
        if (timer != null) timer.shutdownNow();
        timer = null;
    }

    public String getSerial() {
        return serial;
    }

    public String getAssociationKey() {
        return associationKey;
    }

    public int getHttpsPort() {
        return https.getAddress().getPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    /** The url the discovery reply carries, "127.0.0.1:<httpsPort>". */
    public String getLocalUrl() {
        return "127.0.0.1:" + getHttpsPort();
    }

    /** Adds one node of each type, with a week of history. */
    public synchronized WhiteBoxStandIn seedDefault() {
        addNode("thermostat", "Living room");
        setValue(addNode("tcnothermostat", "Bedroom"), "opmode", "man");
        addNode("smartplug", "Washing machine");
        addNode("onoffout", "Boiler relay");
        addNode("energymeter", "Home meter");
        addNode("rangeext", "Range extender");
        addNode("unknown", "Garage sensor");
        return this;
    }

    /** Adds a node of a type (see TYPES) with a label, in chrono mode with a week of history; returns its nid. */
    public synchronized String addNode(String type, String label) {
        return add(type, label, true).nid;
    }

    /** The kind of node the next pairing (whitebox/deviceadd) adds; null: the pairing finds nothing. */
    public synchronized void setNextPairing(String type) {
        if (type != null && !Arrays.asList(TYPES).contains(type)) throw new IllegalArgumentException(type);
        pairType = type;
    }

    /**
     * Sets a node value: "online", "opmode", "lbl", "icon", "override", "missingdata" (comma list),
     * a devcfg name, or a devdata name (added when missing).
     */
    public synchronized void setValue(String nid, String name, String value) {
        Dev n = node(nid);
        switch (name) {
            case "online": n.online = Boolean.parseBoolean(value); break;
            case "opmode": n.opmode = value; n.override = false; break;
            case "lbl": n.lbl = value; break;
            case "icon": n.icon = value; break;
            case "override": n.override = Boolean.parseBoolean(value); break;
            case "missingdata": n.missing.clear(); if (!value.isEmpty()) n.missing.addAll(Arrays.asList(value.split(","))); break;
            default:
                if (n.cfg.containsKey(name)) n.cfg.put(name, value);
                else if (n.data.containsKey(name)) n.data.get(name)[0] = value;
                else n.data.put(name, new String[]{value, "", "1"});
        }
        eval(n, now());
    }

    /** A node value as the box reports it now (the same names as setValue), or null. */
    public synchronized String getValue(String nid, String name) {
        Dev n = nodes.get(nid);
        if (n == null) return null;
        refresh(now());
        switch (name) {
            case "online": return String.valueOf(n.online);
            case "opmode": return n.opmode;
            case "lbl": return n.lbl;
            case "icon": return n.icon;
            case "override": return String.valueOf(n.override);
            case "missingdata": return String.join(",", n.missing);
            default: return n.cfg.containsKey(name) ? n.cfg.get(name) : n.data.containsKey(name) ? n.data.get(name)[0] : null;
        }
    }

    public synchronized List<String> getNodeIds() {
        return new ArrayList<>(nodes.keySet());
    }

    public synchronized void setFirmwareVersion(String version) {
        fwver = version;
    }

    public synchronized String getFirmwareVersion() {
        return fwver;
    }

    public synchronized int getResetCount() {
        return rstcnt;
    }

    /** While set, the box answers whitebox/upgrade with an error and keeps its firmware. */
    public synchronized void setRefuseUpgrade(boolean refuse) {
        refuseUpgrade = refuse;
    }

    public synchronized void setTimeZone(String zoneId) {
        timezone = zone(zoneId);
    }

    public synchronized String getTimeZone() {
        return timezone;
    }

    /** Delay of the box-side effects that take time: pairing, rebind, sysmod validity, upgrade reboot. */
    public synchronized void setEffectDelay(long ms) {
        effectDelayMs = ms;
    }

    /** How many of the last 5000 commands start with the given text (e.g. "devices", nid + "/opmode/"). */
    public synchronized int requestCount(String commandPrefix) {
        int c = 0;
        for (String r : requests) if (r.startsWith(commandPrefix)) c++;
        return c;
    }

    public static void main(String[] args) throws Exception {
        WhiteBoxStandIn box = args.length > 2 ? new WhiteBoxStandIn(args[1], args[2]) : new WhiteBoxStandIn();
        box.seedDefault().start(args.length > 0 ? Integer.parseInt(args[0]) : 5002, 0);
        System.out.println("serial=" + box.getSerial() + " key=" + box.getAssociationKey()
                + " https=127.0.0.1:" + box.getHttpsPort() + " udp=127.0.0.1:" + box.getUdpPort());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ commands

    /** Answers one command of an app ("devices", "whitebox/info", "<nid>/opmode/man", ...) with the JSON reply. */
    public synchronized String handle(String appId, int cid, String command) {
        long now = now();
        requests.addLast(command);
        if (requests.size() > 5000) requests.removeFirst();
        String head = "{\"appid\":" + q(appId) + ",\"cid\":" + cid;
        int qi = command.indexOf('?');
        String path = qi < 0 ? command : command.substring(0, qi);
        try {
            refresh(now);
            Map<String, String> p = params(qi < 0 ? null : command.substring(qi + 1));
            String r = box(appId, head, path, p, now);
            if (r == null) {
                String[] s = path.split("/", 3);
                Dev n = nodes.get(s[0]);
                if (n == null || s.length < 2) throw new IllegalArgumentException("unknown node or command");
                boolean imit = n.type.equals("tcnothermostat") && (s[1].equals("boostcmd") || s[1].equals("tpimng"));
                String allowed = n.thermo() ? THERMO : n.onOff() ? ONOFF : n.type.equals("energymeter") ? COMMON + "datalog " : COMMON;
                if (!imit && !allowed.contains(" " + s[1] + " ")) throw new IllegalArgumentException("unknown command");
                r = node(n, head, s[1], s.length > 2 ? s[2] : null, p, now);
            }
            return r;
        } catch (RuntimeException e) {
            return head + ",\"err\":true,\"errmsg\":" + q(String.valueOf(e.getMessage())) + "}";
        }
    }

    private String box(String appId, String head, String path, Map<String, String> p, long now) {
        String ack = head + ",\"err\":false}";
        switch (path) {
            case "devices":
                return devices(head);
            case "whitebox/info":
                return info(head, now);
            case "whitebox/deviceadd":
                inbind = true;
                later(() -> {
                    if (pairType != null) add(pairType, null, false);
                    pairType = null;
                    inbind = false;
                });
                return ack;
            case "whitebox/timezone":
                timezone = zone(req(p, "value"));
                return ack;
            case "whitebox/energyprice":
                energyPrice = Double.parseDouble(req(p, "value"));
                return ack;
            case "whitebox/upgrade":
                Matcher m = Pattern.compile("upgrade_WB_(\\d+)_(\\d+)_(\\d+)\\.zip").matcher(req(p, "file"));
                if (req(p, "httpsrv").isEmpty() || !m.matches()) throw new IllegalArgumentException("bad upgrade file");
                if (refuseUpgrade) throw new IllegalStateException("upgrade refused");
                later(() -> {
                    fwver = m.group(1) + "." + m.group(2) + "." + m.group(3);
                    rstcnt++;
                });
                return ack;
            case "app/useprox/true": case "app/useprox/false":
            case "app/prox/true": case "app/prox/false":
                boolean[] a = apps.computeIfAbsent(appId, k -> new boolean[]{true, false});
                a[path.startsWith("app/useprox") ? 0 : 1] = path.endsWith("true");
                refresh(now);
                return ack;
            default:
                if (path.startsWith("whitebox/") || path.startsWith("app/")) throw new IllegalArgumentException("unknown command");
                return null;
        }
    }

    private String node(Dev n, String head, String cmd, String arg, Map<String, String> p, long now) {
        switch (cmd) {
            case "leave":
                nodes.remove(n.nid);
                break;
            case "rebind":
                inbind = true;
                later(() -> {
                    n.missing.clear();
                    inbind = false;
                });
                break;
            case "lbl": n.lbl = req(p, "value"); break;
            case "icon": n.icon = req(p, "value"); break;
            case "parent":
                if (arg != null && !arg.isEmpty() && (arg.equals(n.nid) || !nodes.containsKey(arg))) throw new IllegalArgumentException("unknown parent");
                n.cfg.put("parent", arg == null ? "" : arg);
                break;
            case "opmode":
                if (!" off man cron ".contains(" " + arg + " ")) throw new IllegalArgumentException("bad opmode");
                n.opmode = arg;
                n.override = false;
                break;
            case "stptemp": put(n, "stptemp", fmt(Double.parseDouble(arg), 1)); break;
            case "onoff": put(n, "onoff", bit(arg)); break;
            case "locked": put(n, "locked", bit(arg)); break;
            case "hysthigh": case "hystlow": case "caloffset": put(n, cmd, fmt(Double.parseDouble(arg), 2)); break;
            case "tpimng":
                if (!Arrays.asList("0", "3", "6", "12").contains(arg)) throw new IllegalArgumentException("bad tpi mode");
                put(n, "tpimng", arg);
                break;
            case "sysmod":
                if (!"3".equals(arg) && !"4".equals(arg)) throw new IllegalArgumentException("bad sysmod");
                n.data.get("sysmod")[0] = arg;
                n.data.get("sysmod")[2] = "0";
                n.cfg.put("opsysmod", arg);
                n.override = false;
                later(() -> n.data.get("sysmod")[2] = "1");
                break;
            case "offstp": case "ecostp": case "confstp": case "conf1stp": case "conf2stp":
            case "offstpcool": case "ecostpcool": case "confstpcool":
                n.cfg.put(cmd, String.valueOf(Double.parseDouble(arg)));
                break;
            case "fbkconf": case "fbkconfcool":
                String c = cmd.endsWith("cool") ? "cool" : "";
                if (!("offstp" + c).equals(arg) && !("ecostp" + c).equals(arg)) throw new IllegalArgumentException("bad fallback");
                n.cfg.put(cmd, arg);
                break;
            case "boostcmd":
                n.boostStp = Double.parseDouble(req(p, "stp"));
                n.boostUntil = now + 60 * Long.parseLong(req(p, "time"));
                break;
            case "devicemode":
                n.override = Boolean.parseBoolean(req(p, "override"));
                if (n.override) {
                    n.ovKey = key(n.slot);
                    if (n.thermo()) n.ovStp = Double.parseDouble(req(p, "stptemp"));
                    else n.ovOnoff = Integer.parseInt(bit(req(p, "onoff")));
                }
                eval(n, now);
                return devices(head);
            case "cron":
                String[] week = n.cron[cooling(n) ? 1 : 0];
                if (!p.containsKey("day")) return cron(head, week);
                int d = Arrays.asList(DAYS).indexOf(p.get("day"));
                String v = req(p, "value");
                for (String line : v.split("\n"))
                    if (!line.isEmpty() && (slot(line) == null || n.thermo() == line.contains("this.onoff="))) throw new IllegalArgumentException("bad slot " + line);
                if (d < 0) throw new IllegalArgumentException("bad day");
                week[d] = v;
                break;
            case "datalog":
                return datalog(n, head, req(p, "day"));
            default:
                throw new IllegalArgumentException("unknown command");
        }
        eval(n, now);
        return head + ",\"err\":false}";
    }

    // ------------------------------------------------------------------ replies

    private String info(String head, long now) {
        StringBuilder list = new StringBuilder();
        for (Dev n : nodes.values())
            list.append(list.length() == 0 ? "" : ",").append(obj("nid", n.nid, "name", n.name, "online", n.online, "type", n.type, "signal", n.signal));
        return head + ",\"err\":false," + body(obj("sn", serial, "usersn", serial.replace("WB-", ""), "fwver", fwver,
                "gwfwver", "6.4.1", "gwchipid", "EFR32", "rstcnt", rstcnt, "utctime", now, "timezone", timezone, "location", location,
                "inrange", inRange(), "inbind", inbind, "energyprice", energyPrice, "devlist", new StringBuilder("[").append(list).append(']'))) + "}";
    }

    private String devices(String head) {
        StringBuilder b = new StringBuilder(head).append(",\"err\":false");
        for (String t : TYPES) {
            b.append(",\"").append(t).append("list\":[");
            boolean first = true;
            for (Dev n : nodes.values()) {
                if (!n.type.equals(t)) continue;
                b.append(first ? "" : ",").append(device(n));
                first = false;
            }
            b.append(']');
        }
        return b.append('}').toString();
    }

    private String device(Dev n) {
        StringBuilder data = new StringBuilder("["), cfg = new StringBuilder("["), miss = new StringBuilder("[");
        for (Map.Entry<String, String[]> e : n.data.entrySet())
            data.append(data.length() > 1 ? "," : "").append(obj("name", e.getKey(), "value", e.getValue()[0], "unit", e.getValue()[1], "validity", Integer.parseInt(e.getValue()[2])));
        for (Map.Entry<String, String> e : n.cfg.entrySet())
            cfg.append(cfg.length() > 1 ? "," : "").append(obj("name", e.getKey(), "value", e.getValue()));
        for (String m : n.missing) miss.append(miss.length() > 1 ? "," : "").append(q(m));
        String s = obj("nid", n.nid, "name", n.name, "online", n.online, "type", n.type, "signal", n.signal, "devfwver", n.devfwver,
                "lbl", n.lbl, "icon", n.icon, "devdata", data.append(']'), "devcfg", cfg.append(']'), "missingdata", miss.append(']'));
        if (n.logs())
            s = s.substring(0, s.length() - 1) + "," + body(obj("firstlog", n.log.isEmpty() ? 0 : n.log.firstKey(), "lastlog", n.log.isEmpty() ? 0 : n.log.lastKey())) + "}";
        if (n.thermo() || n.onOff())
            s = s.substring(0, s.length() - 1) + "," + body(obj("opmode", n.opmode, "override", n.override, "actcron",
                    new StringBuilder(obj("from", Integer.parseInt(n.slot[0]), "to", Integer.parseInt(n.slot[1]), "action", n.slot[3], "prox", Boolean.parseBoolean(n.slot[2]))))) + "}";
        return s;
    }

    private String cron(String head, String[] week) {
        StringBuilder b = new StringBuilder(head).append(",\"err\":false,\"cronlist\":[{\"cron\":[");
        for (int d = 0; d < 7; d++) {
            b.append(d > 0 ? "," : "").append("{\"day\":\"").append(DAYS[d]).append("\",\"slot\":[");
            boolean first = true;
            for (String line : week[d].split("\n")) {
                String[] f = slot(line);
                if (f == null) continue;
                b.append(first ? "" : ",").append(obj("from", Integer.parseInt(f[0]), "to", Integer.parseInt(f[1]), "prox", Boolean.parseBoolean(f[2]), "action", f[3]));
                first = false;
            }
            b.append("]}");
        }
        return b.append("]}]}").toString();
    }

    private String datalog(Dev n, String head, String day) {
        String[] r = day.split("-");
        long from = Long.parseLong(r[0]), to = r.length > 1 ? Long.parseLong(r[1]) : from - Math.floorMod(from, 86400) + 86399;
        if (r.length == 1) from -= Math.floorMod(from, 86400);
        String fmt = n.thermo() ? "utc online localtemp stptemp thermact sysmod" : n.type.equals("energymeter") ? "utc online actenergy" : "utc online actenergy onoff";
        StringBuilder f = new StringBuilder("[");
        for (String name : fmt.split(" ")) f.append(f.length() > 1 ? "," : "").append(obj("name", name));
        return head + ",\"err\":false,\"datalog\":{\"format\":" + f + "],\"sample\":["
                + String.join(",", n.log.subMap(from, true, Math.max(from, to), true).values()) + "]}}";
    }

    // ------------------------------------------------------------------ state over time

    private Dev add(String type, String label, boolean history) {
        if (!Arrays.asList(TYPES).contains(type)) throw new IllegalArgumentException("unknown type " + type);
        Dev n = new Dev(String.format("000D6F%010X1", 0x40DA000L + Math.abs(serial.hashCode() % 0x10000) * 0x100 + (++seq)), type);
        n.name = type + "-" + n.nid.substring(12);
        n.lbl = label == null ? "" : label;
        n.signal = -50 - (seq * 7) % 30;
        n.cfg.put("parent", "");
        String week = "0;390;false;this.stptemp=ecostp\n390;510;false;this.stptemp=confstp\n510;1020;false;this.stptemp=ecostp\n"
                + "1020;1380;false;this.stptemp=confstp\n1380;1440;false;this.stptemp=ecostp\n";
        String weekend = "0;480;false;this.stptemp=ecostp\n480;1380;false;this.stptemp=confstp\n1380;1440;false;this.stptemp=ecostp\n";
        for (int d = 0; d < 7; d++) {
            n.cron[0][d] = n.thermo() ? (d == 0 || d == 6 ? weekend : week)
                    : "0;360;false;this.onoff=0\n360;480;false;this.onoff=1\n480;1080;false;this.onoff=0\n1080;1380;false;this.onoff=1\n1380;1440;false;this.onoff=0\n";
            n.cron[1][d] = n.thermo() ? "0;600;false;this.sysmod=0\n600;1320;false;this.stptemp=confstp\n1320;1440;false;this.sysmod=0\n" : "";
        }
        n.opmode = n.thermo() || history ? "cron" : "man"; // a newly paired plug or relay starts in manual, off
        if (n.thermo()) {
            data(n, "localtemp", "20.5", "C", "stptemp", "21.0", "C", "thermact", "0", "", "sysmod", "4", "", "locked", "0", "",
                    "hysthigh", "0.30", "C", "hystlow", "0.30", "C", "caloffset", "0.00", "C", "vbat", "3.0", "V");
            if (type.equals("tcnothermostat")) data(n, "boosten", "0", "", "tpimng", "0", "");
            String[] c = {"opsysmod", "4", "offstp", "7.0", "ecostp", "17.0", "confstp", "21.0", "conf1stp", "20.0", "conf2stp", "19.0",
                    "fbkconf", "offstp", "offstpcool", "30.0", "ecostpcool", "27.0", "confstpcool", "24.0", "fbkconfcool", "offstpcool"};
            for (int i = 0; i < c.length; i += 2) n.cfg.put(c[i], c[i + 1]);
        } else if (n.onOff()) {
            n.icon = type.equals("smartplug") ? "smartplug" : "remoterelay";
            data(n, "onoff", "0", "");
            if (type.equals("smartplug")) data(n, "actenergy", "0", "Wh", "actpower", "60", "W");
        } else if (type.equals("energymeter")) {
            n.icon = "smart_meter";
            data(n, "actenergy", "120000", "Wh", "actpower", "350", "W");
        } else {
            n.icon = type.equals("rangeext") ? "range_extender" : "unknown_device";
        }
        long now = now();
        n.created = now;
        n.clock = history ? now - WEEK - Math.floorMod(now, SAMPLE) : now - Math.floorMod(now, SAMPLE);
        n.lastEval = n.clock;
        nodes.put(n.nid, n);
        refresh(now);
        return n;
    }

    /** Brings every node to time now: one history sample per 15 minutes, then the current state. */
    private void refresh(long now) {
        for (Dev n : nodes.values()) {
            while (n.logs() && n.clock + SAMPLE <= now) {
                n.clock += SAMPLE;
                n.log.put(n.clock, eval(n, n.clock));
            }
            eval(n, now);
        }
    }

    /** Sets the node's state for time t from its mode, chrono, override and boost; returns the sample for t. */
    private String eval(Dev n, long t) {
        boolean hist = t < n.created;
        if (t > n.lastEval && (n.data.containsKey("actenergy"))) {
            double e = Long.parseLong(n.data.get("actenergy")[0]) + n.frac + n.power * (t - n.lastEval) / 3600.0;
            n.data.get("actenergy")[0] = String.valueOf((long) e);
            n.frac = e - (long) e;
        }
        n.lastEval = Math.max(n.lastEval, t);
        if (!n.thermo() && !n.onOff()) {
            n.power = n.data.containsKey("actpower") ? Double.parseDouble(n.data.get("actpower")[0]) * (hist ? 0.7 + 0.3 * wave(t) : 1) : 0;
            return n.type.equals("energymeter") ? "[" + t + "," + (n.online ? 1 : 0) + "," + n.data.get("actenergy")[0] + "]" : null;
        }
        ZonedDateTime z = Instant.ofEpochSecond(t).atZone(zoneId());
        int day = z.getDayOfWeek().getValue() % 7;
        n.slot = slotAt(n, day, z.getHour() * 60 + z.getMinute());
        if (n.override && key(n.slot) != n.ovKey) n.override = false;
        String action = n.slot[3];
        if (Boolean.parseBoolean(n.slot[2]) && inRange() <= 0)
            action = n.onOff() ? "this.onoff=0" : cooling(n) ? ("ecostpcool".equals(n.cfg.get("fbkconfcool")) ? "this.stptemp=ecostp" : "this.sysmod=0")
                    : "this.stptemp=" + n.cfg.get("fbkconf");
        boolean cron = n.opmode.equals("cron");
        if (n.onOff()) {
            if (cron) put(n, "onoff", n.override ? String.valueOf(n.ovOnoff) : action.endsWith("=1") || action.endsWith("=3") ? "1" : "0");
            if (n.opmode.equals("off")) put(n, "onoff", "0");
            boolean on = n.data.get("onoff")[0].equals("1");
            n.power = on && n.data.containsKey("actpower") ? Double.parseDouble(n.data.get("actpower")[0]) : 0;
            return "[" + t + "," + (n.online ? 1 : 0) + "," + (n.data.containsKey("actenergy") ? n.data.get("actenergy")[0] : "0") + "," + (on ? 1 : 0) + "]";
        }
        boolean cool = cooling(n), coolOff = cool && cron && !n.override && action.startsWith("this.sysmod=");
        if (n.boostUntil > t) put(n, "stptemp", fmt(n.boostStp, 1));
        else if (cron) put(n, "stptemp", fmt(n.override ? n.ovStp : setpoint(n, action, cool), 1));
        if (n.data.containsKey("boosten")) put(n, "boosten", n.boostUntil > t ? "1" : "0");
        double stp = Double.parseDouble(n.data.get("stptemp")[0]), lt = Double.parseDouble(n.data.get("localtemp")[0]);
        if (hist) lt = Math.round((stp + (cool ? 0.3 : -0.3) + 0.6 * wave(t)) * 10) / 10.0;
        boolean act = !n.opmode.equals("off") && !coolOff && (cool ? lt > stp : lt < stp);
        put(n, "thermact", act ? "1" : "0");
        return "[" + t + "," + (n.online ? 1 : 0) + "," + lt + "," + stp + "," + (act ? 1 : 0) + "," + n.data.get("sysmod")[0] + "]";
    }

    /** The chrono slot holding minute min of day, or the gap around it with the default action. */
    private String[] slotAt(Dev n, int day, int min) {
        int from = 0, to = 1440;
        for (String line : n.cron[cooling(n) ? 1 : 0][day].split("\n")) {
            String[] f = slot(line);
            if (f == null) continue;
            int a = Integer.parseInt(f[0]), b = Integer.parseInt(f[1]);
            if (b % 60 == 59) b++;
            if (a <= min && min < b) return f;
            if (b <= min) from = Math.max(from, b);
            if (a > min) to = Math.min(to, a);
        }
        return new String[]{String.valueOf(from), String.valueOf(to), "false",
                n.onOff() ? "this.onoff=0" : cooling(n) ? "this.sysmod=0" : "this.stptemp=offstp"};
    }

    private double setpoint(Dev n, String action, boolean cool) {
        if (action.startsWith("this.sysmod=")) return Double.parseDouble(n.cfg.get("offstpcool"));
        String v = action.replace("this.stptemp=", "");
        if (cool && v.matches("(off|eco|conf\\d?)stp")) v = v.startsWith("conf") ? "confstpcool" : v + "cool";
        return Double.parseDouble(n.cfg.containsKey(v) ? n.cfg.get(v) : v);
    }

    private static String[] slot(String line) {
        String[] f = line.trim().split(";");
        if (f.length != 4 || !f[0].matches("\\d+") || !f[1].matches("\\d+") || !f[2].matches("true|false")
                || !f[3].matches("this\\.(stptemp=((off|eco|conf[12]?)stp|\\d+(\\.\\d+)?)|sysmod=0|onoff=[0-3])")) return null;
        return f;
    }

    private static long key(String[] slot) {
        return slot == null ? -1 : Long.parseLong(slot[0]) * 10000 + Long.parseLong(slot[1]);
    }

    private boolean cooling(Dev n) {
        return n.thermo() && "3".equals(n.data.get("sysmod")[0]);
    }

    private int inRange() {
        int c = 0;
        for (boolean[] a : apps.values()) if (a[0] && a[1]) c++;
        return c;
    }

    private static double wave(long t) {
        return Math.sin(2 * Math.PI * Math.floorMod(t, 86400) / 86400.0);
    }

    // ------------------------------------------------------------------ helpers

    private void later(Runnable r) {
        if (timer == null) timer = Executors.newSingleThreadScheduledExecutor(t -> daemon(t, "whitebox-standin-timer"));
        timer.schedule(() -> {
            synchronized (this) {
                r.run();
                refresh(now());
            }
        }, effectDelayMs, TimeUnit.MILLISECONDS);
    }

    private Dev node(String nid) {
        Dev n = nodes.get(nid);
        if (n == null) throw new IllegalArgumentException("unknown node " + nid);
        return n;
    }

    private static void data(Dev n, String... v) {
        for (int i = 0; i < v.length; i += 3) n.data.put(v[i], new String[]{v[i + 1], v[i + 2], "1"});
    }

    private static void put(Dev n, String name, String value) {
        if (!n.data.containsKey(name)) throw new IllegalArgumentException("no " + name + " on this node");
        n.data.get(name)[0] = value;
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    private ZoneId zoneId() {
        return TimeZone.getTimeZone(timezone).toZoneId();
    }

    private static String zone(String id) {
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(id)) throw new IllegalArgumentException("unknown time zone " + id);
        return id;
    }

    private static String bit(String v) {
        if (!"0".equals(v) && !"1".equals(v)) throw new IllegalArgumentException("expected 0 or 1");
        return v;
    }

    private static String fmt(double v, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    private static String req(Map<String, String> p, String k) {
        if (!p.containsKey(k)) throw new IllegalArgumentException("missing " + k);
        return p.get(k);
    }

    /** Query parameters split on & or ;. A query with no '=' is one URL-encoded block (the upgrade command). */
    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        if (!query.contains("=")) query = decode(query);
        for (String kv : query.split("[&;]")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(kv.substring(0, e), decode(kv.substring(e + 1)));
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON object from key/value pairs: a String value is quoted, a null one left out, any other (number, boolean, StringBuilder of JSON) written as is. */
    private static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                b.append(b.length() > 1 ? "," : "").append(q((String) kv[i])).append(':').append(kv[i + 1] instanceof String ? q((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
        return b.append('}').toString();
    }

    private static String body(String obj) {
        return obj.substring(1, obj.length() - 1);
    }

    private static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private String tell() {
        return "Tell " + serial + "," + getLocalUrl() + "," + associationKey + "\n";
    }

    private void discovery() {
        byte[] buf = new byte[1000];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String m = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII).trim();
                for (WhiteBoxStandIn box : m.startsWith("Whois ") ? NETWORK : Arrays.asList(this)) {
                    if (m.equals("Whoisthere") || m.equals("Whois " + box.serial) || m.equals("Haltanon")) {
                        byte[] r = box.tell().getBytes(StandardCharsets.US_ASCII);
                        udp.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
                    }
                }
            } catch (Exception e) {
                // closed by stop(), or a bad datagram: keep serving while open
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** A self-signed certificate made once per process with the JDK's keytool. */
    private static synchronized SSLContext ssl() throws Exception {
        if (sslContext == null) {
            File ks = File.createTempFile("whitebox-standin", ".p12");
            ks.delete();
            ks.deleteOnExit();
            File kt = new File(System.getProperty("java.home"), "bin/keytool");
            Process p = new ProcessBuilder(kt.exists() ? kt.getPath() : "keytool", "-genkeypair", "-alias", "whitebox", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=WhiteBox", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).redirectOutput(new File(ks.getPath() + ".log")).start();
            new File(ks.getPath() + ".log").deleteOnExit();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "standin".toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            sslContext = c;
        }
        return sslContext;
    }
}
