package com.briridor.virtuososdk.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The power monitor: the battery level in percent ({@link #getStatus()}) and whether a charger is connected
 * ({@link #isActive()}), kept from the system's battery broadcasts, and passed on to the listeners.
 */
public class ConnectivityChecker implements StatusSource {

    /** Told of charger and battery level changes. */
    public interface StatusListener {
        void onPowerConnected();

        void onPowerDisconnected();

        void onBatteryLevelChanged(int level);
    }

    private final Context context;
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    /** A device that reports no battery counts as full. */
    private volatile int level = 100;
    private volatile boolean charging = false;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                charging = true;
                for (StatusListener l : listeners) l.onPowerConnected();
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                charging = false;
                for (StatusListener l : listeners) l.onPowerDisconnected();
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int previous = level;
                update(intent);
                if (level != previous) {
                    for (StatusListener l : listeners) l.onBatteryLevelChanged(level);
                }
            }
        }
    };

    public ConnectivityChecker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // The battery broadcast is sticky: registering returns the last one, which gives the current state.
        Intent current = this.context.registerReceiver(receiver, filter);
        registered = true;
        if (current != null) {
            update(current);
        }
    }

    private void update(Intent battery) {
        int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (raw >= 0 && scale > 0) {
            level = raw * 100 / scale;
        }
        charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** The battery level in percent. */
    @Override
    public int getStatus() {
        return level;
    }

    /** Whether a charger is connected. */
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
            } catch (IllegalArgumentException e) {
                // not registered any more
            }
        }
    }

    @Override
    public void addListener(StatusListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }
}
