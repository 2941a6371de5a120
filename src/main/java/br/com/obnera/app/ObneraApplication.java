/*
 * Holds process-wide state in one Application subclass whose constructor stores itself in a static
 * field, so static getters can reach it from anywhere. onCreate sets the web service domain,
 * starts the Facebook SDK, builds the preferences manager, the Volley queue and a default cookie
 * manager, then reads the saved shopping cart. Getters called before onCreate see null for these.
 * Checkout info, client, image loader and analytics tracker are built on first request inside
 * synchronized getters.
 */
package br.com.obnera.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import br.com.obnera.app.models.Category;
import br.com.obnera.app.models.CategoryRepository;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.models.ShoppingCart;
import br.com.obnera.app.network.PersistentCookieStore;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.SharedPreferencesManager;

import com.alexbbb.uploadservice.UploadService;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObneraApplication extends Application {

    private static ObneraApplication instance;
    private static SharedPreferencesManager sharedPreferences;
    private static CheckoutInfo checkoutInfo;
    private static ShoppingCart shoppingCart;
    private static Client client;
    private static boolean isCategoryCacheOk = false;
    private static String cep = "";
    private RequestQueue requestQueue;
    private ImageLoader mImageLoader;
    private Tracker mTracker;


    public ObneraApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        WebService.mDomain = getApplicationContext().getString(R.string.ws_domain);
        FacebookSdk.sdkInitialize(getApplicationContext());

        sharedPreferences = new SharedPreferencesManager(this);
        UploadService.NAMESPACE = "br.com.obnera.app";

        requestQueue = Volley.newRequestQueue(this);

        // set the default cookie manager
        if (CookieHandler.getDefault() == null) {
            // Installed only when no default handler exists, so one set earlier in the process is
            // kept; ACCEPT_ALL stores cookies from any host.
            CookieManager.setDefault(new CookieManager(new PersistentCookieStore(this), CookiePolicy.ACCEPT_ALL));
        }

        // Read once at startup; getShoppingCart hands back this same object rather than rereading
        // preferences.
        shoppingCart = SharedPreferencesManager.getShoppingCart();
    }

    public static boolean isCategoryCacheOk() {
        return isCategoryCacheOk;
    }

    /**
     * Only when the whole response parses does this replace the repository contents, set the cache
     * flag and call the listener. On a JSON or network error the stack trace is printed, the
     * listener is never called and the flag keeps its old value.
     */
    public static void loadCategories(final OnCategoriesLoadedListener listener) {
        WebService.getCategoriesTree(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray content = response.getJSONArray("content");

                    ArrayList<Category> categories = new ArrayList<>();

                    for (int i = 0; i < content.length(); i++) {
                        categories.add(new Category(content.getJSONObject(i)));
                    }

                    CategoryRepository.setCategories(categories);

                    // Set before the callback, so a listener that checks isCategoryCacheOk already
                    // sees true.
                    isCategoryCacheOk = true;

                    listener.onCategoriesLoaded();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * onCreate already builds the queue; this check only covers a call made before that, and
     * synchronized keeps two threads from building two queues.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    public static ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    public static String getCep() {
        return cep;
    }

    /**
     * Kept only in this static field, not in preferences, so it is lost when the process ends.
     */
    public static void setCep(String cep) {
        ObneraApplication.cep = cep;
    }

    /**
     * Never returns null: a missing value, including one cleared by setCheckoutInfo(null), becomes
     * a new empty CheckoutInfo.
     */
    public static synchronized CheckoutInfo getCheckoutInfo() {
        if (checkoutInfo == null) {
            checkoutInfo = new CheckoutInfo();
        }
        return checkoutInfo;
    }

    public static synchronized void setCheckoutInfo(CheckoutInfo checkoutInfo) {
        ObneraApplication.checkoutInfo = checkoutInfo;
    }

    public static synchronized ObneraApplication getInstance() {
        return instance;
    }

    public synchronized ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // With LruCache's default size of one per entry, the cache holds at most 20 bitmaps
            // and drops the least recently used first.
            mImageLoader = new ImageLoader(getRequestQueue(),
                    new ImageLoader.ImageCache() {

                        // Lru cache for 20 images
                        private final LruCache<String, Bitmap>
                                cache = new LruCache<String, Bitmap>(20);

                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }
        return mImageLoader;
    }

    /**
     * Loaded from preferences on first use and kept in memory; if preferences give null, the read
     * is tried again on each call.
     */
    public static synchronized Client getClient() {
        if (client == null)
            client = SharedPreferencesManager.getClient();
        return client;
    }

    public static synchronized void setClient(Client client) {
        SharedPreferencesManager.setClient(client);
        ObneraApplication.client = client;
    }

    /**
     * Built once from the global_tracker config and shared by every screen that asks.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public interface OnCategoriesLoadedListener {
        void onCategoriesLoaded();
    }
}
