package br.com.obnera.app.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.LoginActivity;
import br.com.obnera.app.activities.ProductActivity;
import br.com.obnera.app.activities.ShoppingCartActivity;
import br.com.obnera.app.dialogs.ProductInstanceChooserDialog;
import br.com.obnera.app.dialogs.ProductUnavailableDialog;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.models.ProductPhoto;
import br.com.obnera.app.models.ShoppingCartItem;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCardViewAdapter extends RecyclerView.Adapter<ProductCardViewAdapter.ViewHolder>
        implements ProductInstanceChooserDialog.OnChooseProductInstanceListener,
        ProductUnavailableDialog.OnNotificationAcceptedListener {

    private static final String TAG = "ProductCartViewAdapter";

    private FragmentActivity context;
    private List<Product> products;
    private View currentSnackbarViewAnchor;
    /**
     * This layout is inflated for every card and also picks the star size: any layout other than
     * view_product_card gets featured-size stars.
     */
    private final int layoutRes;
    /**
     * This is used both as the Analytics impression list name and as the tracker's screen name.
     */
    private final String containerName;

    /**
     * Prices are shown in Brazilian reais, for example 1234.56 becomes "R$ 1.234,56".
     */
    private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    // Provide a suitable constructor (depends on the kind of dataset)
    public ProductCardViewAdapter(FragmentActivity context, List<Product> products,
                                  @LayoutRes int layoutRes, String containerName) {
        // The list is stored without copying, so addItems appends to the caller's list as well.
        this.products = products;
        this.context = context;
        this.layoutRes = layoutRes;
        this.containerName = containerName;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private NetworkImageView productPhotoView;
        private TextView productNameView;
        private TextView productPriceView;
        private TextView productInstallmentsView;
        private LinearLayout productRatingStarsLayout;
        private TextView productRatingText;
        private TextView productOfferLabel;
        private ImageButton buttonWishlist;
        private Button buttonBuy;
        private TextView productUnavailable;
        private View.OnLayoutChangeListener photoLayoutListener;

        public ViewHolder(View view) {
            super(view);
            // Views are looked up once when the holder is created and reused on every bind.
            cardView = (CardView) view.findViewById(R.id.cardview);
            productPhotoView = (NetworkImageView) view.findViewById(R.id.product_photo);
            productNameView = (TextView) view.findViewById(R.id.product_name);
            productPriceView = (TextView) view.findViewById(R.id.product_price);
            productInstallmentsView = (TextView) view.findViewById(R.id.product_installments);
            productRatingStarsLayout = (LinearLayout) view.findViewById(R.id.product_rating_stars);
            productRatingText = (TextView) view.findViewById(R.id.product_rating_text);
            productOfferLabel = (TextView) view.findViewById(R.id.product_offer_label);
            buttonWishlist = (ImageButton) view.findViewById(R.id.button_wishlist);
            buttonBuy = (Button) view.findViewById(R.id.button_buy);
            productUnavailable = (TextView) view.findViewById(R.id.product_unavailable_label);
        }

        public CardView getCardView() {
            return cardView;
        }

        public NetworkImageView getProductPhotoView() {
            return productPhotoView;
        }

        public TextView getProductNameView() {
            return productNameView;
        }

        public TextView getProductPriceView() {
            return productPriceView;
        }

        public TextView getProductInstallmentsView() {
            return productInstallmentsView;
        }

        public TextView getProductOfferLabel() {
            return productOfferLabel;
        }

        public LinearLayout getProductRatingStarsLayout() {
            return productRatingStarsLayout;
        }

        public TextView getProductRatingText() {
            return productRatingText;
        }

        public ImageButton getButtonWishlist() {
            return buttonWishlist;
        }

        public Button getButtonBuy() {
            return buttonBuy;
        }

        public TextView getProductUnavailable() {
            return productUnavailable;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ProductCardViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);

        // The holder is created only here; RecyclerView reuses it for later positions through
        // onBindViewHolder.
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Every listener below captures this product, so each must be set again on every bind;
        // otherwise a recycled holder would act on the previous product.
        final Product product = products.get(position);

        // Set up the click intent
        viewHolder.getCardView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ProductActivity receives the product through the "id" extra.
                Intent intent = new Intent(context, ProductActivity.class);
                intent.putExtra("id", product.getId());
                // Start the product activity
                context.startActivity(intent);
            }
        });

        // Set up the product name view
        viewHolder.getProductNameView().setText(product.getName());

        // Set up the product photo
        setupPhoto(viewHolder, product);

        // Set up the product price
        setupPrice(viewHolder, product);

        // Set up the installments view
        setupInstallments(viewHolder, product);

        // Set up rating stars
        setupRating(viewHolder, product);

        // Set up wishlist button
        setupWishlistButton(viewHolder, product);

        // Set up buy button
        setupBuyButton(viewHolder, product);

        // Google Analytics eCommerce Impression
        com.google.android.gms.analytics.ecommerce.Product eProduct = new com.google.android.gms.analytics.ecommerce.Product()
                .setId(String.valueOf(product.getIdAlias()))
                .setName(product.getName())
                .setCategory(product.getCategoryName())
                .setBrand(product.getBrand() != null ? product.getBrand().getName() : null)
                .setPosition(position);

        HitBuilders.ScreenViewBuilder impressionBuilder = new HitBuilders.ScreenViewBuilder()
                .addImpression(eProduct, containerName);

        // Get tracker
        Tracker t = ObneraApplication.getInstance().getDefaultTracker();
        // The screen name is set on the shared tracker, so it also applies to later hits sent
        // through it.
        t.setScreenName(containerName);
        // An impression is sent on every bind, so scrolling a card off screen and back sends it
        // again.
        t.send(impressionBuilder.build());
    }

    /**
     * Adds the contents of a list of products to the end of the existing list.
     *
     * @param items a list of products that will be added to the existing list of products.
     */
    public void addItems(List<Product> items) {
        // The start index must be read before addAll. For example, 10 existing items plus 4 new
        // ones notifies an insert at 10 with count 4, and an empty list notifies 0 items.
        int start = products.size();
        products.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /**
     * Sets up the buy button:<br>
     * - changes the color to the colorAccent in case the product is available or to
     * textColorSecondary in case the product is unavailable;<br>
     * - changes the button text to the buy text in case the product is available or to
     * the notify-me text in case the product is unavailable; and<br>
     * - sets up the buy button OnClickListener.
     *
     * @param viewHolder ViewHolder that contains the reference for the button.
     * @param product Product currently being processed.
     */
    private void setupBuyButton(ViewHolder viewHolder, final Product product) {
        // A stock of zero or below switches the card to notify-me mode. Both label visibilities
        // are set in both branches, because holders are recycled between available and unavailable
        // products.
        if (product.getStockAmount() > 0) {
            viewHolder.getButtonBuy().setText(R.string.product_cardview_buy);
            viewHolder.getButtonBuy().setTextColor(context.getResources().getColor(R.color.colorAccent));
            viewHolder.getProductUnavailable().setVisibility(View.GONE);
        } else {
            viewHolder.getButtonBuy().setText(R.string.product_cardview_notify_me);
            viewHolder.getButtonBuy().setTextColor(context.getResources().getColor(R.color.textColorSecondary));
            viewHolder.getProductOfferLabel().setVisibility(View.GONE);
            viewHolder.getProductUnavailable().setVisibility(View.VISIBLE);
        }

        viewHolder.getButtonBuy().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // If the product has instances, let the user choose one of them
                // before buying.
                if (product.isHasInstances()) {

                    Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int status = response.getInt("status");

                                ArrayList<ProductInstance> productInstances = new ArrayList<>();

                                // Only status 1 opens the chooser. Any other status leaves the tap
                                // with no visible effect; JSON that cannot be parsed shows a failure.
                                if (status == 1) {
                                    JSONArray content = response.getJSONArray("content");

                                    for (int i = 0; i < content.length(); i++) {
                                        productInstances.add(new ProductInstance(content.getJSONObject(i)));
                                    }
                                    ProductInstanceChooserDialog productInstanceChooserDialog = ProductInstanceChooserDialog
                                            .newInstance(ProductCardViewAdapter.this,
                                                    productInstances);
                                    productInstanceChooserDialog
                                            .show(context.getSupportFragmentManager(), "productInstanceChooserDialog");
                                    // The anchor is stored here so onChooseProductInstance can
                                    // show its Snackbar under the tapped button. The user cannot
                                    // pick an instance before this handler returns, so the anchor
                                    // is always set by then.
                                    ProductCardViewAdapter.this.currentSnackbarViewAnchor = v;
                                }
                            } catch (JSONException e) {
                                Snackbar.make(v, "Falha ao adicionar o produto no carrinho", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    };

                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Snackbar.make(v, "Falha ao adicionar o produto no carrinho", Snackbar.LENGTH_LONG).show();
                        }
                    };

                    WebService.getProductInstancesByProductId(okListener, errorListener, product.getId());
                } else {
                    if (product.getStockAmount() > 0) {
                        // Cart quantity is capped at the stock on hand, which is always at least 1
                        // in this branch.
                        ShoppingCartItem shoppingCartItem = new ShoppingCartItem(product);
                        shoppingCartItem.setMaxAllowedQuantity(product.getStockAmount());
                        addToCart(v, product, shoppingCartItem);
                    } else {
                        // Get the e-mail of the user if the user is already logged in
                        Client loggedClient = ObneraApplication.getClient();
                        // With no logged-in client, or one with no email, the dialog opens with an
                        // empty email for the user to fill in.
                        String email = "";

                        if (loggedClient != null && !loggedClient.getEmail().isEmpty()) {
                            email = loggedClient.getEmail();
                        }

                        // Show the product unavailable dialog
                        ProductUnavailableDialog productUnavailableDialog = ProductUnavailableDialog
                                .newInstance(ProductCardViewAdapter.this,
                                        email, product.getId());
                        productUnavailableDialog.show(context.getSupportFragmentManager(),
                                "productUnavailableDialog");
                    }
                }
            }
        });
    }

    /**
     * Adds the {@link Product} to the client's shopping cart.
     *
     * @param v current view
     * @param product New product to be added to the shopping cart
     * @param shoppingCartItem New item to be added to the shopping cart
     */
    private void addToCart(final View v, final Product product, final ShoppingCartItem shoppingCartItem) {
        Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");

                    if (status == 1) {
                        // Add the item to the ShoppingCart
                        ObneraApplication.getShoppingCart().add(product);
                        // Inform the user
                        Snackbar snackbar = Snackbar.make(v, "Produto adicionado ao carrinho",
                                Snackbar.LENGTH_LONG);
                        // Tapping the Snackbar body, not just an action button, opens the shopping
                        // cart.
                        snackbar.getView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ShoppingCartActivity.class);
                                context.startActivity(intent);
                            }
                        });
                        snackbar.show();

                        Bundle params = new Bundle();
                        params.putString("fb_currency", "BRL");
                        params.putString("fb_content_type", "product");
                        params.putString("fb_content_id", String.valueOf(product.getIdAlias()));
                        AppEventsLogger logger = AppEventsLogger.newLogger(context);
                        // The event carries the product price as its value, in BRL.
                        logger.logEvent("fb_mobile_add_to_cart", product.getPrice(), params);

                        // The action bar menu is rebuilt so it reflects the cart that just
                        // changed. This only applies when the host is an AppCompatActivity.
                        if (context instanceof AppCompatActivity) {
                            AppCompatActivity appCompatActivity = (AppCompatActivity) context;
                            appCompatActivity.getSupportActionBar().invalidateOptionsMenu();
                        }

                        // The add-to-cart analytics hit needs both brand and category. Without
                        // either, the cart add still happens but no hit is sent. The impression in
                        // onBindViewHolder, by contrast, allows a null brand.
                        if ((product.getBrand() != null) && (product.getCategoryName() != null)) {
                            com.google.android.gms.analytics.ecommerce.Product eProduct = new com.google.android.gms.analytics.ecommerce.Product()
                                    .setId(String.valueOf(product.getIdAlias()))
                                    .setName(product.getName())
                                    .setCategory(product.getCategoryName())
                                    .setBrand(product.getBrand().getName())
                                    .setPrice(product.getPrice())
                                    .setQuantity(1);

                            // Build the enhanced ecommerce product action
                            ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);

                            HitBuilders.EventBuilder addToCartBuilder = new HitBuilders.EventBuilder()
                                    .setCategory("Product")
                                    .setAction("Click")
                                    .setLabel("Add to cart")
                                    .setProductAction(productAction)
                                    .addProduct(eProduct);

                            Tracker t = ObneraApplication.getInstance().getDefaultTracker();
                            t.send(addToCartBuilder.build());
                        }
                    } else {
                        // A missing "message" key throws JSONException, which the catch below
                        // turns into the generic failure Snackbar.
                        String message = response.getString("message");

                        // If the server sends a blank message, the generic failure text is used
                        // instead.
                        if (message == null || message.isEmpty()) {
                            message = "Falha ao adicionar o produto no carrinho";
                        }

                        Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(
                                context.getResources().getColor(R.color.addProductFailedSnackbarBackground));
                        snackbar.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    String message = "Falha ao adicionar o produto no carrinho";
                    Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(
                            context.getResources().getColor(R.color.addProductFailedSnackbarBackground));
                    snackbar.show();
                }


            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Falha ao adicionar o produto no carrinho";
                Snackbar snackbar = Snackbar.make(v, message, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(
                        context.getResources().getColor(R.color.addProductFailedSnackbarBackground));
                snackbar.show();
            }
        };

        WebService.addItemToShoppingCart(okListener, errorListener, shoppingCartItem);
    }

    /**
     * OnNotificationAcceptedListener implementation.
     *
     * @param email e-mail address to be stored
     * @param instanceId id of the product the user wants to be notified about
     */
    @Override
    public void onNotificationAccepted(final String email, final int instanceId) {
        Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only status 1 means the e-mail was stored; any other status, or none, is a failure.
                boolean stored = response.optInt("status") == 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setTitle(stored ? "Avise-me" : "Oops...")
                        .setMessage(stored ? "Recebemos o seu e-mail. Assim que o produto estiver disponível nós avisaremos."
                                : "Ocorreu um erro ao registrarmos o seu e-mail.")
                        .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog alertDialog = builder.create();
                // Dialog buttons exist only once the dialog is shown, so their colour has to be
                // set in the show listener rather than after create().
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(context.getResources().getColor(R.color.colorAccent));
                    }
                });
                alertDialog.show();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                        .setTitle("Oops...")
                        .setMessage("Ocorreu um erro ao registrarmos o seu e-mail.")
                        .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry sends a fresh request with the same email and id. Each
                                // failure opens a new dialog, with no limit on the number of
                                // attempts.
                                ProductCardViewAdapter.this.onNotificationAccepted(email, instanceId);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog alertDialog = builder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(context.getResources().getColor(R.color.colorAccent));
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(context.getResources().getColor(R.color.colorAccent));
                    }
                });

                alertDialog.show();
            }
        };

        WebService.notifyMe(okListener, errorListener, instanceId, email);
    }

    /**
     * OnChooseProductInstanceListener implementation.
     *
     * @param chosenInstance Chosen instance.
     * @param availableForBuying True if the product is available for buying or false if not
     */
    @Override
    public void onChooseProductInstance(Product chosenInstance, boolean availableForBuying) {
        // A null instance means nothing was chosen, and nothing happens. An available instance
        // goes to the cart, capped at its own stock; an unavailable one opens the notify-me dialog
        // for that instance's id.
        if (chosenInstance != null) {
            if (availableForBuying) {
                // We have a product to buy. Let the user choose the quantity on the shopping cart.
                ShoppingCartItem shoppingCartItem = new ShoppingCartItem(chosenInstance);
                shoppingCartItem.setMaxAllowedQuantity(chosenInstance.getStockAmount());
                // This reuses the button stored when the chooser was opened, because the dialog
                // callback carries no view of its own.
                addToCart(currentSnackbarViewAnchor, chosenInstance, shoppingCartItem);
            } else {
                // Get the e-mail of the user if the user is already logged in
                Client loggedClient = ObneraApplication.getClient();
                String email = "";

                if (loggedClient != null && !loggedClient.getEmail().isEmpty()) {
                    email = loggedClient.getEmail();
                }

                ProductUnavailableDialog productUnavailableDialog = ProductUnavailableDialog
                        .newInstance(ProductCardViewAdapter.this,
                                email, chosenInstance.getId());

                // Show the product unavailable dialog
                productUnavailableDialog.show(context.getSupportFragmentManager(),
                        "productUnavailableDialog");
            }
        }
    }

    /**
     * Set up the wishlist button:<br>
     * - fills out the bookmark image, if the product is on the user's wishlist;<br>
     * - outlines the bookmark image, if the product is not on the user's wishlist; and<br>
     * - the OnClickListener operates in two different ways:<br>
     * -- if the product is not on the user's wishlist, then the product will be added to
     * the user's wishlist on the server side and its image will change into a solid
     * bookmark;<br>
     * -- if the product is on the user's wishlist, then the product will be removed from
     * the user's wishlist on the server side and its image will change into an outlined
     * bookmark.
     *
     * @param viewHolder ViewHolder   that contains the button.
     * @param product Product currently being processed.
     */
    private void setupWishlistButton(ViewHolder viewHolder, final Product product) {
        if (product.isOnUsersWishlist()) {
            // Fill out the bookmark
            viewHolder.getButtonWishlist()
                    .setImageDrawable(new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_bookmark)
                            .colorRes(R.color.colorAccent)
                            .sizeRes(R.dimen.product_cardview_action_image_button));
        } else {
            // Outline the bookmark
            viewHolder.getButtonWishlist()
                    .setImageDrawable(new IconicsDrawable(context)
                            .icon(GoogleMaterial.Icon.gmd_bookmark_outline)
                            .colorRes(R.color.colorAccent)
                            .sizeRes(R.dimen.product_cardview_action_image_button));
        }

        viewHolder.getButtonWishlist().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the logged user
                Client client = ObneraApplication.getClient();

                // Wishlist changes need an authenticated client. Anyone else gets a dialog that
                // leads to LoginActivity.
                if (client != null && client.isAuthenticated()) {
                    final ImageButton imageButton = (ImageButton) v;
                    // The button stays disabled until the server answers, so a second tap cannot
                    // send a duplicate add or remove. Either answer enables it again.
                    imageButton.setEnabled(false);

                    // The state is read at click time, not at bind time, so repeated taps
                    // alternate between remove and add as each call succeeds.
                    if (product.isOnUsersWishlist()) {
                        Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The local flag and the icon change only after the server
                                // confirms, so a rebind shows the state the server accepted.
                                product.setOnUsersWishlist(false);
                                imageButton.setEnabled(true);
                                imageButton.setImageDrawable(new IconicsDrawable(context)
                                        .icon(GoogleMaterial.Icon.gmd_bookmark_outline)
                                        .colorRes(R.color.colorAccent)
                                        .sizeRes(R.dimen.product_cardview_action_image_button));
                                // On the wishlist screen the product leaves the grid with its bookmark.
                                int position = products.indexOf(product);
                                if (containerName.equals("MyWishlistFragment") && position >= 0) {
                                    products.remove(position);
                                    notifyItemRemoved(position);
                                }
                            }
                        };

                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                imageButton.setEnabled(true);
                                Snackbar.make(imageButton, "Falha ao atualizar o seu Wishlist", Snackbar.LENGTH_LONG).show();
                            }
                        };

                        WebService.deleteFromWishList(okListener, errorListener, product.getId());
                    } else {
                        Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                product.setOnUsersWishlist(true);
                                imageButton.setEnabled(true);
                                imageButton.setImageDrawable(new IconicsDrawable(context)
                                        .icon(GoogleMaterial.Icon.gmd_bookmark)
                                        .colorRes(R.color.colorAccent)
                                        .sizeRes(R.dimen.product_cardview_action_image_button));

                                // If we get to the onResponse event, then we succesfully
                                // added a product to our wishlist. Log the event.
                                Bundle params = new Bundle();
                                // This is logged only after the server accepts the add; removals
                                // are not logged.
                                params.putString("fb_currency", "BRL");
                                params.putString("fb_content_type", "product");
                                params.putString("fb_content_id", String.valueOf(product.getIdAlias()));
                                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                                logger.logEvent("fb_mobile_add_to_wishlist", product.getPrice(), params);
                            }
                        };

                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                imageButton.setEnabled(true);
                                Snackbar.make(imageButton, "Falha ao atualizar o seu Wishlist", Snackbar.LENGTH_LONG).show();
                            }
                        };

                        WebService.addToWishList(okListener, errorListener, product.getId());
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder
                            .setTitle("Oops...")
                            .setMessage("Você precisa estar logado para adicionar um produto ao seu Wishlist.")
                            .setPositiveButton("Fazer login", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    context.startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    final AlertDialog alertDialog = builder.create();

                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(context.getResources().getColor(R.color.colorAccent));
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(context.getResources().getColor(R.color.colorAccent));
                        }
                    });

                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Sets up rating stars and text:<br>
     * - adds filled stars bound to the product's rounded rating average;<br>
     * - adds empty stars for the rest up to 5;<br>
     * - sets up the rating text properly, to none, singular or plural, depending on
     * the total number of ratings.
     *
     * @param viewHolder ViewHolder that contains the rating stars references.
     * @param product Product currently being processed.
     */
    private void setupRating(ViewHolder viewHolder, final Product product) {
        final int starSizeRes;

        // Holders are recycled, so the old stars must be removed before new ones are added.
        // Otherwise each bind would append another row of stars.
        viewHolder.getProductRatingStarsLayout().removeAllViews();

        if (layoutRes == R.layout.view_product_card) {
            starSizeRes = R.dimen.product_cardview_star;
        } else {
            starSizeRes = R.dimen.featured_product_cardview_star;
        }

        // Fill out rating stars
        for (int i = 1; i <= product.getRoundedRateAverage(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageDrawable(new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_star)
                    .colorRes(R.color.colorAccent)
                    .sizeRes(starSizeRes));
            viewHolder.getProductRatingStarsLayout().addView(imageView);
        }
        // Outline the remaining
        for (int i = product.getRoundedRateAverage() + 1; i <= 5; i++) {
            ImageView newImageView = new ImageView(context);
            newImageView.setImageDrawable(new IconicsDrawable(context)
                    .icon(GoogleMaterial.Icon.gmd_star_border)
                    .colorRes(R.color.colorAccent)
                    .sizeRes(starSizeRes));
            viewHolder.getProductRatingStarsLayout().addView(newImageView);
        }
        // Set up rating text
        int total = product.getRateTotal();

        // Zero and one get their own strings; every other total, for example 12, uses the plural
        // form with the count.
        switch (total) {
            case 0:
                viewHolder.getProductRatingText().setText(context.getString(R.string.product_cardview_no_rating_text));
                break;
            case 1:
                viewHolder.getProductRatingText().setText(context.getString(R.string.product_cardview_singular_rating_text, 1));
                break;
            default:
                viewHolder.getProductRatingText().setText(context.getString(R.string.product_cardview_plural_rating_text, total));
                break;
        }
    }

    /**
     * Sets up the installments view:<br>
     * - sets the installment number text if the product has an installment number
     * greater than 1; or<br>
     * - empties the instalment text.
     *
     * @param viewHolder ViewHolder that contains the instalments view.
     * @param product Product currently being processed.
     */
    private void setupInstallments(ViewHolder viewHolder, Product product) {
        // Only two or more installments are shown. For example, 3 installments of 33.30 becomes
        // "3X R$ 33,30", inserted into the installments string.
        if (product.getInstallmentNum() > 1) {
            String installmentText = product.getInstallmentNum() + "X "
                    + currencyFormat.format(product.getInstallmentValue());
            installmentText = context.getString(R.string.product_cardview_installments_num, installmentText);
            viewHolder.getProductInstallmentsView().setText(installmentText);
        } else {
            // The text is always replaced here, so a recycled holder never keeps another product's
            // installments.
            viewHolder.getProductInstallmentsView().setText(" ");
        }
    }

    /**
     * Sets up the product photo:<br>
     * - resets the view, so we will not show some photo stored on the recycler for another product;<br>
     * - if the current product has a featured photo, then add the OnLayoutChangeListener to the
     * photo view;<br>
     * - sets the photo URL.
     *
     * @param viewHolder ViewHolder that contains the Photo view.
     * @param product Product currently being processed.
     */
    private void setupPhoto(final ViewHolder viewHolder, final Product product) {
        // Clear the current image, so we won't have some photo
        // stored on the recycler for another product
        viewHolder.getProductPhotoView().setImageDrawable(null);

        // Without a featured photo, the view stays cleared and no image is requested.
        ProductPhoto productPhoto = product.getFeaturedPhoto();
        // The listener of an earlier bind goes first, so a recycled holder never holds more than one.
        viewHolder.getProductPhotoView().removeOnLayoutChangeListener(viewHolder.photoLayoutListener);

        if (productPhoto != null) {
            viewHolder.photoLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // This fades the photo in each time the view's layout changes.
                    Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                    viewHolder.getProductPhotoView().startAnimation(animation);
                }
            };
            viewHolder.getProductPhotoView().addOnLayoutChangeListener(viewHolder.photoLayoutListener);

            // The 370 variant of the photo URL is loaded through the shared application
            // ImageLoader.
            viewHolder.getProductPhotoView().setImageUrl(productPhoto.getUrl370(),
                    ObneraApplication.getInstance().getImageLoader());
        }
    }

    /**
     * Sets up the view according to the product price:<br>
     * - if the product does not have an old price or if the oldPrice <= 0, then
     * the current price will be formatted  and shown in e.g. R$ 1.234,56;<br>
     * - if the product has an old price set, then both the new and the old price
     * will be formatted in e.g. R$ 1.234,56. The old price will be strikethroughed
     * and colored to Android's secondary text color, as well as the new price text
     * will be emboldened.
     *
     * @param viewHolder ViewHolder that contains the price view.
     * @param product Product currently in process.
     */
    private void setupPrice(ViewHolder viewHolder, final Product product) {
        // An old price of zero or less means there is no discount: only the current price is
        // shown, and the offer label is hidden.
        if (product.getOldPrice() > 0) {
            String priceText = currencyFormat.format(product.getPrice());
            String oldPriceText = currencyFormat.format(product.getOldPrice());
            String newText = oldPriceText + " " + priceText;

            viewHolder.getProductPriceView().setText(newText, TextView.BufferType.SPANNABLE);

            // The cast only holds because the text was just set with BufferType.SPANNABLE; setting
            // plain text would make it fail.
            Spannable spannable = (Spannable) viewHolder.getProductPriceView().getText();

            // The text is "<old> <new>", so the old price spans [0, oldLength) and the new one
            // spans [oldLength + 1, end). For "R$ 100,00 R$ 75,00" the old price covers 0..9 and
            // the bold range is 10..18; changing the separator means changing these offsets.
            spannable.setSpan(new StrikethroughSpan(), 0, oldPriceText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(context
                            .getResources().getColor(R.color.textColorSecondary)),
                    0, oldPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD),
                    oldPriceText.length() + 1, newText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The discount is floored, so it never overstates the saving. For example, price 79.90
            // against old price 99.90 gives 1 - 0.7998 = 0.2002, which shows "20% OFF"; price 75
            // against 100 shows "25% OFF".
            int offPercentage = (int) Math.floor((1 - product.getPrice() / product.getOldPrice()) * 100);
            viewHolder.getProductOfferLabel()
                    .setText(offPercentage + "% OFF");
            viewHolder.getProductOfferLabel()
                    .setVisibility(View.VISIBLE);
        } else {
            // Plain setText replaces the spannable text, so no strike or bold spans carry over
            // from a discounted product bound earlier.
            viewHolder.getProductPriceView().setText(currencyFormat.format(product.getPrice()));
            viewHolder.getProductOfferLabel().setVisibility(View.GONE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return products.size();
    }
}
