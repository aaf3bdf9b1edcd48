/*
 * Stand-in for the device's DRM module, android.media.MediaDrm, which Robolectric lacks (its native calls do nothing
 * there, so no session opens): a Robolectric shadow, installed for the start and every test by
 * src/test/resources/robolectric.properties. The device has Widevine only, at the security level of the setting
 * drm.security.level (L3 when unset). A key request carries, as JSON, its session, key type, mime type and the init
 * data the app passed (the asset's PSSH); its default URL is the setting drm.license.url (none when unset), as a CDM
 * takes it from the PSSH. A session has keys only once a response to its request was provided; nothing makes one up.
 */
package host.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaDrm.class)
public class MediaDrmStandIn {

  public static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  private static final AtomicInteger opened = new AtomicInteger();

  @RealObject private MediaDrm drm;

  private final Map<String, String> properties = new HashMap<>();
  /** Open sessions, and the key type of the request each was last given (null: none yet). */
  private final Map<ByteBuffer, Integer> requests = new HashMap<>();
  /** The licence response provided to a session's request. */
  private final Map<ByteBuffer, byte[]> licences = new HashMap<>();

  @Implementation
  protected static boolean isCryptoSchemeSupported(UUID uuid) {
    return WIDEVINE.equals(uuid);
  }

  @Implementation
  protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
    if (!isCryptoSchemeSupported(uuid)) {
      throw new UnsupportedSchemeException("no DRM scheme " + uuid + " on this device");
    }
    Shadow.invokeConstructor(MediaDrm.class, drm, ClassParameter.from(UUID.class, uuid));
    properties.put("securityLevel", System.getProperty("drm.security.level", "L3"));
  }

  @Implementation
  protected synchronized byte[] openSession() {
    byte[] id = ("session-" + opened.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
    requests.put(ByteBuffer.wrap(id), null);
    return id;
  }

  @Implementation
  protected byte[] openSession(int level) {
    return openSession();
  }

  @Implementation
  protected synchronized void closeSession(byte[] sessionId) {
    requests.remove(ByteBuffer.wrap(sessionId));
    licences.remove(ByteBuffer.wrap(sessionId));
  }

  @Implementation
  protected synchronized MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
      HashMap<String, String> optionalParameters) {
    ByteBuffer session = open(scope);
    requests.put(session, keyType);
    try {
      JSONObject data = new JSONObject()
          .put("session", new String(scope, StandardCharsets.UTF_8))
          .put("keyType", keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline"
              : keyType == MediaDrm.KEY_TYPE_RELEASE ? "release" : "streaming")
          .put("mimeType", mimeType)
          .put("initData", init == null ? null : Base64.getEncoder().encodeToString(init));
      if (optionalParameters != null) {
        data.put("optionalParameters", new JSONObject(optionalParameters));
      }
      Constructor<MediaDrm.KeyRequest> constructor = MediaDrm.KeyRequest.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      MediaDrm.KeyRequest request = constructor.newInstance();
      set(request, "mData", data.toString().getBytes(StandardCharsets.UTF_8));
      set(request, "mDefaultUrl", System.getProperty("drm.license.url", ""));
      set(request, "mRequestType", licences.containsKey(session)
          ? MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
      return request;
    } catch (JSONException | ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Takes the licence server's response to the session's request: the session has keys from then on. */
  @Implementation
  protected synchronized byte[] provideKeyResponse(byte[] scope, byte[] response) {
    ByteBuffer session = open(scope);
    Integer keyType = requests.get(session);
    if (keyType == null) {
      throw new IllegalStateException("no key request in this session");
    }
    licences.put(session, response.clone());
    return keyType == MediaDrm.KEY_TYPE_OFFLINE
        ? ("keyset-" + new String(scope, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : new byte[0];
  }

  /** The session's keys: none until a response was provided; then only their type, the licence's terms unread. */
  @Implementation
  protected synchronized HashMap<String, String> queryKeyStatus(byte[] scope) {
    ByteBuffer session = open(scope);
    HashMap<String, String> status = new HashMap<>();
    if (licences.containsKey(session)) {
      status.put("LicenseType", requests.get(session) == MediaDrm.KEY_TYPE_OFFLINE ? "Offline" : "Streaming");
    }
    return status;
  }

  @Implementation
  protected synchronized String getPropertyString(String name) {
    String value = properties.get(name);
    if (value == null) {
      throw new IllegalStateException("no property " + name);
    }
    return value;
  }

  @Implementation
  protected synchronized void setPropertyString(String name, String value) {
    properties.put(name, value);
  }

  private ByteBuffer open(byte[] scope) {
    ByteBuffer session = ByteBuffer.wrap(scope);
    if (!requests.containsKey(session)) {
      throw new IllegalStateException("session not open");
    }
    return session;
  }

  private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
