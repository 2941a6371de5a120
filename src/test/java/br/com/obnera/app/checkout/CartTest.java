/*
 * Robolectric tests of the cart screen against the stub server. Before each test, products 10 and
 * 14 are added to the server-side cart and ShoppingCartActivity is opened. The tests check lines,
 * subtotals, installments, quantity changes, removal, the freight quote by CEP, and where checkout
 * leads. Amounts are compared through `money`, in pt-BR currency format. Some tests point
 * `WebService.mDomain` at a port with no server and stop the Volley queue to make the cart's
 * requests fail.
 */
package br.com.obnera.app.checkout;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.*;
import br.com.obnera.app.models.*;
import br.com.obnera.app.network.WebService;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cart screen against the stub server: lines and totals, quantity, removal, shipping by CEP, checkout gate. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    @Rule public StubServerRule server = new StubServerRule();
    private ShoppingCartActivity activity;

    @Before
    public void cartWithTwoProducts() throws Exception {
        // Clears any saved CEP, so the cart opens without a freight quote unless a test sets one.
        ObneraApplication.setCep("");
        for (int id : new int[]{10, 14}) {
            // Each product is built from JSON holding only its id. Each add is awaited on its own,
            // so both are in the cart before the screen opens.
            WebService.addItemToShoppingCart(r -> {}, e -> {}, new ShoppingCartItem(new Product(new JSONObject("{'id':" + id + "}"))));
            server.awaitIdle();
        }
        activity = Robolectric.setupActivity(ShoppingCartActivity.class);
        server.awaitIdle();
    }

    @Test
    public void linesTotalsQuantityAndRemoval() {
        List<Request<?>> sent = new ArrayList<>();
        // Records every request the queue reports, so the check below can find the removal call.
        ObneraApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> sent.add(request));
        LinearLayout list = activity.findViewById(R.id.cart_list_container);
        assertEquals(2, list.getChildCount());
        // 39.90 for product 10 plus 29.90 for product 14 makes 69.80, shown in two installments of
        // 34.90.
        assertEquals(money(69.8), text(R.id.shopping_cart_subtotal));
        assertEquals("TOTAL: " + money(69.8), text(R.id.shopping_cart_total));
        assertEquals("OU EM ATÉ 2X DE " + money(34.9) + " SEM JUROS", text(R.id.shopping_cart_total_installments));

        ((Spinner) list.findViewWithTag(10).findViewById(R.id.product_quantity)).setSelection(2);
        server.awaitIdle();
        assertEquals(money(149.6), text(R.id.shopping_cart_subtotal));
        assertEquals(money(119.7), ((TextView) list.findViewWithTag(10).findViewById(R.id.product_subtotal)).getText().toString());

        // Removing product 14 leaves one row and a subtotal of 119.70.
        list.findViewWithTag(14).findViewById(R.id.button_remove_product).performClick();
        server.awaitIdle();
        assertEquals(1, list.getChildCount());
        assertEquals(money(119.7), text(R.id.shopping_cart_subtotal));
        // The removal always reaches the server: no cached answer may stand in for it.
        assertTrue(sent.stream().anyMatch(r -> r.getUrl().endsWith("/shoppingCart/deleteItem") && !r.shouldCache()));
    }

    @Test
    public void shippingQuoteByCep() {
        activity.findViewById(R.id.button_calculate_shipping_tax).performClick();
        server.awaitIdle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText cep = dialog.findViewById(R.id.cep);
        // Typing eight digits is shown with the CEP mask as 20040-020.
        cep.setText("20040020");
        assertEquals("20040-020", cep.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        server.awaitIdle();
        assertEquals("Frete: 20040-020", text(R.id.shopping_cart_shipping_tax_label));
        assertEquals(money(19.9), text(R.id.shopping_cart_shipping_tax_value));
        assertTrue(text(R.id.shopping_cart_shipping_tax_lead_time).startsWith("Prazo de entrega: 5 dias"));
        // Freight of 19.90 is added to 69.80, giving 89.70; the CEP is then saved in its masked
        // form.
        assertEquals("TOTAL: " + money(89.7), text(R.id.shopping_cart_total));
        assertEquals("20040-020", ObneraApplication.getCep());
    }

    @Test
    public void checkoutGoesThroughLoginUnlessLoggedInByHand() {
        ObneraApplication.setClient(null);
        Intent login = next(LoginActivity.class);
        // A guest is sent to login; once login returns RESULT_OK, checkout starts.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(CheckoutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Client client = new Client();
        client.setIsAuthenticated(true);
        ObneraApplication.setClient(client);
        next(LoginActivity.class);
        // An authenticated client still goes through login; only a manual login opens checkout
        // directly.
        client.setManualAuthentication(true);
        next(CheckoutActivity.class);
    }

    @Test
    public void rowsAndInstallmentsFollowTheServersCart() {
        // Shampoo taken out of the cart elsewhere (another device, say).
        WebService.deleteItemOnShoppingCart(r -> {}, e -> {}, ObneraApplication.getShoppingCart().getItems().get(14));
        server.awaitIdle();
        LinearLayout list = activity.findViewById(R.id.cart_list_container);
        ((Spinner) list.findViewWithTag(10).findViewById(R.id.product_quantity)).setSelection(1);
        server.awaitIdle();
        assertEquals(1, list.getChildCount());
        // Position 1 is quantity 2, so the total of 79.80 is split into two installments of 39.90.
        assertEquals("OU EM ATÉ 2X DE " + money(39.9) + " SEM JUROS", text(R.id.shopping_cart_total_installments));

        // R$ 39,90 allows a single installment.
        ((Spinner) list.findViewWithTag(10).findViewById(R.id.product_quantity)).setSelection(0);
        server.awaitIdle();
        assertEquals("TOTAL: " + money(39.9), text(R.id.shopping_cart_total));
        // At quantity 1 the total is 39.90, and the installments line is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.shopping_cart_total_installments).getVisibility());
    }

    @Test
    public void cartShownWhenItsItemsTotalsOrFreightCannotBeHad() {
        // No server for the items, then for the totals only: the cart is shown as held, without checkout.
        RequestQueue queue = ObneraApplication.getInstance().getRequestQueue();
        for (boolean itemsFail : new boolean[]{true, false}) {
            // In the first pass the items request also goes to port 1. In the second, it was built
            // with the stub address, so only the totals fail.
            if (itemsFail) WebService.mDomain = "http://127.0.0.1:1";
            queue.stop();   // the items' answer waits until the server is gone
            ShoppingCartActivity a = Robolectric.setupActivity(ShoppingCartActivity.class);
            WebService.mDomain = "http://127.0.0.1:1";
            queue.start();
            server.awaitIdle();
            // The stub address is restored at the end of each pass, so the next screen starts
            // against it.
            WebService.mDomain = StubServerRule.stub().base();
            assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
            assertEquals(2, ((LinearLayout) a.findViewById(R.id.cart_list_container)).getChildCount());
            // In both passes the two held rows are still shown, with no spinner, and checkout
            // stays disabled.
            assertFalse(a.findViewById(R.id.button_checkout).isEnabled());
        }

        // A saved CEP that the server refuses: the totals come all the same.
        ObneraApplication.setCep("00000-000");
        activity = Robolectric.setupActivity(ShoppingCartActivity.class);
        server.awaitIdle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_panel).getVisibility());
        assertEquals("TOTAL: " + money(69.8), text(R.id.shopping_cart_total));
        assertTrue(activity.findViewById(R.id.button_checkout).isEnabled());
    }

    /** Taps checkout: the screen it opens must be the one given. */
    private Intent next(Class<?> screen) {
        activity.findViewById(R.id.button_checkout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails unless checkout started the expected screen; the intent is returned for tests that
        // send a result back.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String money(double value) {
        // Formats with the pt-BR currency rules, with a comma and two decimals, so the expected
        // strings match the screen's text.
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(value);
    }

    private String text(int id) {
        // Reads from the `activity` field, not from a screen a test builds locally.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
