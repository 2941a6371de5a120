/*
 * Runs the product detail screen: it resolves a product from an id extra, a slug extra or the path
 * of a link, fetches it through WebService, and fills photos, prices, rating, variant grids,
 * description and attributes. It then chains a second request for the rating breakdown and the top
 * comments. The variant the user can buy or ask about is held in selectedProduct, which the cart
 * and notify-me flows read; it is the whole product when there are no instances, or a small
 * Product built from a tapped grid cell. Product requests are cancelled in onPause and sent again
 * in onResume when loading had not finished. The class also receives results from the notify-me
 * and comment dialogs and reports each outcome in an AlertDialog.
 */
package br.com.obnera.app.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.adapters.ProductInstanceAdapter;
import br.com.obnera.app.adapters.ProductPhotoPagerAdapter;
import br.com.obnera.app.dialogs.CommentDialog;
import br.com.obnera.app.dialogs.ProductUnavailableDialog;
import br.com.obnera.app.models.Brand;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.models.ProductPhoto;
import br.com.obnera.app.models.ShoppingCartItem;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.MeasureUtils;
import br.com.obnera.app.utils.SharedPreferencesManager;
import br.com.obnera.app.utils.ViewAnimationUtils;
import br.com.obnera.app.widgets.CircularNetworkImageView;
import br.com.obnera.app.widgets.FullHeightGridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both dialogs it opens: ProductUnavailableDialog reports back through
 * onNotificationAccepted and CommentDialog through onCommentFinished, and each of those sends its
 * own web request from here.
 */
public class ProductActivity extends MensBaseActivity implements ProductUnavailableDialog.OnNotificationAcceptedListener, CommentDialog.OnCommentFinishedListener {

    private static final String TAG = "ProductActivity";
    /**
     * Zero means no id is known yet. It comes from the id extra, or from the slug response, and is
     * later sent by the reviews and comment requests and passed to CommentsActivity, so it must
     * hold the real id before loadReviewData runs.
     */
    private int productId;
    /**
     * The variant the cart and notify-me buttons act on. It stays null for a product with
     * instances until a grid cell is tapped, and both buttons show the choose-a-variant dialog
     * while it is null.
     */
    private Product selectedProduct;
    private LinearLayout mainContent;
    private ProgressBar mainProgressBar;
    private ProgressBar reviewsProgressBar;
    private FABProgressCircle fabProgressCircle;
    private FloatingActionButton fab;
    private Button buyProductButton;
    /**
     * Formats amounts in Brazilian reais with pt-BR conventions, so 1234.5 comes out in the R$
     * 1.234,50 style with a comma for decimals; used for prices and installment values.
     */
    private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    /**
     * Set by setupBasicInfo when the product has at least one rating and read later by
     * fillRatingCard; the order holds because the product response fills the basic info before it
     * starts the reviews request.
     */
    private boolean hasRating = false;
    /**
     * Starts empty; getString with a default keeps it non-null when read from the extras, and a
     * link path overwrites it.
     */
    private String slug = "";
    /**
     * Non-null when the screen was opened through an intent carrying data; it then supplies the
     * slug and changes where the toolbar arrow leads.
     */
    private Uri intentDataUri;
    /**
     * Set when onPause cancels the product request before its answer; onResume sends it again.
     */
    private boolean reloadOnResume = false;
    /**
     * Assigned at the end of onCreate, after loadRemoteData has started; Volley delivers responses
     * on the main thread, so the listener that sends the screen-view hit cannot run before this
     * assignment.
     */
    private Tracker mTracker;

    /**
     * Reads the product identifiers from the intent, gives up on the screen when none is usable,
     * records the id in the recently viewed list, then builds the static views before starting the
     * load, because the load callbacks and onPause use the views found in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the extra is absent, which is the value the rest of the class
            // treats as no id.
            productId = extras.getInt("id");
            slug = extras.getString("slug", "");
        }

        intentDataUri = getIntent().getData();
        if (intentDataUri != null) {
            // Every occurrence of /produto/ is removed from the link path and whitespace is
            // trimmed, so /produto/camisa-azul becomes camisa-azul. A link slug replaces any slug
            // extra, but an id extra still wins in loadRemoteData because the id branch is tried
            // first.
            slug = intentDataUri.getPath().replaceAll("\\/produto\\/", "").trim();
        }

        // With no id, no slug and no link the screen cannot load anything. finish does not return
        // from onCreate, so the later steps still run; loadRemoteData then sends nothing because
        // neither of its branches matches.
        if (productId == 0 && (slug == null || slug.isEmpty()) && intentDataUri == null) {
            Toast.makeText(this, "Produto inválido", Toast.LENGTH_LONG).show();
            finish();
        }

        // Skipped when the activity is recreated from saved state, so a rotation does not record
        // the same view twice; products opened only by slug are not recorded here because their id
        // is learned later.
        if (savedInstanceState == null && productId != 0) {
            SharedPreferencesManager.addToLastViewedProducts(productId);
        }

        initViews();
        loadRemoteData();

        ObneraApplication application = (ObneraApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    /**
     * Sends the product request again only when onPause cancelled it mid-flight; the flag is
     * cleared first so a later resume does not repeat it. On the first resume after onCreate the
     * flag is still false, so no duplicate request goes out.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            loadRemoteData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending product requests so their callbacks do not fill views after the screen
        // leaves the foreground; onResume asks again for a product still loading. Review, cart
        // and comment requests are not cancelled here.
        reloadOnResume = mainProgressBar.getVisibility() == View.VISIBLE;
        // The main progress bar is hidden once a response is handled, by success or by the failure
        // view, so its visibility marks an unfinished load. A JSONException in the product
        // listener leaves the bar visible, so the next resume requests again. Both cancels are
        // issued because either request may be pending.
        WebService.cancelGetProductById();
        WebService.cancelGetProductBySlug();
    }

    // initializes toolbar and buttons
    private void initViews() {
        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Draws a white back arrow from the Google Material icon font, sized by the toolbar icon
        // dimension, in place of the default navigation icon.
        toolbar.setNavigationIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeRes(R.dimen.toolbar_icon_size));

        // A screen opened from a link replaces itself with SplashScreenActivity when the arrow is
        // tapped; otherwise the arrow behaves like the back key. Only the toolbar arrow follows
        // this choice.
        if (intentDataUri != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProductActivity.this, SplashScreenActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // FAB button to add product to cart
        fabProgressCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);
        // Made visible by setupBasicInfo when there is stock and by variant taps; its click
        // listener is attached only once the product response arrives.
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // Button to add product to cart
        buyProductButton = (Button) findViewById(R.id.product_buy_button);

        // progress bars
        mainProgressBar = (ProgressBar) findViewById(R.id.main_progressbar);
        // These three views switch between the loading, loaded and failed states; onPause reads
        // the main progress bar, so it must be found before the activity can pause.
        mainContent = (LinearLayout) findViewById(R.id.main_content);
        reviewsProgressBar = (ProgressBar) findViewById(R.id.reviews_progressbar);

        // input dialog to collect product unavailable email
        Button productUnavailableButton = (Button) findViewById(R.id.product_unavailable_button);
        // The notify-me button passes the selected product's id; for a variant this is the value
        // id stored on a grid tap, which comes back as instanceId in onNotificationAccepted.
        productUnavailableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedProduct == null) {
                    showChooseAProductDialog();
                } else {
                    ProductUnavailableDialog productUnavailableDialog = ProductUnavailableDialog.newInstance(ProductActivity.this, "", selectedProduct.getId());
                    productUnavailableDialog.show(getSupportFragmentManager(), "productUnavailableDialog");
                }
            }
        });

        // comment button
        IconicsButton commentButton = (IconicsButton) findViewById(R.id.comment_button);
        // Only an authenticated client may comment. CommentDialog receives a starting rating of 5
        // and empty text, the same two arguments a retry in onCommentFinished fills with the
        // earlier rating and comment.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Client loggedClient = ObneraApplication.getClient();
                if (loggedClient != null && loggedClient.isAuthenticated()) {
                    CommentDialog commentDialog = CommentDialog.newInstance(ProductActivity.this, 5, "");
                    commentDialog.show(getSupportFragmentManager(), "commentDialog");
                } else {
                    // no user is logged. lets notify and ask to login
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this)
                            .setTitle("Oops...")
                            .setMessage("Você precisa estar logado para comentar sobre o produto.")
                            .setPositiveButton("Efetuar login", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(ProductActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Built before showing so an OnShowListener can recolour the buttons;
                    // AlertDialog creates its buttons only when it is shown, so they are looked up
                    // there rather than now.
                    final AlertDialog dialog = builder.create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                        }
                    });

                    dialog.show();
                }
            }
        });
    }

    // loads main content data
    private void loadRemoteData() {
        // The id branch takes priority over the slug. Both branches parse the response the same
        // way, fill the views, wire the two buy controls, log a viewed-content event and chain
        // loadReviewData; only the slug branch copies the server id into productId, and only the
        // id branch sends the Analytics screen-view hit.
        if (productId != 0) {
            WebService.getProductById(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A missing status reads as -1 and is treated like any other value but 1,
                    // showing the failure view.
                    if (response.optInt("status", -1) == 1) {
                        try {
                            JSONObject content = response.getJSONObject("content");
                            // A JSONException here is only printed: the progress bar stays
                            // visible, no failure view appears and onPause marks the load for
                            // another try.
                            final Product product = new Product(content);
                            // Filling the views sets selectedProduct and hasRating, which the buy
                            // controls and the later rating card depend on, so it comes before
                            // both the listener wiring and loadReviewData. The reviews request
                            // reads the productId field, which already holds the id in this
                            // branch.
                            fillViewsWithData(product);

                            mainProgressBar.setVisibility(View.GONE);
                            mainContent.setVisibility(View.VISIBLE);

                            // Both buy controls pass the whole product, which addToShoppingCart
                            // uses only for event data; the item actually added is built from
                            // selectedProduct, which may be a variant.
                            fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addToShoppingCart(product);
                                }
                            });

                            buyProductButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addToShoppingCart(product);
                                }
                            });

                            // The buy button is shown even for a product without stock; in that
                            // case addToShoppingCart restores the controls without sending
                            // anything.
                            buyProductButton.setVisibility(View.VISIBLE);

                            // events for facebook
                            Bundle parameters = new Bundle();
                            // Reports a viewed-content event to the Facebook AppEventsLogger,
                            // using the price as the value and the id alias, not the id, as
                            // content id.
                            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "BRL");
                            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, String.valueOf(product.getIdAlias()));
                            AppEventsLogger logger = AppEventsLogger.newLogger(ProductActivity.this);
                            logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, product.getPrice(), parameters);

                            // second request: ratings
                            loadReviewData(product);

                            // analytics
                            com.google.android.gms.analytics.ecommerce.Product analyticsProduct =new com.google.android.gms.analytics.ecommerce.Product()
                                    .setId(String.valueOf(product.getIdAlias()))
                                    .setName(product.getName())
                                    .setCategory(product.getCategoryName())
                                    .setBrand(product.getBrand().getName())
                                    .setPrice(product.getPrice());

                            // A detail product action attached to a screen view named after this
                            // class tells Analytics which product was viewed.
                            ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);

                            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                                    .addProduct(analyticsProduct)
                                    .setProductAction(productAction);

                            mTracker.setScreenName(getClass().getSimpleName());
                            mTracker.send(builder.build());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showFailedToLoadDataMessage();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mainProgressBar.setVisibility(View.GONE);
                    showFailedToLoadDataMessage();
                }
            }, productId);
        } else if (slug != null && !slug.isEmpty()) {
            // Same handling as the id branch, keyed by the slug from the extras or the link.
            WebService.getProductBySlug(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optInt("status", -1) == 1) {
                        try {
                            JSONObject content = response.getJSONObject("content");
                            final Product product = new Product(content);

                            // receiving productId from web service
                            productId = product.getId();

                            // productId had to be set first: loadReviewData, comment posting and
                            // the show-more link all read the field rather than the product.
                            fillViewsWithData(product);

                            mainProgressBar.setVisibility(View.GONE);
                            mainContent.setVisibility(View.VISIBLE);

                            fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    addToShoppingCart(product);
                                }
                            });

                            buyProductButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    addToShoppingCart(product);
                                }
                            });

                            buyProductButton.setVisibility(View.VISIBLE);

                            // events for facebook
                            Bundle parameters = new Bundle();
                            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "BRL");
                            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, String.valueOf(product.getIdAlias()));
                            AppEventsLogger logger = AppEventsLogger.newLogger(ProductActivity.this);
                            logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, product.getPrice(), parameters);

                            // second request: ratings
                            loadReviewData(product);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showFailedToLoadDataMessage();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mainProgressBar.setVisibility(View.GONE);
                    showFailedToLoadDataMessage();
                }
            }, slug);
        }
    }

    // add to shopping cart and display snackbar confirmation message
    private void addToShoppingCart(final Product product) {
        // The progress ring is shown and the buy button disabled to block repeat taps while the
        // request is out; each branch below hides the ring and re-enables the button, the
        // choose-variant branch through showChooseAProductDialog.
        fabProgressCircle.show();
        buyProductButton.setEnabled(false);
        if (selectedProduct == null) {
            showChooseAProductDialog();
        } else {
            // The item is built from selectedProduct and given its maximum quantity from the same
            // stock figure that is checked next.
            ShoppingCartItem shoppingCartItem = new ShoppingCartItem(selectedProduct);
            shoppingCartItem.setMaxAllowedQuantity(selectedProduct.getStockAmount());
            // A stock of zero or less ends the flow without a request or a message, only restoring
            // the controls.
            if (selectedProduct.getStockAmount() > 0) {
                WebService.addItemToShoppingCart(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getInt throws when status is missing, which lands in the catch block
                            // and shows the generic failure snackbar.
                            if (response.getInt("status") == 1) {
                                // The local cart is updated only after the server confirms, so a
                                // rejected or failed request leaves it unchanged.
                                ObneraApplication.getShoppingCart().add(selectedProduct);

                                // add-item-to-cart snackbar message
                                Snackbar snackbar = Snackbar
                                        .make(fab, "Produto adicionado ao carrinho", Snackbar.LENGTH_LONG);
                                // Tapping anywhere on the confirmation snackbar opens
                                // ShoppingCartActivity.
                                snackbar.getView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ProductActivity.this, ShoppingCartActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                snackbar.show();

                                // events for facebook
                                Bundle parameters = new Bundle();
                                parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "BRL");
                                parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                                parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, String.valueOf(product.getIdAlias()));
                                AppEventsLogger logger = AppEventsLogger.newLogger(ProductActivity.this);
                                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, product.getPrice(), parameters);

                                // The FAB switches to a check mark after a successful add; this
                                // class never sets its icon back.
                                fab.setImageDrawable(new IconicsDrawable(ProductActivity.this).icon(GoogleMaterial.Icon.gmd_check).colorRes(android.R.color.white));

                                // analytics
                                com.google.android.gms.analytics.ecommerce.Product analyticsProduct =new com.google.android.gms.analytics.ecommerce.Product()
                                        .setId(String.valueOf(product.getIdAlias()))
                                        .setName(product.getName())
                                        .setCategory(product.getCategoryName())
                                        .setBrand(product.getBrand().getName())
                                        .setPrice(product.getPrice())
                                        .setQuantity(1);

                                // The add action carries a quantity of 1 and is sent as an event
                                // hit rather than a screen view, so it does not change the
                                // tracker's screen name.
                                ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);

                                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                                        .setCategory("Product")
                                        .setAction("Click")
                                        .setLabel("Add to cart")
                                        .setProductAction(productAction)
                                        .addProduct(analyticsProduct);

                                mTracker.send(builder.build());
                            } else {
                                // getString throws when the message key is absent, which falls
                                // through to the catch block and its default text; an empty
                                // message is replaced here with the same text.
                                String message = response.getString("message");
                                if (message == null || message.isEmpty()) {
                                    message = "Falha ao adicionar o produto no carrinho";
                                }

                                // add-item-to-cart failed snackbar message
                                Snackbar snackbar = Snackbar.make(fab, message, Snackbar.LENGTH_LONG);
                                // Failure snackbars get a distinct background colour, while the
                                // confirmation snackbar keeps the default.
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.addProductFailedSnackbarBackground));
                                snackbar.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String message = "Falha ao adicionar o produto no carrinho";

                            // add-item-to-cart failed snackbar message
                            Snackbar snackbar = Snackbar.make(fab, message, Snackbar.LENGTH_LONG);
                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.addProductFailedSnackbarBackground));
                            snackbar.show();
                        }

                        // Reached after the confirmed, the rejected and the unparseable response
                        // alike, so the controls come back after any of those outcomes.
                        fabProgressCircle.hide();
                        buyProductButton.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = "Falha ao adicionar o produto no carrinho";

                        // add-item-to-cart failed snackbar message
                        Snackbar snackbar = Snackbar.make(fab, message, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.addProductFailedSnackbarBackground));
                        snackbar.show();

                        // The network-error path shows the same generic failure message and
                        // restores the controls itself.
                        fabProgressCircle.hide();
                        buyProductButton.setEnabled(true);
                    }
                }, shoppingCartItem);
            } else {
                fabProgressCircle.hide();
                buyProductButton.setEnabled(true);
            }
        }
    }

    // loads rating and comments data
    private void loadReviewData(final Product product) {
        // The section's spinner is shown for the duration of the request and hidden in both
        // listeners.
        reviewsProgressBar.setVisibility(View.VISIBLE);
        WebService.getReviewsByProductId(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both arrays are read before anything is filled, so a response lacking either one
                // leaves the rating card and the comment list unfilled; fillRatingCard runs first
                // and is the step that makes the card visible.
                try {
                    JSONObject content = response.getJSONObject("content");
                    JSONArray rates = content.getJSONArray("rates");
                    JSONArray comments = content.getJSONArray("comments");
                    fillRatingCard(rates, product);
                    fillTopComments(comments, product);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                reviewsProgressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reviewsProgressBar.setVisibility(View.GONE);
            }
        }, productId, true, 5, 0);
    }

    /**
     * Shared by the cart flow and the notify-me button when no variant is chosen. It hides the
     * cart progress ring and re-enables the buy button that addToShoppingCart disabled.
     */
    private void showChooseAProductDialog() {
        fabProgressCircle.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this)
                .setTitle("Oops...")
                .setMessage("Escolha uma das variações deste produto.")
                .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fabProgressCircle.hide();
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        dialog.show();

        buyProductButton.setEnabled(true);
    }

    // displays an error message when web requests fails or some error regarding data occured
    private void showFailedToLoadDataMessage() {
        // Replaces the content and spinner with the failure view; used for a status other than 1
        // and for network errors in both load branches.
        findViewById(R.id.failed_to_load_data).setVisibility(View.VISIBLE);
        mainProgressBar.setVisibility(View.GONE);
        mainContent.setVisibility(View.GONE);
    }

    // fill up the views with the data
    private void fillViewsWithData(Product product) {
        // Title, photo pager and basic info are filled in that order; setupBasicInfo is where
        // selectedProduct and hasRating are set.
        setTitle(product.getName());
        setupPhotosViewPager(product);
        setupBasicInfo(product);
    }

    /**
     * Builds the main product card. Rating stars, variant grids and attribute rows are appended to
     * containers from the layout rather than replacing their contents. It also sets the initial
     * buy state from stock and sets selectedProduct for a product without variants.
     */
    private void setupBasicInfo(final Product product) {
        // name
        TextView nameTextView = (TextView) findViewById(R.id.product_name);
        nameTextView.setText(product.getName());

        // price
        TextView priceTextView = (TextView) findViewById(R.id.product_price);

        // offer label
        TextView offerLabelView = (TextView) findViewById(R.id.product_offer_label);
        // A positive old price marks a sale: the label shows the discount in whole percent,
        // floored. With a price of 75 and an old price of 100 it reads 25% OFF; 79.9 against 100
        // gives 20.1 and shows 20% OFF.
        if (product.getOldPrice() > 0) {
            offerLabelView.setText(String.valueOf((int) Math.floor(100 * (1 - (product.getPrice() / product.getOldPrice()))) + "% OFF"));
            offerLabelView.setVisibility(View.VISIBLE);

            // old price and price with formatting

            // strikethrough for the old price and bold for the new price

            String normalPrice = currencyFormat.format(product.getOldPrice());
            String discountPrice = currencyFormat.format(product.getPrice());
            String fullText = normalPrice + " " + discountPrice;

            // Setting the text with BufferType.SPANNABLE makes getText return a Spannable that
            // spans can be added to. The old price is struck through from index 0 to its length
            // and everything after the single space is bold; for R$ 100,00 R$ 75,00 the strike
            // covers the first nine characters and bold starts at index 10.
            priceTextView.setText(fullText, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) priceTextView.getText();
            spannable.setSpan(new StrikethroughSpan(), 0, normalPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), normalPrice.length() + 1, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // just the price, in bold

            String normalPrice = currencyFormat.format(product.getPrice());
            // Without an old price only the current price is shown, entirely in bold.
            priceTextView.setText(normalPrice, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) priceTextView.getText();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, normalPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // installments
        TextView installmentsTextView = (TextView) findViewById(R.id.product_installments);
        // More than one installment shows the count and the amount of each, so 3 and 25.0 give 3X
        // de R$ 25,00 sem juros; one or none shows the cash-payment text instead.
        if (product.getInstallmentNum() > 1) {
            installmentsTextView.setText(product.getInstallmentNum() + "X de " + currencyFormat.format(product.getInstallmentValue()) + " sem juros");
        } else {
            installmentsTextView.setText("À vista");
        }

        // rating
        LinearLayout productRatingLinearLayout = (LinearLayout) findViewById(R.id.product_rating_container);
        // A product with ratings gets five stars, the first getRoundedRateAverage filled and the
        // rest outlined, then a count; a rounded average of 3 yields three filled and two outlined
        // stars. Without ratings only a message is added and hasRating stays false.
        if (product.getRateTotal() > 0) {
            hasRating = true;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, MeasureUtils.dpToPx(this, 4), 0);

            for (int i = 0; i < product.getRoundedRateAverage(); i++) {
                ImageView starImageView = new ImageView(this);
                starImageView.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_star).colorRes(R.color.colorPrimary).sizeRes(R.dimen.product_star_size));
                productRatingLinearLayout.addView(starImageView);
            }

            for (int i = product.getRoundedRateAverage(); i < 5; i++) {
                ImageView starImageView = new ImageView(this);
                starImageView.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_star_border).colorRes(R.color.colorPrimary).sizeRes(R.dimen.product_star_size));
                productRatingLinearLayout.addView(starImageView);
            }

            LinearLayout.LayoutParams ratingTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ratingTextLayoutParams.setMargins(MeasureUtils.dpToPx(this, 8), 0, 0, 0);

            TextView ratingTextView = new TextView(this);
            ratingTextView.setLayoutParams(ratingTextLayoutParams);

            // The count label uses the singular only for exactly one rating.
            if (product.getRateTotal() == 1) {
                ratingTextView.setText("1 avaliação");
            } else {
                ratingTextView.setText(product.getRateTotal() + " avaliações");
            }

            productRatingLinearLayout.addView(ratingTextView);
        } else {
            TextView ratingTextView = new TextView(this);
            ratingTextView.setText("Este produto ainda não possui avaliações");
            productRatingLinearLayout.addView(ratingTextView);
        }

        // availability
        if (product.getStockAmount() > 0) {
            // Initial availability follows the product's overall stock: with stock the FAB
            // appears, without it the unavailable container is shown. Variant taps later override
            // both.
            TextView availabilityTextView = (TextView) findViewById(R.id.product_availability);
            availabilityTextView.setText("Produto em estoque");
            fab.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.product_unavailable_container).setVisibility(View.VISIBLE);
        }

        // brand
        final Brand brand = product.getBrand();
        // The logo loads only when a brand with a non-empty logo URL is present, through the
        // application's shared image loader; tapping it opens BrandActivity with the brand name.
        if (brand != null && !brand.getLogoUrl().isEmpty()) {
            NetworkImageView brandLogo = (NetworkImageView) findViewById(R.id.product_brand_logo);
            brandLogo.setImageUrl(brand.getLogoUrl(), ObneraApplication.getInstance().getImageLoader());

            brandLogo.setClickable(true);
            brandLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProductActivity.this, BrandActivity.class);
                    intent.putExtra("brandName", brand.getName());
                    startActivity(intent);
                }
            });
        }

        // instances
        if (product.isHasInstances()) {
            // Each instance group gets a centred title and an auto-fitting grid of 72 dp columns
            // filled by ProductInstanceAdapter. Each grid keeps its selected position in its own
            // tag, but all grids write the same selectedProduct, so the last tap in any group
            // decides what is bought.
            LinearLayout productInstancesLinearLayout = (LinearLayout) findViewById(R.id.product_instances);
            productInstancesLinearLayout.setVisibility(View.VISIBLE);

            for (ProductInstance productInstance : product.getInstances()) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, MeasureUtils.dpToPx(this, 8));

                TextView instanceTitle = new TextView(this);
                instanceTitle.setLayoutParams(lp);
                instanceTitle.setText(productInstance.getName());
                instanceTitle.setGravity(Gravity.CENTER);

                productInstancesLinearLayout.addView(instanceTitle);

                LinearLayout.LayoutParams gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ProductInstanceAdapter productInstanceAdapter = new ProductInstanceAdapter(this, productInstance.getValues());

                final FullHeightGridView gridView = new FullHeightGridView(this);
                gridView.setLayoutParams(gridLayoutParams);
                int padding = MeasureUtils.dpToPx(this, 4);
                gridView.setPadding(padding, padding, padding, padding);
                gridView.setAdapter(productInstanceAdapter);
                gridView.setStretchMode(GridView.STRETCH_SPACING);
                gridView.setNumColumns(GridView.AUTO_FIT);
                gridView.setColumnWidth(MeasureUtils.dpToPx(this, 72));
                gridView.setHorizontalSpacing(MeasureUtils.dpToPx(this, 10));
                gridView.setVerticalSpacing(MeasureUtils.dpToPx(this, 10));
                gridView.setGravity(Gravity.CENTER);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ProductInstance.ProductInstanceValue item = (ProductInstance.ProductInstanceValue) gridView.getItemAtPosition(position);

                        // A value's extra text, when present, is shown on every tap, even a tap on
                        // the cell already selected.
                        if (!item.getExtra().isEmpty()) {
                            Snackbar.make(fab, item.getExtra(), Snackbar.LENGTH_LONG).show();
                        }

                        // The tag holds the selected position as an Integer, or null when nothing
                        // is selected; tapping the cell already selected changes nothing else.
                        if (gridView.getTag() == null || position != (int) gridView.getTag()) {
                            TextView textView = (TextView) view;
                            // Picking a sold-out value shows the unavailable container and hides
                            // both buy controls; picking an available one collapses the container
                            // and shows them, so the controls match the last tapped value.
                            if (item.isSoldOut()) {
                                textView.setBackgroundResource(R.drawable.shape_background_instance_unavailable_selected);
                                textView.setTextColor(getResources().getColor(R.color.textColorSecondary));

                                ViewAnimationUtils.expand(findViewById(R.id.product_unavailable_container));
                                fab.setVisibility(View.GONE);
                                buyProductButton.setVisibility(View.GONE);
                            } else {
                                textView.setBackgroundResource(R.drawable.shape_background_instance_available_selected);
                                textView.setTextColor(getResources().getColor(android.R.color.white));

                                ViewAnimationUtils.collapse(findViewById(R.id.product_unavailable_container));
                                fab.setVisibility(View.VISIBLE);
                                buyProductButton.setVisibility(View.VISIBLE);
                            }

                            // The previously selected cell goes back to its unselected look,
                            // chosen by whether that value is sold out; the stored position is
                            // used directly as the grid's child index.
                            if (gridView.getTag() != null) {
                                TextView selectedView = (TextView) gridView.getChildAt((int) gridView.getTag());
                                ProductInstance.ProductInstanceValue selectedItem = (ProductInstance.ProductInstanceValue) gridView.getItemAtPosition((int) gridView.getTag());
                                if (selectedItem.isSoldOut()) {
                                    selectedView.setBackgroundResource(R.drawable.shape_background_instance_unavailable);
                                    selectedView.setTextColor(Color.parseColor("#ebebeb"));
                                } else {
                                    selectedView.setBackgroundResource(R.drawable.shape_background_instance_available);
                                    selectedView.setTextColor(getResources().getColor(R.color.textColorPrimary));
                                }
                            }

                            gridView.setTag(position);

                            // The selection becomes a new Product carrying only the value's id,
                            // its stock and the instance flag; name, price and brand stay unset,
                            // while the buy controls still pass the full product so event data
                            // keeps them.
                            selectedProduct = new Product();
                            selectedProduct.setId(item.getId());
                            selectedProduct.setStockAmount(item.getStockAmount());
                            selectedProduct.setInstance(true);
                        }
                    }
                });

                productInstancesLinearLayout.addView(gridView);
            }
        } else {
            // Without variants the product itself is what the buy and notify-me buttons act on.
            selectedProduct = product;
        }

        // description
        if (!product.getDescription().isEmpty()) {
            // The description is rendered from HTML with clickable links. Line count is known only
            // after layout, so a global layout listener checks it: beyond five lines the text is
            // clamped with an ellipsis and the show-full button appears. The listener removes
            // itself only in that branch, so for a short description it keeps checking on later
            // layout passes.
            final TextView productDescriptionTextView = (TextView) findViewById(R.id.product_description);
            productDescriptionTextView.setText(Html.fromHtml(product.getDescription()));
            productDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

            productDescriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // check if textview is bigger than 5 lines
                    // if it is, reduce the maxlines to 5 and show a link
                    if (productDescriptionTextView.getLineCount() > 5) {
                        productDescriptionTextView.setMaxLines(5);
                        productDescriptionTextView.setEllipsize(TextUtils.TruncateAt.END);

                        Button showFullDescriptionButton = (Button) findViewById(R.id.button_show_full_description);
                        showFullDescriptionButton.setVisibility(View.VISIBLE);
                        showFullDescriptionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Expanding hides the button and lifts the line limit; the layout
                                // listener is already gone, so the text is not clamped again.
                                v.setVisibility(View.GONE);
                                productDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
                                productDescriptionTextView.setEllipsize(null);
                            }
                        });

                        productDescriptionTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // features and attributes
        if (!product.getFeatures().isEmpty() || !product.getAttributes().isEmpty()) {
            // The shared container appears when either list has content; each block below fills
            // only its own part.
            findViewById(R.id.product_features_container).setVisibility(View.VISIBLE);
        }

        if (!product.getFeatures().isEmpty()) {
            TextView featuresListTextView = (TextView) findViewById(R.id.product_features_list);
            String features = "";

            // The countdown leaves the last feature without a trailing newline, so features A and
            // B become the two lines "- A" and "- B" with nothing after.
            int i = product.getFeatures().size();
            for (String feature : product.getFeatures()) {
                features += "- " + feature;
                if (i-- != 1) {
                    features += "\n";
                }
            }
            featuresListTextView.setText(features);
        }

        if (!product.getAttributes().isEmpty()) {
            TableLayout attributesContainer = (TableLayout) findViewById(R.id.product_attributes_container);
            attributesContainer.setVisibility(View.VISIBLE);
            // Each attribute becomes a table row with its name and five dots, the first value dots
            // enabled and the rest disabled; a value of 3 gives three enabled and two disabled,
            // and a value above 5 draws that many enabled dots and no disabled ones. Enabled dots
            // have margin on all sides, disabled dots none on the right.
            for (Map.Entry<String, Integer> attribute : product.getAttributes().entrySet()) {
                TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                TableRow tableRow = new TableRow(this);
                tableRow.setLayoutParams(lp);
                tableRow.setGravity(Gravity.CENTER_VERTICAL);

                TextView textView = new TextView(this);
                textView.setText(attribute.getKey());
                tableRow.addView(textView);

                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = 0; i < attribute.getValue(); i++) {
                    int size = MeasureUtils.dpToPx(this, 12);
                    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(size, size);
                    int margin = MeasureUtils.dpToPx(this, 8);
                    ilp.setMargins(margin, margin, margin, margin);

                    ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(ilp);
                    imageView.setImageResource(R.drawable.shape_product_attribute_circle_enabled);

                    linearLayout.addView(imageView);
                }
                for (int i = attribute.getValue(); i < 5; i++) {
                    int size = MeasureUtils.dpToPx(this, 12);
                    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(size, size);
                    int margin = MeasureUtils.dpToPx(this, 8);
                    ilp.setMargins(margin, margin, 0, margin);

                    ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(ilp);
                    imageView.setImageResource(R.drawable.shape_product_attribute_circle_disabled);

                    linearLayout.addView(imageView);
                }

                tableRow.addView(linearLayout);

                attributesContainer.addView(tableRow);
            }
        }
    }

    // rating
    private void fillRatingCard(JSONArray rates, Product product) {
        // Fills the rating summary from the reviews response. hasRating, set earlier by
        // setupBasicInfo, and a non-empty rates array are both required; otherwise the card shows
        // the no-rating message with a 24 dp bottom margin and no summary. The card is made
        // visible in both cases.
        View ratingSummaryContainer = findViewById(R.id.product_rating_summary_container);
        CardView ratingCardView = (CardView) findViewById(R.id.product_rating_cardview);

        if (!hasRating || rates.length() == 0) {
            // hide the summary section and display a message
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ratingCardView.getLayoutParams();
            layoutParams.bottomMargin = MeasureUtils.dpToPx(this, 24);
            ratingCardView.setLayoutParams(layoutParams);

            findViewById(R.id.no_rating_message).setVisibility(View.VISIBLE);

            // hide the summary section
            ratingSummaryContainer.setVisibility(View.GONE);
        } else {
            // shows the rating card

            // rating score
            TextView scoreTextView = (TextView) findViewById(R.id.product_rating_score);
            // One decimal in the device's default locale, so 4.25 shows as 4.3 or 4,3 depending on
            // that locale's decimal mark.
            scoreTextView.setText(String.format("%.1f", product.getRateAverage()));

            // rating score background color
            if (product.getRoundedRateAverage() == 5) {
                // The score's background follows the rounded average; any value other than 2 to 5
                // uses the level-1 shape.
                scoreTextView.setBackgroundResource(R.drawable.shape_product_rating_background_5);
            } else if (product.getRoundedRateAverage() == 4) {
                scoreTextView.setBackgroundResource(R.drawable.shape_product_rating_background_4);
            } else if (product.getRoundedRateAverage() == 3) {
                scoreTextView.setBackgroundResource(R.drawable.shape_product_rating_background_3);
            } else if (product.getRoundedRateAverage() == 2) {
                scoreTextView.setBackgroundResource(R.drawable.shape_product_rating_background_2);
            } else {
                scoreTextView.setBackgroundResource(R.drawable.shape_product_rating_background_1);
            }

            // stars
            LinearLayout productRatingLinearLayout = (LinearLayout) findViewById(R.id.product_rating_stars);
            // Same filled-then-outlined star scheme as the basic info, drawn at the rating card's
            // star size.
            for (int i = 0; i < product.getRoundedRateAverage(); i++) {
                ImageView starImageView = new ImageView(this);
                starImageView.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_star).colorRes(R.color.colorPrimary).sizeRes(R.dimen.product_rating_star_size));
                productRatingLinearLayout.addView(starImageView);
            }

            for (int i = product.getRoundedRateAverage(); i < 5; i++) {
                ImageView starImageView = new ImageView(this);
                starImageView.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_star_border).colorRes(R.color.colorPrimary).sizeRes(R.dimen.product_rating_star_size));
                productRatingLinearLayout.addView(starImageView);
            }

            // count
            TextView ratingTotalTextView = (TextView) findViewById(R.id.product_rating_total);
            ratingTotalTextView.setText(product.getRateTotal() + " avaliações");

            // rating details
            for (int i = 0; i < rates.length(); i++) {
                // Each rates entry carries a value and a percent; the value picks the matching bar
                // and label, with anything outside 2 to 5 going to the level-1 row. percent is
                // read as an int for the bar and as a string for the label, so value 4 with
                // percent 30 sets the 4-star bar to 30 and shows 30%. A malformed entry is skipped
                // and the rest still fill.
                try {
                    JSONObject rating = rates.getJSONObject(i);
                    int value = rating.getInt("value");

                    ProgressBar pb;
                    TextView pct;
                    if (value == 5) {
                        pb = (ProgressBar) findViewById(R.id.rating_score_5_bar);
                        pct = (TextView) findViewById(R.id.rating_score_5_percentage);
                    } else if (value == 4) {
                        pb = (ProgressBar) findViewById(R.id.rating_score_4_bar);
                        pct = (TextView) findViewById(R.id.rating_score_4_percentage);
                    } else if (value == 3) {
                        pb = (ProgressBar) findViewById(R.id.rating_score_3_bar);
                        pct = (TextView) findViewById(R.id.rating_score_3_percentage);
                    } else if (value == 2) {
                        pb = (ProgressBar) findViewById(R.id.rating_score_2_bar);
                        pct = (TextView) findViewById(R.id.rating_score_2_percentage);
                    } else {
                        pb = (ProgressBar) findViewById(R.id.rating_score_1_bar);
                        pct = (TextView) findViewById(R.id.rating_score_1_percentage);
                    }

                    pb.setProgress(rating.getInt("percent"));
                    pct.setText(rating.getString("percent") + "%");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ratingCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Adds one inflated row per comment to the top comments list, then shows the container; with
     * an empty array this method changes nothing.
     */
    private void fillTopComments(JSONArray comments, final Product product) {
        if (comments.length() != 0) {
            LinearLayout topCommentsList = (LinearLayout) findViewById(R.id.top_comments_list);
            // A single listener serves every avatar: it reads the user id each avatar stores in
            // its tag and opens ProfileActivity with it as clientId.
            View.OnClickListener avatarClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProductActivity.this, ProfileActivity.class);
                    intent.putExtra("clientId", Integer.valueOf(v.getTag().toString()));
                    startActivity(intent);
                }
            };

            for (int i = 0; i < comments.length(); i++) {
                try {
                    JSONObject comment = comments.getJSONObject(i);
                    JSONObject user = comment.getJSONObject("user");

                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    View commentView = layoutInflater.inflate(R.layout.view_product_comment, null);

                    CircularNetworkImageView avatar = (CircularNetworkImageView) commentView.findViewById(R.id.client_avatar);
                    // The avatar loads through the shared image loader and falls back to the
                    // placeholder both while loading and on error.
                    avatar.setImageUrl(user.getString("src_70"), ObneraApplication.getInstance().getImageLoader());
                    avatar.setDefaultImageResId(R.drawable.ic_client_avatar_placeholder);
                    avatar.setErrorImageResId(R.drawable.ic_client_avatar_placeholder);
                    avatar.setClickable(true);
                    avatar.setTag(user.getInt("id"));
                    avatar.setOnClickListener(avatarClickListener);

                    TextView clientName = (TextView) commentView.findViewById(R.id.client_name);

                    // clients might show their public name instead of their real names in comments
                    if (comment.has("userPublicName")) {
                        clientName.setText(comment.getString("userPublicName"));
                    } else {
                        clientName.setText(user.getString("name"));
                    }

                    LinearLayout ratingStars = (LinearLayout) commentView.findViewById(R.id.rating_stars);
                    // Per-comment stars: the first rate filled, the rest up to five outlined.
                    int rate = comment.getInt("rate");

                    for (int j = 0; j < rate; j++) {
                        ImageView starImageView = new ImageView(this);
                        starImageView.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_star).colorRes(R.color.colorPrimary).sizeRes(R.dimen.product_rating_star_size));
                        ratingStars.addView(starImageView);
                    }

                    for (int j = rate; j < 5; j++) {
                        ImageView starImageView = new ImageView(this);
                        starImageView.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_star_border).colorRes(R.color.colorPrimary).sizeRes(R.dimen.product_rating_star_size));
                        ratingStars.addView(starImageView);
                    }

                    TextView date = (TextView) commentView.findViewById(R.id.date);
                    date.setText(comment.getString("publishDate"));

                    TextView commentText = (TextView) commentView.findViewById(R.id.comment);
                    commentText.setText(comment.getString("comment"));

                    // The last row has its text background cleared, unlike the rows before it.
                    if (i == comments.length() - 1) {
                        commentText.setBackgroundResource(0);
                    }

                    topCommentsList.addView(commentView);
                } catch (JSONException e) {
                    // A comment missing any field is skipped before its row is added; the other
                    // comments still appear.
                    e.printStackTrace();
                }
            }

            // When more ratings exist than comments were returned, a link opens CommentsActivity
            // for the full list; 12 ratings against 5 comments shows it, 5 against 5 does not.
            if (product.getRateTotal() > comments.length()) {
                RelativeLayout showMoreComments = (RelativeLayout) findViewById(R.id.show_more_comments);
                showMoreComments.setVisibility(View.VISIBLE);

                showMoreComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductActivity.this, CommentsActivity.class);
                        intent.putExtra("productId", productId);
                        startActivity(intent);
                    }
                });
            }

            LinearLayout topCommentsContainer = (LinearLayout) findViewById(R.id.top_comments_container);
            topCommentsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pager and its dot indicator are bound only when photos exist; with none the whole pager
     * container is hidden.
     */
    private void setupPhotosViewPager(Product product) {
        ArrayList<ProductPhoto> photos = product.getImages();
        if (!photos.isEmpty()) {
            ViewPager photosViewPager = (ViewPager) findViewById(R.id.photos_view_pager);
            ProductPhotoPagerAdapter adapter = new ProductPhotoPagerAdapter(this, product.getImages());
            photosViewPager.setAdapter(adapter);

            CirclePageIndicator viewPagerIndicator = (CirclePageIndicator) findViewById(R.id.viewPagerIndicator);
            viewPagerIndicator.setViewPager(photosViewPager);
        } else {
            findViewById(R.id.photos_view_pager_container).setVisibility(View.GONE);
        }
    }

    /**
     * Called by ProductUnavailableDialog with the entered e-mail and the id from selectedProduct;
     * sends the notify-me request and reports the outcome in a dialog.
     */
    @Override
    public void onNotificationAccepted(final String email, final int instanceId) {
        WebService.notifyMe(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only status 1 means the e-mail was registered.
                boolean registered = response.optInt("status", -1) == 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this);
                builder.setTitle(registered ? "Avise-me" : "Oops...")
                        .setMessage(registered ? "Recebemos o seu e-mail. Assim que o produto estiver disponível nós avisaremos."
                                : "Ocorreu um erro ao registrarmos o seu e-mail.")
                        .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alertDialog = builder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });

                alertDialog.show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this);
                builder.setTitle("Oops...")
                        .setMessage("Ocorreu um erro ao registrarmos o seu e-mail.")
                        .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying calls this method again with the same e-mail and id,
                                // sending a fresh request; only the network-error dialog offers a
                                // retry, while a status other than 1 just reports failure.
                                onNotificationAccepted(email, instanceId);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog alertDialog = builder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });

                alertDialog.show();
            }
        }, instanceId, email);
    }

    /**
     * Called by CommentDialog with the chosen rating and text. A spinner dialog covers the screen
     * while the comment is posted; pressing back cancels it together with the request, but a touch
     * outside does not.
     */
    @Override
    public void onCommentFinished(final int rating, final String comment) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setTitle("Enviando comentário");
        progressDialog.setMessage("Aguarde...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WebService.cancelPostProductComment();
            }
        });
        progressDialog.show();

        WebService.postProductComment(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();

                boolean success = true;
                String errorMessage = "";
                try {
                    // A status other than 1 takes the server's message; if the status or the
                    // message cannot be read, the generic error text is used instead.
                    int status = response.getInt("status");
                    if (status != 1) {
                        success = false;
                        errorMessage = response.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    success = false;
                    errorMessage = "Ocorreu um erro ao enviar o seu comentário :(";
                }

                if (success) {
                    // Success means the server accepted the comment; the dialog says it appears
                    // after moderation, and nothing on this screen is refreshed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this).setTitle("Obrigado!")
                            .setMessage("Seu comentário foi enviado e será publicado após moderação.")
                            .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog dialog = builder.create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                        }
                    });

                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this)
                            .setTitle("Oops...")
                            .setMessage(errorMessage)
                            .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry reopens CommentDialog prefilled with the same rating
                                    // and text; submitting it calls this method again.
                                    CommentDialog commentDialog = CommentDialog.newInstance(ProductActivity.this, rating, comment);
                                    commentDialog.show(getSupportFragmentManager(), "commentDialog");
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog dialog = builder.create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                        }
                    });

                    dialog.show();
                }

                // events for facebook, only for a rating the server took
                if (!success) return;
                Bundle parameters = new Bundle();
                parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
                // The rated event uses productId rather than the id alias the other events send,
                // with the rating as value and a maximum of 5.
                parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, String.valueOf(productId));
                parameters.putInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, 5);
                AppEventsLogger logger = AppEventsLogger.newLogger(ProductActivity.this);
                logger.logEvent(AppEventsConstants.EVENT_NAME_RATED, rating, parameters);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The network-error path dismisses the spinner and offers the same retry as a
                // rejected comment.
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(ProductActivity.this)
                        .setTitle("Oops...")
                        .setMessage("Ocorreu um erro ao enviar o seu comentário :(")
                        .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommentDialog commentDialog = CommentDialog.newInstance(ProductActivity.this, rating, comment);
                                commentDialog.show(getSupportFragmentManager(), "commentDialog");
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog dialog = builder.create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });

                dialog.show();
            }
        }, productId, rating, comment);
    }
}
