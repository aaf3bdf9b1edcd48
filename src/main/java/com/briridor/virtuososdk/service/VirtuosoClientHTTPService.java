/*
 * Runs a local HTTP proxy server and hands its address to bound clients. Each start request
 * (onStart or onStartCommand) may launch a ProxyStartThread. Under a lock, that thread binds a
 * ProxyServer to the local host address on the port remembered in shared preferences, falling back
 * to an OS-assigned port. It then records the address and port in the handler and in
 * localAddress/localPort. Clients call getProxyAddress on the binder, which polls those fields
 * until the thread has filled them. For one client package prefix, a second server is bound on an
 * external IPv4 address. onCreate injects dependencies and onDestroy closes both servers.
 */
package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.proxy.ProxyServiceApi;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.proxy.ProxyServer;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.NetworkConfig.BroadcastSender;
import app.clock.Logger;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class VirtuosoClientHTTPService extends Service
{
    /**
     * Request handlers for the local and public servers, filled in by injection during onCreate.
     */
    PlaybackProxyHandler localProxyConfig;
    PlaybackProxyHandler publicProxyConfig;

    Context appContext;
    private ProxyServer localServer;
    private ProxyServer publicServer;
    /**
     * Stays 0 until the start thread binds; getProxyAddress treats any value of 0 or less as not
     * ready.
     */
    int localPort = 0;
    private int publicPort = 0;
    InetAddress localAddress = null;
    InetAddress publicAddress = null;
    /**
     * Serialises start threads so that only one of them creates localServer.
     */
    private final Object lock = new Object();
    
    private final ProxyServiceApi.ProxyBinder binder = new ProxyServiceApi.ProxyBinder() {
        @Override
        public String getProxyAddress() throws RemoteException {

            // Waits at most 50 × 100 ms, about five seconds, for the start thread before giving
            // up.
            final int retries = 50;
            final int sleep = 100;
            if (localServer == null || localAddress == null || localPort <= 0) {
                // Polling continues until all three values are set, or until the last try.
                for (int count = 0; (localServer == null || localAddress == null || localPort <= 0) && count < retries; count++) {
                    if (Logger.isLoggable(3))
                        Logger.debug("WAITING FOR SERVICE THREAD TO START");
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            if (localAddress == null || localPort <= 0) {
                // if we couldn't get it by now, there's problem
                return null;
            }
            return "http://" + localAddress.getHostAddress() + ":" + localPort + "/";
        }

    };


    private class ProxyStartThread extends Thread {

        /**
         * Chooses the first IPv4 address on the first interface that is up, not loopback and not
         * virtual.
         */
        private void bindPublicInterface() {
            Exception ex = null;
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {

                        Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            InetAddress address = addrs.nextElement();
                            if (address instanceof Inet4Address) {
                                // use public interface here
                                publicAddress = address;
                                break;
                            }
                        }
                    }

                    // The inner break only leaves the address loop; this one stops the interface
                    // scan once an address is found.
                    if (publicAddress != null) break;
                }

                if (publicAddress != null) {
                    publicServer = new ProxyServer();
                    publicServer.setRequestHandler(publicProxyConfig);

                    try {
                        if (Logger.isLoggable(3))
                            Logger.debug("Trying to bind on public");
                        try {
                            // Tries two above the local port first, for example 8082 when local is
                            // 8080. If that fails, a fresh server is created and bound to port 0
                            // so the OS picks one.
                            publicServer.bind(publicAddress, localPort + 2);
                        } catch (IOException e) {
                            if (Logger.isLoggable(3))
                                Logger.debug("Connection on public port " + (localPort + 2) + " failed, trying OS assigned");
                            publicServer = new ProxyServer();
                            publicServer.setRequestHandler(publicProxyConfig);
                            publicServer.bind(publicAddress, 0);
                        }
                        publicPort = publicServer.getLocalPort();
                        // Publishes the port and address actually bound to the public handler.
                        publicProxyConfig.setPort(publicPort);
                        publicProxyConfig.setHostAddress(publicAddress);
                        if (Logger.isLoggable(3)) {
                            Logger.debug("port " + publicPort + " obtained on " + publicAddress.getHostAddress());
                        }
                        if (Logger.isLoggable(3))
                            Logger.debug("Ready, Waiting for requests...");
                    } catch (IOException e) {
                        ex = e;
                    }

                }
            } catch (Exception e) {
                // A failure while scanning interfaces clears publicAddress; a bind failure leaves
                // it set and is only logged.
                publicAddress = null;
                ex = e;
            }

            if (ex != null) {
                Logger.error("Exception starting VirtuosoClientHttpService public interface: " + ex.toString());
            }
        }

        @Override
        public void run()
        {
            // With the lock and this null check, a thread started while another is still binding
            // does nothing.
            synchronized (lock) {
                if (localServer == null) {

                    // Tags sockets opened by this thread for TrafficStats network accounting.
                    TrafficStats.setThreadStatsTag(0xee000002);
                    // start http server

                    localServer = new ProxyServer();
                    appContext = getApplicationContext();
                    final SharedPreferences prefs = appContext.getSharedPreferences("VirtuosoProxy",Context.MODE_PRIVATE);
                    // 0 on first run, which makes the bind below take an OS-assigned port.
                    final int startPort = prefs.getInt("port",0);
                    String clientPackage = CommonUtil.getClientPackage(appContext);
                    localServer.setRequestHandler(localProxyConfig);

                    Exception ex = null;
                    try {
                        localAddress = InetAddress.getLocalHost();
                    } catch (UnknownHostException e) {
                        try {
                            // Falls back to the loopback address when the local host name cannot
                            // be resolved.
                            localAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
                        } catch (UnknownHostException e1) {
                            localAddress = null;
                        }
                    }
                    if (localAddress != null) {
                        try {
                            if (Logger.isLoggable(3))
                                Logger.debug("Trying to bind");
                            try {
                                // The remembered port may now be taken; in that case a fresh
                                // server is bound to an OS-assigned port.
                                localServer.bind(localAddress, startPort);
                            } catch (IOException e) {
                                if (Logger.isLoggable(3))
                                    Logger.debug("Connection on port " + startPort + " failed, trying OS assigned");
                                localServer = new ProxyServer();
                                localServer.setRequestHandler(localProxyConfig);
                                localServer.bind(localAddress, 0);
                            }
                            // localPort is only set once a bind succeeds, and that is what
                            // releases callers polling in getProxyAddress.
                            localPort = localServer.getLocalPort();
                            localProxyConfig.setPort(localPort);
                            localProxyConfig.setHostAddress(localAddress);
                            if (Logger.isLoggable(3)) {
                                Logger.debug("port " + localPort + " obtained on " + localAddress.getHostAddress());
                            }
                            //If we start on a different port than the last time we started, store that value.
                            if (startPort != localPort) {
                                final String portkey = "port";
                                // Example: stored 8080 but bound 8090 saves 8090 and broadcasts
                                // PROXY_PORT_UPDATE. On first run, stored 0 and bound 8090 saves
                                // 8090 without a broadcast.
                                prefs.edit().putInt(portkey, localPort).apply();
                            }
                            //If both the start port is set and is different than the current port, send a broadcast about the new port
                            if (startPort != 0 && startPort != localPort) {
                                if (Logger.isLoggable(3)) {
                                    Logger.debug("Sending broadcast for changed port");
                                }
                                final String action = clientPackage + ".PROXY_PORT_UPDATE";
                                BroadcastSender.INSTANCE.broadcastAction(action, VirtuosoContentBox.ClientMessageReceiver.class);
                            }

                            if (Logger.isLoggable(3))
                                Logger.debug("Ready, Waiting for requests...");
                        } catch (IOException e) {
                            ex = e;
                        }
                    }

                    if (ex != null) {
                        Logger.error("Exception starting VirtuosoClientHttpService: " + ex.toString());
                    }

                    // bind the public interface only for the harness package
                    if (clientPackage.startsWith("com.briridor.harness")) {
                        // Runs after the local bind attempt, even if that attempt failed, and only
                        // when the client package matches the prefix.
                        bindPublicInterface();
                    }
                }
            }
        }

    }

    private void startServer(Intent intent)
    {
    	if(Logger.isLoggable(3)) Logger.debug("onStart(): Entering the onStart method");
        // Skips spawning threads once the server exists; concurrent starts before that are
        // absorbed by the lock in the thread.
        if(localServer==null)
        {
            try
            {
                new ProxyStartThread().start();
            } catch (IllegalThreadStateException e) {
                Logger.error("Exception starting http service start thread");
            }
        }
    }

    public IBinder onBind(Intent intent)
    {
        // Every client gets the same binder instance.
        return binder;
    }

    public void onCreate()
    {
        super.onCreate();
        if(Logger.isLoggable(2)) Logger.verbose("Entering the onCreate method");
        //Setup the context and the DI instance as soon as we are created
        if (CommonUtil.getAppContext() == null)
            CommonUtil.setAppContext(getApplicationContext());

        // The shared app context is set first, and only if absent, before the DI component injects
        // this service.
        CommonUtil.getDiComponent().injectHttpService(this);
    }
    
 public void onDestroy()
 {
	 if(Logger.isLoggable(3)) Logger.debug("Entering the onDestroy method");
	 // Clears the local handler's playback state before closing both servers; errors while closing
	 // are ignored.
	 localProxyConfig.clearPlaybackState();
     if(localServer!=null)
    {
	   try {
         localServer.close();
     } catch (IOException e) {

       }
    }
     if(publicServer!=null)
     {
       try {
         publicServer.close();
       } catch (IOException e) {

       }
     }
	 super.onDestroy();
 }

    @Override
    public void onLowMemory()
    {
       Logger.warn("Service: OnLowMemory()");
       super.onLowMemory();
    }

    @Override
    public void onRebind(Intent arg0)
    {
        if(Logger.isLoggable(3)) Logger.debug("onRebind");
        super.onRebind(arg0);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Both start callbacks funnel into startServer, which does not use the intent.
        startServer(intent);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        startServer(intent);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which startServer tolerates.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning false means the system will not call onRebind; later binds go through onBind
        // instead.
        return false;
    }
  
}
