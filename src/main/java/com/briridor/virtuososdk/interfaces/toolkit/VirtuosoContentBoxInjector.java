/*
 * Static setters that each write one collaborator into a field of a VirtuosoContentBox. Parameter
 * names differ from the fields they fill: setTracker stores a StatusSource in batteryMonitor, and
 * setStorage stores a PushSessionState in networkMonitor. Each setter overwrites the field's
 * earlier value and passes null through unchecked.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import app.download.model.PushSessionState;
import app.storage.EventStore;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.StatusSource;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.utility.ServiceClock;

@SuppressWarnings("all")
public final class VirtuosoContentBoxInjector {
  public static void setEventListener(VirtuosoContentBox instance,
      VirtuosoServer eventListener) {
    // The VirtuosoServer passed as eventListener becomes the box's backplaneManager.
    instance.backplaneManager = eventListener;
  }

  public static void setTracker(VirtuosoContentBox instance, StatusSource tracker) {
    instance.batteryMonitor = tracker;
  }

  public static void setConfig(VirtuosoContentBox instance, ServiceClock config) {
    instance.networkInfo = config;
  }

  public static void setStorage(VirtuosoContentBox instance, PushSessionState storage) {
    instance.networkMonitor = storage;
  }

  public static void setServerUrl(VirtuosoContentBox instance, String serverUrl) {
    // The serverUrl string is stored as the box's authority.
    instance.authority = serverUrl;
  }

  public static void setScheduler(VirtuosoContentBox instance, EventStore scheduler) {
    // The EventStore passed as scheduler fills downloadEngine.
    instance.downloadEngine = scheduler;
  }

  public static void setAssetStore(VirtuosoContentBox instance, SettingsRegistry assetStore) {
    instance.settingsStore = assetStore;
  }

  public static void setSessionManager(VirtuosoContentBox instance, EngSettings sessionManager) {
    instance.settings = sessionManager;
  }

  public static void setAssetManager(VirtuosoContentBox instance, EngineAssetManager assetManager) {
    instance.assetManager = assetManager;
  }

  public static void setEventSink(VirtuosoContentBox instance, ConnectivityMonitor eventSink) {
    // The ConnectivityMonitor passed as eventSink fills connectivityHelper.
    instance.connectivityHelper = eventSink;
  }
}
