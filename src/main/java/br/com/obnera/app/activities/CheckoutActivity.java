/*
 * Hosts the checkout step fragments around a CheckoutInfo shared through ObneraApplication. On a
 * first start it adds the first step, and on recreation it puts the saved CheckoutInfo back into
 * the application before reading it. After creation it logs a Facebook initiated-checkout event
 * built from the cart totals. Back presses pop one step, or finish the activity when only the
 * first step remains, and call WebService.cancelAll in both cases.
 */
package br.com.obnera.app.activities;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.fragments.CheckoutStep1Fragment;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.ShoppingCartItem;
import br.com.obnera.app.network.WebService;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Container das fragments do checkout.
 */
public class CheckoutActivity extends MensBaseActivity {
    /**
     * Bundle key for the CheckoutInfo, written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_KEY_CHECKOUT_INFO = "STATE_KEY_CHECKOUT_INFO";

    /**
     * Callback de OnDateSetListener de DatePickerDialog.
     */
    public interface OnDismissDatePickerDialog extends DatePickerDialog.OnDateSetListener {
        /**
         * Adds a dismiss notice to the date-set callback, so implementers receive both events.
         */
        void onDismiss();
    }

    /**
     * Taken only after any restore, so it refers to the same instance the application holds.
     */
    private CheckoutInfo checkoutInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_checkout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeRes(R.dimen.toolbar_icon_size));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckoutActivity.this.onBackPressed();
            }
        });

        // The restored copy replaces the application-wide instance, so fragments reading it
        // through ObneraApplication see the saved checkout.
        if (savedInstanceState != null) {
            // Carrega o checkout info do estado salvo
            CheckoutInfo checkoutInfoStore = (CheckoutInfo)savedInstanceState.getSerializable(STATE_KEY_CHECKOUT_INFO);
            // Restaura o checkout info na aplicação
            ObneraApplication.setCheckoutInfo(checkoutInfoStore);
        }

        // Carrega a instancia do checkout info (pode ser uma instancia nova ou recuperada do estado salvo)
        this.checkoutInfo = ObneraApplication.getCheckoutInfo();

        // On recreation the system restores the steps and their back stack itself.
        if (savedInstanceState == null) {
            CheckoutStep1Fragment fragment = new CheckoutStep1Fragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.pop_slide_enter, R.anim.pop_slide_exit);
            // Putting the first step on the back stack makes the count 1, which onBackPressed
            // treats as the signal to finish instead of popping to an empty container.
            transaction.addToBackStack(null);
            transaction.add(R.id.fragments_container, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // =============================================================================================================
        // FACEBOOK

        int totalItemsQuantity = 0;
        double totalItemsPrice = 0;
        ConcurrentHashMap<Integer, ShoppingCartItem> items = ObneraApplication.getShoppingCart().getItems();
        Iterator<ConcurrentHashMap.Entry<Integer, ShoppingCartItem>> it = items.entrySet().iterator();
        // Sums quantity and unit price times quantity. For example, price 30 with quantity 2 plus
        // price 10 with quantity 1 gives 3 items worth 70.
        while (it.hasNext()) {
            ConcurrentHashMap.Entry<Integer, ShoppingCartItem> pair = it.next();
            totalItemsQuantity += pair.getValue().getQuantity();
            totalItemsPrice += pair.getValue().getProduct().getPrice() * pair.getValue().getQuantity();
        }

        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "BRL");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
        // The content id is the cart's key set rendered as a list string, such as "[12, 40]".
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, Arrays.toString(items.keySet().toArray()));
        params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, totalItemsQuantity);
        // Payment info is reported as not yet available (0) at checkout start.
        params.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, 0);

        // The cart total is logged as the event's value to sum.
        AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, totalItemsPrice, params);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Salva o checkout info no estado desta activity
        outState.putSerializable(STATE_KEY_CHECKOUT_INFO, ObneraApplication.getCheckoutInfo());
    }

    @Override
    public void onBackPressed() {
        // A count above 1 pops one step, and a count of exactly 1 finishes the activity. Both call
        // WebService.cancelAll before leaving, and any other count falls back to the default
        // behaviour.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 1) {
            WebService.cancelAll();
            getSupportFragmentManager().popBackStack();
        } else if (count == 1) {
            WebService.cancelAll();
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
