package backplane.standin;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SDK's own server, the "backplane" ({@code Analytics/client/*},
 * {@code Subscriptions/client/*}), on 127.0.0.1 at a free port.
 *
 * <p>Every POST must carry {@code ?sig=} = lower-case hex HMAC-SHA256, keyed by the UTF-8 bytes of the
 * private key, over {@code "POST\n" + host + "\n" + url + "\n" + body + "\n" + base64(privateKey)}, where
 * host is the Host header and url is {@code "http://" + host + path} (no query), as BackplaneRequest
 * signs it. A wrong or missing signature, or a {@code request_header.key} that is not base64 of the
 * public key, is answered HTTP 401 with response code -3. Requests from a device that is not
 * registered are answered -5 (heartbeat and register excepted).
 *
 * <p>It is a licence server too, one that never issues a licence: the sync answer carries an empty
 * {@code license_key} and {@code license_signature}, so the client's licence check refuses (code 4).
 *
 * <p>Everything it answers is computed from its state: registered devices (by account = the
 * request header's user_id, "" when absent), logged events, and per account, asset and device the
 * downloads granted (all time), in progress (granted, not yet completed) and held (completed, not
 * removed). GET/HEAD on any path answers with only a Date header (a stand-in HTTP-Date time host).
 */
public final class BackplaneStandIn {

    /** Registered device, as the stand-in keeps it. */
    public record Device(String deviceId, String account, String externalDeviceId, String nickName,
                         String deviceModel, String deviceVersion, String clientVersion, String protocolVersion,
                         boolean registered, boolean downloadEnabled, boolean remoteWipe,
                         String pushService, String pushToken, List<String> currentAssets,
                         List<String> permittedAssets, boolean downloadPaused,
                         long created, long lastModified, long lastSyncDate) {}

    /** One event the client logged (the event's own JSON object, as sent). */
    public record LoggedEvent(String deviceId, String account, long receivedAt, Map<String, Object> event) {
        public String uuid() { return (String) event.get("uuid"); }
        public String name() { return event.get("event_name") == null ? null : String.valueOf(event.get("event_name")); }
    }

    /** One row of a deferred report: a download end, a removal or a view. */
    public record AssetReport(String deviceId, String account, String asset, String uuid, String reason,
                              long timestamp, long receivedAt) {}

    /** One permission check and the code it was answered with. */
    public record PermissionCheck(String deviceId, String account, String asset, String uuid, long assetMad,
                                  int responseCode) {}

    /** Download counts: granted all time, in progress, held. */
    public record Counts(long total, long pending, long current) {}

    /** One request as it was answered. */
    public record Call(String path, String deviceId, int httpStatus, int responseCode) {}

    private static final String[] ENDPOINTS = {
            "Analytics/client/register", "Analytics/client/sync", "Analytics/client/device",
            "Analytics/client/deregisterDevice", "Analytics/client/logevents",
            "Subscriptions/client/heartbeat", "Subscriptions/client/registerPush",
            "Subscriptions/client/checkPermissionPreDownloadStart",
            "Subscriptions/client/checkPermissionOnDownloadComplete",
            "Subscriptions/client/downloadsRemoved", "Subscriptions/client/logAssetsViewed"};

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static final class Dev {
        String deviceId, account = "", externalDeviceId, nickName, deviceModel = "", deviceVersion = "",
                clientVersion = "", protocolVersion = "", pushService, pushToken, lastLogEventResponse = "";
        boolean registered, downloadEnabled, remoteWipe, downloadPaused;
        List<String> currentAssets = List.of(), permittedAssets = List.of();
        final List<String> pendingDeletes = new ArrayList<>();
        long created, lastModified, lastSyncDate, lastEventTimestamp;
    }

    /** One device's downloads of one asset. */
    private static final class Holding {
        long total;
        final Set<String> pending = new LinkedHashSet<>();
        final Set<String> current = new LinkedHashSet<>();
        long held() { return pending.size() + current.size(); }
    }

    private final String publicKey;
    private final String privateKey;
    private final Limits limits;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);

    private final Map<String, Dev> devices = new LinkedHashMap<>();
    /** account -> asset -> device -> holding */
    private final Map<String, Map<String, Map<String, Holding>>> downloads = new HashMap<>();
    private final List<LoggedEvent> events = new ArrayList<>();
    private final Set<String> eventUuids = new HashSet<>();
    private final List<AssetReport> completions = new ArrayList<>();
    private final List<AssetReport> removals = new ArrayList<>();
    private final List<AssetReport> views = new ArrayList<>();
    private final List<PermissionCheck> checks = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();

    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param publicKey  the app's public key (the client sends it base64 in request_header.key)
     * @param privateKey the app's private key, which signs every request
     * @param limits     download limits, handed out by sync and applied by the permission checks
     */
    public BackplaneStandIn(String publicKey, String privateKey, Limits limits) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.limits = limits == null ? new Limits() : limits;
    }

    public synchronized BackplaneStandIn start() throws IOException {
        if (server != null) return this;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backplane-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The base URL to give the app (BRIRIDOR_BACKPLANE_URL), e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        try {
            String method = ex.getRequestMethod();
            if (method.equals("HEAD") || method.equals("GET")) {
                reply(ex, 200, null);
                return;
            }
            if (!method.equals("POST")) {
                reply(ex, 405, null);
                return;
            }
            byte[] bytes;
            try (InputStream in = ex.getRequestBody()) {
                bytes = in.readAllBytes();
            }
            String body = new String(bytes, StandardCharsets.UTF_8);
            String endpoint = endpointOf(path);
            if (endpoint == null) {
                reply(ex, 404, null);
                record(path, null, 404, 0);
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String sig = queryParam(ex.getRequestURI().getRawQuery(), "sig");
            if (host == null || sig == null || !signatureOk(host, "http://" + host + path, body, sig)) {
                unauthorised(ex, path, null, "signature does not match");
                return;
            }
            Map<String, Object> request;
            Map<String, Object> header;
            try {
                request = map(json.fromJson(body));
                header = request == null ? null : map(request.get("request_header"));
            } catch (IOException | RuntimeException e) {
                request = null;
                header = null;
            }
            String deviceId = header == null ? null : str(header, "device_id");
            if (deviceId == null || deviceId.isEmpty()) {
                reply(ex, 400, null);
                record(path, null, 400, 0);
                return;
            }
            String key = str(header, "key");
            if (key != null && !key.equals(b64(publicKey))) {
                unauthorised(ex, path, deviceId, "unknown application key");
                return;
            }
            Map<String, Object> answer;
            synchronized (this) {
                answer = dispatch(endpoint, header, request, deviceId);
            }
            int code = ((Number) map(answer.get("response_header")).get("response_code")).intValue();
            reply(ex, 200, json.toJson(answer));
            record(path, deviceId, 200, code);
        } catch (RuntimeException e) {
            reply(ex, 500, null);
            record(path, null, 500, 0);
        } finally {
            ex.close();
        }
    }

    private void unauthorised(HttpExchange ex, String path, String deviceId, String why) throws IOException {
        reply(ex, 401, json.toJson(answer(-3, "unauthorised: " + why)));
        record(path, deviceId, 401, -3);
    }

    private void reply(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
        if (body == null || ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized void record(String path, String deviceId, int status, int code) {
        calls.add(new Call(path, deviceId, status, code));
    }

    private static String endpointOf(String path) {
        for (String e : ENDPOINTS) {
            if (path.equals("/" + e) || path.endsWith("/" + e)) return e;
        }
        return null;
    }

    private static String queryParam(String query, String name) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Recomputes the client's signature: the same parts, fed in the same 1000-character chunks. */
    private boolean signatureOk(String host, String url, String body, String sig) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            for (String part : new String[]{"POST\n", host, "\n", url, "\n", body, "\n", b64(privateKey)}) {
                for (int i = 0; i < part.length(); i += 1000) {
                    mac.update(part.substring(i, Math.min(part.length(), i + 1000)).getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] expected = java.util.HexFormat.of().formatHex(mac.doFinal()).getBytes(StandardCharsets.US_ASCII);
            return MessageDigest.isEqual(expected, sig.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            return false;
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- endpoints

    private Map<String, Object> dispatch(String endpoint, Map<String, Object> header, Map<String, Object> req,
                                         String deviceId) {
        long now = System.currentTimeMillis();
        if (endpoint.endsWith("/register")) return register(header, req, deviceId, now);
        if (endpoint.endsWith("/heartbeat")) return answer(0, "alive");
        Dev dev = devices.get(deviceId);
        if (dev == null || !dev.registered) return answer(-5, "device not registered");
        fromHeader(dev, header);
        switch (endpoint.substring(endpoint.lastIndexOf('/') + 1)) {
            case "sync": return sync(dev, req, now);
            case "device": return device(dev, req, now);
            case "deregisterDevice": return deregisterDevice(dev, req, now);
            case "logevents": return logEvents(dev, req, now);
            case "registerPush": return registerPush(dev, req, now);
            case "checkPermissionPreDownloadStart": return permissionStart(dev, req);
            case "checkPermissionOnDownloadComplete": return downloadComplete(dev, req, now);
            case "downloadsRemoved": return downloadsRemoved(dev, req, now);
            default: return assetsViewed(dev, req, now);
        }
    }

    private Map<String, Object> register(Map<String, Object> header, Map<String, Object> req, String deviceId, long now) {
        Dev dev = devices.get(deviceId);
        String action = str(req, "action");
        if ("deregister".equals(action)) {
            if (dev == null || !dev.registered) return answer(-5, "device not registered");
            fromHeader(dev, header);
            deregister(dev, now);
            Map<String, Object> a = answer(0, "deregistered");
            a.put("device_information", info(dev));
            return a;
        }
        if (!"register".equals(action)) return answer(-1, "unknown action " + action);
        dev = enrol(deviceId, header, now);
        String nick = str(req, "nick_name");
        if (nick != null && !nick.isEmpty()) dev.nickName = nick;
        if (dev.nickName == null) dev.nickName = dev.deviceModel.isEmpty() ? dev.deviceId : dev.deviceModel;
        push(dev, map(req.get("push_registration")), false);
        dev.lastModified = now;
        Map<String, Object> a = answer(0, "registered");
        a.put("device_information", info(dev));
        return a;
    }

    /** Registers the device in the account its request header names (downloads enabled while the account allows). */
    private Dev enrol(String deviceId, Map<String, Object> header, long now) {
        Dev dev = devices.get(deviceId);
        if (dev == null) {
            dev = new Dev();
            dev.deviceId = deviceId;
            dev.created = now;
            devices.put(deviceId, dev);
        }
        fromHeader(dev, header);
        if (!dev.registered) {
            dev.registered = true;
            dev.remoteWipe = false;
            dev.downloadEnabled = !Limits.reached(limits.downloadDevicesMax, enabledDevices(dev.account));
        }
        return dev;
    }

    private Map<String, Object> sync(Dev dev, Map<String, Object> req, long now) {
        dev.currentAssets = strings(req.get("current_assets"));
        dev.permittedAssets = strings(req.get("permitted_assets"));
        dev.downloadPaused = Boolean.TRUE.equals(req.get("client_download_paused"));
        push(dev, map(req.get("push_registration")), false);
        dev.lastSyncDate = now;
        Map<String, Object> a = answer(0, "synced");
        a.put("device_information", info(dev));
        a.put("delete_asset", new ArrayList<>(dev.pendingDeletes));
        dev.pendingDeletes.clear();
        a.put("usedMddQuota", enabledDevices(dev.account));
        a.put("last_event_timestamp", dev.lastEventTimestamp);
        a.put("lastLogEventResponse", dev.lastLogEventResponse);
        a.put("mca", limits.copiesMax);
        a.put("mdd", limits.downloadDevicesMax);
        a.put("mpd", limits.deviceMax);
        a.put("mda", limits.accountMax);
        a.put("mad", limits.assetMax);
        a.put("moff", limits.maxOfflineTime);
        a.put("ead", limits.expireAfterDownload);
        a.put("eap", limits.expireAfterPlay);
        a.put("rpq", limits.requestPermissionOnQueue);
        a.put("app_launch_frequency", limits.appLaunchFrequency);
        // Never a licence: the client's licence check refuses an empty key/signature (code 4).
        a.put("license_key", "");
        a.put("license_signature", "");
        a.put("playback_metrics_collection_opt_out", false);
        a.put("play_assure_ab_playback_percentage", 0.0);
        a.put("play_assure_processing_mode", 0);
        a.put("play_assure_lookahead_maximum_segment_download_count", 0);
        a.put("play_assure_lookahead_backup_level", 0);
        a.put("play_assure_player_backup_level", 0);
        a.put("cached", false);
        a.put("remote_wipe", dev.remoteWipe);
        return a;
    }

    private Map<String, Object> device(Dev dev, Map<String, Object> req, long now) {
        String nick = str(req, "nick_name");
        if (nick != null && !nick.isEmpty()) {
            dev.nickName = nick;
            dev.lastModified = now;
        }
        Map<String, Object> settings = map(req.get("download_settings"));
        if (settings != null) {
            setEnabled(dev.account, strings(settings.get("devices_enabled")), true, now);
            setEnabled(dev.account, strings(settings.get("devices_disabled")), false, now);
        }
        return withDevices(answer(0, "device updated"), dev);
    }

    private Map<String, Object> deregisterDevice(Dev dev, Map<String, Object> req, long now) {
        Dev target = devices.get(str(req, "device_id"));
        if (target == null || !target.registered || !target.account.equals(dev.account)) {
            return withDevices(answer(-1, "no such device in this account"), dev);
        }
        deregister(target, now);
        return withDevices(answer(0, "device deregistered"), dev);
    }

    private Map<String, Object> logEvents(Dev dev, Map<String, Object> req, long now) {
        List<Map<String, Object>> errors = new ArrayList<>();
        int sent = 0, kept = 0;
        Object list = req.get("events");
        for (Object o : list instanceof List<?> l ? l : List.of()) {
            sent++;
            Map<String, Object> e = map(o);
            String uuid = e == null ? null : str(e, "uuid");
            String error = e == null ? "not an event object"
                    : uuid == null || uuid.isEmpty() ? "missing uuid"
                    : eventUuids.contains(uuid) ? "duplicate event" : null;
            if (error != null) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("event_uuid", uuid == null ? "" : uuid);
                item.put("error_reason", error);
                errors.add(item);
                continue;
            }
            eventUuids.add(uuid);
            events.add(new LoggedEvent(dev.deviceId, dev.account, now, Collections.unmodifiableMap(e)));
            if (e.get("timestamp") instanceof Number ts) dev.lastEventTimestamp = Math.max(dev.lastEventTimestamp, ts.longValue());
            kept++;
        }
        dev.lastLogEventResponse = "accepted " + kept + " of " + sent;
        Map<String, Object> a = answer(0, dev.lastLogEventResponse);
        a.put("event_error", errors);
        return a;
    }

    private Map<String, Object> registerPush(Dev dev, Map<String, Object> req, long now) {
        Map<String, Object> reg = map(req.get("push_registration"));
        if (reg == null) return answer(-1, "no push_registration");
        push(dev, reg, true);
        dev.lastModified = now;
        return answer(0, "push token stored");
    }

    private Map<String, Object> permissionStart(Dev dev, Map<String, Object> req) {
        String asset = str(req, "asset");
        String uuid = str(req, "uuid");
        long mad = req.get("asset_mad") instanceof Number n ? n.longValue() : 0;
        if (asset == null || asset.isEmpty()) return answer(-1, "no asset");
        Map<String, Holding> perDevice = assetHoldings(dev.account, asset);
        Holding mine = perDevice.get(dev.deviceId);
        int code;
        String why;
        if (uuid != null && mine != null && (mine.pending.contains(uuid) || mine.current.contains(uuid))) {
            code = 0; why = "already permitted";
        } else if (!dev.downloadEnabled) {
            code = 1; why = "downloads are disabled for this device";
        } else if (Limits.reached(limits.accountMax, accountHeld(dev.account, null))) {
            code = -61; why = "maximum downloads for the account reached";
        } else if (Limits.reached(limits.assetMax, perDevice.values().stream().mapToLong(h -> h.total).sum())) {
            code = -62; why = "maximum downloads of the asset reached";
        } else if (Limits.reached(limits.copiesMax, perDevice.values().stream().mapToLong(Holding::held).sum())) {
            code = -64; why = "maximum copies of the asset reached";
        } else if (Limits.reached(limits.deviceMax, accountHeld(dev.account, dev.deviceId))) {
            code = -63; why = "maximum downloads on the device reached";
        } else {
            mine = perDevice.computeIfAbsent(dev.deviceId, k -> new Holding());
            mine.total++;
            mine.pending.add(uuid == null ? "" : uuid);
            code = 0; why = "permitted";
        }
        checks.add(new PermissionCheck(dev.deviceId, dev.account, asset, uuid, mad, code));

        Map<String, Object> a = answer(code, why);
        a.put("download_allowed", code == 0);
        a.put("account_max", limits.accountMax);
        a.put("asset_max", limits.assetMax);
        a.put("copies_max", limits.copiesMax);
        List<Map<String, Object>> assetRows = new ArrayList<>();
        long assetTotal = 0;
        for (Map.Entry<String, Holding> e : perDevice.entrySet()) {
            Holding h = e.getValue();
            assetTotal += h.total;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("device", e.getKey());
            row.put("total_downloads", h.total);
            row.put("current_downloads", h.current.size());
            row.put("pending_downloads", h.pending.size());
            assetRows.add(row);
        }
        Map<String, Object> assetPart = new LinkedHashMap<>();
        assetPart.put("total_downloads", assetTotal);
        assetPart.put("downloads", assetRows);
        a.put("asset", assetPart);
        List<Map<String, Object>> accountRows = new ArrayList<>();
        for (String d : accountDevices(dev.account)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("device", d);
            row.put("total_downloads", accountHeld(dev.account, d));
            accountRows.add(row);
        }
        Map<String, Object> accountPart = new LinkedHashMap<>();
        accountPart.put("total_downloads", accountHeld(dev.account, null));
        accountPart.put("downloads", accountRows);
        a.put("account", accountPart);
        return a;
    }

    private Map<String, Object> downloadComplete(Dev dev, Map<String, Object> req, long now) {
        for (Map<String, Object> row : maps(req.get("completion_list"))) {
            String asset = str(row, "asset"), uuid = str(row, "uuid"), reason = str(row, "reason");
            if (asset == null) continue;
            completions.add(new AssetReport(dev.deviceId, dev.account, asset, uuid, reason, now, now));
            boolean failed = reason != null && reason.toUpperCase(Locale.ROOT).contains("ERROR");
            Holding h = assetHoldings(dev.account, asset).computeIfAbsent(dev.deviceId, k -> new Holding());
            String id = uuid == null ? "" : uuid;
            if (h.pending.remove(id)) {
                if (failed) h.total--;          // the grant was not used
                else h.current.add(id);
            } else if (!failed && h.current.add(id)) {
                h.total++;                      // downloaded without a prior permission check
            }
        }
        return answer(0, "completions recorded");
    }

    private Map<String, Object> downloadsRemoved(Dev dev, Map<String, Object> req, long now) {
        List<Map<String, Object>> detailed = maps(req.get("assets_detailed"));
        if (!detailed.isEmpty()) {
            for (Map<String, Object> row : detailed) {
                String asset = str(row, "asset"), uuid = str(row, "uuid");
                if (asset == null) continue;
                removals.add(new AssetReport(dev.deviceId, dev.account, asset, uuid, null, num(row, "timestamp"), now));
                Holding h = assetHoldings(dev.account, asset).get(dev.deviceId);
                String id = uuid == null ? "" : uuid;
                if (h != null && !h.current.remove(id)) h.pending.remove(id);
            }
        } else {
            for (String asset : strings(req.get("assets"))) {
                removals.add(new AssetReport(dev.deviceId, dev.account, asset, null, null, 0, now));
                Holding h = assetHoldings(dev.account, asset).get(dev.deviceId);
                if (h != null && !h.current.isEmpty()) {
                    Iterator<String> it = h.current.iterator();
                    it.next();
                    it.remove();
                }
            }
        }
        return answer(0, "removals recorded");
    }

    private Map<String, Object> assetsViewed(Dev dev, Map<String, Object> req, long now) {
        for (Map<String, Object> row : maps(req.get("completion_list"))) {
            String asset = str(row, "asset");
            if (asset == null) continue;
            views.add(new AssetReport(dev.deviceId, dev.account, asset, str(row, "uuid"), null, num(row, "timestamp"), now));
        }
        return answer(0, "views recorded");
    }

    // ---------------------------------------------------------------- state helpers

    private void fromHeader(Dev dev, Map<String, Object> header) {
        String user = str(header, "user_id");
        dev.account = user == null ? "" : user;
        String ext = str(header, "external_device_id");
        if (ext != null) dev.externalDeviceId = ext;
        dev.deviceModel = orEmpty(str(header, "device_model"), dev.deviceModel);
        dev.deviceVersion = orEmpty(str(header, "device_version"), dev.deviceVersion);
        dev.clientVersion = orEmpty(str(header, "client_version"), dev.clientVersion);
        dev.protocolVersion = orEmpty(str(header, "protocol_version"), dev.protocolVersion);
    }

    private static void push(Dev dev, Map<String, Object> reg, boolean allowEmpty) {
        if (reg == null) return;
        String token = str(reg, "token");
        if (!allowEmpty && (token == null || token.isEmpty())) return;
        dev.pushService = str(reg, "service");
        dev.pushToken = token == null || token.isEmpty() ? null : token;
    }

    /** A device that is gone holds nothing: its downloads in progress and held are released. */
    private void deregister(Dev dev, long now) {
        dev.registered = false;
        dev.downloadEnabled = false;
        dev.lastModified = now;
        for (Map<String, Map<String, Holding>> perAsset : downloads.values()) {
            for (Map<String, Holding> perDevice : perAsset.values()) {
                Holding h = perDevice.get(dev.deviceId);
                if (h != null) {
                    h.pending.clear();
                    h.current.clear();
                }
            }
        }
    }

    private void setEnabled(String account, List<String> ids, boolean enabled, long now) {
        for (String id : ids) {
            Dev d = devices.get(id);
            if (d != null && d.registered && d.account.equals(account) && d.downloadEnabled != enabled) {
                d.downloadEnabled = enabled;
                d.lastModified = now;
            }
        }
    }

    private long enabledDevices(String account) {
        return devices.values().stream().filter(d -> d.registered && d.downloadEnabled && d.account.equals(account)).count();
    }

    private Map<String, Holding> assetHoldings(String account, String asset) {
        return downloads.computeIfAbsent(account, k -> new HashMap<>()).computeIfAbsent(asset, k -> new LinkedHashMap<>());
    }

    /** Downloads in progress or held in an account, or by one device of it when device is not null. */
    private long accountHeld(String account, String device) {
        long n = 0;
        for (Map<String, Holding> perDevice : downloads.getOrDefault(account, Map.of()).values()) {
            for (Map.Entry<String, Holding> e : perDevice.entrySet()) {
                if (device == null || device.equals(e.getKey())) n += e.getValue().held();
            }
        }
        return n;
    }

    private Set<String> accountDevices(String account) {
        Set<String> ids = new LinkedHashSet<>();
        for (Dev d : devices.values()) if (d.registered && d.account.equals(account)) ids.add(d.deviceId);
        for (Map<String, Holding> perDevice : downloads.getOrDefault(account, Map.of()).values()) ids.addAll(perDevice.keySet());
        return ids;
    }

    private Map<String, Object> withDevices(Map<String, Object> a, Dev dev) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Dev d : devices.values()) if (d.registered && d.account.equals(dev.account)) list.add(info(d));
        a.put("devices", list);
        a.put("device_information", info(dev));
        return a;
    }

    private static Map<String, Object> info(Dev d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("device_id", d.deviceId);
        m.put("nick_name", d.nickName == null ? d.deviceId : d.nickName);
        m.put("protocol_version", d.protocolVersion);
        m.put("client_version", d.clientVersion);
        m.put("sdk_type", "android");
        m.put("device_model", d.deviceModel);
        m.put("device_version", d.deviceVersion);
        m.put("download_enabled", d.downloadEnabled);
        m.put("remote_wipe", d.remoteWipe);
        m.put("last_sync_date", d.lastSyncDate);
        m.put("last_modified", d.lastModified);
        m.put("created", d.created);
        m.put("push_token", d.pushToken);
        m.put("external_device_id", d.externalDeviceId);
        return m;
    }

    private static Map<String, Object> answer(int code, String message) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("timestamp", System.currentTimeMillis());
        h.put("response_code", code);
        h.put("response_string", message);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("response_header", h);
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object e : l) if (map(e) != null) out.add(map(e));
        return out;
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object e : l) if (e != null) out.add(String.valueOf(e));
        return List.copyOf(out);
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        return v == null ? null : String.valueOf(v);
    }

    private static long num(Map<String, Object> m, String k) {
        return m.get(k) instanceof Number n ? n.longValue() : 0;
    }

    private static String orEmpty(String v, String old) {
        return v != null ? v : old;
    }

    // ---------------------------------------------------------------- for tests: state and admin

    /** Registered devices. */
    public synchronized List<Device> devices() {
        List<Device> out = new ArrayList<>();
        for (Dev d : devices.values()) if (d.registered) out.add(view(d));
        return out;
    }

    /** A device the stand-in has seen (registered or not), or null. */
    public synchronized Device device(String deviceId) {
        Dev d = devices.get(deviceId);
        return d == null ? null : view(d);
    }

    private static Device view(Dev d) {
        return new Device(d.deviceId, d.account, d.externalDeviceId, d.nickName, d.deviceModel, d.deviceVersion,
                d.clientVersion, d.protocolVersion, d.registered, d.downloadEnabled, d.remoteWipe, d.pushService,
                d.pushToken, d.currentAssets, d.permittedAssets, d.downloadPaused, d.created, d.lastModified,
                d.lastSyncDate);
    }

    public synchronized List<LoggedEvent> events() { return List.copyOf(events); }
    public synchronized List<AssetReport> completions() { return List.copyOf(completions); }
    public synchronized List<AssetReport> removals() { return List.copyOf(removals); }
    public synchronized List<AssetReport> views() { return List.copyOf(views); }
    public synchronized List<PermissionCheck> permissionChecks() { return List.copyOf(checks); }
    public synchronized List<Call> calls() { return List.copyOf(calls); }

    /** Counts of one asset in an account, over all its devices. */
    public synchronized Counts assetCounts(String account, String asset) {
        long t = 0, p = 0, c = 0;
        for (Holding h : downloads.getOrDefault(account, Map.of()).getOrDefault(asset, Map.of()).values()) {
            t += h.total; p += h.pending.size(); c += h.current.size();
        }
        return new Counts(t, p, c);
    }

    /** Counts of one asset on one device. */
    public synchronized Counts deviceCounts(String account, String asset, String deviceId) {
        Holding h = downloads.getOrDefault(account, Map.of()).getOrDefault(asset, Map.of()).get(deviceId);
        return h == null ? new Counts(0, 0, 0) : new Counts(h.total, h.pending.size(), h.current.size());
    }

    /** Downloads in progress or held across an account (what the account limit is checked against). */
    public synchronized long accountDownloads(String account) {
        return accountHeld(account, null);
    }

    /** Another device of the account registers, from its own app elsewhere. */
    public synchronized void registerDevice(String deviceId, String account, String nickName) {
        Map<String, Object> header = new HashMap<>();
        header.put("user_id", account);
        Dev dev = enrol(deviceId, header, System.currentTimeMillis());
        dev.nickName = nickName;
    }

    /** Marks a device for remote wipe; its next sync answers remote_wipe true. */
    public synchronized void remoteWipe(String deviceId) {
        Dev d = devices.get(deviceId);
        if (d != null) d.remoteWipe = true;
    }

    /** Queues asset uuids the device's next sync is told to delete (delete_asset). */
    public synchronized void deleteAssets(String deviceId, String... uuids) {
        Dev d = devices.get(deviceId);
        if (d != null) Collections.addAll(d.pendingDeletes, uuids);
    }
}
