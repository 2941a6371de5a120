/*
 * Shows one client order fetched from the web service, identified by the integer "orderId" intent
 * extra. onCreate checks that id, binds the widgets in initViews, then starts loadRemoteData,
 * which shows the progress bar and hides the content while WebService.getClientOrder runs. On a
 * response with status 1 the JSON "content" becomes an Order, and fillViews writes the header,
 * totals, boleto download button, delivery address and one inflated row per item. Each item row is
 * tagged with its product id, so the shared orderClickListener can open ProductActivity for it.
 * The analytics tracker is fetched in onCreate and sends a screen view on every onResume.
 */
package br.com.obnera.app.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.models.ClientAddress;
import br.com.obnera.app.models.Order;
import br.com.obnera.app.models.OrderItem;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.models.ProductPhoto;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends MensBaseActivity {
    private ProgressBar progressBar;
    private LinearLayout contentLinearLayout;
    private int orderId;
    private TextView numberTextView, shippingTimeTextView, paymentMethodTextView,
            installmentsTextView, statusTextView, trackingCodeTextView, subtotalTextView,
            shippingTaxTextView, totalTextView, discountTextView, deliveryFullAddressTextView;
    private Button downloadBoletoButton;
    private TableLayout orderItemsTableLayout;
    private TableRow discountContainerTableRow;
    private Tracker mTracker;
    /**
     * Brazilian currency formatter used for every money value on the screen: the "R$" symbol, dot
     * thousands grouping and comma decimals, so 1234.5 shows with "1.234,50" as its digits.
     */
    private final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    /**
     * One listener is shared by all item rows; it finds the product through the view tag set in
     * fillViews, turned into text and parsed back to an int, so the tag must always print as a
     * plain integer.
     */
    private View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(OrderActivity.this, ProductActivity.class);
            intent.putExtra("id", Integer.valueOf(v.getTag().toString()));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // A missing extra also yields 0, so 0 serves as the "no order given" marker.
        orderId = getIntent().getIntExtra("orderId", 0);
        if (orderId == 0) {
            Toast.makeText(this, "Código do pedido inválido...", Toast.LENGTH_LONG).show();
            finish();
            // The return keeps initViews and loadRemoteData from running on an activity that is
            // already finishing.
            return;
        }

        initViews();
        // Must come after initViews, because loadRemoteData and its callbacks use the progress
        // bar, content layout and text views that initViews binds.
        loadRemoteData();

        ObneraApplication application = (ObneraApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The screen name is the class's simple name, "OrderActivity", and a hit is sent on each
        // resume, so coming back from ProductActivity counts as another view.
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Binds every widget field once; all later code dereferences these fields without null checks,
     * so each id must exist in activity_order.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeRes(R.dimen.toolbar_icon_size));
        // Makes the toolbar arrow behave exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        contentLinearLayout = (LinearLayout) findViewById(R.id.content);

        numberTextView = (TextView) findViewById(R.id.number);
        shippingTimeTextView = (TextView) findViewById(R.id.shipping_time);
        paymentMethodTextView = (TextView) findViewById(R.id.payment_method);
        installmentsTextView = (TextView) findViewById(R.id.installments);
        statusTextView = (TextView) findViewById(R.id.status);
        trackingCodeTextView = (TextView) findViewById(R.id.tracking_code);

        subtotalTextView = (TextView) findViewById(R.id.subtotal);
        shippingTaxTextView = (TextView) findViewById(R.id.shipping_tax);
        discountContainerTableRow = (TableRow) findViewById(R.id.discount_container);
        discountTextView = (TextView) findViewById(R.id.discount);
        totalTextView = (TextView) findViewById(R.id.total);
        downloadBoletoButton = (Button) findViewById(R.id.download_boleto_button);

        deliveryFullAddressTextView = (TextView) findViewById(R.id.delivery_full_address);

        orderItemsTableLayout = (TableLayout) findViewById(R.id.order_items);
    }

    /**
     * Starts the only network request of the screen; the content stays hidden until a good
     * response has been rendered.
     */
    private void loadRemoteData() {
        progressBar.setVisibility(View.VISIBLE);
        contentLinearLayout.setVisibility(View.GONE);

        WebService.getClientOrder(new Response.Listener<JSONObject>() {
                                      @Override
                                      public void onResponse(JSONObject response) {
                                          try {
                                              // Only status 1 counts as success; any other value
                                              // skips rendering, so the content stays hidden, no
                                              // dialog appears, and only the progress bar is
                                              // hidden below.
                                              if (response.getInt("status") == 1) {
                                                  final Order order = new Order(response.getJSONObject("content"));
                                                  fillViews(order);
                                                  OrderActivity.this.contentLinearLayout.setVisibility(View.VISIBLE);
                                              }
                                          } catch(JSONException e) {
                                              e.printStackTrace();
                                              AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this)
                                                      .setTitle("Oops...")
                                                      .setMessage("Não foi possível carregar os dados do seu pedido. Por favor, tente novamente.")
                                                      .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              dialog.dismiss();
                                                              finish();
                                                          }
                                                      });

                                              final AlertDialog alertDialog = builder.create();
                                              // The button colour is set in onShow because
                                              // AlertDialog creates its buttons only when the
                                              // dialog is shown, so getButton would return null
                                              // right after create().
                                              alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                                  @Override
                                                  public void onShow(DialogInterface dialog) {
                                                      Button closeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                      closeButton.setTextColor(getResources().getColor(R.color.colorAccent));
                                                  }
                                              });

                                              alertDialog.show();
                                          }
                                          // Runs after both success and parse failure; the
                                          // network-error listener below does not touch the
                                          // progress bar and relies on its dialog, which finishes
                                          // the activity when closed.
                                          progressBar.setVisibility(View.GONE);
                                      }
                                  },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this for transport or HTTP failures; it shows the same
                        // dialog as the parse-failure path and closes the screen when dismissed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this)
                                .setTitle("Oops...")
                                .setMessage("Não foi possível carregar os dados do seu pedido. Por favor, tente novamente.")
                                .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button closeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                closeButton.setTextColor(getResources().getColor(R.color.colorAccent));
                            }
                        });

                        alertDialog.show();
                    }
                },
                orderId);
    }

    /**
     * Fills every view from one parsed order; it runs once per successful load and appends item
     * rows, so the item table starts from what the layout holds.
     */
    private void fillViews(final Order order) {
        String text = "Número do pedido: ";
        String fullText = text + order.getNumber();
        // SPANNABLE buffer type makes getText return a Spannable, which is why the cast on the
        // next line works and spans can be added afterwards.
        numberTextView.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable tempSpannable = (Spannable)numberTextView.getText();
        // Bolds only the label: "Número do pedido: " is 18 characters, so the span covers 0 to 18
        // and the order number after it stays in the normal weight.
        tempSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        text = "Prazo de entrega: ";
        // With a shipping time of 5 the line reads "Prazo de entrega: 5 dias úteis (após aprovação
        // do pagamento)", and only the label part is bolded below.
        fullText = text + order.getShippingTime() + " dias úteis (após aprovação do pagamento)";
        shippingTimeTextView.setText(fullText, TextView.BufferType.SPANNABLE);
        tempSpannable = (Spannable)shippingTimeTextView.getText();
        tempSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        paymentMethodTextView.setText(order.getPaymentMethod());
        // Plural only above one: 3 gives "3 parcelas", while 1 (and also 0) gives the singular
        // "parcela".
        installmentsTextView.setText(order.getInstallments() + (order.getInstallments() > 1 ? " parcelas" : " parcela"));
        statusTextView.setText(order.getStatus());
        fullText = order.getTrackingCode();
        trackingCodeTextView.setText(fullText, TextView.BufferType.SPANNABLE);
        tempSpannable = (Spannable) trackingCodeTextView.getText();
        // The tracking code gets link styling only when a tracking link exists; otherwise it stays
        // plain text.
        if (!order.getTrackingLink().isEmpty()) {
            // Underline, click handler and accent colour each span the whole code, from 0 to its
            // length, so the full code acts as one link.
            tempSpannable.setSpan(new UnderlineSpan(), 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempSpannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(order.getTrackingLink()));
                    // A chooser titled "Abrir com" lets the user pick which app opens the tracking
                    // link.
                    OrderActivity.this.startActivity(Intent.createChooser(intent, "Abrir com"));
                }
            }, 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)), 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpan,
            // and the link would not react.
            trackingCodeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        subtotalTextView.setText(currencyFormat.format(order.getSubtotal()));

        shippingTaxTextView.setText(currencyFormat.format(order.getShippingTax()));

        // The discount row appears only for a positive discount; zero or negative values hide it.
        if (order.getDiscount() > 0.0) {
            discountContainerTableRow.setVisibility(View.VISIBLE);
            // Negated so it reads as a deduction: a discount of 10.0 is formatted as minus ten
            // reais.
            discountTextView.setText(currencyFormat.format(-1 * order.getDiscount()));
        } else {
            discountContainerTableRow.setVisibility(View.GONE);
        }

        totalTextView.setText(currencyFormat.format(order.getTotal()));

        // The download button is shown only when the order has a boleto link, and its listener
        // keeps a reference to this order.
        if (!order.getBoletoLink().isEmpty()) {
            downloadBoletoButton.setVisibility(View.VISIBLE);
            downloadBoletoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the download to the system DownloadManager, so it continues outside
                    // this activity and its notification stays visible after it completes.
                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri downloadUri = Uri.parse(order.getBoletoLink());
                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setTitle("Boleto Men's Market");
                    request.setDescription("Pedido #" + order.getNumber());
                    // The file goes to the app's own external Downloads directory and is named
                    // after the order number, e.g. boleto-obnera-1234.pdf for order 1234.
                    request.setDestinationInExternalFilesDir(OrderActivity.this, Environment.DIRECTORY_DOWNLOADS, "boleto-obnera-" + order.getNumber() + ".pdf");
                    downloadManager.enqueue(request);
                }
            });
        } else {
            downloadBoletoButton.setVisibility(View.GONE);
        }

        // With no delivery address the address view keeps whatever text the layout gave it.
        if (order.getDeliveryAddress() != null) {
            ClientAddress deliveryAddress = order.getDeliveryAddress();

            // Builds four or five lines, e.g. "Rua A", "Número: 10", optional "Complemento: ...",
            // "Bairro - Cidade, UF", then the postal code.
            StringBuilder fullAddress = new StringBuilder();
            fullAddress.append(deliveryAddress.getAddress());
            fullAddress.append("\nNúmero: ");
            fullAddress.append(deliveryAddress.getNumber());
            // The complement line is left out entirely when it is empty, so no blank label
            // appears.
            if (!deliveryAddress.getExtra().isEmpty()) {
                fullAddress.append("\nComplemento: ");
                fullAddress.append(deliveryAddress.getExtra());
            }
            fullAddress.append("\n");
            fullAddress.append(deliveryAddress.getNeighborhood());
            fullAddress.append(" - ");
            fullAddress.append(deliveryAddress.getCity());
            fullAddress.append(", ");
            fullAddress.append(deliveryAddress.getState());
            fullAddress.append("\n");
            fullAddress.append(deliveryAddress.getPostalCode());

            deliveryFullAddressTextView.setText(fullAddress.toString());
        }

        // Adds one table row per order item, in the order the list returns them.
        for (OrderItem orderItem : order.getOrderItems()) {
            // Inflated against the table so it gets table layout parameters, but not attached yet;
            // addView at the end of the loop attaches it once it is filled.
            View view = getLayoutInflater().inflate(R.layout.view_order_item, orderItemsTableLayout, false);
            // The product id tag is what orderClickListener parses to open that product.
            view.setTag(orderItem.getProduct().getId());
            view.setOnClickListener(orderClickListener);

            NetworkImageView photoNetworkImageView = (NetworkImageView) view.findViewById(R.id.photo);
            ProductPhoto featuredPhoto = orderItem.getProduct().getFeaturedPhoto();
            // Without a featured photo the image view is left without a URL.
            if (featuredPhoto != null) {
                // Fall back to the larger photo when no thumbnail is available
                String productThumbUrl = featuredPhoto.getUrl88();
                if (productThumbUrl == null || productThumbUrl.isEmpty()) {
                    productThumbUrl = featuredPhoto.getUrl370();
                }

                // A URL is set only when one of the two sizes is non-empty, so an item with
                // neither keeps an empty image.
                if (productThumbUrl != null && !productThumbUrl.isEmpty())
                    photoNetworkImageView.setImageUrl(productThumbUrl, ObneraApplication.getInstance().getImageLoader());
            }

            TextView nameTextView = (TextView) view.findViewById(R.id.name);
            nameTextView.setText(orderItem.getProduct().getName());

            // Products with instances show only the first instance and its first value, e.g. "Cor:
            // Azul"; other products show "Tamanho: " plus their size when it is non-empty.
            if (orderItem.getProduct().isHasInstances()) {
                ArrayList<ProductInstance> productInstances = orderItem.getProduct().getInstances();
                if (!productInstances.isEmpty()) {
                    TextView instanceTextView = (TextView) view.findViewById(R.id.instance);
                    instanceTextView.setText(productInstances.get(0).getName() + ": " + productInstances.get(0).getValues().get(0).getValue());
                    instanceTextView.setVisibility(View.VISIBLE);
                }
            } else if (!orderItem.getProduct().getSize().isEmpty()) {
                TextView instanceTextView = (TextView) view.findViewById(R.id.instance);
                instanceTextView.setText("Tamanho: " + orderItem.getProduct().getSize());
                instanceTextView.setVisibility(View.VISIBLE);
            }

            TextView quantityTextView = (TextView) view.findViewById(R.id.quantity);
            quantityTextView.setText("Quantidade: " + orderItem.getQuantity());

            TextView priceTextView = (TextView) view.findViewById(R.id.price);
            // The item price goes through the same Brazilian currency formatter as the totals.
            priceTextView.setText("Preço: " + currencyFormat.format(orderItem.getPrice()));

            orderItemsTableLayout.addView(view);
        }
    }
}
