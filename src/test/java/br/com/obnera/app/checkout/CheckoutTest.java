/*
 * Drives the checkout activity end to end under Robolectric against the stub server from
 * StubServerRule. Before each test, the client is logged in and one product is put in the cart.
 * The private helpers walk the flow in order: toStep2 runs step 1 through the address form and
 * moves to payment, newCard fills and submits the new-card tab, and placeOrder confirms and
 * returns the fragment then on top. Each action that sends a request is followed by
 * server.awaitIdle() before any assertion. Tests share the static checkout info, cart and
 * WebService.mDomain, which some of them point at an unreachable port or at a local HttpServer
 * that holds its answers.
 */
package br.com.obnera.app.checkout;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.CheckoutActivity;
import br.com.obnera.app.activities.CheckoutAddressFormActivity;
import br.com.obnera.app.fragments.*;
import br.com.obnera.app.models.*;
import br.com.obnera.app.network.WebService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Checkout through the stub server: address, payment, review, order placed or refused; the form checks. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * server.awaitIdle() is called after every click or call that reaches the network, so the
     * assertions that follow see the handled answer.
     */
    @Rule public StubServerRule server = new StubServerRule();
    /**
     * Kept so that tests can recreate or destroy the same activity; after recreate,
     * controller.get() gives the new instance, so activity must be read again.
     */
    private ActivityController<CheckoutActivity> controller;
    private CheckoutActivity activity;

    @Before
    public void loggedInWithACart() throws Exception {
        // Both are cleared so that step 1 starts with no known address and the address form opens
        // in toStep2.
        ObneraApplication.setCheckoutInfo(null);
        ObneraApplication.setCep("");
        // The callbacks do nothing; the login only has to be in place for the cart and checkout
        // requests that follow.
        WebService.login(r -> {}, e -> {}, "joao@exemplo.com.br", "123456");
        server.awaitIdle();
        addToCart();
    }

    private void addToCart() throws Exception {
        // The product is built from JSON that carries only its id.
        WebService.addItemToShoppingCart(r -> {}, e -> {}, new ShoppingCartItem(new Product(new JSONObject("{'id':10}"))));
        server.awaitIdle();
    }

    /** Step 1 as the app runs it: no address yet, so the form opens, loads the last address and returns it. */
    private void toStep2() {
        // setup() runs the activity up to resumed; with no address, the form intent it starts is
        // taken from the shadow, because Robolectric does not launch it.
        controller = Robolectric.buildActivity(CheckoutActivity.class).setup();
        activity = controller.get();
        Intent formIntent = shadowOf(activity).getNextStartedActivity();
        // The form is built from that same intent, so it gets whatever extras the checkout
        // activity put in it.
        CheckoutAddressFormActivity form = Robolectric.buildActivity(CheckoutAddressFormActivity.class, formIntent).setup().get();
        // Waits for the form to load the last address, which the save click then submits
        // unchanged.
        server.awaitIdle();
        form.findViewById(R.id.button_save).performClick();
        // The form finishes only when the loaded address passes its checks.
        assertTrue(form.isFinishing());
        // Hands the form's result back to the checkout activity, as the system would on return;
        // the wait after it lets step 1 quote that address.
        shadowOf(activity).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        server.awaitIdle();
        assertEquals("CEP: 01310-100", text(R.id.postal_code));
        // Moves on to step 2, the payment step; the wait lets its payment info arrive.
        click(R.id.button_next_step);
        server.awaitIdle();
    }

    private void newCard(String number) {
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag("new_card");
        type(R.id.new_card_number, number);
        type(R.id.new_card_name, "JOAO SILVA");
        type(R.id.new_card_expires, "12/2030");
        type(R.id.new_card_cvv, "123");
        click(R.id.pay_with_credit_card_button);
        server.awaitIdle();
    }

    private Fragment placeOrder() {
        // The order's outcome is shown as a fragment, which top() reads once the answer is in.
        click(R.id.checkout_button);
        server.awaitIdle();
        return top();
    }

    private Fragment top() {
        // The fragment in the container is the current step or result screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    @Test
    public void orderPlacedByCardThatIsSavedForTheNextOrder() throws Exception {
        toStep2();
        // On the new-card tab, the save box starts checked.
        assertTrue(((CheckBox) activity.findViewById(R.id.new_card_save)).isChecked());
        newCard("5067000000000009");
        // The number is kept grouped in fours: 5067000000000009 is stored as 5067 0000 0000 0009.
        assertEquals("5067 0000 0000 0009", ObneraApplication.getCheckoutInfo().getNewCreditCardNumber());
        assertTrue(placeOrder() instanceof CheckoutCardApprovedFragment);
        // Six digits starting with 1000, for example 100042.
        assertTrue(text(R.id.order_number).matches("1000\\d\\d"));
        assertTrue(ObneraApplication.getShoppingCart().getItems().isEmpty());

        // For the second order no form is walked: with the first order's address still known, the
        // new activity goes straight to its next-step button.
        addToCart();
        activity = Robolectric.setupActivity(CheckoutActivity.class);
        server.awaitIdle();
        click(R.id.button_next_step);
        server.awaitIdle();
        // Child 1 of the stored-cards group is the card saved by the first order: child 0 holds
        // its masked number and child 1 its brand icon.
        ViewGroup elo = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.stored_cards_group)).getChildAt(1);
        assertEquals("**** **** **** 0009", ((TextView) elo.getChildAt(0)).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was made from.
        assertEquals(R.drawable.ic_elo, shadowOf(((ImageView) elo.getChildAt(1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotationKeepsTheSteps() {
        toStep2();
        // recreate stands in for a rotation; the fragments must come back from the saved state,
        // not be rebuilt from step 1.
        controller.recreate();
        activity = controller.get();
        server.awaitIdle();
        // At step 2 the back stack holds two entries, and step 2 stays on top.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragments_container) instanceof CheckoutStep2Fragment);
    }

    @Test
    public void refusedCardThenRetry() {
        toStep2();
        // This number gets the refusal; 4111111111111111, used after the retry, is approved.
        newCard("4111111111111112");
        assertTrue(placeOrder() instanceof CheckoutCardReprovedFragment);
        // A refused card leaves the cart as it was.
        assertFalse(ObneraApplication.getShoppingCart().getItems().isEmpty());
        // Try again must bring back a screen whose checkout button is enabled again.
        click(R.id.try_again_button);
        server.awaitIdle();
        assertTrue(activity.findViewById(R.id.checkout_button).isEnabled());
        // Back returns to the payment step, so another card can be entered.
        activity.onBackPressed();
        server.awaitIdle();
        newCard("4111111111111111");
        assertTrue(placeOrder() instanceof CheckoutCardApprovedFragment);
    }

    @Test
    public void orderPlacedByBoletoThenByCard() throws Exception {
        toStep2();
        // The boleto section is an accordion; its title, found by the tag accordionTitle, is
        // clicked to open it.
        activity.findViewById(R.id.boleto_accordion).findViewWithTag("accordionTitle").performClick();
        click(R.id.pay_with_boleto_button);
        server.awaitIdle();
        assertTrue(placeOrder() instanceof CheckoutBoletoApprovedFragment);
        click(R.id.download_boleto_button);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download button queues a DownloadManager request; the shadow shows that the first
        // one asks for a PDF.
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith(".pdf"));

        // The next order, in the same run, goes through by a new card that "Salvar cartão" unchecked keeps unsaved.
        addToCart();
        activity = Robolectric.setupActivity(CheckoutActivity.class);
        server.awaitIdle();
        click(R.id.button_next_step);
        server.awaitIdle();
        ((CheckBox) activity.findViewById(R.id.new_card_save)).setChecked(false);
        newCard("5067000000000009");
        assertTrue(placeOrder() instanceof CheckoutCardApprovedFragment);
        // A one-element array lets the lambda hand the answer back to the test.
        JSONObject[] info = new JSONObject[1];
        WebService.getClientCheckoutPaymentInfo(r -> info[0] = r, e -> {});
        server.awaitIdle();
        // The stored cards are fetched straight from the server, so this checks what it kept, not
        // what the screen shows.
        assertEquals(1, info[0].getJSONObject("content").getJSONArray("cards").length());
    }

    @Test
    public void orderLostOnTheNetworkKeepsTheCartAndCanBeSentAgain() {
        toStep2();
        activity.findViewById(R.id.boleto_accordion).findViewWithTag("accordionTitle").performClick();
        click(R.id.pay_with_boleto_button);
        server.awaitIdle();
        // Nothing listens on port 1 of the loopback address, so the order request fails to
        // connect.
        WebService.mDomain = "http://127.0.0.1:1";
        click(R.id.checkout_button);
        server.awaitIdle();
        // After the failure the cart is kept and the button is enabled again, so the same order
        // can be sent once more.
        assertFalse(ObneraApplication.getShoppingCart().getItems().isEmpty());
        assertTrue(activity.findViewById(R.id.checkout_button).isEnabled());
        // The stub server's address is put back so that the resent order reaches it.
        WebService.mDomain = StubServerRule.stub().base();
        assertTrue(placeOrder() instanceof CheckoutBoletoApprovedFragment);
    }

    @Test
    public void step2NetworkErrorsEndTheWait() {
        toStep2();
        WebService.mDomain = "http://127.0.0.1:1";
        click(R.id.clube_yes);   // the totals are asked again, and fail
        server.awaitIdle();
        // The failure must still end the wait: content shown, spinner hidden.
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, top().getView().findViewById(R.id.progressbar).getVisibility());

        // Back to step 1 while the domain is still unreachable, so the next-step click fails too.
        activity.onBackPressed();
        server.awaitIdle();
        click(R.id.button_next_step);   // the payment info fails
        server.awaitIdle();
        assertEquals(View.GONE, top().getView().findViewById(R.id.progressbar).getVisibility());
        // The failed payment info is reported in a toast.
        assertEquals("Não foi possível conectar. Por favor, tente novamente.", ShadowToast.getTextOfLatestToast());
    }

    /** Steps 3 and 1 left (the activity destroyed) while their requests run: no dialog stays up, no late answer fails. */
    @Test
    public void leavingWhileRequestsRun() throws Exception {
        toStep2();
        click(R.id.pay_with_boleto_button);
        server.awaitIdle();
        Semaphore answer = new Semaphore(0);   // this shop answers a request only when the test lets it
        // Port 0 lets the system choose a free port, read back below with getAddress().
        HttpServer shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shop.createContext("/", ex -> {
            // Each request blocks until a permit is released, so one release answers exactly one
            // request.
            answer.acquireUninterruptibly();
            // The single quotes are swapped for double quotes to make valid JSON: an approved
            // boleto order with number 1 and an empty boleto URL.
            byte[] out = "{'status':1,'content':{'paymentStatus':true,'paymentMethod':'boleto_adyen','order':{'number':'1','boletoUrl':''}}}".replace('\'', '"').getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        shop.start();
        WebService.mDomain = "http://127.0.0.1:" + shop.getAddress().getPort();
        try {
            click(R.id.checkout_button);
            // Runs the tasks posted to the main thread, so the progress dialog is up before it is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // The activity is torn down while the order request is still held; its progress dialog
            // must not stay showing.
            controller.pause().stop().destroy();
            assertFalse(progress.isShowing());
            // The order request is answered only now, after the activity is gone, and the wait
            // lets that late answer be handled.
            answer.release();
            server.awaitIdle();

            controller = Robolectric.buildActivity(CheckoutActivity.class).setup();   // step 1 quotes the known address again
            // The new step 1 is destroyed with its quote request held, and that request is
            // answered afterwards in the same way.
            controller.pause().stop().destroy();
            answer.release();
            server.awaitIdle();
        } finally {
            // Spare permits free any handler still blocked, even when an assertion failed early,
            // before the server stops without delay.
            answer.release(10);
            shop.stop(0);
        }
    }

    /** The expiry date picker open while the screen is rotated: a date picked afterwards is taken. */
    @Test
    public void datePickerAcrossRotation() {
        toStep2();
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag("new_card");
        // Focus on the expiry field opens the date picker, once the main looper has run.
        activity.findViewById(R.id.new_card_expires).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        controller.recreate();
        activity = controller.get();
        server.awaitIdle();
        DatePickerDialog picker = null;
        // The shown-dialog list can also hold the picker from before the recreate; the last one
        // still showing is taken.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof DatePickerDialog && d.isShowing()) picker = (DatePickerDialog) d;
        // DatePicker months start at zero, so 11 is December and the field must read 12/2030.
        picker.updateDate(2030, 11, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12/2030", text(R.id.new_card_expires));
    }

    @Test
    public void cardChecksAndBrandIcon() {
        toStep2();
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag("new_card");
        // With every field empty, the submit flags the number; after a number is typed, the next
        // submit flags the name.
        click(R.id.pay_with_credit_card_button);
        assertEquals("Número inválido", ((EditText) activity.findViewById(R.id.new_card_number)).getError());
        type(R.id.new_card_number, "5067 0000 0000 0000");
        click(R.id.pay_with_credit_card_button);
        assertEquals("Nome inválido", ((EditText) activity.findViewById(R.id.new_card_name)).getError());
        // The brand icon follows the typed prefix 5067.
        assertEquals(R.drawable.ic_elo, shadowOf(((ImageView) activity.findViewById(R.id.new_card_type)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedCouponShowsTheServersMessage() {
        toStep2();
        click(R.id.pay_with_boleto_button);
        server.awaitIdle();
        click(R.id.add_coupon_button);
        server.awaitIdle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.coupon)).setText("NADA");
        // The code NADA is sent; the latest dialog afterwards is the one carrying the server's
        // refusal.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        server.awaitIdle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cupom inválido ou expirado.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void addressFormChecks() {
        // The form is opened on its own, with an empty CheckoutInfo extra, without the checkout
        // activity.
        Intent intent = new Intent().putExtra(CheckoutAddressFormActivity.INTENT_EXTRA_CHECKOUT_INFO, new CheckoutInfo());
        Activity form = Robolectric.buildActivity(CheckoutAddressFormActivity.class, intent).setup().get();
        server.awaitIdle();
        EditText cep = form.findViewById(R.id.delivery_cep), number = form.findViewById(R.id.delivery_number), phone = form.findViewById(R.id.delivery_phone);
        cep.setText("0131");
        // A single space counts as empty, so the number gets the required-field error.
        number.setText(" ");
        phone.setText("");
        // Ten digits are masked as they are set: 1133334444 reads (11) 3333-4444.
        phone.setText("1133334444");
        assertEquals("(11) 3333-4444", phone.getText().toString());
        // Six digits are too few for a phone number, so it is rejected on save.
        phone.setText("113333");
        ((CheckBox) form.findViewById(R.id.billing_equals_delivery)).setChecked(false);
        form.findViewById(R.id.button_save).performClick();
        // A failed check keeps the form open.
        assertFalse(form.isFinishing());
        assertEquals("CEP inválido", cep.getError());
        assertEquals("Este campo é obrigatório", number.getError());
        assertEquals("Número inválido", phone.getError());
        assertEquals("CEP inválido", ((EditText) form.findViewById(R.id.billing_cep)).getError());
    }

    @Test
    public void addressFormShownWhenTheLastAddressCannotBeHad() {
        WebService.mDomain = "http://127.0.0.1:1";   // no server
        Intent intent = new Intent().putExtra(CheckoutAddressFormActivity.INTENT_EXTRA_CHECKOUT_INFO, new CheckoutInfo());
        Activity form = Robolectric.buildActivity(CheckoutAddressFormActivity.class, intent).setup().get();
        server.awaitIdle();
        // When the last address cannot be loaded, the spinner is hidden and the empty form is
        // shown.
        assertEquals(View.GONE, form.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.form).getVisibility());
    }

    /**
     * All the helpers look views up in the current activity field, so they follow it when a test
     * replaces it.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }
}
