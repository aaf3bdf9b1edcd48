package com.briridor.virtuososdk.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.clock.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the battery and the power supply. The status is the battery level in percent (-1 until
 * it is known) and the source is active while the device is charging; listeners are told of
 * level changes and of the power being connected or disconnected.
 */
public class ConnectivityChecker implements StatusSource {

    /**
     * Told of battery level and power supply changes.
     */
    public interface StatusListener {
        void onPowerConnected();

        void onPowerDisconnected();

        void onBatteryLevelChanged(int level);
    }

    /**
     * A listener that passes power changes on, such as the service's relay to the downloader.
     */
    public interface PowerListener extends StatusListener {
    }

    /**
     * A component that rechecks whether it may run when the power state changes.
     */
    public interface Checker extends StatusListener {
    }

    private final Context context;
    private final CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int level = -1;
    private volatile boolean charging = false;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                charging = true;
                for (StatusListener listener : listeners) {
                    listener.onPowerConnected();
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                charging = false;
                for (StatusListener listener : listeners) {
                    listener.onPowerDisconnected();
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int previous = level;
                readBattery(intent);
                if (level != previous) {
                    for (StatusListener listener : listeners) {
                        listener.onBatteryLevelChanged(level);
                    }
                }
            }
        }
    };

    public ConnectivityChecker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        try {
            // The battery broadcast is sticky, so its last value gives the current state at once.
            Intent battery = this.context.registerReceiver(receiver, filter);
            registered = true;
            if (battery != null) {
                readBattery(battery);
            }
        } catch (Exception e) {
            Logger.warn("Cannot watch the battery state: " + e.getMessage());
        }
    }

    private void readBattery(Intent intent) {
        int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        level = (raw < 0 || scale <= 0) ? -1 : (raw * 100) / scale;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                || status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public int getStatus() {
        return level;
    }

    @Override
    public boolean isActive() {
        return charging;
    }

    @Override
    public synchronized void release() {
        listeners.clear();
        if (registered) {
            registered = false;
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger.warn("Battery receiver already unregistered");
            }
        }
    }

    @Override
    public void addListener(StatusListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }
}
