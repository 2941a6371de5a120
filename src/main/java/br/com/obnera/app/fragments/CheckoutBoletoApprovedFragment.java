/*
 * Shows the confirmation after an order paid by boleto: the order number, a button that downloads
 * the boleto PDF through DownloadManager, ways back, and a support e-mail link. onCreateView reads
 * the arguments and builds the views. It then reports the purchase to Google Analytics from the
 * shopping cart, and only after that clears the coupon and empties and saves the cart. That order
 * matters because the analytics hit is built from the cart contents, which are gone afterwards.
 */
package br.com.obnera.app.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

public class CheckoutBoletoApprovedFragment extends PostCheckoutFragment {

    private static final String TAG = "CheckoutBoletoApprovedFragment";

    private Tracker mTracker;
    private TextView orderNumberTextView;
    private Button downloadBoletoButton;
    private Button backToHomeButton;
    private LinearLayout customerSupportLink;
    private String orderNumber;
    private String boletoUrl;
    private CheckoutInfo checkoutInfo;

    /**
     * The arguments carry the order number and the URL of the boleto file; missing values read
     * back as empty strings in onCreateView.
     */
    public static CheckoutBoletoApprovedFragment newInstance(String orderNumber,
                                                             String boletoUrl) {
        Bundle args = new Bundle();
        args.putString("orderNumber", orderNumber);
        args.putString("boletoUrl", boletoUrl);

        CheckoutBoletoApprovedFragment checkoutBoletoApprovedFragment =
                new CheckoutBoletoApprovedFragment();

        checkoutBoletoApprovedFragment.setArguments(args);

        return checkoutBoletoApprovedFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_boleto_approved, container, false);

        Bundle args = getArguments();
        orderNumber = args.getString("orderNumber", "");
        boletoUrl = args.getString("boletoUrl", "");

        initActivityStepTitle();
        initViews(view);

        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        checkoutInfo = ObneraApplication.getCheckoutInfo();

        // Tracking errors are swallowed so that the cart and coupon are still cleared below.
        try {
            trackGASuccessfulCheckoutStep();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears the applied coupon and the cart, and saves the cart so the purchased items don't
        // reappear later.
        checkoutInfo.setCoupon("");
        ObneraApplication.getShoppingCart().getItems().clear();
        ObneraApplication.getShoppingCart().save();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews(View view) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Both the toolbar's navigation and the back button finish the host with RESULT_OK,
        // telling the caller that checkout finished.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        orderNumberTextView = (TextView) view.findViewById(R.id.order_number);
        orderNumberTextView.setText(orderNumber);

        downloadBoletoButton = (Button) view.findViewById(R.id.download_boleto_button);
        downloadBoletoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Queues the boleto with the system DownloadManager. The file goes to the app's
                // external Downloads folder, named after the order number, and a notification
                // appears when it completes.
                DownloadManager downloadManager = (DownloadManager) getActivity()
                        .getSystemService(Context.DOWNLOAD_SERVICE);

                Uri downloadUri = Uri.parse(boletoUrl);

                DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setTitle("Boleto Loja Exemplo");
                request.setDescription("Pedido #" + orderNumber);
                request.setDestinationInExternalFilesDir(
                        getActivity(),
                        Environment.DIRECTORY_DOWNLOADS,
                        "boleto-loja-" + orderNumber + ".pdf"
                );
                downloadManager.enqueue(request);
            }
        });

        backToHomeButton = (Button) view.findViewById(R.id.back_to_home_button);
        backToHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        customerSupportLink = (LinearLayout) view.findViewById(R.id.customer_support_link);
        customerSupportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI limits the chooser to e-mail apps; recipient
                // and subject are prefilled.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "atendimento@loja.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, "Contato via Android: pedido com boleto bem sucedido");
                startActivity(Intent.createChooser(intent, "Enviar e-mail usando..."));
            }
        });
    }

    /**
     * Sends one purchase hit that carries every cart line with its quantity. Nothing is sent when
     * the cart is missing or empty, for example when the view is built again after the cart was
     * already cleared.
     */
    private void trackGASuccessfulCheckoutStep() {
        ShoppingCart shoppingCart = ObneraApplication.getShoppingCart();

        if(shoppingCart == null || shoppingCart.getItems() == null || shoppingCart.getItems().isEmpty())
            return;

        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(orderNumber);

        // The coupon code is attached only when one was applied.
        if(checkoutInfo.getCoupon() != null && !checkoutInfo.getCoupon().isEmpty())
            productAction.setTransactionCouponCode(checkoutInfo.getCoupon());

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        builder.setProductAction(productAction);

        ConcurrentHashMap<Integer, ShoppingCartItem> items = shoppingCart.getItems();
        Set<Map.Entry<Integer, ShoppingCartItem>> entries = items.entrySet();

        for (Map.Entry<Integer, ShoppingCartItem> entry : entries) {
            Product product = entry.getValue().getProduct();

            // Maps the app's Product to an analytics product, using the product's idAlias as its
            // id.
            com.google.android.gms.analytics.ecommerce.Product analyticsProduct =
                    new com.google.android.gms.analytics.ecommerce.Product()
                            .setId(String.valueOf(product.getIdAlias()))
                            .setName(product.getName())
                            .setCategory(product.getCategoryName())
                            .setBrand(product.getBrand().getName())
                            .setPrice(product.getPrice())
                            .setQuantity(entry.getValue().getQuantity());

            builder.addProduct(analyticsProduct);
        }

        mTracker.setScreenName(getClass().getSimpleName());
        // &cu sets the currency of the hit's prices to Brazilian real.
        mTracker.set("&cu", "BRL");
        mTracker.send(builder.build());
    }

}
