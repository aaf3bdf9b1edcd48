package backplane.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.briridor.common.comms.data.SyncResponse;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;

/** Drives the stand-in backplane with requests built and signed the way BackplaneRequest does. */
public class BackplaneStandInTest {
    private static final String PUB = "pub-key-test";
    private static final String PRIV = "priv-key-test";
    private final OkHttpClient http = new OkHttpClient();
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);

    @Test
    public void registersSyncsCountsDownloadsToTheLimitAndRefusesAWrongSignature() throws Exception {
        BackplaneStandIn bp = new BackplaneStandIn(PUB, PRIV, new Limits().accountMax(2)).start();
        try {
            assertEquals(-5, code(post(bp, PRIV, "Analytics/client/sync", Map.of())));

            Map<String, Object> reg = new LinkedHashMap<>();
            reg.put("action", "register");
            reg.put("nick_name", "Kitchen tablet");
            reg.put("push_registration", Map.of("service", "FCM", "token", "tok-1"));
            assertEquals(0, code(post(bp, PRIV, "Analytics/client/register", reg)));

            String sync = post(bp, PRIV, "Analytics/client/sync",
                    Map.of("current_assets", List.of(), "client_download_paused", false, "permitted_assets", List.of()));
            SyncResponse parsed = new Moshi.Builder().build().adapter(SyncResponse.class).fromJson(sync);
            assertNotNull(parsed);
            assertEquals(0, parsed.getHeader().getCode());
            assertEquals("Kitchen tablet", parsed.getDeviceInfo().getNickName());
            assertEquals("tok-1", parsed.getDeviceInfo().getPushToken());
            assertEquals(2L, parsed.getMaxDownloadsAccount());
            assertEquals("", parsed.getLicenseKey());
            assertEquals("", parsed.getLicenseSignature());

            String start = "Subscriptions/client/checkPermissionPreDownloadStart";
            assertEquals(0, code(post(bp, PRIV, start, Map.of("asset", "a1", "uuid", "u1", "asset_mad", 0))));
            assertEquals(0, code(post(bp, PRIV, start, Map.of("asset", "a2", "uuid", "u2", "asset_mad", 0))));
            assertEquals(-61, code(post(bp, PRIV, start, Map.of("asset", "a3", "uuid", "u3", "asset_mad", 0))));
            assertEquals(0, code(post(bp, PRIV, start, Map.of("asset", "a1", "uuid", "u1", "asset_mad", 0))));
            assertEquals(new BackplaneStandIn.Counts(1, 1, 0), bp.assetCounts("user-1", "a1"));
            assertEquals(2, bp.accountDownloads("user-1"));

            try (Response refused = send(bp, "not-the-key", "Subscriptions/client/heartbeat", Map.of("delay", 0))) {
                assertEquals(401, refused.code());
            }
            List<BackplaneStandIn.Call> calls = bp.calls();
            assertEquals(-3, calls.get(calls.size() - 1).responseCode());
        } finally {
            bp.stop();
        }
    }

    private int code(String answer) throws Exception {
        Map<?, ?> header = (Map<?, ?>) ((Map<?, ?>) json.fromJson(answer)).get("response_header");
        return ((Number) header.get("response_code")).intValue();
    }

    private String post(BackplaneStandIn bp, String key, String path, Map<String, Object> fields) throws Exception {
        try (Response r = send(bp, key, path, fields)) {
            assertEquals(200, r.code());
            return r.body().string();
        }
    }

    /** As BackplaneRequest.executeRequest: sig over POST, host, url, body and base64(key); Host header set. */
    private Response send(BackplaneStandIn bp, String key, String path, Map<String, Object> fields) throws Exception {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("timestamp", System.currentTimeMillis() / 1000);
        header.put("device_id", "dev-1");
        header.put("user_id", "user-1");
        header.put("key", b64(PUB));
        header.put("client_version", "5.0.2");
        header.put("protocol_version", "0.5");
        header.put("device_version", "15 (35)");
        header.put("device_model", "robolectric");
        header.put("magic_number", "70b3ee562e77dee7");
        Map<String, Object> body = new LinkedHashMap<>(fields);
        body.put("request_header", header);
        String payload = json.toJson(body);

        String url = bp.url() + "/" + path;
        URL u = new URL(url);
        String host = u.getPort() > -1 ? u.getHost() + ":" + u.getPort() : u.getHost();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        for (String part : new String[]{"POST\n", host, "\n", url, "\n", payload, "\n", b64(key)}) {
            mac.update(part.getBytes(StandardCharsets.UTF_8));
        }
        String sig = HexFormat.of().formatHex(mac.doFinal());

        Request request = new Request.Builder()
                .url(url + "?sig=" + sig)
                .header("User-Agent", "VirtuosoBackplane client/foo/bar")
                .header("Host", host)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(payload, MediaType.parse("application/json")))
                .build();
        return http.newCall(request).execute();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
