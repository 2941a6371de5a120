/*
 * Builds and queues the app's JSON calls to its web service, with one static method per endpoint
 * and tag-based helpers to cancel them. Each endpoint method packs its arguments into a JSONObject
 * and passes it to prepareJsonObjectRequest. It then tags the request with the endpoint's path
 * constant and adds it to the application's shared Volley queue; results arrive later through the
 * listener pair the caller passed in. prepareJsonObjectRequest joins mDomain, WS_PREFIX and the
 * path, sets a single 40-second attempt, chooses whether Volley may cache, and adds a client
 * header. Because the tag is the path constant, each cancel helper drops every pending request for
 * that endpoint, whoever queued it.
 */
package br.com.obnera.app.network;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.ShoppingCartItem;
import br.com.obnera.app.utils.CardType;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is never instantiated. mDomain is its only mutable field,
 * and the request queue it feeds belongs to the application object.
 */
public class WebService {

    private static final String TAG = "WebService";
    /**
     * Placed between mDomain and each path, so every endpoint URL has the form mDomain + "/ws/v1"
     * + path. For example, login posts to mDomain + "/ws/v1/client/login".
     */
    public static final String WS_PREFIX = "/ws/v1";
    private static final String WS_VERSION = "v1";
    /**
     * Read each time a request is built, not captured once, so assigning it affects only requests
     * prepared afterwards. It must hold the server base before the first call. While it is still
     * empty, the URL is only the relative path starting at WS_PREFIX. It is public and non-final,
     * so any code can change it at run time.
     */
    public static String mDomain = "";

    // network urls
    private static final String URL_HOME_BANNERS = "/banner/getHomeBanners";
    /**
     * Each path in this block does two jobs: it is appended to the URL, and the very same String
     * object is the Volley tag that the matching cancel method looks for. Editing a value
     * therefore changes both the route and the tag.
     */
    private static final String URL_HOME_FEATURED_PRODUCTS = "/product/getHomeFeaturedList";
    private static final String URL_CLIENT_FACEBOOK_LOGIN = "/client/facebookLogin";
    private static final String URL_CLIENT_LOGIN = "/client/login";
    public static final String URL_CLIENT_PHOTO_UPLOAD = "/client/photoUpload";
    private static final String URL_CATEGORY_SUBCATEGORIES = "/category/getSubcategories";
    private static final String URL_CATEGORY_GET_TREE = "/category/getCategoriesTree";
    private static final String URL_PRODUCT_LIST_BY_CATEGORY = "/product/getListByCategory";
    private static final String URL_PRODUCT_LIST_BY_BRAND = "/product/getListByBrand";
    private static final String URL_PRODUCT_OFFERS = "/product/getOffers";
    private static final String URL_PRODUCT_NEW_RELEASES = "/product/newReleases";
    private static final String URL_BRANDS_FOR_FILTER_BY_CATEGORY = "/brand/getListForFilterByCategory";
    private static final String URL_SHOPPING_CART_ADD = "/shoppingCart/add";
    private static final String URL_SHOPPING_CART_GET = "/shoppingCart/get";
    private static final String URL_SHOPPING_CART_UPDATE_ITEM = "/shoppingCart/updateItem";
    private static final String URL_SHOPPING_CART_DELETE_ITEM = "/shoppingCart/deleteItem";
    /**
     * Shared by syncShoppingCartValues (null body) and getCheckoutValues (with a body). Both
     * requests carry this same tag, so cancelling by this tag would drop either kind.
     */
    private static final String URL_SHOPPING_CART_VALUES_SYNC = "/shoppingCart/syncValues";
    private static final String URL_SHOPPING_CART_CALCULATE_SHIPPING_TAX = "/shoppingCart/calculateShippingTax";
    private static final String URL_CLIENT_GET_LAST_ADDRESS = "/client/getLastAddress";
    private static final String URL_CLIENT_GET_CHECKOUT_PAYMENT_INFO = "/client/getCheckoutPaymentInfo";
    private static final String URL_CHECKOUT_CHECKOUT = "/checkout/checkout";
    private static final String URL_PRODUCT_BY_ID = "/product/getById";
    private static final String URL_PRODUCT_BY_SLUG = "/product/getBySlug";
    private static final String URL_REVIEW_BY_PRODUCT = "/rating/getListByProduct";
    private static final String URL_PRODUCT_NOTIFY_ME = "/product/notifyMe";
    private static final String URL_REVIEW_POST = "/rating/addRating";
    private static final String URL_CLIENT_VALIDATE_PASSWORD_RESET_TOKEN = "/client/validatePasswordResetToken";
    private static final String URL_CLIENT_RESET_PASSWORD = "/client/resetPassword";
    private static final String URL_CLIENT_EDIT_PASSWORD = "/client/editPassword";
    private static final String URL_CLIENT_REQUEST_PASSWORD_RESET = "/client/requestPasswordReset";
    private static final String URL_CLIENT_SIGNUP = "/client/signup";
    private static final String URL_CLIENT_UPDATE = "/client/update";
    private static final String URL_CLIENT_GET = "/client/get";
    private static final String URL_SEARCH_GLOBAL = "/search/globalSearch";
    private static final String URL_PRODUCT_SEARCH = "/product/search";
    private static final String URL_CLIENT_GET_CARDS = "/client/getCards";
    private static final String URL_CLIENT_DELETE_CARD = "/client/deleteCard";
    private static final String URL_CLIENT_LOGOUT = "/client/logout";
    private static final String URL_CLIENT_GET_WISHLIST = "/client/getWishlist";
    private static final String URL_PRODUCT_INSTANCES_BY_PRODUCT_ID = "/product/getProductIntancesByProductId";
    private static final String URL_WISHLIST_ADD = "/wishlist/add";
    private static final String URL_WISHLIST_DELETE = "/wishlist/delete";
    private static final String URL_BRANDS_LIST_GROUPED_BY_LETTERS = "/brand/getListGroupedByLetters";
    private static final String URL_PRODUCT_LIST_BY_IDS = "/product/listByIds";
    private static final String URL_BRANDS_LATEST = "/brand/getLatest";
    private static final String URL_ORDER_CLIENT_LIST = "/order/clientList";
    private static final String URL_ORDER_CLIENT_GET = "/order/clientGet";
    private static final String URL_CLIENT_GET_PROFILE = "/client/getProfile";

    /**
     * Default method to prepare a JsonObjectRequest
     **/
    private static JsonObjectRequest prepareJsonObjectRequest(int method, String resourceUrl, JSONObject params, final Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        // This overload leaves the response cache on. Login, cart, wishlist, checkout, password and
        // client calls use the six-argument form and pass false instead.
        return prepareJsonObjectRequest(method, resourceUrl, params, responseListener, errorListener, true);
    }

    /**
     * Builds the request but neither tags nor queues it; every caller does both right after.
     * params may be null, and then the request carries no JSON body, as in getHomeBanners or
     * logout. shouldCache decides whether Volley may store the response and answer later identical
     * requests from its cache.
     */
    private static JsonObjectRequest prepareJsonObjectRequest(int method, String resourceUrl, JSONObject params, final Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener, boolean shouldCache) {

        // Every successful response from any endpoint in this class passes through this wrapper
        // before reaching the caller's listener. It currently forwards the response object
        // unchanged, so handling common to all endpoints can be added here without touching the
        // endpoint methods. Errors skip the wrapper: errorListener goes to the request as given.
        Response.Listener<JSONObject> interceptorResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                /**
                 * Método para interceptar a resposta do servidor
                 */
                responseListener.onResponse(response);
            }
        };
        // The request is created as JsonObjectRequestWithHeaders but returned as its
        // JsonObjectRequest supertype. The URL string is built at this moment from the current
        // mDomain.
        JsonObjectRequestWithHeaders jsonRequest = new JsonObjectRequestWithHeaders(method, mDomain + WS_PREFIX + resourceUrl, params, interceptorResponseListener, errorListener);
        //enable\disable cache
        jsonRequest.setShouldCache(shouldCache);
        //set timeout, no retries
        int socketTimeout = 40000;
        // DefaultRetryPolicy(40000, 0, 1.0F): the one attempt may wait 40,000 ms, zero retries
        // follow, and the 1.0 backoff multiplier leaves the timeout unchanged. A slow server
        // therefore produces one timeout error at the error listener after about 40 seconds. The
        // request is never sent a second time, which matters for calls such as checkout and cart
        // changes.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);
        jsonRequest.setRetryPolicy(policy);
        // Volley declares getHeaders() as throwing AuthFailureError, hence this catch. If it
        // throws, the stack trace is printed and the request is still returned, only without this
        // header.
        try {
            //put the remaining headers we have
            jsonRequest.getHeaders().put("X-Mmktclient", "Android");
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }

        // The returned request has no tag yet and is not queued. The caller must call setTag with
        // its path constant before adding it, or the matching cancel method will not find it.
        return jsonRequest;
    }

    /**
     * This method shows the pattern every endpoint method follows: build the request with a body
     * (null here), tag it with the path constant, add it to the queue. This one uses the
     * five-argument overload, so its response may be cached.
     */
    public static void getHomeBanners(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_HOME_BANNERS, null, responseListener, errorListener);
        // Volley's cancelAll(Object) matches tags by reference (==), not by equals(). Cancelling
        // works because cancelGetHomeBanners passes this same constant; a String that is equal but
        // built elsewhere would match nothing.
        jsObjRequest.setTag(URL_HOME_BANNERS);
        // add() returns at once. The network work happens on Volley's dispatcher threads, and one
        // of the two listeners is called later, unless the request is cancelled first.
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels getHomeBanners requests by tag
     */
    public static void cancelGetHomeBanners() {

        // A request cancelled through its tag delivers to neither listener. Any UI waiting for a
        // callback must not rely on one arriving after this call.
        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_HOME_BANNERS);
    }

    public static void getHomeFeaturedProducts(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // The featured list size is fixed at 8 here; callers cannot choose it. The try/catch is
        // there because put is declared to throw JSONException, and every method that builds a
        // body below repeats it. On an exception the trace is printed and the request still goes
        // out with whatever was put so far, or with a null body if the object was never created.
        JSONObject jsonLimit = null;
        try {
            jsonLimit = new JSONObject();
            jsonLimit.put("limit", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_HOME_FEATURED_PRODUCTS, jsonLimit, responseListener, errorListener);
        jsObjRequest.setTag(URL_HOME_FEATURED_PRODUCTS);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels getHomeFeaturedProducts requests by tag
     */
    public static void cancelGetHomeFeaturedProducts() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_HOME_FEATURED_PRODUCTS);
    }

    public static void facebookLogin(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, JSONObject jsonFbClient) {

        // The caller's JSONObject becomes the body as is, with no fields added or renamed here.
        // Caching is off, so each login attempt reaches the server.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_FACEBOOK_LOGIN, jsonFbClient, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_FACEBOOK_LOGIN);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels facebookLogin requests by tag
     */
    public static void cancelFacebookLogin() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_FACEBOOK_LOGIN);
    }

    /**
     * Standard login.
     */
    public static void login(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String email, String password) {

        // The field names are the server's own: the password goes under "senha" and the address
        // under "email". Caching is off, so a repeated login with the same body is not answered
        // from Volley's cache.
        JSONObject jsonClient = null;
        try {
            jsonClient = new JSONObject();
            jsonClient.put("email", email);
            jsonClient.put("senha", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_LOGIN, jsonClient, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_LOGIN);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelLogin() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_LOGIN);
    }

    public static void addToWishList(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int productId) {

        JSONObject jsonWishlist = null;
        try {
            // The body is parsed from text instead of built with put. Because productId is an int
            // the text is always valid JSON; for example, 42 gives {"productId": 42} with a
            // numeric value, and -5 gives {"productId": -5}.
            jsonWishlist = new JSONObject("{\"productId\": " + productId + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Caching is off, so repeating an add for the same product reaches the server each time.
        // This file has no cancel method for this tag or the delete tag; only cancelAll() drops
        // them.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_WISHLIST_ADD, jsonWishlist, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_WISHLIST_ADD);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void deleteFromWishList(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int productId) {

        JSONObject jsonWishlist = null;
        try {
            // Same body as addToWishList; only the path, and so the tag, differ.
            jsonWishlist = new JSONObject("{\"productId\": " + productId + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_WISHLIST_DELETE, jsonWishlist, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_WISHLIST_DELETE);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void getSubcategories(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String parentCategoryName) {

        JSONObject jsonCategory = null;
        try {
            jsonCategory = new JSONObject();
            // The category name is sent under "query", not under a category key. With org.json,
            // putting a null value removes the key, so a null name produces an empty object.
            jsonCategory.put("query", parentCategoryName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CATEGORY_SUBCATEGORIES, jsonCategory, responseListener, errorListener);
        jsObjRequest.setTag(URL_CATEGORY_SUBCATEGORIES);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);

    }

    public static void getCategoriesTree(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Null body and cached overload. The file has no cancel method for this tag or for
        // getSubcategories.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CATEGORY_GET_TREE, null, responseListener, errorListener);
        jsObjRequest.setTag(URL_CATEGORY_GET_TREE);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Posts the category name, offset and limit as typed values, then merges the caller's filter
     * map into the same flat object. Cached overload; cancelProductsByCategory drops it.
     */
    public static void getProductsByCategory(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String categoryName, int offset, int limit, HashMap<String, Object> parameters) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("categoryName", categoryName);
            jsonParameters.put("offset", offset);
            jsonParameters.put("limit", limit);
            // parameters must not be null, and neither may any of its values: toString() is called
            // on each value, and a NullPointerException there escapes, since only JSONException is
            // caught. Every merged value goes as a string, so Integer 3 becomes "3". Because these
            // puts come after the fixed fields, a repeated key replaces them; for example, a map
            // holding "limit" -> 50 with limit 20 sends "limit":"50".
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                jsonParameters.put((String) pair.getKey(), pair.getValue().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_LIST_BY_CATEGORY, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_LIST_BY_CATEGORY);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Drops every queued or running getProductsByCategory request, from any caller, because all of
     * them share this tag.
     */
    public static void cancelProductsByCategory() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_LIST_BY_CATEGORY);
    }

    /**
     * Same layout and merge rules as getProductsByCategory, with the brand name under "brandName"
     * in place of the category.
     */
    public static void getProductsByBrand(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String brandName, int offset, int limit, HashMap<String, Object> parameters) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("brandName", brandName);
            jsonParameters.put("offset", offset);
            jsonParameters.put("limit", limit);
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                jsonParameters.put((String) pair.getKey(), pair.getValue().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_LIST_BY_BRAND, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_LIST_BY_BRAND);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void cancelProductsByBrand() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_LIST_BY_BRAND);
    }

    /**
     * Same merge rules as getProductsByCategory, but with no name field: only offset, limit and
     * the caller's map.
     */
    public static void getProductsOffers(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int offset, int limit, HashMap<String, Object> parameters) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("offset", offset);
            jsonParameters.put("limit", limit);
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                jsonParameters.put((String) pair.getKey(), pair.getValue().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_OFFERS, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_OFFERS);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void cancelGetProductsOffers() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_OFFERS);
    }

    /**
     * Identical in shape to getProductsOffers; only the path and tag differ.
     */
    public static void getNewReleases(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int offset, int limit, HashMap<String, Object> parameters) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("offset", offset);
            jsonParameters.put("limit", limit);
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                jsonParameters.put((String) pair.getKey(), pair.getValue().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_NEW_RELEASES, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_NEW_RELEASES);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void cancelGetNewReleases() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_NEW_RELEASES);
    }

    public static void getBrandListByCategory(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String categoryName) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // A null category name removes the key, leaving an empty object. Cached overload, and
            // this file has no cancel method for this tag.
            jsonParameters.put("categoryName", categoryName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_BRANDS_FOR_FILTER_BY_CATEGORY, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_BRANDS_FOR_FILTER_BY_CATEGORY);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Adds an item to the shopping cart.
     */
    public static void addItemToShoppingCart(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, ShoppingCartItem item) {

        // item.getProduct() must be non-null; a NullPointerException here is not caught. The body
        // carries the product id, the item quantity and the product's isInstance flag. Caching is
        // off, as for every call on a shopping-cart path in this file.
        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("id", item.getProduct().getId());
            jsonParameters.put("quantity", item.getQuantity());
            jsonParameters.put("isInstance", item.getProduct().isInstance());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SHOPPING_CART_ADD, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_SHOPPING_CART_ADD);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void getShoppingCartItems(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Null body with caching off, so every read of the cart goes to the server instead of
        // reusing an earlier cart response.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SHOPPING_CART_GET, null, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_SHOPPING_CART_GET);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Updates an item on the shopping cart.
     * This is how we can change the quantity of the item.
     */
    public static void updateItemOnShoppingCart(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, ShoppingCartItem item) {

        JSONObject jsonParameters = null;
        try {
            // Sends only the product id and the new quantity. Unlike addItemToShoppingCart, there
            // is no isInstance flag.
            jsonParameters = new JSONObject();
            jsonParameters.put("id", item.getProduct().getId());
            jsonParameters.put("quantity", item.getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SHOPPING_CART_UPDATE_ITEM, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_SHOPPING_CART_UPDATE_ITEM);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void deleteItemOnShoppingCart(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, ShoppingCartItem item) {

        JSONObject jsonParameters = null;
        try {
            // Only the product id is sent; the quantity and the isInstance flag are not.
            jsonParameters = new JSONObject();
            jsonParameters.put("id", item.getProduct().getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SHOPPING_CART_DELETE_ITEM, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_SHOPPING_CART_DELETE_ITEM);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void syncShoppingCartValues(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Posts a null body to the path that getCheckoutValues also uses with a body. The two
        // calls carry the same tag.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SHOPPING_CART_VALUES_SYNC, null, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_SHOPPING_CART_VALUES_SYNC);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Calculate the shipping tax
     */
    public static void calculateShippingTax(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String postalCode) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The postal code goes under "cep" exactly as given; no spaces or dashes are removed
            // here. Caching is off.
            jsonParameters.put("cep", postalCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SHOPPING_CART_CALCULATE_SHIPPING_TAX, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_SHOPPING_CART_CALCULATE_SHIPPING_TAX);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Gets the last client's address by postal code
     */
    public static void getClientLastAddress(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String postalCode) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // Same "cep" body as calculateShippingTax, but through the cached overload, so a
            // repeated postal code may be answered from Volley's cache.
            jsonParameters.put("cep", postalCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_GET_LAST_ADDRESS, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_CLIENT_GET_LAST_ADDRESS);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Gets the checkout payment info related to the logged in user
     */
    public static void getClientCheckoutPaymentInfo(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Null body with the cached overload, so a second call may be served from cache. This file
        // has no cancel method for this tag.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_GET_CHECKOUT_PAYMENT_INFO, null, responseListener, errorListener);
        jsObjRequest.setTag(URL_CLIENT_GET_CHECKOUT_PAYMENT_INFO);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Syncs the shopping cart values for the given checkout info
     */
    public static void getCheckoutValues(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, CheckoutInfo checkoutInfo) {

        // The flag is true only when both getters return true. For example, a subscriber with
        // useCredits false sends false, and a non-subscriber with useCredits true also sends
        // false.
        boolean clubeCreditsToUse = false;
        if (checkoutInfo.isClubeDaMensSubscriber() && checkoutInfo.isUseClubeDaMensCredits()) {
            clubeCreditsToUse = true;
        }
        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("useClubePoints", clubeCreditsToUse);
            // The installment count goes under "chosenInstallment" here, while checkout sends the
            // same getter's value under "installments".
            jsonParameters.put("chosenInstallment", checkoutInfo.getInstallmentsNum());
            // A null coupon removes the key, because org.json put with a null value removes the
            // mapping, so the server sees no "coupon" field at all.
            jsonParameters.put("coupon", checkoutInfo.getCoupon());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SHOPPING_CART_VALUES_SYNC, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_SHOPPING_CART_VALUES_SYNC);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Builds one flat body for the whole order and sends it uncached, as a single attempt.
     * checkoutInfo, its delivery and billing address objects, and getNewCreditCardNumber() must
     * all be non-null. Each is dereferenced without a check, and a NullPointerException is not
     * caught by the JSONException handler.
     */
    public static void checkout(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, CheckoutInfo checkoutInfo) {

        boolean clubeCreditsToUse = false;
        if (checkoutInfo.isClubeDaMensSubscriber() && checkoutInfo.isUseClubeDaMensCredits()) {
            clubeCreditsToUse = true;
        }
        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // Ten delivery fields, taken from the phone getters and the delivery address object.
            // Any null getter result drops its key instead of sending null.
            jsonParameters.put("deliveryPhone", checkoutInfo.getDeliveryPhone());
            jsonParameters.put("deliveryMobile", checkoutInfo.getDeliveryMobile());
            jsonParameters.put("deliveryAddress", checkoutInfo.getDeliveryAddress().getAddress());
            jsonParameters.put("deliveryPostalCode", checkoutInfo.getDeliveryAddress().getPostalCode());
            jsonParameters.put("deliveryNumber", checkoutInfo.getDeliveryAddress().getNumber());
            jsonParameters.put("deliveryExtra", checkoutInfo.getDeliveryAddress().getExtra());
            jsonParameters.put("deliveryNeighborhood", checkoutInfo.getDeliveryAddress().getNeighborhood());
            jsonParameters.put("deliveryCity", checkoutInfo.getDeliveryAddress().getCity());
            jsonParameters.put("deliveryState", checkoutInfo.getDeliveryAddress().getState());
            jsonParameters.put("deliveryContactName", checkoutInfo.getDeliveryAddress().getContactName());

            // The billing fields are sent whether or not isBillingAddressEqualsDelivery is true;
            // the flag travels with them. Billing has no contact-name field, unlike delivery.
            jsonParameters.put("isBillingAddressEqualsDelivery", checkoutInfo.isBillingAddressEqualsDelivery());
            jsonParameters.put("billingPostalCode", checkoutInfo.getBillingAddress().getPostalCode());
            jsonParameters.put("billingAddress", checkoutInfo.getBillingAddress().getAddress());
            jsonParameters.put("billingNumber", checkoutInfo.getBillingAddress().getNumber());
            jsonParameters.put("billingExtra", checkoutInfo.getBillingAddress().getExtra());
            jsonParameters.put("billingNeighborhood", checkoutInfo.getBillingAddress().getNeighborhood());
            jsonParameters.put("billingCity", checkoutInfo.getBillingAddress().getCity());
            jsonParameters.put("billingState", checkoutInfo.getBillingAddress().getState());

            // The identifier and CVV of an existing card always travel in the same body as the
            // new-card fields below. useStoredCard, put last, goes along with them.
            jsonParameters.put("creditCardAdyenIdentifier", checkoutInfo.getCreditCardAdyenIdentifier());
            jsonParameters.put("creditCardCVV", checkoutInfo.getCreditCardCvv());

            // Spaces are removed only for type detection: "1234 5678" is checked as "12345678".
            // The unmodified string, spaces included, is what goes under "newCreditCardNumber".
            // This runs on every checkout, including boleto and stored-card payments, so the
            // number must at least be a non-null string.
            CardType cardType = CardType.detect(checkoutInfo.getNewCreditCardNumber().replaceAll(" ", ""));
            String cardTypeStr = "";
            // Seven detected types map to fixed lowercase names. Any result not in this chain
            // keeps the empty string, so "newCreditCardType" is then sent as "".
            if (cardType == CardType.AMERICAN_EXPRESS) {
                cardTypeStr = "amex";
            } else if (cardType == CardType.ELO) {
                cardTypeStr = "elo";
            } else if (cardType == CardType.MASTERCARD) {
                cardTypeStr = "mastercard";
            } else if (cardType == CardType.UNIONPAY) {
                cardTypeStr = "unionpay";
            } else if (cardType == CardType.DINERS_CLUB) {
                cardTypeStr = "dinersclub";
            } else if (cardType == CardType.VISA) {
                cardTypeStr = "visa";
            } else if (cardType == CardType.JCB) {
                cardTypeStr = "jcb";
            }
            jsonParameters.put("newCreditCardType", cardTypeStr);
            jsonParameters.put("newCreditCardNumber", checkoutInfo.getNewCreditCardNumber());
            jsonParameters.put("newCreditCardName", checkoutInfo.getNewCreditCardName());
            jsonParameters.put("newCreditCardMonth", checkoutInfo.getNewCreditCardExpiresMonth());
            jsonParameters.put("newCreditCardYear", checkoutInfo.getNewCreditCardExpiresYear());
            jsonParameters.put("newCreditCardCVV", checkoutInfo.getNewCreditCardCvv());
            jsonParameters.put("newCreditCardSave", checkoutInfo.isNewCreditCardSave());
            jsonParameters.put("installments", checkoutInfo.getInstallmentsNum());
            jsonParameters.put("coupon", checkoutInfo.getCoupon());
            // One of two fixed strings chosen by isPayWithCreditCard(): true selects the card
            // value, false the boleto value.
            jsonParameters.put("paymentMethod", checkoutInfo.isPayWithCreditCard() ? "cartao_adyen" : "boleto_adyen");
            jsonParameters.put("useStoredCard", checkoutInfo.isUseStoredCreditCard());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CHECKOUT_CHECKOUT, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CHECKOUT_CHECKOUT);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cached overload; cancelGetProductById drops every pending lookup by id, whichever screen
     * started it.
     */
    public static void getProductById(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int id) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_BY_ID, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_BY_ID);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetProductById() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_BY_ID);
    }

    public static void getProductBySlug(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String slug) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The slug goes as given under "slug". The cached overload and a cancel helper mirror
            // getProductById.
            jsonParameters.put("slug", slug);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_BY_SLUG, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_BY_SLUG);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetProductBySlug() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_BY_SLUG);
    }

    /**
     * The arguments come in the order limit, then offset, and the offset is sent under "start".
     * For example, passing 10 and 20 asks for limit 10, start 20. onlyTopUsersComments goes under
     * "topComments". Cached overload, unlike postProductComment.
     */
    public static void getReviewsByProductId(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int productId, boolean onlyTopUsersComments, int limit, int offset) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("productId", productId);
            jsonParameters.put("topComments", onlyTopUsersComments);
            jsonParameters.put("limit", limit);
            jsonParameters.put("start", offset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_REVIEW_BY_PRODUCT, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_REVIEW_BY_PRODUCT);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void notifyMe(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int productInstanceId, String email) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The product-instance id is sent under "productId", not under an instance key.
            // Caching is off, and this file has no cancel method for this tag.
            jsonParameters.put("productId", productInstanceId);
            jsonParameters.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_NOTIFY_ME, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_PRODUCT_NOTIFY_ME);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void postProductComment(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int productId, int rating, String comment) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("productId", productId);
            // The rating goes under "rate" and the text under "comment". A null comment removes
            // that key. Caching is off, so each post reaches the server.
            jsonParameters.put("rate", rating);
            jsonParameters.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_REVIEW_POST, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_REVIEW_POST);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancel postProductComment requests
     */
    public static void cancelPostProductComment() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_REVIEW_POST);
    }

    public static void validatePasswordResetToken(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String token) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The token goes as given under "token". Caching is off, and this file has no cancel
            // method for this tag.
            jsonParameters.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_VALIDATE_PASSWORD_RESET_TOKEN, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_VALIDATE_PASSWORD_RESET_TOKEN);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void resetPassword(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String token, String password) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The same token plus the new password under "password". Caching is off.
            jsonParameters.put("token", token);
            jsonParameters.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_RESET_PASSWORD, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_RESET_PASSWORD);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels resetPassword requests by tag
     */
    public static void cancelResetPassword() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_RESET_PASSWORD);
    }

    public static void editPassword(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String currentPassword, String newPassword) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The current password goes under "currentPassword" and the new one under "password",
            // the same key resetPassword uses.
            jsonParameters.put("currentPassword", currentPassword);
            jsonParameters.put("password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_EDIT_PASSWORD, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_EDIT_PASSWORD);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels editPassword requests by tag
     */
    public static void cancelEditPassword() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_EDIT_PASSWORD);
    }

    public static void requestPasswordReset(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String email) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // Caching is off, so repeated requests for the same address each reach the server.
            // This file has no cancel method for this tag.
            jsonParameters.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_REQUEST_PASSWORD_RESET, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_REQUEST_PASSWORD_RESET);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    public static void signup(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String firstName, String lastName, String password, String email, String cpf, String birthday, String gender, JSONObject fbClient) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The server's field names are used as they stand for each value, for example the
            // birthday under "data_nascimento" and the cpf argument under "documento1". Null
            // values drop their keys.
            jsonParameters.put("nome1", firstName);
            jsonParameters.put("nome2", lastName);
            jsonParameters.put("email", email);
            jsonParameters.put("documento1", cpf);
            jsonParameters.put("senha", password);
            jsonParameters.put("data_nascimento", birthday);
            jsonParameters.put("sexo", gender);
            // fbClient is optional. When present, getString("id") throws JSONException if it has
            // no "id". The catch then sends the request with every earlier field but without
            // "facebook", since that is the last put.
            if (fbClient != null) {
                jsonParameters.put("facebook", fbClient.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_SIGNUP, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_SIGNUP);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels signUp requests by tag
     */
    public static void cancelSignup() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_SIGNUP);
    }

    public static void updateClient(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String firstName, String lastName, String email, String birthday, String phone, String mobile, String publicName, boolean showAge) {

        JSONObject jsonParameters = null;
        try {
            // Unlike signup, no password or document field is sent. showAge is sent as a JSON
            // boolean under "exibir_idade".
            jsonParameters = new JSONObject();
            jsonParameters.put("nome1", firstName);
            jsonParameters.put("nome2", lastName);
            jsonParameters.put("email", email);
            jsonParameters.put("data_nascimento", birthday);
            jsonParameters.put("telefone", phone);
            jsonParameters.put("celular", mobile);
            jsonParameters.put("nome_publico", publicName);
            jsonParameters.put("exibir_idade", showAge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_UPDATE, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_UPDATE);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels updateClient requests by tag
     */
    public static void cancelUpdateClient() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_UPDATE);
    }

    public static void getClient(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Null body with caching off, so each call returns the server's current client record.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_GET, null, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_GET);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetClient() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_GET);
    }

    public static void getCards(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Goes through the cached five-argument overload, so a card list may be answered from
        // Volley's cache, for example right after deleteCard.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_GET_CARDS, null, responseListener, errorListener);
        jsObjRequest.setTag(URL_CLIENT_GET_CARDS);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetCards() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_GET_CARDS);
    }

    public static void deleteCard(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int cardId, boolean clubeDaMensCard) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // Both the card id and the boolean flag are sent. Caching is off.
            jsonParameters.put("cardId", cardId);
            jsonParameters.put("isClubeDaMensCard", clubeDaMensCard);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_DELETE_CARD, jsonParameters, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_DELETE_CARD);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelDeleteCard() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_DELETE_CARD);
    }

    public static void logout(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Null body with caching off. The request is only queued here; this file keeps no login
        // state to clear.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_LOGOUT, null, responseListener, errorListener, false);
        jsObjRequest.setTag(URL_CLIENT_LOGOUT);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels logout requests by tag
     */
    public static void cancelLogout() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_LOGOUT);
    }

    /**
     * The arguments come in the order limit, then offset, the reverse of getClientWishlist and
     * getClientProfile; swapping them silently asks for the wrong page.
     */
    public static void getClientOrders(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int limit, int offset) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("limit", limit);
            jsonParameters.put("offset", offset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_ORDER_CLIENT_LIST, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_ORDER_CLIENT_LIST);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetClientOrders() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_ORDER_CLIENT_LIST);
    }

    public static void getClientOrder(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int orderId) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // Single order id under "orderId". Cached overload, with a cancel helper.
            jsonParameters.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_ORDER_CLIENT_GET, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_ORDER_CLIENT_GET);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetClientOrder() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_ORDER_CLIENT_GET);
    }

    /**
     * The arguments come in the order offset, then limit. Cached overload, so a wishlist change
     * made through addToWishList may not show if a cached response is reused.
     */
    public static void getClientWishlist(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int offset, int limit) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("offset", offset);
            jsonParameters.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_GET_WISHLIST, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_CLIENT_GET_WISHLIST);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetClientWishlist() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_GET_WISHLIST);
    }

    public static void getProductInstancesByProductId(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int productId) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // Cached overload. The path string is sent exactly as declared.
            jsonParameters.put("productId", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_INSTANCES_BY_PRODUCT_ID, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_INSTANCES_BY_PRODUCT_ID);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetProductInstancesByProductId() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_INSTANCES_BY_PRODUCT_ID);
    }

    public static void globalSearch(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String query) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The query goes as given under "query". A null query removes the key, leaving an
            // empty body.
            jsonParameters.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_SEARCH_GLOBAL, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_SEARCH_GLOBAL);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGlobalSearch() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_SEARCH_GLOBAL);
    }

    /**
     * Same merge rules as getProductsByCategory: the map must be non-null with non-null values,
     * values become strings, and repeated keys override query, offset or limit.
     */
    public static void productSearch(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, String query, int offset, int limit, HashMap<String, Object> parameters) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            jsonParameters.put("query", query);
            jsonParameters.put("offset", offset);
            jsonParameters.put("limit", limit);
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                jsonParameters.put((String) pair.getKey(), pair.getValue().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_SEARCH, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_SEARCH);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelProductSearch() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_SEARCH);
    }

    public static void getProductListByIds(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, ArrayList<Integer> productIds) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The list becomes a JSON array in list order under "productsIds"; an empty list sends
            // []. Cached overload.
            JSONArray jsonArray = new JSONArray(productIds);
            jsonParameters.put("productsIds", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_PRODUCT_LIST_BY_IDS, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_PRODUCT_LIST_BY_IDS);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetProductListByIds() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_PRODUCT_LIST_BY_IDS);
    }

    public static void getBrandsGroupedByLetters(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Null body and cached overload; cancelGetBrandsGroupedByLetters drops it.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_BRANDS_LIST_GROUPED_BY_LETTERS, null, responseListener, errorListener);
        jsObjRequest.setTag(URL_BRANDS_LIST_GROUPED_BY_LETTERS);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetBrandsGroupedByLetters() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_BRANDS_LIST_GROUPED_BY_LETTERS);
    }

    public static void getLatestBrands(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {

        // Null body and cached overload, with a matching cancel helper.
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_BRANDS_LATEST, null, responseListener, errorListener);
        jsObjRequest.setTag(URL_BRANDS_LATEST);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetLatestBrands() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_BRANDS_LATEST);
    }

    public static void getClientProfile(final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener, int clientId, int offset, int limit) {

        JSONObject jsonParameters = null;
        try {
            jsonParameters = new JSONObject();
            // The client id goes under "id", followed by offset and limit in that argument order.
            // Cached overload.
            jsonParameters.put("id", clientId);
            jsonParameters.put("offset", offset);
            jsonParameters.put("limit", limit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = prepareJsonObjectRequest(Request.Method.POST, URL_CLIENT_GET_PROFILE, jsonParameters, responseListener, errorListener);
        jsObjRequest.setTag(URL_CLIENT_GET_PROFILE);
        ObneraApplication.getInstance().getRequestQueue().add(jsObjRequest);
    }

    /**
     * Cancels requests by tag
     */
    public static void cancelGetClientProfile() {

        ObneraApplication.getInstance().getRequestQueue().cancelAll(URL_CLIENT_GET_PROFILE);
    }

    /**
     * Cancel all requests
     */
    public static void cancelAll() {

        // The filter returns true for every request, so this cancels everything queued or running
        // on the application's queue, including requests not built in this class. None of them
        // will call its listeners afterwards.
        ObneraApplication.getInstance().getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {

                return true;
            }
        });
    }

}
