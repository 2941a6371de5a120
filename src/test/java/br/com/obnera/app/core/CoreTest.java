/*
 * Checks the core under the app's own Application: what its startup sets up, card brand detection
 * from the number, the cart stored in shared preferences, the wipe of stored data when the stored
 * version differs, and cookies kept across stores. The cart is static app state that
 * SharedPreferencesManager writes and reads back. Several tests read through a new store or
 * manager built on the same application, so what they check is what reached storage, not what is
 * held in memory.
 */
package br.com.obnera.app.core;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.models.ShoppingCart;
import br.com.obnera.app.models.ShoppingCartItem;
import br.com.obnera.app.network.PersistentCookieStore;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.CardType;
import br.com.obnera.app.utils.SharedPreferencesManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The core under the app's own Application (ObneraApplication, from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /** Product JSON as the server sends it, with a variation group. */
    static final String PRODUCT = "{'id':10,'name':'Pomada Modeladora','price':39.9,'stockAmount':12,"
            + "'images':[{'id':1,'url370':'http://h/img/10_370.jpg','featured':true}],"
            + "'brand':{'id':3,'name':'Acme','logo':'http://h/img/b3.png'},'hasInstances':true,"
            + "'instances':[{'name':'Tamanho','values':[{'id':501,'value':'P','stockAmount':0,'soldOut':true,'extra':''},"
            + "{'id':502,'value':'M','stockAmount':5,'soldOut':false,'extra':'Veste justo'}]}]}";

    /**
     * Robolectric builds the application named in the manifest, so the cast holds.
     */
    private final ObneraApplication app = (ObneraApplication) RuntimeEnvironment.getApplication();

    @Test
    public void applicationSetsUpTheCore() {
        // The web service domain comes from the ws_domain string resource.
        assertEquals(app.getString(R.string.ws_domain), WebService.mDomain);
        assertTrue(FacebookSdk.isInitialized());
        // Logging an event must not throw once the SDK is initialized.
        AppEventsLogger.newLogger(app).logEvent("test");
        assertNotNull(app.getDefaultTracker());
    }

    @Test
    public void cardTypeFromNumberPrefix() {
        // Each pair holds a number and the name of the expected constant, turned into the constant
        // by valueOf.
        String[][] cases = {
                {"4111111111111111", "VISA"}, {"5555555555554444", "MASTERCARD"},
                {"2221000000000009", "MASTERCARD"}, {"378282246310005", "AMERICAN_EXPRESS"},
                {"30569309025904", "DINERS_CLUB"}, {"36000000000008", "DINERS_CLUB"},
                {"3530111333300000", "JCB"}, {"6200000000000005", "UNIONPAY"},
                // Elo ranges inside Visa's and UnionPay's prefixes, and its own.
                {"4011780000000001", "ELO"}, {"6277800000000000", "ELO"}, {"5067000000000000", "ELO"},
                // While typing.
                {"", "UNKNOWN"}, {"4", "VISA"}, {"9999", "UNKNOWN"}};
        for (String[] c : cases) {
            // The number is the assertion message, so a failure names its case.
            assertEquals(c[0], CardType.valueOf(c[1]), CardType.detect(c[0]));
        }
    }

    @Test
    public void cartAddsWithQuantitiesAndSurvivesReload() throws Exception {
        ShoppingCart cart = ObneraApplication.getShoppingCart();
        Product pomada = new Product(new JSONObject(PRODUCT));
        Product other = new Product(new JSONObject("{'id':11,'name':'Gel','stockAmount':3}"));

        // A first add gives quantity 1, and the most that may be ordered comes from stockAmount,
        // 12 here.
        cart.add(pomada);
        ShoppingCartItem item = cart.getItems().get(10);
        assertEquals(1, item.getQuantity());
        assertEquals(12, item.getMaxAllowedQuantity());

        // Quantity 1 followed by an add of 4 gives 4, not 5: the count is set, not summed.
        cart.add(pomada, 4);
        cart.add(other);
        // Two products make two lines, looked up by product id (10 and 11).
        assertEquals(2, cart.size());
        assertEquals(4, cart.getItems().get(10).getQuantity());

        // There is no explicit save: the adds alone put the cart in shared preferences, where it
        // is read back from.
        ShoppingCart reloaded = SharedPreferencesManager.getShoppingCart();
        assertEquals(2, reloaded.size());
        ShoppingCartItem line = reloaded.getItems().get(10);
        assertEquals(4, line.getQuantity());
        assertEquals(12, line.getMaxAllowedQuantity());
        assertEquals("Acme", line.getProduct().getBrand().getName());
        // The reloaded product keeps its nested brand, featured photo and variation values, not
        // only its id.
        assertEquals("http://h/img/10_370.jpg", line.getProduct().getFeaturedPhoto().getUrl370());
        ProductInstance.ProductInstanceValue m = line.getProduct().getInstances().get(0).getValues().get(1);
        assertEquals("Veste justo", m.getExtra());
        // The second product's limit, 3, also comes from its stockAmount.
        assertEquals(3, reloaded.getItems().get(11).getMaxAllowedQuantity());
    }

    @Test
    public void storedDataIsWipedOnlyWhenTheStoredVersionDiffers() throws Exception {
        ObneraApplication.getShoppingCart().add(new Product(new JSONObject(PRODUCT)));
        SharedPreferences prefs = app.getSharedPreferences("PRIVATE_SHARED_PREFERENCES_BUCKET", Context.MODE_PRIVATE);

        // With the stored version unchanged, a new manager keeps the stored cart.
        new SharedPreferencesManager(app);
        assertEquals(1, SharedPreferencesManager.getShoppingCart().size());

        // Storing 4, which differs from the current version, makes the next manager clear the cart
        // and write 5 back.
        prefs.edit().putInt("KEY_APP_VERSION", 4).commit();
        new SharedPreferencesManager(app);
        assertEquals(0, SharedPreferencesManager.getShoppingCart().size());
        assertEquals(5, prefs.getInt("KEY_APP_VERSION", 0));
    }

    @Test
    public void sessionCookieSurvivesANewStore() throws Exception {
        URI uri = URI.create(app.getString(R.string.ws_domain) + "/ws/v1/shoppingCart/get");
        CookieManager before = cookieManager();
        // The cookie is given as a server's Set-Cookie header for the cart URL.
        before.put(uri, setCookie("sid=abc; Path=/; Max-Age=2592000; HttpOnly"));
        List<String> sent = before.get(uri, new HashMap<>()).get("Cookie");
        assertTrue(sent.toString().contains("sid=\"abc\""));

        // A new store built on the same application sends the same cookie, so it was written to
        // storage.
        assertEquals(sent, cookieManager().get(uri, new HashMap<>()).get("Cookie"));

        // Expired by the server: gone from the next store too.
        cookieManager().put(uri, setCookie("sid=abc; Path=/; Max-Age=0"));
        assertEquals(Collections.emptyList(), cookieManager().get(uri, new HashMap<>()).get("Cookie"));
    }

    /**
     * Each call builds a new store over the application, so nothing stays in memory from call to
     * call.
     */
    private CookieManager cookieManager() {
        return new CookieManager(new PersistentCookieStore(app), CookiePolicy.ACCEPT_ALL);
    }

    private static Map<String, List<String>> setCookie(String value) {
        return Collections.singletonMap("Set-Cookie", Collections.singletonList(value));
    }
}
