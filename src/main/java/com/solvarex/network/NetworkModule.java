/*
 * Exposes the device's current connection type and internet reachability to JavaScript, both on
 * request and as "NetworkState" events. The constructor registers a default-network callback whose
 * four hooks all recompute the state through updateAndSend. updateAndSend reads the active
 * network's capabilities, classifies the transport, decides reachability, emits the event and
 * returns an equal map. fetch resolves its promise with that map, so a JavaScript call also emits
 * an event. invalidate unregisters the callback and clears the field.
 */
package com.solvarex.network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.solvarex.network.types.NetworkType;

public class NetworkModule extends ReactContextBaseJavaModule {

  String TAG = "NetworkModule";

  ConnectivityManager connectivityManager;

  private ConnectivityManager.NetworkCallback networkCallback;

  public NetworkModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // The manager is fetched once and shared by the callback registration, invalidate and every
    // updateAndSend call.
    connectivityManager = reactContext.getSystemService(ConnectivityManager.class);
    // Each hook uses its arguments only for logging and re-queries getActiveNetwork, so every
    // event reflects the active network rather than the one passed in.
    networkCallback = new ConnectivityManager.NetworkCallback(){
      @Override
      public void onAvailable(Network network) {
        updateAndSend();
        Log.i(TAG, "The default network is now: " + network);
      }
      @Override
      public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        updateAndSend();
        Log.i(TAG, "The default network changed capabilities: " + networkCapabilities);
      }

      @Override
      public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        updateAndSend();
        Log.i(TAG, "The default network changed link properties: " + linkProperties);
      }
      @Override
      public void onLost(Network network) {
        updateAndSend();
         Log.i(TAG, "The application no longer has a default network. The last default network was " + network);
      }
    };
    // Registering in the constructor starts events as soon as the module exists; Android also
    // calls onAvailable right away when a default network already exists.
    connectivityManager.registerDefaultNetworkCallback(networkCallback);
  }

  @Override
  public void invalidate() {
    // The null check and the reset below make a second invalidate call skip unregistering.
    if (networkCallback != null) {
      connectivityManager.unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
    super.invalidate();
  }

  @Override
  public String getName() {
    return "NetworkModule";
  }

  /**
   * Builds the payload with the keys "type" (the NetworkType's type string) and
   * "isInternetReachable".
   */
  private WritableMap createConnectivityEventMap(NetworkType networkType, Boolean isInternetReachable) {
    WritableMap eventProperties = Arguments.createMap();
    eventProperties.putString("type", networkType.type);
    eventProperties.putBoolean("isInternetReachable", isInternetReachable);
    Log.i(TAG, "type: " + networkType.type + " isInternetReachable: " + isInternetReachable);
    return eventProperties;
  }

  @ReactMethod
  private void fetch(Promise promise) {
    // The map returned here is the one updateAndSend builds, and that call has also emitted a
    // NetworkState event.
    promise.resolve(updateAndSend());
  }

  private void sendEvent(String eventName, WritableMap params) {
    // Events are dropped while no catalyst instance is active, so callbacks that fire before
    // JavaScript is ready or after teardown emit nothing.
    if (getReactApplicationContext() != null && getReactApplicationContext().hasActiveCatalystInstance()) {
      getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
  }

  @SuppressLint("MissingPermission")
  WritableMap updateAndSend() {
    Network network = connectivityManager.getActiveNetwork();
    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
    // UNKNOWN survives only when capabilities exist but none of the five checked transports is
    // present.
    NetworkType networkType = NetworkType.UNKNOWN;

    Boolean isInternetReachable = false;

    if (capabilities != null) {
      // The first matching transport wins. For example, a network with both cellular and VPN
      // transports reports CELLULAR, and VPN is reported only when none of the four earlier
      // transports is present.
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
        networkType = NetworkType.BLUETOOTH;
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        networkType = NetworkType.CELLULAR;
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        networkType = NetworkType.ETHERNET;
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        networkType = NetworkType.WIFI;
      } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        networkType = NetworkType.VPN;
      }

      // A network counts as suspended when it lacks the NOT_SUSPENDED capability.
      boolean isSuspended = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);

      // All three conditions are required. For example, a network with INTERNET but without
      // VALIDATED reports false.
      if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && !isSuspended) {
        isInternetReachable = true;
      }

      // a VPN only counts as reachable when its link reports bandwidth
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        isInternetReachable = isInternetReachable && capabilities.getLinkDownstreamBandwidthKbps() != 0;
      }

    } else {
      // With no capabilities, the type is NONE and reachability stays false.
      networkType = NetworkType.NONE;
    }

    WritableMap event = createConnectivityEventMap(networkType, isInternetReachable);

    // A second map is built for the emitter, so the map returned to the caller is not the one
    // handed to sendEvent.
    sendEvent("NetworkState", createConnectivityEventMap(networkType, isInternetReachable));
    return event;
  }
}
