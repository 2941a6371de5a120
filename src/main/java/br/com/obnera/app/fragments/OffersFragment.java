/*
 * Shows offer products in a two-column grid, fetched page by page over the network, and lets the
 * user filter them. onResume loads the first page when the grid is empty, and the scroll listener
 * asks for later pages. loadProducts sends the request, and its response either creates the
 * adapter or appends to it. The first page also stores the category list and the price and
 * discount ranges, then enables the FAB that opens the filter screen. State shared across these
 * callbacks: offset counts pages received, loading marks a request in flight, and filters is sent
 * with every request and kept across recreation.
 */
package br.com.obnera.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.OffersFilterActivity;
import br.com.obnera.app.adapters.ProductCardViewAdapter;
import br.com.obnera.app.interfaces.MainFragmentListener;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.ItemOffsetDecoration;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {

    /**
     * Matches the filter screen's result in onActivityResult.
     */
    private static final int REQUEST_CODE_FILTER = 1;
    private MainFragmentListener activityListener;
    private RecyclerView recyclerView;
    private TextView filterActiveText;
    private LinearLayout emptyMsgContainer;
    private TextView emptyMsg;
    private TextView emptySecondaryMsg;
    private Button removeFilterButton;

    /**
     * Filled only from the first page's response (offset 0) and handed to the filter screen as the
     * available choices and bounds.
     */
    private ArrayList<String> categories;
    private int priceMin;
    private int priceMax;
    private int discountMin;
    private int discountMax;
    /**
     * Sent with every request; empty means unfiltered, which drives the empty-state messages and
     * the filter banner.
     */
    private HashMap<String, Object> filters;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Refreshed on every scroll event and zeroed, together with previousTotal and offset, whenever
     * the list restarts from the top.
     */
    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Item count seen when the last page was detected as arrived, so growth past it marks the next
     * arrival.
     */
    private int previousTotal = 0;
    private boolean loading = false;
    /**
     * How close, in items, the end of the list may get before the next page is requested.
     */
    private int visibleThreshold = 2;
    /**
     * Counts pages received, not items; the item offset sent is offset * limit, e.g. 2 pages of 24
     * gives 48.
     */
    private int offset = 0;
    private int limit = 24;
    private Tracker mTracker;
    private String categoryName;

    public OffersFragment() {
    }

    public static OffersFragment newInstance() {
        return new OffersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start gets an empty map, while a recreated fragment takes back the map saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            filters = new HashMap<>();
        } else if (savedInstanceState.containsKey("filters")) {
            filters = (HashMap<String, Object>) savedInstanceState.getSerializable("filters");
        }
        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        filterActiveText = (TextView) view.findViewById(R.id.filter_active_text);
        emptyMsgContainer = (LinearLayout) view.findViewById(R.id.empty_msg_container);
        emptyMsg = (TextView) view.findViewById(R.id.empty_result_msg);
        emptySecondaryMsg = (TextView) view.findViewById(R.id.empty_result_secondary_msg);
        removeFilterButton = (Button) view.findViewById(R.id.button_remove_filter);
        // Clearing filters and dropping the adapter makes the next response build a new grid from
        // page 0. The button is disabled until that first page sets its state again.
        removeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters.clear();
                recyclerView.getLayoutManager().scrollToPosition(0);
                recyclerView.setAdapter(null);
                totalItemCount = visibleItemCount = firstVisibleItem = previousTotal = offset = 0;
                v.setEnabled(false);
                loadProducts(0, limit);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Pull to refresh restarts from page 0 with the current filters kept.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerView.setAdapter(null);
                totalItemCount = visibleItemCount = firstVisibleItem = previousTotal = offset = 0;
                loadProducts(0, limit);
            }
        });


        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.product_grid_item_offset));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                // A page has arrived once the item count grows past the last known total
                if (loading && (totalItemCount > previousTotal)) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
                // Load the next page when the end of the list is within the threshold
                if (!loading && ((totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold))) {
                    // Example with limit 24 after one page (offset 1): total 24, visible 6, first
                    // visible 16 gives 24 - 6 = 18 <= 16 + 2, so items 24 to 47 are requested.
                    loadProducts(offset * limit, limit);
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filters", filters);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activityListener == null) {
            // onDetach clears the listener, so it is taken from the activity again here.
            activityListener = (MainFragmentListener) getActivity();
            activityListener.setFabEnabled(false);
        }
        // Only reloads when nothing is shown and no page is on its way; the FAB stays disabled
        // until the first page supplies the filter ranges.
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) {
            if (!swipeRefresh.isRefreshing()) {
                totalItemCount = visibleItemCount = firstVisibleItem = previousTotal = offset = 0;
                loadProducts(0, limit);
            }
            activityListener.setFabEnabled(false);
        } else {
            activityListener.setFabEnabled(true);
        }

        activityListener.setupToolbar(this);
        activityListener.setupToolbarExpandableHeaderContainer(this);
        activityListener.setFabOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter screen receives the current filters plus the category list and ranges
                // from the first page; its answer returns through onActivityResult.
                Intent intent = new Intent(getActivity(), OffersFilterActivity.class);
                intent.putExtra("filters", filters);
                intent.putExtra("categories", categories);
                intent.putExtra("priceMin", priceMin);
                intent.putExtra("priceMax", priceMax);
                intent.putExtra("discountMin", discountMin);
                intent.putExtra("discountMax", discountMax);
                startActivityForResult(intent, REQUEST_CODE_FILTER);
            }
        });

        // A screen view is reported on every resume, not only on first display.
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityListener = (MainFragmentListener) activity;
            activityListener.setFabEnabled(false);
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that does not implement the listener
            // interface.
            throw new ClassCastException(activity.toString() + " must implement MainFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending offers requests are cancelled when the fragment leaves its activity, before the
        // listener reference is dropped.
        WebService.cancelGetProductsOffers();
        activityListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FILTER && resultCode == Activity.RESULT_OK) {
            // A missing extra leaves the current filters and grid untouched. Nothing is loaded
            // here; the resume that follows sees no adapter and zeroed counters, and fetches page
            // 0 with the new filters.
            HashMap<String, Object> filters = (HashMap<String, Object>) data.getSerializableExtra("filters");
            if (filters != null) {
                this.filters = filters;
                recyclerView.getLayoutManager().scrollToPosition(0);
                recyclerView.setAdapter(null);
                totalItemCount = visibleItemCount = firstVisibleItem = previousTotal = offset = 0;
            }
        }
    }

    private void loadProducts(int offset, int limit) {
        // Set before the request so scroll events arriving meanwhile do not ask for the same page
        // again. A successful response does not clear it; the scroll listener does once the item
        // count grows.
        loading = true;
        swipeRefresh.setRefreshing(true);

        Response.Listener<JSONObject> productsListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject content = response.getJSONObject("content");
                    JSONArray productsArray = content.getJSONArray("products");
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsArray.length(); i++) {
                        products.add(new Product(productsArray.getJSONObject(i)));
                    }

                    // No adapter means the list was just reset, so this page starts a new adapter;
                    // otherwise its products are appended after the earlier pages.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        ProductCardViewAdapter productCardViewAdapter = new ProductCardViewAdapter(getActivity(), products, R.layout.view_product_card, OffersFragment.this.getClass().getSimpleName());
                        recyclerView.setAdapter(productCardViewAdapter);
                    } else {
                        ProductCardViewAdapter productCardViewAdapter = (ProductCardViewAdapter) adapter;
                        productCardViewAdapter.addItems(products);
                    }

                    // The page counter is still 0 only for the first page, because it is
                    // incremented at the end of this handler.
                    if (OffersFragment.this.offset == 0) {
                        JSONArray categoriesArray = content.getJSONArray("categories");
                        categories = new ArrayList<>();
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            categories.add(categoriesArray.getJSONObject(i).getString("name"));
                        }
                        priceMin = content.getInt("priceMin");
                        priceMax = content.getInt("priceMax");

                        discountMin = content.getInt("discountMin");
                        discountMax = content.getInt("discountMax");

                        activityListener.setFabEnabled(true);

                        // Empty-state text is decided only on the first page; with filters active
                        // it also offers the button that clears them.
                        if (products.isEmpty()) {
                            if (filters.isEmpty()) {
                                emptyMsgContainer.setVisibility(View.VISIBLE);
                                emptyMsg.setText("Nenhum produto encontrado :(");
                                emptySecondaryMsg.setVisibility(View.GONE);
                                removeFilterButton.setVisibility(View.GONE);
                                removeFilterButton.setEnabled(false);
                            } else {
                                emptyMsgContainer.setVisibility(View.VISIBLE);
                                emptyMsg.setText("Nenhum produto encontrado :(");
                                emptySecondaryMsg.setText("Parece que voc\u00ea possui filtros ativos.\nGostaria de remov\u00ea-los?");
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
                    // The banner shows whenever filters are active, and clip-to-padding is
                    // switched with it.
                    if (filters.isEmpty()) {
                        filterActiveText.setVisibility(View.GONE);
                        recyclerView.setClipToPadding(false);
                    } else {
                        filterActiveText.setVisibility(View.VISIBLE);
                        recyclerView.setClipToPadding(true);
                    }
                    // Incremented even when the page is empty, so the next request moves on by one
                    // more page of limit items.
                    OffersFragment.this.offset++;
                } catch (JSONException e) {
                    // A malformed response is only logged: the page counter does not advance and
                    // loading stays set, while the spinner below still stops.
                    e.printStackTrace();
                }
                swipeRefresh.setRefreshing(false);
            }
        };
        // On error the spinner stops and no page counts as pending, so scrolling may ask for the
        // page again; a swipe refresh restarts from page 0.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
        };

        requestProducts(productsListener, errorListener, offset, limit, filters);
    }

    /**
     * Asks for one page of offers. NewReleasesFragment asks for the new releases here instead and
     * keeps everything else of this screen.
     */
    void requestProducts(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int offset, int limit, HashMap<String, Object> filters) {
        WebService.getProductsOffers(listener, errorListener, offset, limit, filters);
    }

}
