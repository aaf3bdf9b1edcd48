package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.internal.interfaces.EngMimeTypeSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import app.clock.NetworkConfig;
import dash.manifest.ManifestParseException;
import dash.manifest.MpdManifest;
import dash.manifest.MpdParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

/**
 * Utility to make connections to a playlist url and parse the playlist data.
 */
public class PlaylistFetcher
{
	public static class PlaylistResult extends IntRef<MpdManifest>
	{

		public void setPlaylist(MpdManifest playlist)
		{
			result = playlist;
		}
	}
	/**
	 * Make connections to the supplied url, expecting it to be the fully qualified url to a playlist.
	 * Parses the response
	 * @param url the url of try and reach.
	 * @return a populated {@link IntRef} object. Inspect both the integer value and the object to get detailed
	 * information on the operation.
	 */
	public static PlaylistResult fetchPlaylist(URL url, EngMimeTypeSettings mimeSettings) {
		PlaylistResult ret = new PlaylistResult();
		// A null url throws here instead of coming back as an error result.
		Objects.requireNonNull(url, "url");
		HttpURLConnection conn = null;
		try
		{
			MpdParser parser = new MpdParser(mimeSettings);
			conn = NetworkConfig.SecureConnector.openConnection(url);
			int error;
			// checkUnauthorized runs only for non-200 responses; when it returns 0 or less, the
			// body is still parsed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK &&
					(error = CommonUtil.checkUnauthorized(conn)) > 0) {
				ret.setError("Custom error", error);
			}
			else {
				MpdManifest playlist = parser.parse(url.toString(), conn.getInputStream());
				if (null != playlist) {
					ret.setPlaylist(playlist);
				} else {
					ret.setError("no playlist retrieved", 6);
				}
			}
		} catch(ManifestParseException pe) {
			ret.setError(pe.getMessage(), 3);
		} catch(IOException ioe) {
			ret.setError(ioe.getMessage(), 2);
		} finally
		{
			// Disconnects on every path, including after an exception.
			if (conn != null)
				conn.disconnect();
		}
		// Guarantees the caller gets either a playlist or a nonzero error code, never neither.
		if (ret.getResult() == null && ret.getErrorCode() == 0) {
			ret.setError("no playlist retrieved", 6);
		}
		return ret;
	}
}
