/*
 * A cookie store that keeps a platform in-memory CookieStore and mirrors it into a dedicated
 * SharedPreferences file. Each add and remove changes both, and the file entries are JSON keyed by
 * name, domain and path. The constructor rebuilds the memory store from that file, while every
 * read goes straight to memory. add, remove and removeAll are synchronized on this object; the
 * reads are not.
 */
package br.com.obnera.app.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store kept in its own SharedPreferences file, so the server session outlives the process.
 * Matching is left to the platform's in-memory store; each cookie is also written to the file and
 * read back by the next instance.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * The name of the preferences file that holds only cookies, which is why removeAll can clear
     * it whole.
     */
    private static final String COOKIES_SHARED_PREFERENCES = "COOKIES_SHARED_PREFERENCES";

    /**
     * The in-memory store of a fresh CookieManager; all matching and lookups are done by it.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences mSharedPrefs;

    public PersistentCookieStore(Context context) {
        mSharedPrefs = context.getSharedPreferences(COOKIES_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // Cookies that expired while stored are dropped.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : mSharedPrefs.getAll().entrySet()) {
            try {
                // Each value is the JSON that add wrote. An entry that fails to parse is logged
                // and skipped, but stays in the file.
                JSONObject json = new JSONObject(entry.getValue().toString());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                // A missing domain or path is restored as null.
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setHttpOnly(json.optBoolean("httpOnly"));
                cookie.setVersion(json.optInt("version"));
                // expiry is an absolute time in milliseconds, with -1 for a session cookie, which
                // keeps HttpCookie's default max age. Example: an expiry 30 s in the past gives a
                // max age of -30, which hasExpired reports as expired.
                long expiry = json.optLong("expiry", -1);
                if (expiry != -1) {
                    cookie.setMaxAge((expiry - now) / 1000);
                }
                if (cookie.hasExpired()) {
                    // Stale entries are deleted from the file as they are found.
                    mSharedPrefs.edit().remove(entry.getKey()).apply();
                } else {
                    // Restored under the URI it was first added with, so matching uses the same
                    // URI as before.
                    store.add(new URI(json.getString("uri")), cookie);
                }
            } catch (JSONException | URISyntaxException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same key for the cookies the store treats as one (name, domain and path).
     */
    private static String key(HttpCookie cookie) {
        // Names are lowercased because HttpCookie compares names without case. A null domain or
        // path appears as "null" in the key.
        return cookie.getName().toLowerCase() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // The memory store is updated first. An expired cookie, as a server sends to delete one,
        // then removes the stored entry instead of writing it.
        store.add(uri, cookie);

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        if (cookie.hasExpired()) {
            editor.remove(key(cookie));
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("uri", uri.toString());
                json.put("name", cookie.getName());
                json.put("value", cookie.getValue());
                json.put("domain", cookie.getDomain());
                json.put("path", cookie.getPath());
                json.put("secure", cookie.getSecure());
                json.put("httpOnly", cookie.isHttpOnly());
                json.put("version", cookie.getVersion());
                // A session cookie (max age -1) is kept with no expiry.
                json.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                // Writing under the same key replaces the earlier entry. Example: a max age of
                // 3600 is stored as now + 3,600,000 ms and read back later as the time remaining.
                editor.putString(key(cookie), json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // apply writes the file asynchronously; the memory store is already current.
        editor.apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // Reads come from memory only; the file is touched only by the constructor and the
        // writers.
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The file entry is dropped even when the memory store reports no match.
        mSharedPrefs.edit().remove(key(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        // Clearing the whole file is possible because it holds nothing but cookies.
        mSharedPrefs.edit().clear().apply();
        return store.removeAll();
    }
}
