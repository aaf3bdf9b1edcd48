/*
 * Stand-in for androidx.mediarouter.media.MediaRouter (androidx.mediarouter, not served), with its Callback,
 * ProviderInfo and RouteInfo.
 *
 * One router per process with a route list that a run or test gives it: the phone's own default route plus one
 * route per local stand-in Cast device added with MediaRouter.addDevice(id, name). It also plays the Cast route
 * provider: each device route carries its CastDevice (the device that keeps what it is sent). Selecting a route
 * marks it connected and tells the registered callbacks; the Cast framework stand-in starts its session from
 * there. Callbacks run at once on the calling thread.
 */
package androidx.mediarouter.media;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class MediaRouter {
  public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
  public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
  public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
  /** The control category every Cast device route supports (CastMediaControlIntent.CATEGORY_CAST). */
  public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
  /** MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS. */
  public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;

  private static MediaRouter instance;

  private final ProviderInfo systemProvider = new ProviderInfo("android");
  private final ProviderInfo castProvider = new ProviderInfo("com.google.android.gms");
  private final RouteInfo defaultRoute;
  private final List<RouteInfo> routes = new ArrayList<>();
  private final List<Registration> callbacks = new ArrayList<>();
  private RouteInfo selected;

  private MediaRouter() {
    defaultRoute = new RouteInfo(systemProvider, "DEFAULT_ROUTE", "Phone",
            Arrays.asList(CATEGORY_LIVE_AUDIO, CATEGORY_LIVE_VIDEO), RouteInfo.DEVICE_TYPE_UNKNOWN, null);
    routes.add(defaultRoute);
    selected = defaultRoute;
  }

  private static synchronized MediaRouter instance() {
    if (instance == null) instance = new MediaRouter();
    return instance;
  }

  public static MediaRouter getInstance(Context context) {
    return instance();
  }

  /**
   * Stand-in: a run or test adds a local Cast device (a TV) to the route list. Returns the device, which keeps
   * what it is sent.
   */
  public static CastDevice addDevice(String id, String friendlyName) {
    return addDevice(id, friendlyName, RouteInfo.DEVICE_TYPE_TV);
  }

  /** Stand-in: as addDevice(id, name), with the route's device type (MediaRouter.RouteInfo.DEVICE_TYPE_*). */
  public static CastDevice addDevice(String id, String friendlyName, int deviceType) {
    MediaRouter router = instance();
    if (router.find(id) != null) throw new IllegalArgumentException("a route with id " + id + " exists");
    CastDevice device = new CastDevice(id, friendlyName);
    RouteInfo route = new RouteInfo(router.castProvider, id, friendlyName,
            Arrays.asList(CATEGORY_REMOTE_PLAYBACK, CATEGORY_CAST), deviceType, device);
    router.routes.add(route);
    router.castProvider.routes.add(route);
    router.dispatch(route, cb -> cb.onRouteAdded(router, route));
    router.dispatchProvider(cb -> cb.onProviderChanged(router, router.castProvider));
    return device;
  }

  /** Stand-in: the device leaves the network; a selected route is unselected first. */
  public static void removeDevice(String id) {
    MediaRouter router = instance();
    RouteInfo route = router.find(id);
    if (route == null || route == router.defaultRoute) return;
    if (route == router.selected) router.selectRoute(router.defaultRoute);
    router.routes.remove(route);
    router.castProvider.routes.remove(route);
    router.dispatch(route, cb -> cb.onRouteRemoved(router, route));
    router.dispatchProvider(cb -> cb.onProviderChanged(router, router.castProvider));
  }

  /** Stand-in: drops the router with its routes and callbacks (for tests; see CastContext's reset). */
  public static synchronized void reset() {
    instance = null;
  }

  public List<RouteInfo> getRoutes() {
    return Collections.unmodifiableList(new ArrayList<>(routes));
  }

  public RouteInfo getDefaultRoute() {
    return defaultRoute;
  }

  public RouteInfo getSelectedRoute() {
    return selected;
  }

  /**
   * The route selected before is unselected; a device route becomes connected at once
   * (the device is local).
   */
  public void selectRoute(RouteInfo route) {
    if (route == null) throw new IllegalArgumentException("route must not be null");
    if (!routes.contains(route)) throw new IllegalArgumentException("unknown route " + route.getId());
    if (route == selected) return;
    RouteInfo previous = selected;
    selected = route;
    previous.connectionState = RouteInfo.CONNECTION_STATE_DISCONNECTED;
    dispatch(previous, cb -> cb.onRouteChanged(this, previous));
    dispatch(previous, cb -> cb.onRouteUnselected(this, previous));
    if (route.device != null) route.connectionState = RouteInfo.CONNECTION_STATE_CONNECTED;
    dispatch(route, cb -> cb.onRouteChanged(this, route));
    dispatch(route, cb -> cb.onRouteSelected(this, route));
  }

  /** A callback added again keeps one registration with the new selector and flags. */
  public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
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

  public void removeCallback(Callback callback) {
    callbacks.removeIf(registration -> registration.callback == callback);
  }

  private RouteInfo find(String id) {
    for (RouteInfo route : routes) {
      if (route.getId().equals(id)) return route;
    }
    return null;
  }

  private void dispatch(RouteInfo route, Consumer<Callback> event) {
    for (Registration registration : new ArrayList<>(callbacks)) {
      if ((registration.flags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || registration.selector.matches(route)) {
        event.accept(registration.callback);
      }
    }
  }

  private void dispatchProvider(Consumer<Callback> event) {
    for (Registration registration : new ArrayList<>(callbacks)) {
      event.accept(registration.callback);
    }
  }

  private static final class Registration {
    final Callback callback;
    MediaRouteSelector selector;
    int flags;

    Registration(Callback callback, MediaRouteSelector selector, int flags) {
      this.callback = callback;
      this.selector = selector;
      this.flags = flags;
    }
  }

  /** MediaRouter.Callback: every method does nothing unless overridden. */
  public abstract static class Callback {
    public void onProviderAdded(MediaRouter router, ProviderInfo provider) { }

    public void onProviderRemoved(MediaRouter router, ProviderInfo provider) { }

    public void onProviderChanged(MediaRouter router, ProviderInfo provider) { }

    public void onRouteAdded(MediaRouter router, RouteInfo route) { }

    /** Also called on every connection state change. */
    public void onRouteChanged(MediaRouter router, RouteInfo route) { }

    public void onRouteRemoved(MediaRouter router, RouteInfo route) { }

    public void onRouteSelected(MediaRouter router, RouteInfo route) { }

    public void onRouteUnselected(MediaRouter router, RouteInfo route) { }
  }

  /** MediaRouter.ProviderInfo. */
  public static final class ProviderInfo {
    private final String packageName;
    private final List<RouteInfo> routes = new ArrayList<>();

    ProviderInfo(String packageName) {
      this.packageName = packageName;
    }

    public String getPackageName() {
      return packageName;
    }

    public List<RouteInfo> getRoutes() {
      return Collections.unmodifiableList(new ArrayList<>(routes));
    }
  }

  /** MediaRouter.RouteInfo. */
  public static final class RouteInfo {
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int DEVICE_TYPE_UNKNOWN = 0;
    public static final int DEVICE_TYPE_TV = 1;
    public static final int DEVICE_TYPE_SPEAKER = 2;
    public static final int DEVICE_TYPE_BLUETOOTH = 3;

    private final ProviderInfo provider;
    private final String id;
    private final String name;
    private final List<String> categories;
    private final int deviceType;
    private final CastDevice device;
    int connectionState = CONNECTION_STATE_DISCONNECTED;

    RouteInfo(ProviderInfo provider, String id, String name, List<String> categories, int deviceType, CastDevice device) {
      this.provider = provider;
      this.id = id;
      this.name = name;
      this.categories = categories;
      this.deviceType = deviceType;
      this.device = device;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public boolean supportsControlCategory(String category) {
      return categories.contains(category);
    }

    public int getDeviceType() {
      return deviceType;
    }

    public int getConnectionState() {
      return connectionState;
    }

    public ProviderInfo getProvider() {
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
