/*
 * STAND-IN for the app's backend (tests and local runs only; not the real service), written from
 * the app's own calls and its models' JSON names. JDK HttpServer on 127.0.0.1, state in memory;
 * servers, plans, vouchers, news, FAQ, USDT settings, referral terms, group limits and the latest
 * app version come from stubs/backend-data.json. Orders and receipts stay unpaid/pending: only the
 * test-only route POST /test-only/mark_order_paid (or markOrderPaid) pays one, and only a paid
 * order makes an account premium, for the plan's days.
 * Java: StandInBackend b = StandInBackend.start(0, Paths.get("stubs/backend-data.json")); b.port();
 * b.baseUrl() (the value for DomainManager's cached domain); b.stop(). CLI: main([port] [dataFile]).
 */
package com.taldelio.stubs.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * All routing runs inside synchronized (this), the same lock the public hooks setServerPort and
 * markOrderPaid take, so the in-memory maps need no other guard. A handler answers by returning a
 * map (sent as JSON) or a String (sent as HTML), or by throwing Reply. Nothing survives stop(),
 * and setServerPort edits only the copy of the data file read at start.
 */
public final class StandInBackend {
    public static final String BASE = "/huaxialinkadmin/admin/";

    /** A log file received by upload/. */
    public record Upload(String field, String fileName, String contentType, byte[] content, Instant receivedAt) {}

    static final class Device { String id, name; Instant lastUsed; }
    static final class Reward { String user, duration, orderId; double amount; Instant created, release; }
    static final class Account {
        String id, username, email, salt, hash, referralCode, lastIp, lastCheckin, usageDay, usageMonth, paidPlanId;
        Instant created, lastLogin, premiumUntil, trialUntil, grantExpires;
        int paidMaxDevices, grantSeconds, dailyUsed, sessionsToday;
        long monthlyHigh, bandwidth;
        double balanceSpent;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Set<String> usedVouchers = new HashSet<>();
        final List<Map<String, Object>> voucherHistory = new ArrayList<>();
        final List<Reward> rewards = new ArrayList<>();
    }
    static final class Session { String userId, deviceId; }
    static final class Order {
        String id, kind, userId, planId, status = "pending", voucherCode, referralCode, method, notes, reference, linked;
        double amount, finalAmount, discount, balanceUsed; Instant created, paidAt;
    }
    static final class Conn { String id, userId, serverId; Instant started; }

    /**
     * Made without message, cause or stack trace, because it only carries a status and body out of
     * a handler. handle() also accepts one that is returned rather than thrown, which is how
     * register answers 201.
     */
    private static final class Reply extends Exception {
        final int status; final Object body;
        Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private volatile Clock clock = Clock.systemDefaultZone();
    private int nextUserId = 1001, nextSeq = 1;
    private final Map<String, Account> byEmail = new HashMap<>(), byId = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> trialDevices = new HashMap<>();   // device hash -> first email
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Conn> conns = new LinkedHashMap<>();
    private final Map<String, Set<String>> newsReads = new HashMap<>();
    private final Map<String, Integer> voucherUses = new HashMap<>();
    /**
     * Synchronized on its own because uploads() may be called from a test thread that does not
     * hold the backend's lock.
     */
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

    private StandInBackend(int port, JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StandInBackend start(int port, Path dataFile) throws IOException {
        return new StandInBackend(port, JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
    }
    public int port() { return http.getAddress().getPort(); }
    /** The value for DomainManager's cached domain: http://127.0.0.1:PORT (no trailing slash). */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    /** Tests may move "today" (daily check-in, usage days, premium expiry). */
    public void setClock(Clock c) { clock = c; }
    public List<Upload> uploads() { synchronized (uploads) { return new ArrayList<>(uploads); } }
    /** Points one data server at another loopback port (e.g. where a test's proxy core listens). */
    public synchronized void setServerPort(String serverId, int port) {
        JsonObject s = find("servers", "id", serverId);
        if (s == null) throw new IllegalArgumentException("No server " + serverId);
        s.addProperty("port", String.valueOf(port));
        if (s.has("hysteria2_port")) s.addProperty("hysteria2_port", port);
    }
    /** Test-only: marks an order (out_trade_no, payment intent id or receipt id) paid. */
    public synchronized boolean markOrderPaid(String orderId, String planId) {
        try { doMarkPaid(orderId, planId); return true; } catch (Reply r) { return false; }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/backend-data.json");
        StandInBackend b = start(port, file);
        System.out.println("Stand-in backend listening on " + b.baseUrl() + BASE + " (data " + file + ")");
        Thread.currentThread().join();
    }


    private final class Req {
        final HttpExchange ex; final String method, path; final Map<String, String> query; final byte[] body;
        JsonObject json;
        Req(HttpExchange ex, String path, byte[] body) {
            this.ex = ex; this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT); this.path = path; this.body = body;
            this.query = form(ex.getRequestURI().getRawQuery());
        }
        String header(String n) { return ex.getRequestHeaders().getFirst(n); }
        JsonObject json() throws Reply {
            if (json == null) {
                try {
                    String s = new String(body, UTF_8).trim();
                    json = s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
                } catch (RuntimeException e) { throw err(400, "Body is not a JSON object"); }
            }
            return json;
        }
        String str(String k) throws Reply { JsonElement e = json().get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
        double num(String k) throws Reply {
            // A missing, null or empty field reads as 0, so callers that need a positive amount
            // check for it themselves.
            try { String s = str(k); return s == null || s.isEmpty() ? 0 : Double.parseDouble(s); }
            catch (NumberFormatException e) { throw err(400, k + " is not a number"); }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status; Object out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String raw = ex.getRequestURI().getPath();
            String path;
            // A request for BASE followed by api/login routes as api/login. Anything outside BASE,
            // the two root paths and test-only/ gets 404.
            if (raw.startsWith(BASE)) path = raw.substring(BASE.length());
            // The app's fixed-host URLs (update check, log upload) put these two at the root.
            else if (raw.equals("/api/app-update/check.php") || raw.equals("/upload/") || raw.equals("/upload")) path = raw.substring(1);
            else if (raw.startsWith("/test-only/")) path = raw.substring(1);
            else throw err(404, "Not found: " + raw);
            synchronized (this) { out = route(new Req(ex, path, body)); }
            status = 200;
            if (out instanceof Reply) { status = ((Reply) out).status; out = ((Reply) out).body; }
        } catch (Reply r) { status = r.status; out = r.body; }
        catch (Exception e) { status = 500; out = m("success", false, "message", "Internal error: " + e); }
        byte[] bytes = (out instanceof String ? (String) out : gson.toJson(out)).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private Object route(Req q) throws Exception {
        String p = q.path, key = q.method + " " + p;
        // Checked before the switch because the user id is part of the path; servers() refuses any
        // id but the token's own.
        if (p.startsWith("user_group_api/get_available_servers/") && q.method.equals("GET"))
            return servers(auth(q), p.substring("user_group_api/get_available_servers/".length()));
        switch (key) {
            case "POST api/register": return register(q);
            case "POST api/login": return login(q);
            case "GET api/device/check-trial-usage": return trialUsage(q);
            case "GET user_api/device_fraud_check": return fraudCheck(q);
            case "GET user_api/device_limit": return deviceLimit(auth(q), q.query.get("device_id"));
            case "GET api/user/profile": return profile(q);
            case "GET api/user/subscription": return subscription(auth(q));
            case "POST api/user/password/change": return changePassword(auth(q), q);
            case "GET api/user/devices": return devices(q);
            case "POST api/user/devices/remove": return removeDevice(auth(q), q);
            case "POST api/user/checkin": return checkin(auth(q), q);
            case "GET api/user_groups/check": return groupCheck(auth(q));
            case "GET user_groups_api/get_available_nodes": { Account a = auth(q); return servers(a, a.id); }
            case "POST user_groups_api/update_premium_time": return updatePremiumTime(auth(q), q);
            case "GET user_groups_api/get_premium_time": { Account a = auth(q); roll(a);
                return ok("premium_time_remaining", a.grantSeconds); }
            case "GET user_groups_api/get_usage_stats": return usageStats(auth(q));
            case "POST user_group_api/update_usage": return updateUsage(auth(q), q);
            case "POST api/connection/connect": return connect(q);
            case "POST api/connection/disconnect": return disconnect(auth(q), q);
            case "POST api/connection/heartbeat": return heartbeat(auth(q), q);
            case "GET api/subscription/plans": return ok("data", data.getAsJsonArray("plans"));
            case "GET voucher_api/available": return availableVouchers(auth(q));
            case "POST voucher_api/validate": return validateVoucher(auth(q), q);
            case "POST voucher_api/apply": return applyVoucher(auth(q), q);
            case "GET voucher_api/history": { Account a = auth(q);
                return ok("total", a.voucherHistory.size(), "limit", 100, "offset", 0, "data", a.voucherHistory); }
            case "GET referral_api/info": return referralInfo(auth(q));
            case "GET payment_api/history": return paymentHistory(auth(q));
            case "POST payment_api/create_payment_intent": return createIntent(auth(q), q);
            case "POST payment_api/submit_receipt": return submitReceipt(auth(q), q);
            case "GET payment_api/get_usdt_settings": return ok("data", data.getAsJsonObject("usdt"));
            case "POST dalipay_api/create_order": return createDalipay(auth(q), q);
            case "POST dalipay_api/query_order": return queryDalipay(auth(q), q);
            case "GET dalipay_api/pay": return payPage(q);
            case "GET api/news": return news(q);
            case "POST news_read.php": return newsRead(q);
            case "GET faq_api/list": return faq(q);
            case "POST upload/": case "POST upload": return upload(q);
            case "GET api/app-update/check.php": case "POST api/app-update/check.php": return updateCheck(q);
            case "POST test-only/mark_order_paid": {
                doMarkPaid(q.str("order_id"), q.str("plan_id"));
                return res("Order marked paid (test-only route)", "order", orderJson(orders.get(findOrderKey(q.str("order_id")))));
            }
            case "GET test-only/uploads": {
                List<Object> l = new ArrayList<>();
                int i = 0;
                for (Upload u : uploads()) l.add(m("index", i++, "file_name", u.fileName(), "size", u.content().length, "content", new String(u.content(), UTF_8)));
                return m("success", true, "data", l);
            }
            default: throw err(404, "No route for " + key);
        }
    }


    private static Map<String, Object> ok(Object... kv) { return res("OK", kv); }
    private static Map<String, Object> res(String msg, Object... kv) { Map<String, Object> r = m("success", true, "message", msg); r.putAll(m(kv)); return r; }
    private static String t(Instant i) { return i == null ? null : i.toString(); }
    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    private static Reply err(int status, String msg) { return new Reply(status, m("success", false, "message", msg)); }
    /**
     * Both sides are URL-decoded. A key with no = maps to an empty string, and a repeated key
     * keeps its last value, so a=1&b&a=3 gives {a=3, b=}.
     */
    private static Map<String, String> form(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw == null || raw.isEmpty()) return r;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            r.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return r;
    }
    private Instant now() { return clock.instant(); }
    private String today() { return LocalDate.now(clock).toString(); }
    private String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }
    private static String sha256(String salt, String pw) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + pw).getBytes(UTF_8)));
    }
    /**
     * Rounds to cents: 9.996 becomes 999.6, rounds to 1000 and comes back as 10.0.
     */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }
    private JsonObject groupCfg(String g) { return data.getAsJsonObject("groups").getAsJsonObject(g); }
    private int dataInt(String k, int def) { return data.has(k) ? data.get(k).getAsInt() : def; }
    private static String s(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
    private static double d(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); }

    private List<JsonObject> list(String k) { List<JsonObject> l = new ArrayList<>(); for (JsonElement e : data.getAsJsonArray(k)) l.add(e.getAsJsonObject()); return l; }
    private JsonObject find(String k, String field, String v) { for (JsonObject o : list(k)) if (v != null && v.equalsIgnoreCase(s(o, field))) return o; return null; }
    private JsonObject plan(String id) { return find("plans", "id", id); }

    /** Reads Authorization or X-Authorization ("Bearer t" or "t"); 401 unless the token is live. */
    private Account auth(Req q) throws Reply {
        Session s = session(q);
        Account a = s == null ? null : byId.get(s.userId);
        if (a == null) throw err(401, "Missing, invalid or expired token");
        Device dv = a.devices.get(s.deviceId);
        if (dv != null) dv.lastUsed = now();
        return a;
    }
    private Session session(Req q) {
        String h = q.header("Authorization"); if (h == null) h = q.header("X-Authorization");
        return h == null ? null : sessions.get(h.trim().replaceFirst("(?i)^bearer\\s+", ""));
    }

    /**
     * Only premiumUntil decides the group. trialUntil is reported by groupCheck and checkin but
     * never makes an account premium here.
     */
    private boolean premium(Account a) { return a.premiumUntil != null && a.premiumUntil.isAfter(now()); }
    private String group(Account a) { return premium(a) ? "premium" : "free"; }
    /**
     * A paid plan's device limit counts only while premium and only if positive; otherwise the
     * group's max_devices from the data file applies.
     */
    private int maxDevices(Account a) { return premium(a) && a.paidMaxDevices > 0 ? a.paidMaxDevices : groupCfg(group(a)).get("max_devices").getAsInt(); }
    private String planType(Account a) { return premium(a) ? "premium" : "basic"; }

    /** Day and month roll-overs, and expiry of check-in time. */
    private void roll(Account a) {
        String day = today();
        if (!day.equals(a.usageDay)) { a.usageDay = day; a.dailyUsed = 0; a.sessionsToday = 0; }
        if (!day.substring(0, 7).equals(a.usageMonth)) { a.usageMonth = day.substring(0, 7); a.monthlyHigh = 0; }
        if (a.grantExpires != null && !a.grantExpires.isAfter(now())) { a.grantSeconds = 0; a.grantExpires = null; }
    }
    private int dailyLimit(Account a) { return groupCfg(group(a)).get("daily_time_limit_seconds").getAsInt(); }
    private long monthlyLimit(Account a) { return groupCfg(group(a)).get("monthly_high_speed_limit_bytes").getAsLong(); }
    private int dailyLeft(Account a) { return Math.max(0, dailyLimit(a) - a.dailyUsed); }
    private boolean throttled(Account a) { return a.monthlyHigh >= monthlyLimit(a); }

    private Map<String, Object> userJson(Account a) {
        roll(a);
        JsonObject g = groupCfg(group(a));
        return m("id", a.id, "username", a.username, "name", a.username, "email", a.email, "status", "active",
                "plan", planType(a), "subscription_type", planType(a), "is_premium", premium(a),
                "expires_at", premium(a) ? a.premiumUntil.toString() : null, "bandwidth_used", a.bandwidth,
                "last_login", t(a.lastLogin), "last_ip", a.lastIp, "created_at", a.created.toString(),
                "max_devices", maxDevices(a), "connections_count", activeConns(a), "user_group", group(a),
                "normal_speed_kbps", g.get("normal_speed_kbps").getAsInt(), "throttled_speed_kbps", g.get("throttled_speed_kbps").getAsInt(),
                "speed_throttled", throttled(a), "monthly_data_used", a.monthlyHigh, "monthly_data_limit", monthlyLimit(a),
                "speed_limit", g.get("speed_limit").getAsInt());
    }
    private int activeConns(Account a) { int n = 0; for (Conn c : conns.values()) if (c.userId.equals(a.id)) n++; return n; }

    /** Binds a device to the account, refusing a new one past the limit. */
    private void bindDevice(Account a, JsonObject b) throws Reply {
        String hash = s(b, "device_hash");
        if (hash == null || hash.isEmpty()) hash = "unknown-device";
        Device dv = a.devices.get(hash);
        if (dv == null) {
            if (a.devices.size() >= maxDevices(a))
                throw err(403, "Device limit reached (" + a.devices.size() + "/" + maxDevices(a) + "). Remove a device in your profile first.");
            dv = new Device(); dv.id = hash; a.devices.put(hash, dv);
        }
        dv.name = s(b, "device_name") != null ? s(b, "device_name") : "Unknown Device";
        dv.lastUsed = now();
    }
    private String newToken(Account a, String deviceHash) {
        String t = hex(24);
        Session s = new Session(); s.userId = a.id; s.deviceId = deviceHash == null || deviceHash.isEmpty() ? "unknown-device" : deviceHash;
        sessions.put(t, s);
        return t;
    }


    private Object register(Req q) throws Exception {
        JsonObject b = q.json();
        String email = s(b, "email"), pw = s(b, "password"), confirm = s(b, "confirm_password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(400, "A valid email is required");
        email = email.trim().toLowerCase(Locale.ROOT);
        if (pw == null || pw.length() < 5) throw err(400, "Password must be at least 5 characters");
        if (confirm != null && !confirm.equals(pw)) throw err(400, "Passwords do not match");
        if (byEmail.containsKey(email)) throw err(409, "Email already registered");
        Account a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.email = email;
        a.username = s(b, "username") != null ? s(b, "username") : email;
        a.salt = hex(16); a.hash = sha256(a.salt, pw);
        a.created = now(); a.lastLogin = now(); a.lastIp = q.ex.getRemoteAddress().getAddress().getHostAddress();
        a.referralCode = "R" + a.id + hex(2).toUpperCase(Locale.ROOT);
        String hash = s(b, "device_hash");
        // A device's first account gets the trial; later accounts from that device get none.
        if (hash != null && !hash.isEmpty() && !trialDevices.containsKey(hash)) {
            trialDevices.put(hash, email);
            a.trialUntil = now().plus(Duration.ofDays(dataInt("trial_days", 3)));
        }
        bindDevice(a, b);
        byEmail.put(email, a); byId.put(a.id, a);
        return new Reply(201, res("Registration successful", "token", newToken(a, hash), "user", userJson(a)));
    }

    private Object login(Req q) throws Exception {
        JsonObject b = q.json();
        String email = s(b, "email"), pw = s(b, "password");
        Account a = email == null ? null : byEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (a == null || pw == null || !sha256(a.salt, pw).equals(a.hash)) throw err(401, "Invalid email or password");
        bindDevice(a, b);
        a.lastLogin = now(); a.lastIp = q.ex.getRemoteAddress().getAddress().getHostAddress();
        return res("Login successful", "token", newToken(a, s(b, "device_hash")), "user", userJson(a));
    }

    private Object trialUsage(Req q) throws Reply {
        String hash = q.query.get("device_hash");
        if (hash == null || hash.isEmpty()) throw err(400, "device_hash is required");
        boolean used = trialDevices.containsKey(hash);
        return m("success", true, "trial_used", used, "device_hash", hash,
                "message", used ? "This device has already used the free trial" : "Trial available");
    }

    private Object fraudCheck(Req q) throws Reply {
        String hash = q.query.get("device_id"), first = hash == null ? null : trialDevices.get(hash);
        if (hash == null) throw err(400, "device_id is required");
        int n = 0; for (Account x : byId.values()) if (x.devices.containsKey(hash)) n++;
        Map<String, Object> r = m("success", true, "is_fraud_device", n > 1, "fraud_reason", n > 1 ? "Device used by " + n + " accounts" : null,
                "device_id", hash, "first_email", first, "trial_used", first != null, "can_connect", n <= 1);
        return ok("data", r);
    }

    private List<Map<String, Object>> deviceList(Account a, String current) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Device dv : a.devices.values())
            l.add(m("device_id", dv.id, "device_name", dv.name, "email", a.email,
                    "last_used_at", t(dv.lastUsed), "is_current", dv.id.equals(current)));
        return l;
    }

    private Object deviceLimit(Account a, String deviceId) {
        boolean known = deviceId != null && a.devices.containsKey(deviceId);
        return ok("device_id", deviceId, "current_devices", a.devices.size(), "max_devices", maxDevices(a),
                "can_connect", known || a.devices.size() < maxDevices(a), "connected_devices", deviceList(a, deviceId));
    }

    private Object devices(Req q) throws Reply {
        Account a = auth(q);
        return ok("data", deviceList(a, session(q).deviceId));
    }

    private Object removeDevice(Account a, Req q) throws Reply {
        String id = q.str("device_id");
        if (id == null || a.devices.remove(id) == null) throw err(404, "Device not found");
        sessions.values().removeIf(s -> s.userId.equals(a.id) && s.deviceId.equals(id)); // signs that device out
        return res("Device removed");
    }

    private Object changePassword(Account a, Req q) throws Exception {
        String cur = q.str("current_password"), nw = q.str("new_password"), conf = q.str("confirm_password");
        if (cur == null || !sha256(a.salt, cur).equals(a.hash)) throw err(400, "Current password is incorrect");
        if (nw == null || nw.length() < 5) throw err(400, "New password must be at least 5 characters");
        if (conf != null && !conf.equals(nw)) throw err(400, "Passwords do not match");
        a.salt = hex(16); a.hash = sha256(a.salt, nw);
        return res("Password changed");
    }

    private Object profile(Req q) throws Reply {
        Account a = auth(q);
        Map<String, Object> u = userJson(a);
        return ok("data", m("username", a.username, "email", a.email, "plan", u.get("plan"),
                "expires_at", u.get("expires_at"), "subscription_type", u.get("subscription_type"), "connections_count", u.get("connections_count"),
                "bandwidth_used", a.bandwidth, "profileImageUrl", null, "currentDeviceId", session(q).deviceId, "user_group", group(a),
                "max_devices", maxDevices(a), "referral_code", a.referralCode));
    }

    private Object subscription(Account a) {
        boolean p = premium(a);
        JsonObject plan = a.paidPlanId == null ? null : plan(a.paidPlanId);
        return ok("data", m("status", p ? "active" : (a.premiumUntil != null ? "expired" : "free"),
                "plan", p && plan != null ? s(plan, "type") : "basic", "expiryDate", p ? a.premiumUntil.toEpochMilli() : 0L,
                "isActive", p, "is_premium", p));
    }


    private Object groupCheck(Account a) {
        roll(a);
        JsonObject g = groupCfg(group(a));
        // Counts whole days left plus the day already started: 2.5 days left gives 2 + 1 = 3, and
        // a lapsed trial gives 0.
        long trialLeft = a.trialUntil == null ? 0 : Math.max(0, Duration.between(now(), a.trialUntil).toDays() + (a.trialUntil.isAfter(now()) ? 1 : 0));
        return ok("user_group", group(a), "can_select_nodes", g.get("can_select_nodes").getAsBoolean(),
                "proxy_mode", s(g, "proxy_mode"), "premium_time_remaining", a.grantSeconds, "trial_days_remaining", trialLeft,
                "trial_expiry_date", a.trialUntil == null ? null : LocalDate.ofInstant(a.trialUntil, clock.getZone()).toString(),
                "trial_expired", trialExpired(a),
                "last_checkin_date", a.lastCheckin == null ? "" : a.lastCheckin, "needs_checkin", !today().equals(a.lastCheckin),
                "daily_time_limit", dailyLimit(a), "daily_time_used", a.dailyUsed, "daily_time_remaining", dailyLeft(a),
                "monthly_high_speed_limit", monthlyLimit(a), "monthly_high_speed_used", a.monthlyHigh, "speed_throttled", throttled(a),
                "max_devices", maxDevices(a));
    }

    private Object checkin(Account a, Req q) throws Reply {
        roll(a);
        String userId = q.str("user_id");
        if (userId != null && !userId.equals(a.id)) throw err(403, "user_id does not match the token");
        // A second check-in on the same day grants nothing and answers success false. The first
        // check-in replaces grantSeconds rather than adding to it.
        boolean again = today().equals(a.lastCheckin);
        int grant = again ? 0 : dataInt("checkin_grant_seconds", 3600);
        if (!again) {
            a.lastCheckin = today(); a.grantSeconds = grant;
            a.grantExpires = now().plus(Duration.ofHours(dataInt("checkin_grant_valid_hours", 24)));
        }
        String msg = again ? "Already checked in today" : "Check-in successful";
        return m("success", !again, "message", msg, "timestamp", now().toString(), "data", m("status", again ? "already_checked_in" : "success",
                "message", msg, "time_granted_seconds", grant, "daily_time_remaining", a.grantSeconds, "checkin_date", a.lastCheckin,
                "next_checkin_available", LocalDate.now(clock).plusDays(1).toString(), "trial_expired", trialExpired(a),
                "expiry_date", t(a.grantExpires)));
    }
    private boolean trialExpired(Account a) { return a.trialUntil == null || !a.trialUntil.isAfter(now()); }

    /** {"time_remaining": n} can only lower the stored time; {"time_used": n} subtracts. */
    private Object updatePremiumTime(Account a, Req q) throws Reply {
        roll(a);
        JsonObject b = q.json();
        // With 3600 stored, time_remaining 4000 leaves 3600 and time_remaining 1000 sets 1000.
        // time_used 600 leaves 3000, and a negative time_used counts as 0.
        if (b.has("time_remaining")) a.grantSeconds = Math.max(0, Math.min(a.grantSeconds, (int) q.num("time_remaining")));
        else if (b.has("time_used")) a.grantSeconds = Math.max(0, a.grantSeconds - Math.max(0, (int) q.num("time_used")));
        else throw err(400, "time_remaining or time_used is required");
        return res("Premium time updated", "premium_time_remaining", a.grantSeconds);
    }

    private Object usageStats(Account a) {
        roll(a);
        JsonObject g = groupCfg(group(a));
        int session = 0;
        for (Conn c : conns.values()) if (c.userId.equals(a.id)) session = Math.max(session, (int) Duration.between(c.started, now()).getSeconds());
        return ok("monthly_high_speed_limit", monthlyLimit(a), "monthly_high_speed_used", a.monthlyHigh,
                "monthly_high_speed_remaining", Math.max(0, monthlyLimit(a) - a.monthlyHigh), "daily_time_limit", dailyLimit(a),
                "daily_time_used", a.dailyUsed, "daily_time_remaining", dailyLeft(a), "current_session_time", session,
                "normal_speed_kbps", g.get("normal_speed_kbps").getAsInt(), "throttled_speed_kbps", g.get("throttled_speed_kbps").getAsInt(),
                "speed_throttled", throttled(a), "total_sessions_today", a.sessionsToday);
    }

    private Object updateUsage(Account a, Req q) throws Reply {
        // Reads a form-encoded body, not JSON. Only is_high_speed=1 adds the bytes to monthlyHigh.
        Map<String, String> f = form(new String(q.body, UTF_8));
        if (f.get("user_id") != null && !f.get("user_id").equals(a.id)) throw err(403, "user_id does not match the token");
        long bytes; int secs; boolean high;
        try {
            bytes = Long.parseLong(f.getOrDefault("bytes_used", "0")); secs = Integer.parseInt(f.getOrDefault("time_used_seconds", "0"));
            high = "1".equals(f.getOrDefault("is_high_speed", "0"));
        } catch (NumberFormatException e) { throw err(400, "bytes_used, time_used_seconds and is_high_speed must be numbers"); }
        if (bytes < 0 || secs < 0) throw err(400, "Usage cannot be negative");
        roll(a);
        a.dailyUsed += secs; a.bandwidth += bytes;
        if (high) a.monthlyHigh += bytes;
        return res("Usage updated", "data", m("is_throttled", throttled(a), "monthly_high_speed_used", a.monthlyHigh,
                "monthly_high_speed_limit", monthlyLimit(a), "daily_time_used", a.dailyUsed, "daily_time_remaining", dailyLeft(a)));
    }


    private Object servers(Account a, String userId) throws Reply {
        if (!a.id.equals(userId)) throw err(403, "user_id does not match the token");
        String g = group(a);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject sv : list("servers")) {
            // Keeps only servers whose groups array lists the account's group. Each is
            // deep-copied, so removing groups and adding active_connections leaves the loaded data
            // as it was.
            if (!sv.getAsJsonArray("groups").contains(new JsonPrimitive(g))) continue;
            JsonObject c = sv.deepCopy(); c.remove("groups");
            int n = 0; for (Conn cn : conns.values()) if (cn.serverId.equals(s(sv, "id"))) n++;
            c.addProperty("active_connections", n);
            l.add(c);
        }
        return ok("data", m("servers", l, "can_select_nodes", groupCfg(g).get("can_select_nodes").getAsBoolean(), "user_group", g));
    }

    private Object connect(Req q) throws Reply {
        Account a = auth(q);
        String server = q.str("server_id");
        if (server == null) throw err(400, "server_id is required");
        if (find("servers", "id", server) == null) throw err(404, "Unknown server");
        String dev = q.str("device_id") != null ? q.str("device_id") : session(q).deviceId;
        if (!a.devices.containsKey(dev) && a.devices.size() >= maxDevices(a)) throw err(403, "Device limit reached");
        roll(a);
        Conn c = new Conn(); c.id = "c" + (nextSeq++); c.userId = a.id; c.serverId = server; c.started = now();
        // One open connection per user and server: connecting again replaces the earlier record
        // under a new id and still counts as a session today.
        conns.values().removeIf(x -> x.userId.equals(a.id) && x.serverId.equals(server));
        conns.put(c.id, c); a.sessionsToday++;
        return res("Connection recorded", "connection_id", c.id);
    }
    private Object disconnect(Account a, Req q) throws Reply {
        String cid = q.str("connection_id"), sid = q.str("server_id");
        int before = conns.size();
        // Removes by connection_id when one is sent, and by server_id only when it is not.
        conns.values().removeIf(c -> c.userId.equals(a.id) && (c.id.equals(cid) || (cid == null && c.serverId.equals(sid))));
        return res(before == conns.size() ? "No open connection" : "Disconnect recorded");
    }
    private Object heartbeat(Account a, Req q) throws Reply {
        String sid = q.str("server_id");
        boolean open = false;
        for (Conn c : conns.values()) open |= c.userId.equals(a.id) && (sid == null || c.serverId.equals(sid));
        return res(open ? "OK" : "No open connection", "active", open);
    }


    private JsonObject voucher(String code) { return find("vouchers", "code", code); }
    private Account referrer(String code) {
        for (Account x : byId.values()) if (x.referralCode.equalsIgnoreCase(code)) return x;
        return null;
    }
    private int usedCount(JsonObject v) { return (int) d(v, "used_count") + voucherUses.getOrDefault(s(v, "code"), 0); }

    /** Why a voucher can't be used for this amount, or null. */
    private String voucherProblem(Account a, JsonObject v, double amount) {
        // Expiry is by date only, so a voucher is still usable on its valid_until day. The first
        // failing check gives the message.
        if (s(v, "valid_until") != null && LocalDate.parse(s(v, "valid_until")).isBefore(LocalDate.now(clock))) return "Voucher has expired";
        if (v.has("usage_limit") && usedCount(v) >= v.get("usage_limit").getAsInt()) return "Voucher usage limit reached";
        if (a.usedVouchers.contains(s(v, "code"))) return "You have already used this voucher";
        if (amount < d(v, "min_purchase_amount")) return String.format(Locale.US, "Minimum purchase is %.2f", d(v, "min_purchase_amount"));
        return null;
    }
    private double voucherDiscount(JsonObject v, double amount) {
        // 20 percent of 50 is 10, cut to 8 by a max_discount_amount of 8. A fixed value of 60 on
        // 50 gives 50, since the discount never exceeds the amount.
        double disc = "percentage".equals(s(v, "type")) ? amount * d(v, "value") / 100.0 : d(v, "value");
        if (v.has("max_discount_amount") && !v.get("max_discount_amount").isJsonNull()) disc = Math.min(disc, d(v, "max_discount_amount"));
        return round2(Math.max(0, Math.min(disc, amount)));
    }
    /** Discount for a voucher or referral code; throws 400 when the code can't be used. */
    private double discountFor(Account a, String code, double amount) throws Reply {
        JsonObject v = voucher(code);
        if (v != null) { String p = voucherProblem(a, v, amount); if (p != null) throw err(400, p); return voucherDiscount(v, amount); }
        Account r = referrer(code);
        if (r == null) throw err(400, "Invalid voucher or referral code");
        if (r == a) throw err(400, "You cannot use your own referral code");
        return round2(amount * d(data.getAsJsonObject("referral"), "discount_percent") / 100.0);
    }
    private Map<String, Object> voucherJson(JsonObject v) {
        return m("id", s(v, "id"), "code", s(v, "code"), "description", s(v, "description"), "type", s(v, "type"), "discount_text", s(v, "discount_text"));
    }

    private Object availableVouchers(Account a) {
        List<Object> l = new ArrayList<>();
        for (JsonObject v : list("vouchers")) {
            // Double.MAX_VALUE passes any minimum purchase, so only expiry, the usage limit and
            // this account's own use filter the list.
            if (voucherProblem(a, v, Double.MAX_VALUE) != null) continue;
            JsonObject c = v.deepCopy(); c.addProperty("used_count", usedCount(v));
            l.add(c);
        }
        return ok("count", l.size(), "data", l);
    }

    private Object validateVoucher(Account a, Req q) throws Reply {
        String code = q.str("code"); double amount = q.num("amount");
        if (code == null || code.isBlank()) throw err(400, "code is required");
        if (amount <= 0) throw err(400, "amount must be positive");
        double disc;
        try { disc = discountFor(a, code.trim(), amount); }
        catch (Reply r) { return m("success", false, "valid", false, "message", ((Map<?, ?>) r.body).get("message"), "discount_amount", 0, "final_amount", amount); }
        JsonObject v = voucher(code.trim());
        Object vj = v != null ? voucherJson(v) : m("id", "referral", "code", code.trim(), "description", "Referral discount", "type", "referral",
                "discount_text", (int) d(data.getAsJsonObject("referral"), "discount_percent") + "% OFF");
        return m("success", true, "valid", true, "message", "Code is valid", "discount_amount", disc, "final_amount", round2(amount - disc), "voucher", vj);
    }

    private Object applyVoucher(Account a, Req q) throws Reply {
        String code = q.str("code"); double amount = q.num("amount"); String tx = q.str("transaction_id");
        JsonObject v = code == null ? null : voucher(code.trim());
        if (v == null) throw err(404, "Voucher not found");
        String vc = s(v, "code");
        Order o = tx == null ? null : orders.get(findOrderKey(tx));
        if (o != null && !o.userId.equals(a.id)) o = null;
        boolean ofOrder = o != null && vc.equals(o.voucherCode);
        if (ofOrder) amount = o.amount; // the app sends the discounted price; the order knows the list price
        // Applying the voucher of an order that already consumed it (paid first) is not a second use.
        if (!(ofOrder && a.usedVouchers.contains(vc))) {
            String p = voucherProblem(a, v, amount); if (p != null) throw err(400, p);
            a.usedVouchers.add(vc); voucherUses.merge(vc, 1, Integer::sum);
        }
        if (o != null) o.voucherCode = vc;
        double disc = voucherDiscount(v, amount);
        a.voucherHistory.add(m("id", "vu" + (nextSeq++), "voucher_code", s(v, "code"), "voucher_type", s(v, "type"), "voucher_description", s(v, "description"),
                "original_amount", amount, "discount_amount", disc, "final_amount", round2(amount - disc), "used_at", now().toString(), "transaction_id", tx));
        return res("Voucher applied", "discount_amount", disc, "final_amount", round2(amount - disc), "transaction_id", tx, "voucher", voucherJson(v));
    }

    private double rewardsTotal(Account a, boolean released) {
        double t = 0;
        // With released true, only rewards whose hold has ended count; false counts all, so the
        // pending balance is the difference.
        for (Reward r : a.rewards) if (!released || !r.release.isAfter(now())) t += r.amount;
        return t;
    }
    private double balance(Account a) { return round2(Math.max(0, rewardsTotal(a, true) - a.balanceSpent)); }

    private Object referralInfo(Account a) {
        JsonObject r = data.getAsJsonObject("referral");
        List<Object> hist = new ArrayList<>();
        for (Reward w : a.rewards) hist.add(m("user", w.user, "amount", w.amount, "plan_duration", w.duration,
                "status", w.release.isAfter(now()) ? "pending" : "released", "created_at", w.created.toString(), "release_at", w.release.toString()));
        double bal = balance(a);
        return ok("data", m("code", a.referralCode, "currency", s(r, "currency"), "balance", bal,
                "pending_balance", round2(rewardsTotal(a, false) - rewardsTotal(a, true)), "total_earned", round2(rewardsTotal(a, false)),
                "paid_referrals", a.rewards.size(), "min_payable", d(r, "min_payable"), "discount_percent", d(r, "discount_percent"),
                "min_withdraw", d(r, "min_withdraw"), "hold_days", r.get("hold_days").getAsInt(), "can_withdraw", bal >= d(r, "min_withdraw"),
                "rewards", r.get("rewards"), "share_text_zh", s(r, "share_text_zh").replace("{code}", a.referralCode),
                "share_text_en", s(r, "share_text_en").replace("{code}", a.referralCode), "telegram_url", s(r, "telegram_url"), "history", hist));
    }


    private String findOrderKey(String id) {
        if (id == null) return null;
        if (orders.containsKey(id)) return id;
        for (Order o : orders.values()) if (id.equals(o.reference)) return o.id;
        return null;
    }
    private Map<String, Object> orderJson(Order o) {
        if (o == null) return null;
        return m("id", o.id, "type", o.kind, "payment_method", o.method, "plan_id", o.planId, "amount", o.amount, "final_amount", o.finalAmount,
                "discount_amount", o.discount, "voucher_code", o.voucherCode, "status", o.status, "created_at", o.created.toString(),
                "paid_at", t(o.paidAt), "reference", o.reference);
    }
    private Object paymentHistory(Account a) {
        List<Object> l = new ArrayList<>();
        for (Order o : orders.values()) if (o.userId.equals(a.id)) l.add(0, orderJson(o));
        return ok("data", l);
    }

    /** Shared order checks: the plan, the server-computed discount, the reward balance, min payable. */
    private Order newOrder(Account a, String kind, String planId, String code, String referral, double balanceUsed) throws Reply {
        Order o = new Order();
        o.kind = kind; o.userId = a.id; o.created = now(); o.planId = planId;
        JsonObject p = plan(planId);
        if (p == null) throw err(404, "Unknown plan");
        double price = d(p, "price");
        if (price <= 0) throw err(400, "This plan cannot be bought");
        double disc = 0;
        // Both codes must be usable, or the request gets 400, and only the larger discount
        // applies: a 10.00 voucher and a 15 percent referral on 50 give 10.00, not 17.50.
        for (String c : new String[]{code, referral}) if (c != null && !c.isBlank()) disc = Math.max(disc, discountFor(a, c.trim(), price));
        if (balanceUsed < 0 || balanceUsed > balance(a) + 0.005) throw err(400, "Reward balance is too low");
        // The 0.005 slack keeps cent rounding from failing a check. Price 10, discount 3 and
        // balance 2 leave 5.00, which must reach min_payable.
        double fin = round2(price - disc - balanceUsed);
        if (fin < d(data.getAsJsonObject("referral"), "min_payable") - 0.005) throw err(400, "Amount after discounts is below the minimum payable");
        o.amount = price; o.discount = disc; o.balanceUsed = balanceUsed; o.finalAmount = fin;
        o.voucherCode = code != null && voucher(code.trim()) != null ? s(voucher(code.trim()), "code") : null;
        // An explicit referral code wins. Otherwise the voucher field counts as a referral when it
        // names an account's code.
        o.referralCode = referral != null && !referral.isBlank() ? referral.trim() : (code != null && referrer(code.trim()) != null ? code.trim() : null);
        return o;
    }

    private Object createIntent(Account a, Req q) throws Reply {
        double amount = q.num("amount");
        Double bal = q.json().has("balance_used") ? q.num("balance_used") : 0.0;
        if (amount <= 0) throw err(400, "amount must be positive");
        if (bal > balance(a) + 0.005) throw err(400, "Reward balance is too low");
        Order o = new Order();
        // Takes the amount the app sends and has no plan. The plan comes later, from a receipt
        // that links this intent or from plan_id when the order is marked paid.
        o.kind = "stripe"; o.method = "Stripe"; o.userId = a.id; o.created = now(); o.amount = amount; o.finalAmount = amount; o.balanceUsed = bal;
        o.referralCode = q.str("referralCode");
        o.id = "pi_" + hex(12);
        orders.put(o.id, o);
        return res("Payment intent created (stand-in: never charged)",
                "data", m("client_secret", o.id + "_secret_" + hex(8), "publishable_key", s(data.getAsJsonObject("stripe"), "publishable_key")));
    }

    private Object createDalipay(Account a, Req q) throws Reply {
        String type = q.str("paymentType");
        if (!"alipay".equals(type) && !"wechat".equals(type)) throw err(400, "paymentType must be alipay or wechat");
        Order o = newOrder(a, type, q.str("planId"), q.str("voucherCode"), q.str("referralCode"), q.num("balanceUsed"));
        o.method = type;
        o.id = "DP" + LocalDate.now(clock).toString().replace("-", "") + hex(5).toUpperCase(Locale.ROOT);
        orders.put(o.id, o);
        double rate = d(data.getAsJsonObject("dalipay"), "cny_per_usd");
        String host = q.header("Host") != null ? q.header("Host") : "127.0.0.1:" + port();
        String payUrl = "http://" + host + BASE + "dalipay_api/pay?out_trade_no=" + o.id;
        return res("Order created", "data", m("order_id", o.id, "payment_id", o.id, "out_trade_no", o.id,
                "pay_url", payUrl, "qr_code", payUrl, "amount", o.finalAmount, "amount_usd", o.finalAmount, "amount_cny", round2(o.finalAmount * rate),
                "exchange_rate", rate, "original_amount", o.amount, "discount_amount", o.discount, "voucher_code", o.voucherCode, "test_mode", true));
    }

    private Object queryDalipay(Account a, Req q) throws Reply {
        Order o = orders.get(q.str("out_trade_no"));
        if (o == null || !o.userId.equals(a.id) || !(o.kind.equals("alipay") || o.kind.equals("wechat"))) throw err(404, "Order not found");
        return ok("data", m("paid", "paid".equals(o.status), "status", o.status, "out_trade_no", o.id));
    }

    private Object payPage(Req q) throws Reply {
        Order o = orders.get(q.query.get("out_trade_no"));
        if (o == null) throw err(404, "Order not found");
        return "<html><body><h3>Stand-in payment page</h3><p>Order " + o.id + ": " + o.status
                + String.format(Locale.US, " (%.2f USD)", o.finalAmount) + ". Nothing can be paid here.</p></body></html>";
    }

    private Object submitReceipt(Account a, Req q) throws Reply {
        String plan = q.str("planId"), method = q.str("paymentMethod"), ref = q.str("transactionReference");
        if (method == null || method.isBlank()) throw err(400, "paymentMethod is required");
        String img = q.str("receiptImageBase64");
        if ("USDT".equalsIgnoreCase(method) && (img == null || img.isEmpty())) throw err(400, "A receipt image is required for USDT");
        Order o = newOrder(a, "receipt", plan, q.str("voucherCode"), q.str("referralCode"),
                q.json().has("balanceUsed") ? q.num("balanceUsed") : 0);
        o.method = method; o.notes = q.str("notes"); o.reference = ref == null || ref.isBlank() ? null : ref;
        Order intent = ref == null ? null : orders.get(ref);
        // A receipt whose reference is this user's own Stripe intent is linked to it and hands it
        // the plan, so paying either one pays both.
        if (intent != null && intent.userId.equals(a.id) && "stripe".equals(intent.kind)) { o.linked = intent.id; intent.planId = plan; }
        o.id = "rcpt_" + hex(8);
        orders.put(o.id, o);
        return res("Receipt received; pending review", "paymentId", o.id, "status", "pending", "submittedAt", o.created.toString());
    }

    private void doMarkPaid(String id, String planOverride) throws Reply {
        String k = findOrderKey(id);
        if (k == null) throw err(404, "Order not found");
        Order o = orders.get(k);
        if ("paid".equals(o.status)) throw err(409, "Order already paid");
        String planId = planOverride != null ? planOverride : o.planId;
        if (planId == null) for (Order r : orders.values()) if (o.id.equals(r.linked)) planId = r.planId;
        JsonObject p = planId == null ? null : plan(planId);
        if (p == null) throw err(400, "Order has no plan; pass plan_id");
        Account a = byId.get(o.userId);
        o.status = "paid"; o.paidAt = now(); o.planId = planId;
        for (Order r : orders.values()) if (o.id.equals(r.linked) || (o.linked != null && o.linked.equals(r.id))) { r.status = "paid"; r.paidAt = o.paidAt; }
        // Time adds on to a running premium: 10 days left plus a 30-day plan leaves 40.
        Instant from = premium(a) ? a.premiumUntil : now();
        a.premiumUntil = from.plus(Duration.ofDays(p.get("duration_days").getAsInt()));
        a.paidPlanId = planId; a.paidMaxDevices = p.get("max_devices").getAsInt();
        a.balanceSpent += o.balanceUsed;
        if (o.voucherCode != null && !a.usedVouchers.contains(o.voucherCode)) { a.usedVouchers.add(o.voucherCode); voucherUses.merge(o.voucherCode, 1, Integer::sum); }
        Account ref = o.referralCode == null ? null : referrer(o.referralCode);
        if (ref != null && ref != a) {
            JsonObject rw = data.getAsJsonObject("referral");
            Reward w = new Reward();
            w.user = a.email.replaceAll("(?<=.).(?=[^@]*@)", "*"); w.duration = s(p, "duration"); w.orderId = o.id;
            w.amount = rw.getAsJsonObject("rewards").has(w.duration) ? d(rw.getAsJsonObject("rewards"), w.duration) : 0;
            w.created = now(); w.release = now().plus(Duration.ofDays(rw.get("hold_days").getAsInt()));
            ref.rewards.add(w);
        }
    }


    private Object news(Req q) {
        String lang = q.query.getOrDefault("lang", "en");
        int page = Math.max(1, parse(q.query.get("page"), 1)), per = Math.max(1, parse(q.query.get("per_page"), 10));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject n : list("news")) if (lang.equals(s(n, "lang"))) all.add(n);
        // Falls back to English when no item is in the requested language; the FAQ has no such
        // fallback.
        if (all.isEmpty()) for (JsonObject n : list("news")) if ("en".equals(s(n, "lang"))) all.add(n);
        all.sort((x, y) -> s(y, "date").compareTo(s(x, "date")));
        List<Object> out = new ArrayList<>();
        // Page 2 at 10 per page covers items 10 to 19; a page past the end is empty.
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
            JsonObject n = all.get(i);
            out.add(m("id", s(n, "id"), "title", s(n, "title"), "content", s(n, "content"), "date", s(n, "date"), "image_url", s(n, "image_url"),
                    "unread", newsReads.getOrDefault(s(n, "id"), Set.of()).isEmpty()));
        }
        int pages = (all.size() + per - 1) / per;
        return ok("news", out, "pagination", m("currentPage", page, "totalPages", pages,
                "totalItems", all.size(), "itemsPerPage", per, "hasMorePages", page < pages));
    }
    private static int parse(String s, int def) { try { return s == null ? def : Integer.parseInt(s); } catch (NumberFormatException e) { return def; } }

    private Object newsRead(Req q) throws Reply {
        String id = q.str("newsId"), reader = q.str("userId");
        if (id == null || reader == null) throw err(400, "newsId and userId are required");
        if (find("news", "id", id) == null) throw err(404, "Unknown news item");
        newsReads.computeIfAbsent(id, k -> new HashSet<>()).add(reader);
        return res("Marked as read");
    }

    private Object faq(Req q) {
        String lang = q.query.getOrDefault("lang", "en");
        JsonArray out = new JsonArray();
        for (JsonObject f : list("faq")) if (lang.equals(s(f, "lang"))) { JsonObject c = f.deepCopy(); c.remove("lang"); out.add(c); }
        return ok("data", out);
    }

    /** multipart/form-data: every part with a filename is kept in memory (uploads()). */
    private Object upload(Req q) throws Reply {
        String ct = q.header("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) throw err(400, "multipart/form-data with a boundary is required");
        String boundary = ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        List<Upload> got = new ArrayList<>();
        // ISO-8859-1 maps each byte to one char and back unchanged, so binary file contents
        // survive the string split. Parts without a filename, such as the closing --, are skipped.
        for (String part : new String(q.body, ISO_8859_1).split(java.util.regex.Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            String hdrs = h < 0 ? "" : part.substring(0, h), fn = attr(hdrs, "filename"), c = h < 0 ? "" : part.substring(h + 4), pct = null;
            if (fn == null) continue;
            if (c.endsWith("\r\n")) c = c.substring(0, c.length() - 2);
            for (String line : hdrs.split("\r\n")) if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) pct = line.substring(13).trim();
            got.add(new Upload(attr(hdrs, "name"), fn, pct, c.getBytes(ISO_8859_1), now()));
        }
        if (got.isEmpty()) throw err(400, "No file part");
        uploads.addAll(got);
        return res("Log uploaded", "file", got.get(0).fileName(), "size", got.get(0).content().length, "index", uploads.size() - 1);
    }
    private static String attr(String hdrs, String name) {
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(hdrs);
        return mt.find() ? mt.group(1) : null;
    }

    private Object updateCheck(Req q) throws Reply {
        String h = q.header("Authorization");
        // The app sends "Bearer null" when signed out; that counts as no token. Any other token must be live.
        if (h != null && !h.trim().matches("(?i)bearer\\s*(null)?")) auth(q);
        String cur = q.header("Current-Version");
        if (cur == null || cur.isBlank()) throw err(400, "Current-Version header is required");
        JsonObject u = data.getAsJsonObject("app_update");
        String latest = s(u, "latest_version");
        boolean force = s(u, "min_supported_version") != null && cmp(cur, s(u, "min_supported_version")) < 0;
        return m("latest_version", latest, "current_version", cur, "update_available", cmp(cur, latest) < 0, "update_url", s(u, "update_url"),
                "force_update", force, "changelog", s(u, "changelog"), "platform", q.header("Platform"));
    }
    /**
     * Splits on dots and hyphens, drops non-digits and reads missing or empty parts as 0, so 1.10
     * is newer than 1.9 and 1.2 equals 1.2.0.
     */
    static int cmp(String a, String b) {
        String[] x = a.trim().split("[.\\-]"), y = b.trim().split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? parse(x[i].replaceAll("\\D", ""), 0) : 0, i < y.length ? parse(y[i].replaceAll("\\D", ""), 0) : 0);
            if (c != 0) return c;
        }
        return 0;
    }
}
