// Part of the React Native host stand-in: the JavaScript side's calls into the native modules. It
// takes the modules the ReactInstanceManager made from the host's packages, reads calls one
// a line ("Module.method arg ..."; an argument is JSON - object, array, string, number, boolean,
// null - or a bare word, taken as a string), and calls the @ReactMethod of that name on the module
// whose getName() is Module, as the bridge would: a Promise parameter gets a promise that prints how
// it is settled. Events and exceptions are printed through JsSide. Lines starting with # are
// comments; "host.wait <ms>", "host.pause", "host.resume" and "host.destroy" go to the Host (the
// launcher's main thread and activity).
package host.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import com.facebook.react.ReactInstanceManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class JsCalls {
  /** The launcher's part: the main thread and the activity. */
  public interface Host {
    /** Runs what is due on the main thread, after letting millis pass (0: only what is due now). */
    void idle(long millis);

    /** Takes the activity through "pause", "resume" or "destroy". */
    void lifecycle(String step);
  }

  private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

  private final Host host;
  private final JsSide js;
  private final Map<String, NativeModule> modules;

  public JsCalls(ReactInstanceManager reactInstanceManager, Host host) {
    this.host = host;
    this.js = reactInstanceManager.createReactContext().getJsSide();
    this.modules = reactInstanceManager.getNativeModules();
  }

  public JsSide js() {
    return js;
  }

  public void run(Path calls) throws IOException {
    for (String line : Files.readAllLines(calls, StandardCharsets.UTF_8)) {
      call(line);
    }
  }

  public void call(String line) {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) {
      return;
    }
    js.log("call", line);
    List<String> words = tokens(line);
    String target = words.remove(0);
    int dot = target.lastIndexOf('.');
    if (dot <= 0) {
      js.log("error", "not Module.method: " + target);
      return;
    }
    String moduleName = target.substring(0, dot);
    String methodName = target.substring(dot + 1);
    try {
      if (moduleName.equals("host")) {
        if (methodName.equals("wait")) {
          host.idle(words.isEmpty() ? 0 : Long.parseLong(words.get(0)));
        } else {
          host.lifecycle(methodName);
        }
      } else {
        invoke(target, moduleName, methodName, words);
      }
      host.idle(0);
    } catch (InvocationTargetException e) {
      js.add("throw", target, e.getCause());
    } catch (RuntimeException | Error e) {
      js.add("throw", target, e);
    }
  }

  private void invoke(String target, String moduleName, String methodName, List<String> words) throws InvocationTargetException {
    NativeModule module = modules.get(moduleName);
    if (module == null) {
      js.log("error", "no native module " + moduleName + " (modules: " + modules.keySet() + ")");
      return;
    }
    Method method = reactMethod(module.getClass(), methodName, words.size());
    if (method == null) {
      js.log("error", "no @ReactMethod " + target + " taking " + words.size() + " arguments");
      return;
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    int next = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        args[i] = new JsPromise(js, target);
        continue;
      }
      String word = words.get(next++);
      try {
        args[i] = convert(parse(word), types[i]);
      } catch (RuntimeException e) {
        js.log("error", "argument " + next + " (" + word + ") for " + types[i].getSimpleName() + ": " + e.getMessage());
        return;
      }
    }
    method.setAccessible(true);
    try {
      method.invoke(module, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Method reactMethod(Class<?> type, String name, int jsArguments) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
          int count = 0;
          for (Class<?> parameter : method.getParameterTypes()) {
            count += parameter == Promise.class ? 0 : 1;
          }
          if (count == jsArguments) {
            return method;
          }
        }
      }
    }
    return null;
  }

  /** Splits a line into words; a JSON object, array or string is one word, spaces and all. */
  static List<String> tokens(String line) {
    List<String> words = new ArrayList<>();
    int i = 0;
    while (i < line.length()) {
      char c = line.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      int start = i;
      if (c == '{' || c == '[' || c == '"') {
        int depth = 0;
        boolean inString = false;
        for (; i < line.length(); i++) {
          char d = line.charAt(i);
          if (inString) {
            if (d == '\\') {
              i++;
            } else if (d == '"') {
              inString = false;
              if (depth == 0) {
                i++;
                break;
              }
            }
          } else if (d == '"') {
            inString = true;
          } else if (d == '{' || d == '[') {
            depth++;
          } else if ((d == '}' || d == ']') && --depth == 0) {
            i++;
            break;
          }
        }
      } else {
        while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
          i++;
        }
      }
      words.add(line.substring(start, Math.min(i, line.length())));
    }
    return words;
  }

  static JsonElement parse(String word) {
    char first = word.charAt(0);
    if (first == '{' || first == '[' || first == '"' || NUMBER.matcher(word).matches()
        || word.equals("true") || word.equals("false") || word.equals("null")) {
      return JsonParser.parseString(word);
    }
    return new JsonPrimitive(word);
  }

  private static Object convert(JsonElement value, Class<?> type) {
    if (value instanceof JsonNull) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("null for a " + type + " parameter");
      }
      return null;
    }
    if (type == String.class) {
      return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
    if (type == int.class || type == Integer.class) {
      return value.getAsInt();
    }
    if (type == long.class || type == Long.class) {
      return value.getAsLong();
    }
    if (type == double.class || type == Double.class) {
      return value.getAsDouble();
    }
    if (type == float.class || type == Float.class) {
      return value.getAsFloat();
    }
    if (type == boolean.class || type == Boolean.class) {
      if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
        throw new IllegalArgumentException("not a boolean: " + value);
      }
      return value.getAsBoolean();
    }
    if (type == ReadableMap.class && value.isJsonObject()) {
      Map<String, Object> map = new Gson().fromJson(value, new TypeToken<Map<String, Object>>() { }.getType());
      return Arguments.makeNativeMap(map);
    }
    throw new IllegalArgumentException("cannot pass " + value + " as " + type.getName());
  }

  /** The promise a call gets: the first settlement is what JavaScript sees; later ones are printed as ignored. */
  static final class JsPromise implements Promise {
    private final JsSide js;
    private final String call;
    private boolean settled;

    JsPromise(JsSide js, String call) {
      this.js = js;
      this.call = call;
    }

    private synchronized String kind(String kind) {
      String result = settled ? "ignored" : kind;
      settled = true;
      return result;
    }

    @Override
    public void resolve(Object value) {
      js.add(kind("resolve"), call, value);
    }

    @Override
    public void reject(String code, String message) {
      js.add(kind("reject"), call, code + ": " + message);
    }

    @Override
    public void reject(String code, Throwable throwable) {
      js.add(kind("reject"), call, code + ": " + JsSide.text(throwable));
    }
  }
}
