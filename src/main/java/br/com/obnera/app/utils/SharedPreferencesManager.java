/*
 * Persists app state in private SharedPreferences: a drawer flag, a shopping cart and a client
 * stored as Gson JSON, and up to two recently viewed product ids. The constructor sets the static
 * preferences handle that every static method reads, so it must run first; before that, every
 * method except getClient throws a NullPointerException. Writes use apply, which updates memory at
 * once and saves to disk in the background.
 */
package br.com.obnera.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.obnera.app.models.Client;
import br.com.obnera.app.models.ShoppingCart;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SharedPreferencesManager {

    private static final String PRIVATE_SHARED_PREFERENCES_BUCKET = "PRIVATE_SHARED_PREFERENCES_BUCKET";
    private static final String KEY_APP_VERSION = "KEY_APP_VERSION";
    private static final String KEY_USER_LEARNED_DRAWER = "KEY_USER_LEARNED_DRAWER";
    private static final String KEY_SHOPPING_CART_JSON = "KEY_SHOPPING_CART_JSON";
    private static final String KEY_CLIENT_JSON = "KEY_CLIENT_JSON";
    private static final String KEY_LAST_VIEWED_PRODUCTS = "KEY_LAST_VIEWED_PRODUCTS";

    /**
     * Static, so each new instance replaces the handle for all callers.
     */
    private static SharedPreferences mSharedPrefs;

    public SharedPreferencesManager(Context context) {
        mSharedPrefs = context.getSharedPreferences(
                PRIVATE_SHARED_PREFERENCES_BUCKET,
                Context.MODE_PRIVATE
        );
        // Stored data is cleared when the stored version differs.
        if (getVersion() != 5) {
            setVersion(5);
        }
    }

    private void setVersion(int version) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // Clears every key, cart, client and product list included, and the new version is stored
        // in the same commit.
        editor.clear();
        editor.putInt(KEY_APP_VERSION, version);
        editor.apply();
    }

    private int getVersion() {
        // A missing key reads as 5, so a fresh store is not cleared; only a stored version other
        // than 5 triggers setVersion.
        return mSharedPrefs.getInt(KEY_APP_VERSION, 5);
    }

    //Drawer learning.
    public static void setUserLearnedDrawer(boolean userLearnedDrawer) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(KEY_USER_LEARNED_DRAWER, userLearnedDrawer);
        editor.apply();
    }

    public static boolean isUserLearnedDrawer() {
        return mSharedPrefs.getBoolean(KEY_USER_LEARNED_DRAWER, false);
    }

    //ShoppingCart
    public static ShoppingCart getShoppingCart() {
        String shoppingCartJson = mSharedPrefs.getString(KEY_SHOPPING_CART_JSON, null);

        // Each call decodes a new object, so changes to it must be saved again with
        // setShoppingCart.
        if (shoppingCartJson == null) {
            return new ShoppingCart();
        }

        Gson gson = new Gson();

        return gson.fromJson(shoppingCartJson, ShoppingCart.class);
    }

    public static void setShoppingCart(ShoppingCart shoppingCart) {
        Gson gson = new Gson();
        String shoppingCartJson = gson.toJson(shoppingCart);

        SharedPreferences.Editor editor = mSharedPrefs.edit();

        editor.putString(KEY_SHOPPING_CART_JSON, shoppingCartJson);
        editor.apply();
    }

    //Client
    public static Client getClient() {

        // Stays null when nothing is stored or the constructor has not yet run.
        Client client = null;

        if (mSharedPrefs != null) {
            String clientJson = mSharedPrefs.getString(KEY_CLIENT_JSON, null);

            if (clientJson != null) {
                Gson gson = new Gson();
                client = gson.fromJson(clientJson, Client.class);
            }
        }

        return client;
    }

    public static void setClient(Client client) {
        Gson gson = new Gson();
        String clientJson = gson.toJson(client);

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(KEY_CLIENT_JSON, clientJson);
        editor.apply();
    }

    //Last Viewed Products
    public static void addToLastViewedProducts(int productId) {
        String productsIdsJson = mSharedPrefs.getString(KEY_LAST_VIEWED_PRODUCTS, null);

        Gson gson = new Gson();
        ArrayList<Integer> productsIds;

        if (productsIdsJson == null) {
            productsIds = new ArrayList<>();
        } else {
            // The TypeToken keeps elements as Integer, so contains below matches the boxed id.
            productsIds = gson.fromJson(productsIdsJson, new TypeToken<ArrayList<Integer>>() {}.getType());
        }

        // From [9, 7], adding 3 drops 7 and stores [3, 9]; adding 7 writes nothing and leaves the
        // order unchanged.
        if (!productsIds.contains(productId)) {
            // Keeps at most two products, newest first.
            if (productsIds.size() >= 2)
                productsIds.remove(productsIds.size() - 1);

            productsIds.add(0, productId);

            productsIdsJson = gson.toJson(productsIds);

            SharedPreferences.Editor editor = mSharedPrefs.edit();

            editor.putString(KEY_LAST_VIEWED_PRODUCTS, productsIdsJson);
            editor.apply();
        }
    }

    public static ArrayList<Integer> getLastViewedProducts() {
        String productsIdsJson = mSharedPrefs.getString(KEY_LAST_VIEWED_PRODUCTS, null);
        Gson gson = new Gson();

        ArrayList<Integer> productsIds;

        if (productsIdsJson == null) {
            productsIds = new ArrayList<>();
        } else {
            productsIds = gson.fromJson(productsIdsJson, new TypeToken<ArrayList<Integer>>() {}.getType());
        }

        // Newest first; empty when nothing was saved.
        return productsIds;
    }
}
