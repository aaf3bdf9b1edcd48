/*
 * Wraps an EngServerSettings object as an IServer and, on request, broadcasts a startup request to
 * VirtuosoService.ServiceMessageReceiver. The name given to the constructor becomes the prefix of
 * the broadcast action.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.clock.NetworkConfig;

import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IServer;
import com.briridor.virtuososdk.client.IServerSettings;
import com.briridor.virtuososdk.service.VirtuosoService;

/**
 *
 * Implementation class for IServer
 */
public class VirtuosoServer implements IServer
{

	private final com.briridor.virtuososdk.internal.interfaces.EngServerSettings settings;
	private final String intentPrefix;

	public VirtuosoServer(Context context, String name,
			com.briridor.virtuososdk.internal.interfaces.EngServerSettings eriSettings)
	{
		intentPrefix = name;
		settings = eriSettings;
	}

	public IServerSettings getSettings()
	{
		return settings;
	}

	@SuppressWarnings("JavadocReference")
	com.briridor.virtuososdk.internal.interfaces.EngServerSettings getInternalSettings()
	{
		return settings;
	}


	public void startBackplane(boolean download) throws BackplaneException
	{
		// All three checks run before anything is sent, so a missing url, token or id throws
		// BackplaneException and no broadcast goes out.
		if (settings.getServerUrl() == null)
		{
			throw new BackplaneException("no backplane url");
		}
        if ((TextUtils.isEmpty(settings.getServerToken())) ||
                (TextUtils.isEmpty(settings.getServerId())))
        {
            throw new BackplaneException("invalid application keys");
        }

		Bundle b = new Bundle();
		b.putBoolean("download_enabled", download);
		b.putString("user", settings.getHost());
		// For the name "app" the action is "app.virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST".
		// The bundle carries the download flag and, under the key "user", the host from the
		// settings.
		NetworkConfig.BroadcastSender.sendBroadcast(intentPrefix + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST", b, VirtuosoService.ServiceMessageReceiver.class);
	}

	@Override
	public int getVersion()
	{
		return settings.getRetryLimit();
	}



}
