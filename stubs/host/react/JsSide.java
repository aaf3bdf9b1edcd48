// Part of the React Native host stand-in: the JavaScript side of the bridge. The app's JavaScript
// bundle is not part of this repository, so what would reach it - every emitted event, every promise
// settlement, every exception a call throws - and what the host reports is printed here, one line
// each ("<kind> <name> <value>"), and kept in order for tests.
package host.react;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JsSide {
  /** kind: call, event, resolve, reject, ignored (a second settlement), throw, error (the host's), host. */
  public static final class Message {
    public final String kind;
    public final String name;
    public final Object value;

    Message(String kind, String name, Object value) {
      this.kind = kind;
      this.name = name;
      this.value = value;
    }

    @Override
    public String toString() {
      if (value == null && !"event".equals(kind) && !"resolve".equals(kind) && !"ignored".equals(kind)) {
        return kind + " " + name;
      }
      // a promise's string is quoted (so that "" shows); an event's is not (the app sends JSON as strings)
      return kind + " " + name + " " + (value instanceof String && !"event".equals(kind) && !"reject".equals(kind) ? GSON.toJson(value) : text(value));
    }
  }

  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  private final PrintStream out;
  private final List<Message> messages = new CopyOnWriteArrayList<>();

  public JsSide(PrintStream out) {
    this.out = out;
  }

  /** What the RCTDeviceEventEmitter a module gets sends. */
  public void event(String eventName, Object data) {
    add("event", eventName, data);
  }

  public void add(String kind, String name, Object value) {
    Message message = new Message(kind, name, value);
    messages.add(message);
    out.println(message);
    out.flush();
  }

  public void log(String kind, String text) {
    add(kind, text, null);
  }

  public List<Message> messages() {
    return new ArrayList<>(messages);
  }

  public List<Message> messages(String kind) {
    List<Message> found = new ArrayList<>();
    for (Message message : messages) {
      if (message.kind.equals(kind)) {
        found.add(message);
      }
    }
    return found;
  }

  /** Strings as they are (the app sends JSON as strings), maps and other values as JSON, exceptions with their causes. */
  public static String text(Object value) {
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof Throwable) {
      StringBuilder text = new StringBuilder(value.toString());
      for (Throwable cause = ((Throwable) value).getCause(); cause != null; cause = cause.getCause()) {
        text.append(" / caused by ").append(cause);
      }
      return text.toString();
    }
    return GSON.toJson(plain(value));
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      value = ((ReadableMap) value).toHashMap();
    }
    if (value instanceof Map) {
      Map<String, Object> copy = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        copy.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
      }
      return copy;
    }
    return value;
  }
}
