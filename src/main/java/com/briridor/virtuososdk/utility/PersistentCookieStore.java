package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A cookie store that survives process restarts: the cookies are held in memory (by the JDK's own store, with
 * its matching rules) and each change is written, encoded by {@link SerializableHttpCookie}, to the client's
 * shared preferences, from where a new process loads them again. Cookies of the session only (no max-age) are not
 * written. One store per process.
 */
public final class PersistentCookieStore implements CookieStore {
    private static PersistentCookieStore instance;

    private final CookieStore memory = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    /**
     * The store of the process, created on the first call from the cookies saved before and then those of
     * {@code previous} (the store of the cookie handler that was installed before, may be null).
     * @param context any context of the app
     * @param clientPackage the client package, which names the preferences file
     * @param previous cookies to take over, may be null
     */
    public static synchronized PersistentCookieStore getInstance(Context context, String clientPackage, CookieStore previous) {
        if (instance == null) {
            instance = new PersistentCookieStore(context, clientPackage);
            if (previous != null) {
                for (URI uri : previous.getURIs()) {
                    for (HttpCookie cookie : previous.get(uri)) {
                        instance.add(uri, cookie);
                    }
                }
            }
        }
        return instance;
    }

    private PersistentCookieStore(Context context, String clientPackage) {
        prefs = context.getApplicationContext().getSharedPreferences(clientPackage + ".virtuoso.cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // stored as "<uri> <encoded cookie>", the uri empty when the cookie came without one
            String stored = String.valueOf(entry.getValue());
            int space = stored.indexOf(' ');
            HttpCookie cookie = space < 0 ? null : new SerializableHttpCookie().decode(stored.substring(space + 1));
            if (cookie == null || cookie.hasExpired()) {
                prefs.edit().remove(entry.getKey()).apply();
                continue;
            }
            String uri = stored.substring(0, space);
            memory.add(uri.isEmpty() ? null : URI.create(uri), cookie);
        }
    }

    private static String key(HttpCookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        memory.add(uri, cookie);
        if (cookie.getMaxAge() <= 0) {
            prefs.edit().remove(key(cookie)).apply();
        } else if (cookie.getMaxAge() > 0) {
            String encoded = new SerializableHttpCookie().encode(cookie);
            if (encoded != null) {
                prefs.edit().putString(key(cookie), (uri == null ? "" : uri.toString()) + " " + encoded).apply();
            }
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return memory.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return memory.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return memory.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(cookie)).apply();
        return memory.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        prefs.edit().clear().apply();
        return memory.removeAll();
    }
}
