/*
 * Shows one brand's products in a two-column grid that loads pages of 24 as the user scrolls, with
 * pull-to-refresh, a filter screen and empty-result messages. The offset field counts pages
 * already received, while loadProducts takes an item position, so the next page is asked for at
 * offset * limit. The first page's response also supplies the categories and price range that the
 * filter button hands to BrandsFilterActivity, which is why the button stays disabled until then.
 * Filters survive recreation through saved state, and a new filter set clears the grid so onResume
 * reloads from the start.
 */
package br.com.obnera.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.adapters.ProductCardViewAdapter;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.ItemOffsetDecoration;
import br.com.obnera.app.utils.MeasureUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandActivity extends MensBaseActivity {
    private static final String TAG = BrandActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to pick out the filter screen's answer.
     */
    private static final int REQUEST_CODE_FILTER = 1;

    private String brandName;
    private Toolbar toolbar;
    private TextView filterActiveText;
    private LinearLayout emptyMsgContainer;
    private TextView emptyMsg;
    private TextView emptySecondaryMsg;
    private Button removeFilterButton;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private AppBarLayout appbar;
    private HashMap<String, Object> filters;
    private ArrayList<String> categories;
    private FloatingActionButton fab;
    /**
     * Number of pages already received, not an item index; it grows by one per parsed response and
     * goes back to 0 whenever the grid is cleared.
     */
    private int offset = 0;
    /**
     * Page size; with offset it gives the next page's item position, e.g. after two pages offset *
     * limit = 48.
     */
    private int limit = 24;
    private int priceMin;
    private int priceMax;
    private GridLayoutManager gridLayoutManager;
    /**
     * Item count seen when the last page arrived; the scroll listener compares against it to tell
     * that a requested page has come in.
     */
    private int previousTotal = 0;
    /**
     * Set when a request goes out and cleared when the scroll listener sees the item count grow or
     * the request fails; while true the scroll listener requests nothing.
     */
    private boolean loading = false;
    /**
     * How close to the end, in items, the visible rows may come before the next page is requested.
     */
    private int visibleThreshold = 2;
    /**
     * Last values read by the scroll listener; they are zeroed together with offset whenever the
     * grid is cleared.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand);

        Bundle bundle = getIntent().getExtras();
        // The launching Intent must carry extras, since getExtras() gives null when there are none
        // and this line would then throw.
        brandName = bundle.getString("brandName");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(brandName);

        // set the bottom margin to the toolbar height minus 8dp
        AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        int margin = 8; // DP
        // Example: with a toolbar height of 112 px and 8 dp equal to 16 px, the bottom margin
        // becomes 96 px.
        lp.bottomMargin = lp.height - MeasureUtils.dpToPx(this, margin);
        toolbar.setLayoutParams(lp);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_arrow_back)
                        .color(Color.WHITE)
                        .sizeRes(R.dimen.toolbar_icon_size)
        );
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A fresh start gets an empty map; after recreation the map saved in onSaveInstanceState
        // is restored. Later code calls methods on filters and expects it non-null.
        if (savedInstanceState == null)
            filters = new HashMap<>();
        else if (savedInstanceState.containsKey("filters"))
            filters = (HashMap<String, Object>) savedInstanceState.getSerializable("filters");

        filterActiveText = (TextView) findViewById(R.id.filter_active_text);
        emptyMsgContainer = (LinearLayout) findViewById(R.id.empty_msg_container);
        emptyMsg = (TextView) findViewById(R.id.empty_result_msg);
        emptySecondaryMsg = (TextView) findViewById(R.id.empty_result_secondary_msg);
        removeFilterButton = (Button) findViewById(R.id.button_remove_filter);

        removeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the filters and every paging counter and requests page 0; the button
                // disables itself so repeated taps start no extra loads, and the first-page
                // handler enables it again only if the result is empty with filters set.
                filters.clear();
                recyclerView.getLayoutManager().scrollToPosition(0);
                recyclerView.setAdapter(null);
                offset = previousTotal = firstVisibleItem = visibleItemCount = totalItemCount = 0;
                v.setEnabled(false);
                loadProducts(0, limit);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the filters but drops the grid and counters, so the response builds a new
                // adapter and is treated as the first page.
                recyclerView.setAdapter(null);
                offset = previousTotal = firstVisibleItem = visibleItemCount = totalItemCount = 0;
                loadProducts(0, limit);
            }
        });

        gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.product_grid_item_offset));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                // A page only counts as arrived when the item count grows. An empty page leaves
                // loading true, so scrolling requests nothing more; a failed request clears it.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Example: with 24 items, 8 on screen and the first visible at position 14, 24 - 8
                // = 16 is at most 14 + 2 = 16, so after one page the request starts at item 1 * 24
                // = 24.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    loadProducts(offset * limit, limit);
                }

            }
        });

        appbar = (AppBarLayout) findViewById(R.id.appbar_layout);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Stays disabled until the first page supplies the categories and price range for the
        // filter screen.
        fab.setEnabled(false);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BrandActivity.this, BrandsFilterActivity.class);
                intent.putExtra("brandName", brandName);
                intent.putExtra("categories", categories);
                intent.putExtra("priceMin", priceMin);
                intent.putExtra("priceMax", priceMax);
                // The current filters go along so the filter screen can start from them.
                intent.putExtra("filters", filters);
                startActivityForResult(intent, REQUEST_CODE_FILTER);
            }
        });
        fab.setImageDrawable(
                new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_filter_list)
                        .color(Color.WHITE)
                        .sizeRes(R.dimen.fab_icon)
        );

        // Obtain the shared Tracker instance.
        ObneraApplication application = (ObneraApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // redraw the menu so the cart items count is updated
        invalidateOptionsMenu();

        // An absent or empty adapter covers the first start, a grid cleared by a filter result,
        // and a refresh that onPause cut off, and each of these reloads from page 0.
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) {
            loadProducts(0, limit);
        } else if (swipeRefresh.isRefreshing()) {
            // A next page that onPause cancelled on its way is asked for again.
            loadProducts(offset * limit, limit);
        }

        // Set screen name.
        mTracker.setScreenName(getClass().getSimpleName() + " - " + brandName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending brand requests are cancelled. onResume reloads the list if it is empty, or the
        // page that was cut off.
        WebService.cancelProductsByBrand();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filters are saved; products, counters, categories and prices are fetched again,
        // because after recreation the grid is empty and onResume loads page 0.
        outState.putSerializable("filters", filters);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so clearing the adapter and counters here is
        // enough for onResume to load page 0 with the new filters. A non-OK result or a null
        // filters extra leaves the grid as it was.
        if (requestCode == REQUEST_CODE_FILTER) {
            if (resultCode == Activity.RESULT_OK) {
                HashMap<String, Object> filters = (HashMap<String, Object>) data.getSerializableExtra("filters");
                if (filters != null) {
                    this.filters = filters;
                } else {
                    return;
                }
                recyclerView.setAdapter(null);
                totalItemCount = visibleItemCount = firstVisibleItem = previousTotal = offset = 0;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Get the shopping cart MenuItem and its action view
        final MenuItem item = menu.findItem(R.id.action_shopping_cart);
        View menuItemView = MenuItemCompat.getActionView(item);
        // The custom action view takes the clicks itself, so they are forwarded to
        // onOptionsItemSelected to open the cart as a plain menu tap would.
        menuItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(item);
            }
        });

        ImageView iconView = (ImageView) menuItemView.findViewById(R.id.icon);

        iconView.setImageDrawable(
                new IconicsDrawable(this)
                        .icon(GoogleMaterial.Icon.gmd_shopping_cart)
                        .colorRes(R.color.toolbar_action_icon_font)
                        .sizeRes(R.dimen.toolbar_icon_size)
        );

        // Shows the cart's size() when the menu is built; onResume invalidates the menu, so
        // returning from another screen refreshes the count.
        TextView cartCounter = (TextView) MenuItemCompat.getActionView(item).findViewById(R.id.counter);

        cartCounter.setText(String.valueOf(ObneraApplication.getShoppingCart().size()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cart and search open their screens; any other item is passed to the base class and its
        // answer returned.
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_shopping_cart) {
            Intent intent = new Intent(BrandActivity.this, ShoppingCartActivity.class);
            BrandActivity.this.startActivity(intent);
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(BrandActivity.this, SearchActivity.class);
            BrandActivity.this.startActivity(intent);
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * The offset parameter is an item position and shadows the page counter field, which the
     * handler reads as BrandActivity.this.offset. loading is set before the request so the scroll
     * listener does not ask for the same page twice.
     */
    private void loadProducts(final int offset, int limit) {
        loading = true;

        swipeRefresh.setRefreshing(true);

        WebService.getProductsByBrand(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject content = response.getJSONObject("content");
                    JSONArray productArray = content.getJSONArray("products");

                    List<Product> products = new ArrayList<>();

                    for (int i = 0; i < productArray.length(); i++) {
                        products.add(new Product(productArray.getJSONObject(i)));
                    }

                    // The first page after a reset builds a new adapter; later pages are appended
                    // to the existing one.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        ProductCardViewAdapter productCardViewAdapter = new ProductCardViewAdapter(
                                BrandActivity.this,
                                products,
                                R.layout.view_product_card,
                                BrandActivity.this.getClass().getSimpleName()
                        );
                        recyclerView.setAdapter(productCardViewAdapter);
                    } else {
                        ProductCardViewAdapter productCardViewAdapter = (ProductCardViewAdapter) adapter;
                        productCardViewAdapter.addItems(products);
                    }

                    // A page counter of 0 marks the first page since the last reset, so filter
                    // data and the empty-result state are read only here; an empty later page
                    // shows no message.
                    if (BrandActivity.this.offset == 0) {
                        JSONArray categoriesArray = content.getJSONArray("categories");
                        categories = new ArrayList<>();

                        for (int i = 0; i < categoriesArray.length(); i++) {
                            categories.add(categoriesArray.getJSONObject(i).getString("name"));
                        }

                        // optInt gives 0 when a price key is missing or not a number.
                        priceMin = content.optInt("priceMin");
                        priceMax = content.optInt("priceMax");

                        fab.setEnabled(true);

                        // An empty first page without filters shows only the message; with filters
                        // active it also offers the button that clears them.
                        if (products.isEmpty()) {
                            if (filters.isEmpty()) {
                                // no results
                                emptyMsgContainer.setVisibility(View.VISIBLE);
                                emptyMsg.setText("Nenhum produto encontrado :(");
                                emptySecondaryMsg.setVisibility(View.GONE);
                                removeFilterButton.setVisibility(View.GONE);
                                removeFilterButton.setEnabled(false);
                            } else {
                                // filter has been applied and no products are available
                                // => show remove filter button
                                emptyMsgContainer.setVisibility(View.VISIBLE);
                                emptyMsg.setText("Nenhum produto encontrado :(");
                                emptySecondaryMsg.setText("Parece que você possui filtros ativos.\nGostaria de removê-los?");
                                emptySecondaryMsg.setVisibility(View.VISIBLE);
                                removeFilterButton.setVisibility(View.VISIBLE);
                                removeFilterButton.setEnabled(true);
                            }
                        } else {
                            emptyMsgContainer.setVisibility(View.GONE);
                            removeFilterButton.setVisibility(View.GONE);
                            removeFilterButton.setEnabled(false);
                        }
                    }

                    // Checked on every page: the filter banner shows only while filters exist, and
                    // clipping to padding is switched on together with it.
                    if (filters.isEmpty()) {
                        filterActiveText.setVisibility(View.GONE);
                        recyclerView.setClipToPadding(false);
                    } else {
                        filterActiveText.setVisibility(View.VISIBLE);
                        recyclerView.setClipToPadding(true);
                    }
                    // Advanced only after the whole response has parsed, so a parse failure does
                    // not skip a page.
                    BrandActivity.this.offset++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after both success and a parse failure, since the JSON exception is
                // caught above.
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The page may be asked for again on the next scroll.
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
        }, brandName, offset, limit, filters);
    }
}
