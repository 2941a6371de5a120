/*
 * Shows the confirmation screen after an approved card payment and closes out the purchase. The
 * order number and shipping time come in as fragment arguments from newInstance. onCreateView
 * reads them and fills the views. It then reports the purchase to Analytics from the shared
 * shopping cart and checkout info, and only after that resets the coupon and empties and saves the
 * cart. The toolbar navigation and the home button both finish the host activity with RESULT_OK,
 * and a support link opens an email app chooser.
 */
package br.com.obnera.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ShoppingCart;
import br.com.obnera.app.models.ShoppingCartItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CheckoutCardApprovedFragment extends PostCheckoutFragment {
    /**
     * Copied from the arguments in onCreateView and shown in the views; orderNumber also becomes
     * the Analytics transaction id.
     */
    private String orderNumber;
    private String shippingTime;

    private TextView orderNumberTextView;
    private TextView shippingTimeTextView;
    private LinearLayout customerSupportLink;
    private Button backToHomeButton;

    private Tracker mTracker;
    private CheckoutInfo checkoutInfo;

    /**
     * Both values go into the arguments Bundle rather than into fields, so they survive when the
     * framework recreates the fragment through its no-argument constructor. A fragment built
     * without this method has no arguments, and onCreateView would fail when it reads args.
     */
    public static CheckoutCardApprovedFragment newInstance(String orderNumber, String shippingTime)
    {
        Bundle args = new Bundle();
        args.putString("orderNumber", orderNumber);
        args.putString("shippingTime", shippingTime);

        CheckoutCardApprovedFragment fragment = new CheckoutCardApprovedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_checkout_card_approved, container, false);

        Bundle args = getArguments();
        // A missing key falls back to an empty string, so the views never receive null.
        orderNumber = args.getString("orderNumber", "");
        shippingTime = args.getString("shippingTime", "");
        // Inherited from the parent class. It runs before initViews and works on the host
        // activity's views, not on this fragment's layout.
        initActivityStepTitle();

        initViews(view);

        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        // The tracker comes from the application object, so other screens use the same instance.
        mTracker = application.getDefaultTracker();

        checkoutInfo = ObneraApplication.getCheckoutInfo();

        // Tracking reads the cart and the coupon, so it must run before both are reset below. Any
        // exception is swallowed, so an Analytics failure never stops the cart from being cleared.
        try {
            // Envia as informações pro Analytics no step do checkout
            trackGASuccessfulCheckoutStep();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset only after tracking, so the purchase hit still carries the coupon code and the
        // next checkout starts without one.
        checkoutInfo.setCoupon("");

        // Limpa o carrinho depois que a compra foi concluida
        ObneraApplication.getShoppingCart().getItems().clear();
        // Saves the emptied cart, so it stays empty after the app restarts.
        ObneraApplication.getShoppingCart().save();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sent on every resume, so returning to this screen logs another screen view on top of the
        // purchase hit.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews(View view)
    {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Navigation behaves like the home button: both set RESULT_OK and close the activity, so
        // the caller gets the same result either way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        orderNumberTextView = (TextView) view.findViewById(R.id.order_number);
        orderNumberTextView.setText(orderNumber);

        shippingTimeTextView = (TextView) view.findViewById(R.id.shipping_time);
        // For shippingTime "5" the label reads "5 dias úteis (após aprovação do pagamento)". An
        // empty value leaves the label starting with a space.
        shippingTimeTextView.setText(shippingTime + " dias úteis (após aprovação do pagamento)");

        backToHomeButton = (Button) view.findViewById(R.id.back_to_home_button);
        backToHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        customerSupportLink = (LinearLayout) view.findViewById(R.id.customer_support_link);
        customerSupportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
                // recipient and subject travel as extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"atendimento@loja.example"});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contato via Android: pagamento com cartão bem sucedido");
                startActivity(Intent.createChooser(intent, "Enviar e-mail usando..."));
            }
        });


    }

    /**
     * Builds one enhanced-ecommerce purchase hit. The order number is the transaction id, the
     * coupon is attached only when it is non-empty, and each cart item becomes a product with its
     * price and quantity. A null or empty cart sends nothing, so running this again after the cart
     * was cleared sends no second purchase.
     */
    private void trackGASuccessfulCheckoutStep()
    {
        ShoppingCart shoppingCart = ObneraApplication.getShoppingCart();
        if (shoppingCart != null && shoppingCart.getItems() != null && !shoppingCart.getItems().isEmpty()) {
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(orderNumber);
            if( checkoutInfo.getCoupon() != null &&  !checkoutInfo.getCoupon().isEmpty()){
                productAction.setTransactionCouponCode(checkoutInfo.getCoupon());
            }
            // The purchase data rides on a screen-view hit rather than an event hit.
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            builder.setProductAction(productAction);

            ConcurrentHashMap<Integer, ShoppingCartItem> items = shoppingCart.getItems();
            Set<Map.Entry<Integer, ShoppingCartItem>> entries = items.entrySet();
            for (Map.Entry<Integer, ShoppingCartItem> entry : entries) {
                Product product = entry.getValue().getProduct();

                // The Analytics product id is the product's id alias turned into text; the
                // quantity comes from the cart item, not from the product.
                com.google.android.gms.analytics.ecommerce.Product analyticsProduct = new com.google.android.gms.analytics.ecommerce.Product()
                        .setId(String.valueOf(product.getIdAlias()))
                        .setName(product.getName())
                        .setCategory(product.getCategoryName())
                        .setBrand(product.getBrand().getName())
                        .setPrice(product.getPrice())
                        .setQuantity(entry.getValue().getQuantity());

                builder.addProduct(analyticsProduct);
            }

            mTracker.setScreenName(getClass().getSimpleName());
            // Set on the tracker itself, so the BRL currency also applies to every later hit from
            // this shared tracker, not only to this purchase.
            mTracker.set("&cu", "BRL");
            mTracker.send(builder.build());
        }

    }

}
