/*
 * Stand-in for androidx.mediarouter.media.MediaRouter (androidx.mediarouter, not served), under the short names
 * the app uses: c.o.m.u = MediaRouter, u.b_2 = MediaRouter.Callback, u.h_2 = MediaRouter.ProviderInfo,
 * u.i_2 = MediaRouter.RouteInfo.
 *
 * One router per process with a route list that a run or test gives it: the phone's own default route plus one
 * route per local stand-in Cast device added with u.addDevice(id, name). It also plays the Cast route provider:
 * each device route carries its CastDevice (the device that keeps what it is sent). Selecting a route marks it
 * connected and tells the registered callbacks; the Cast framework stand-in starts its session from there.
 * Callbacks run at once on the calling thread.
 */
package c.o.m;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class u {
  public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
  public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
  public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
  /** The control category every Cast device route supports (CastMediaControlIntent.CATEGORY_CAST). */
  public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
  /** MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS. */
  public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;

  private static u instance;

  private final h_2 systemProvider = new h_2("android");
  private final h_2 castProvider = new h_2("com.google.android.gms");
  private final i_2 defaultRoute;
  private final List<i_2> routes = new ArrayList<>();
  private final List<Registration> callbacks = new ArrayList<>();
  private i_2 selected;

  private u() {
    defaultRoute = new i_2(systemProvider, "DEFAULT_ROUTE", "Phone",
            Arrays.asList(CATEGORY_LIVE_AUDIO, CATEGORY_LIVE_VIDEO), i_2.DEVICE_TYPE_UNKNOWN, null);
    routes.add(defaultRoute);
    selected = defaultRoute;
  }

  private static synchronized u instance() {
    if (instance == null) instance = new u();
    return instance;
  }

  /** MediaRouter.getInstance. */
  public static u i(Context context) {
    return instance();
  }

  /**
   * Stand-in: a run or test adds a local Cast device (a TV) to the route list. Returns the device, which keeps
   * what it is sent.
   */
  public static CastDevice addDevice(String id, String friendlyName) {
    return addDevice(id, friendlyName, i_2.DEVICE_TYPE_TV);
  }

  /** Stand-in: as addDevice(id, name), with the route's device type (MediaRouter.RouteInfo.DEVICE_TYPE_*). */
  public static CastDevice addDevice(String id, String friendlyName, int deviceType) {
    u router = instance();
    if (router.find(id) != null) throw new IllegalArgumentException("a route with id " + id + " exists");
    CastDevice device = new CastDevice(id, friendlyName);
    i_2 route = new i_2(router.castProvider, id, friendlyName,
            Arrays.asList(CATEGORY_REMOTE_PLAYBACK, CATEGORY_CAST), deviceType, device);
    router.routes.add(route);
    router.castProvider.routes.add(route);
    router.dispatch(route, cb -> cb.d(router, route));
    router.dispatchProvider(cb -> cb.c(router, router.castProvider));
    return device;
  }

  /** Stand-in: the device leaves the network; a selected route is unselected first. */
  public static void removeDevice(String id) {
    u router = instance();
    i_2 route = router.find(id);
    if (route == null || route == router.defaultRoute) return;
    if (route == router.selected) router.s(router.defaultRoute);
    router.routes.remove(route);
    router.castProvider.routes.remove(route);
    router.dispatch(route, cb -> cb.g(router, route));
    router.dispatchProvider(cb -> cb.c(router, router.castProvider));
  }

  /** Stand-in: drops the router with its routes and callbacks (for tests; see CastContext's reset). */
  public static synchronized void reset() {
    instance = null;
  }

  /** MediaRouter.getRoutes. */
  public List<i_2> l() {
    return Collections.unmodifiableList(new ArrayList<>(routes));
  }

  /** MediaRouter.getDefaultRoute. */
  public i_2 getDefaultRoute() {
    return defaultRoute;
  }

  /** MediaRouter.getSelectedRoute. */
  public i_2 getSelectedRoute() {
    return selected;
  }

  /**
   * MediaRouter.selectRoute. The route selected before is unselected; a device route becomes connected at once
   * (the device is local).
   */
  public void s(i_2 route) {
    if (route == null) throw new IllegalArgumentException("route must not be null");
    if (!routes.contains(route)) throw new IllegalArgumentException("unknown route " + route.k());
    if (route == selected) return;
    i_2 previous = selected;
    selected = route;
    previous.connectionState = i_2.CONNECTION_STATE_DISCONNECTED;
    dispatch(previous, cb -> cb.e(this, previous));
    dispatch(previous, cb -> cb.onRouteUnselected(this, previous));
    if (route.device != null) route.connectionState = i_2.CONNECTION_STATE_CONNECTED;
    dispatch(route, cb -> cb.e(this, route));
    dispatch(route, cb -> cb.onRouteSelected(this, route));
  }

  /** MediaRouter.addCallback; a callback added again keeps one registration with the new selector and flags. */
  public void b(t selector, b_2 callback, int flags) {
    if (selector == null || callback == null) throw new IllegalArgumentException("selector and callback must not be null");
    for (Registration registration : callbacks) {
      if (registration.callback == callback) {
        registration.selector = selector;
        registration.flags = flags;
        return;
      }
    }
    callbacks.add(new Registration(callback, selector, flags));
  }

  /** MediaRouter.removeCallback. */
  public void q(b_2 callback) {
    callbacks.removeIf(registration -> registration.callback == callback);
  }

  private i_2 find(String id) {
    for (i_2 route : routes) {
      if (route.k().equals(id)) return route;
    }
    return null;
  }

  private void dispatch(i_2 route, Consumer<b_2> event) {
    for (Registration registration : new ArrayList<>(callbacks)) {
      if ((registration.flags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || registration.selector.matches(route)) {
        event.accept(registration.callback);
      }
    }
  }

  private void dispatchProvider(Consumer<b_2> event) {
    for (Registration registration : new ArrayList<>(callbacks)) {
      event.accept(registration.callback);
    }
  }

  private static final class Registration {
    final b_2 callback;
    t selector;
    int flags;

    Registration(b_2 callback, t selector, int flags) {
      this.callback = callback;
      this.selector = selector;
      this.flags = flags;
    }
  }

  /** MediaRouter.Callback: every method does nothing unless overridden. */
  public abstract static class b_2 {
    /** onProviderAdded. */
    public void a(u router, h_2 provider) { }

    /** onProviderRemoved. */
    public void b(u router, h_2 provider) { }

    /** onProviderChanged. */
    public void c(u router, h_2 provider) { }

    /** onRouteAdded. */
    public void d(u router, i_2 route) { }

    /** onRouteChanged (also on every connection state change). */
    public void e(u router, i_2 route) { }

    /** onRouteRemoved. */
    public void g(u router, i_2 route) { }

    /** onRouteSelected. */
    public void onRouteSelected(u router, i_2 route) { }

    /** onRouteUnselected. */
    public void onRouteUnselected(u router, i_2 route) { }
  }

  /** MediaRouter.ProviderInfo. */
  public static final class h_2 {
    private final String packageName;
    private final List<i_2> routes = new ArrayList<>();

    h_2(String packageName) {
      this.packageName = packageName;
    }

    /** getPackageName. */
    public String getPackageName() {
      return packageName;
    }

    /** getRoutes. */
    public List<i_2> getRoutes() {
      return Collections.unmodifiableList(new ArrayList<>(routes));
    }
  }

  /** MediaRouter.RouteInfo. */
  public static final class i_2 {
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int DEVICE_TYPE_UNKNOWN = 0;
    public static final int DEVICE_TYPE_TV = 1;
    public static final int DEVICE_TYPE_SPEAKER = 2;
    public static final int DEVICE_TYPE_BLUETOOTH = 3;

    private final h_2 provider;
    private final String id;
    private final String name;
    private final List<String> categories;
    private final int deviceType;
    private final CastDevice device;
    int connectionState = CONNECTION_STATE_DISCONNECTED;

    i_2(h_2 provider, String id, String name, List<String> categories, int deviceType, CastDevice device) {
      this.provider = provider;
      this.id = id;
      this.name = name;
      this.categories = categories;
      this.deviceType = deviceType;
      this.device = device;
    }

    /** getId. */
    public String k() {
      return id;
    }

    /** getName. */
    public String m() {
      return name;
    }

    /** supportsControlCategory. */
    public boolean J(String category) {
      return categories.contains(category);
    }

    /** getDeviceType. */
    public int f() {
      return deviceType;
    }

    /** getConnectionState. */
    public int c() {
      return connectionState;
    }

    /** getProvider. */
    public h_2 getProvider() {
      return provider;
    }

    /**
     * Stand-in: the Cast device behind the route, null for the default route (the real framework reads it from
     * the route's extras).
     */
    public CastDevice getCastDevice() {
      return device;
    }

    @Override
    public String toString() {
      return "RouteInfo{" + id + ", " + name + ", state " + connectionState + "}";
    }
  }
}
