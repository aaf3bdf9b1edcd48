/*
 * Default license manager, used when the client supplies none. It sends DRM key and provisioning
 * requests to a license server over HTTP POST and keeps offline keys in the client app's content
 * provider. Both request kinds end in postRequest, which returns the raw response body. Saved keys
 * are stored Base64 encoded in rows holding uuid, key and cache_id, where uuid is the current
 * asset id, so setAsset or setAssetId must be called before saveKey or removeAssetKeys. Fetching
 * and single removal match on cache_id alone, across all assets.
 */
package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.database.impl.provider.LicenseContract;
import com.briridor.virtuososdk.utility.CommonUtil;

import app.clock.NetworkConfig;
import app.clock.Log2;
import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LicenseManager implements ILicenseManager {

    protected IAsset asset = null;
    /**
     * Used as the asset id only when no asset is set; setAsset fills it with the asset's file
     * path, but getCurrentAssetId then prefers the asset's key.
     */
    protected String assetId = null;

    //region Convenience and UI functions

    public LicenseManager()
    {

    }

    public static ILicenseManager getLicenseManager(Context context, IAsset asset)
    {
        // Binds the asset to whichever manager resolveLicenseManager returns; with the default
        // manager the asset must not be null, because setAsset reads its file path.
        return resolveLicenseManager(context).setAsset(asset);
    }

    @Override
    public ILicenseManager setAsset(IAsset asset)
    {
        this.asset = asset;
        setAssetId(asset.getFilePath());
        return this;
    }

    public ILicenseManager setAssetId(String id)
    {
        this.assetId = id;
        return this;
    }

    public static String getUserAgent()
    {
        return "virtuoso-sdk";
    }

    @Override
    public int getVersion()
    {
        return 1;
    }

    public Map<String, String> getRequestHeaders() {
        return Collections.singletonMap("Content-Type", "application/octet-stream");
    }

    public String getLicenseAcquisitionUrl() {
        // Reached from executeKeyRequest only when the key request carries no default URL; a
        // subclass supplies the server address by overriding this method.
        throw new NotImplementedException("getLicenseAcquistionUrl must return the licensing server url.");
    }


    //endregion

    //region Process Key Request

    @Override
    @TargetApi(18)
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException
    {
        String url = request.getDefaultUrl();
        if (TextUtils.isEmpty(url)) {
            url = getLicenseAcquisitionUrl();
        }

        if(Log2.isLoggable(Log.DEBUG))
            Log2.debug("executeKeyRequest " + url + " , uuid:"+uuid.toString());

        // Posts the request data as an octet-stream body and returns the server's response bytes
        // unchanged.
        return postRequest(url, request.getData(), getRequestHeaders());
    }

    //endregion

    //region Process Provisioning Request

    @Override
    @TargetApi(18)
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException
    {
        // The provisioning data travels in the query string as UTF-8 text rather than in the body,
        // appended after an ampersand to the default URL.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData(), Charsets.UTF_8 );

        if(Log2.isLoggable(Log.DEBUG))
            Log2.debug("executeProvisionRequest " + url + " , uuid:" +uuid.toString());

        // An empty but non-null body still opens the output stream and writes nothing; null
        // headers mean only the User-Agent is sent.
        return postRequest(url, new byte[0], null);
    }

    //endregion

    //region Key Save/Fetch/Remove

    /*
     *  Here we implement ILicenseManager and store offline download keys in a provided ContentProvider
     */

    @Override
    public boolean saveKey(Context context, String cacheId, byte[] data) {
        return storeKey(context, cacheId, data);
    }

    @Override
    public byte[] fetchKey(Context context, String cacheId) {
        return queryKey(context, cacheId);
    }

    @Override
    public void removeKey(Context context, String cacheId) {
        deleteKeysForCache(context, cacheId);
    }

    @Override
    public void removeAllKeys(Context context) {
        removeKeys(context, true);
    }

    public void removeAssetKeys(Context context)
    {
        removeKeys(context, false);
    }


    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] bytes)
    {
        // Each byte becomes two characters. Masking with 0xFF maps a negative byte into 0 to 255,
        // so -1 becomes FF, and 0xAB gives A from the high nibble 10 and B from the low nibble 11.
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    // generic network access using HTTP
    public static byte[] postRequest(String url, byte[] requestData, Map<String, String> requestProperties) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            // secure connector
            urlConnection = NetworkConfig.SecureConnector.openConnection(new URL(url));
            // All headers are set here, before any stream is opened, because HttpURLConnection
            // rejects request properties once getOutputStream or getInputStream has connected.
            urlConnection.setRequestMethod("POST");
            // Output is enabled only when there is a body; a null body sends a POST with no
            // content.
            urlConnection.setDoOutput(requestData != null);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-Agent", getUserAgent());
            if (requestProperties != null) {
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    // Caller headers are applied after User-Agent, so a User-Agent entry in the
                    // map replaces it.
                    urlConnection.setRequestProperty(property.getKey(), property.getValue());
                }
            }

            if (requestData != null) {
                OutputStream out = urlConnection.getOutputStream();
                try {
                    out.write(requestData);
                } finally {
                    out.close();
                }
            }

            InputStream in;
            // getInputStream fails here for network errors and, in the standard implementation,
            // for HTTP error statuses. The response headers are logged at debug level and the same
            // exception is rethrown to the caller.
            try {
                in = urlConnection.getInputStream();
            } catch(Exception e) {
                // this is where the URLConnection fails
                // log headers if we can
                if(Log2.isLoggable(Log.DEBUG))
                    logHeaders("Response Fields", urlConnection.getHeaderFields().entrySet());
                Log2.warn("caught on get input",e);
                throw e;
            }
            try {
                // Reads the whole body before the connection is released; the stream is closed and
                // the connection disconnected even when reading fails.
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public static ILicenseManager resolveLicenseManager(Context context)
    {
        final ILicenseManager lm = CommonUtil.getLicenseManager(context);
        return (lm == null) ? new LicenseManager() : lm;
    }


    public static byte[] readAll(InputStream stream) throws IOException {
        // Copies in 4096-byte chunks until end of stream, so an empty stream gives an empty array;
        // the stream is left open for the caller to close.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
        int read = -1;
        while ((read = stream.read(buffer)) != -1) {
            readBuffer.write(buffer, 0, read);
        }
        return readBuffer.toByteArray();
    }

    private Uri keysUri(String packageName)
    {
        return LicenseContract.licenseUri(packageName);
    }

    private Uri uuidUri(String packageName,  String assetId)
    {
        final String urlString = new StringBuilder().append("content://").append(packageName).append("/license/uuid/").append(assetId).toString();
        return Uri.parse(urlString);
    }

    private String getCurrentAssetId()
    {
        // An asset's key takes precedence over the stored id; null when neither is set, which
        // makes storeKey and removeAssetKeys do nothing.
        return asset != null ? asset.getKey() : (assetId != null) ? assetId : null;
    }

    private void removeKeys(Context context, boolean all)
    {
        int count = 0;
        final String packageName = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(packageName)) {
            Log2.warn("Cannot remove without authority");
            return;
        }

        final ContentResolver resolver = context.getContentResolver();
        if(all) {
            // A delete with no selection clears every key row in the provider.
            count = resolver.delete(keysUri(packageName), null, null);
            if (count > 0) {
                Log2.info("deleted keys " + count);
            }
        }
        else {
            final String assetId = getCurrentAssetId();
            if (assetId != null) {
                // Deletes only the current asset's rows; with no asset id nothing is deleted and
                // nothing is logged.
                count = resolver.delete(uuidUri(packageName, assetId), null, null);
            }

            if (count > 0) {
                Log2.info("deleted " + count + " keys for " + assetId);
            }
        }

    }

    /**
     * Builds one debug message that lists each header name followed by its values in brackets, one
     * value per line.
     */
    private static void logHeaders(String where, Set<Map.Entry<String, List<String>>> fields) {
        StringBuffer log= new StringBuffer();
        log.append(where).append(":\r\n");
        for(Map.Entry<String, List<String>> entry : fields) {
            log.append("\t").append(entry.getKey()).append(":").append("[").append("\r\n");
            for(String  value : entry.getValue()) {
                log.append("\t\t").append(value).append("\r\n");
            }
            log.append("]").append("\r\n");
        }
        Log2.debug(log.toString());
    }


    private boolean storeKey(Context context, String cacheId, byte[] data)
    {

        // Returns true only when the provider insert returns a row URI. A missing package, an
        // empty cache id, a missing asset id, a null insert result or any throwable all give
        // false.
        final String packageName = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(packageName)) {
            Log2.warn("Cannot save without authority");
            return false;
        }
        if(TextUtils.isEmpty(cacheId))
        {
            Log2.warn("Cannot save without cacheId");
            return false;
        }

        final String assetId = getCurrentAssetId();
        try {
            if (assetId != null) {
                // NO_WRAP keeps the stored text on one line; queryKey decodes with the same flag.
                final String dataString = Base64.encodeToString(data, Base64.NO_WRAP);
                if (Log2.isLoggable(Log.DEBUG))
                    Log2.debug("Saving " + toHex(data) + " as " + dataString + " for " + assetId + " : " + cacheId);

                final ContentResolver resolver = context.getContentResolver();
                final ContentValues values = new ContentValues();
                values.put("uuid", assetId);
                values.put("key", dataString);
                values.put("cache_id", cacheId);
                if (resolver.insert(keysUri(packageName), values) != null) {
                    return true;
                }
                Log2.warn("save failed for " + assetId + " with " + dataString);
            } else {
                Log2.info("asset or assetId not set");
            }
        }
        catch(Throwable t) {
            // ignore any issues
        }
        return false;
    }

    private byte[] queryKey(Context context, String cacheId) {
        Cursor c = null;
        if (TextUtils.isEmpty(cacheId)) {
            Log2.warn("Cannot retrieve without cacheId");
            return null;
        }
        final String packageName = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(packageName)) {
            Log2.warn("Cannot retrieve without authority");
            return null;
        }
        byte[] retval = null;
        try {
            final ContentResolver resolver = context.getContentResolver();

            // Selects the key column by exact cache_id, and only the first returned row is used if
            // several match. Returns null for an empty cache id, a missing package or no match.
            c = resolver.query(keysUri(packageName), new String[]{"key"}, "cache_id=?", new String[]{cacheId}, null);
            if (c != null && c.moveToFirst()) {
                final String dataString = c.getString(c.getColumnIndex("key"));
                retval = Base64.decode(dataString, Base64.NO_WRAP);
                if (Log2.isLoggable(Log.DEBUG))
                    Log2.debug("fetchd " + toHex(retval) + " as " + dataString + " for " + cacheId );
            } else {
                // With debug logging on, a miss closes the first cursor and re-queries every row
                // to log its asset id, key and cache id, flagging rows whose cache id equals the
                // requested one ignoring case.
                if (Log2.isLoggable(Log.DEBUG) && Log2.isEnabled(Log.DEBUG)) {
                    Log2.debug("fetch failed for " + getCurrentAssetId() + " with cacheID " + cacheId + " db content:");
                    // dump records manually

                    if (c != null && !c.isClosed()) {
                        c.close();
                        // Clearing the reference keeps the finally block away from the closed
                        // cursor if the second query returns null.
                        c = null;
                    }

                    c = resolver.query(keysUri(packageName), null, null, null, null);
                    while (c != null && c.moveToNext()) {
                        final int keyCol = c.getColumnIndex("key");
                        final int cacheCol = c.getColumnIndex("cache_id");
                        final int uuidCol = c.getColumnIndex("uuid");

                        final String dataString = c.getString(keyCol);
                        final byte[] data = Base64.decode(dataString,Base64.NO_WRAP );
                        final String cache = c.getString(cacheCol);
                        final String assetUUID = c.getString(uuidCol);

                        Log2.debug(assetUUID + " , " + dataString + " , " + toHex(data) + " , " + cache);

                        if( (cache != null) && cache.equalsIgnoreCase(cacheId))
                            Log2.debug("FOUND CACHE ID !!");

                    }
                }
                else
                    Log2.info("fetch failed for " + getCurrentAssetId() + " with cacheID " + cacheId);
            }
        }
        finally {
            // Closes whichever cursor is still open, including the dump cursor, on both the return
            // and exception paths.
            if (c != null && !c.isClosed())
                c.close();

        }
        return retval;
    }

    private void deleteKeysForCache(Context context, String cacheId)
    {
        int count;

        if (TextUtils.isEmpty(cacheId)) {
            Log2.warn("Cannot remove without cacheId");
            return;
        }

        final String packageName = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(packageName)) {
            Log2.warn("Cannot remove without authority");
            return;
        }

        final ContentResolver resolver = context.getContentResolver();

        // Matches on cache_id only, so every row with that cache id is removed, whatever asset it
        // belongs to.
        count = resolver.delete(keysUri(packageName), "cache_id=?", new String[]{cacheId});
        if (count > 0) {
            Log2.info("deleted " + count + " keys for " + cacheId );
        }
    }

    //endregion
}
