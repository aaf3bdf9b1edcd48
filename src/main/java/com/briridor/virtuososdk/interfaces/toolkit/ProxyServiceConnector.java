/*
 * Starts and binds the local HTTP proxy service and, once connected, reads its address on a
 * background thread and publishes it through NetworkConfig.updateHostName. bind() and unbind()
 * lock the connector, while the ServiceConnection callbacks lock the connection object; both sides
 * update the shared bound and proxyService fields. A disconnect or a dead binding clears those
 * fields and the published host. Call bind() before use and unbind() with a context when done.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import app.clock.Logger;
import app.clock.NetworkConfig;

import com.briridor.virtuososdk.proxy.ProxyServiceApi;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;

/**
 * Thread safe handler of the HTTP proxy service connection.
 */
class ProxyServiceConnector
{
	private ProxyServiceApi proxyService = null;
	/**
	 * bound follows the last bindService result or connection callback. bindRequested stays true
	 * from the first successful bindService until unbind, so unbind still pairs with it after a
	 * disconnect.
	 */
	private boolean bound = false;
	private boolean bindRequested = false;

	synchronized void bind(final Context context)
	{
		// Skips rebinding only when all three conditions hold; after a disconnect bound is false,
		// so the next call binds again.
		if ( !TextUtils.isEmpty(NetworkConfig.fetchHostName()) && bound && proxyService != null)
			// already bound with a known host
			return;
		try
		{
			// send intent to start proxy service - we set the class explicitly to make this control
			// only useable by us.
			Intent proxyIntent = new Intent(context, VirtuosoClientHTTPService.class);
			proxyIntent.setAction("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE");
			// The component returned by startService, or null, becomes the explicit target of the
			// following bind.
			proxyIntent.setComponent(context.startService(proxyIntent));
			bound = context.bindService(proxyIntent, connection, Context.BIND_AUTO_CREATE);
			// OR-ing keeps an earlier successful bind recorded when a later attempt fails.
			bindRequested |= bound;
			if (!bound)
			{
				Logger.warn("Could not bind proxy service");
			}
		}
		catch (IllegalStateException e)
		{
			Logger.error("Attempt to start HTTP proxy while app is not in foreground. Is onResume() being called in the wrong place?");
		}
	}

	synchronized void unbind(Context context) {
		// Unbinds whenever a bindService call succeeded, even if not yet connected or disconnected.
		if ( bindRequested )
		{
			context.unbindService(connection);
			bindRequested = false;
			proxyService = null;
			bound = false;
		}
	}

	private class ProxyUrlFetcher extends Thread 
	{
		
		/**
		 * Runs on its own thread because getProxyAddress is a remote binder call. Failures are
		 * only logged and leave the host name unchanged.
		 */
		@Override
		public void run() {
			try {
				if(bound && proxyService != null) {
					if(Logger.isLoggable(3))
						Logger.debug("setting proxy url");

					NetworkConfig.updateHostName(proxyService.getProxyAddress());
				} else {
					if(Logger.isLoggable(3))
						Logger.debug("Cannot set proxy url, service not bound");
				}
			}
			catch (RemoteException e1) {
				Logger.warn("Remote exception on fetching proxy address ", e1);
			} catch (Exception e) {
				if(Logger.isLoggable(3))
					Logger.debug("Exception in getting proxy url on http service binding " + e.getMessage());
			}
		}
	}

	/*
	 * ServiceConnection implementation to make the HTTP proxy accessible.
	 */
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public synchronized void onServiceConnected(ComponentName name, IBinder service)
		{
			if(Logger.isLoggable(3))
				Logger.debug(String.format("Proxy Service Connected: %s", name.getClassName()));
			// Connections to any other component are ignored, leaving bound and proxyService as
			// they were.
			if(VirtuosoClientHTTPService.class.getName().equals(name.getClassName()))
			{
				proxyService = ProxyServiceApi.ProxyBinder.asInterface(service);
				if (proxyService == null)
				{
					Logger.error("Proxy service null");
					bound = false;
				}
				else
				{
					bound = true;
					// start off worker thread to populate host address
					new ProxyUrlFetcher().start();
				}
			}
		}

		@Override
		public synchronized void onServiceDisconnected(ComponentName name)
		{
			if(Logger.isLoggable(3))
				Logger.debug(String.format("Proxy Service Disconnected: %s", name.getClassName()));
			proxyService = null;
			bound = false;
			NetworkConfig.updateHostName(null);
		}

		@Override
		public synchronized void onBindingDied(ComponentName name) 
		{
			Logger.warn("Proxy binding dead");
			proxyService = null;
			bound = false;
			NetworkConfig.updateHostName(null);
		}
	};
}
