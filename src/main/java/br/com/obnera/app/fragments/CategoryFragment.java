/*
 * Shows one category's products in a two-column grid and asks WebService for pages of 24 as the
 * user nears the end of the list; FilterActivity lets the user narrow the results. loadProducts
 * starts each request. Its response either builds the adapter or appends to it, then bumps the
 * page counter offset. The scroll listener clears loading once the item count grows, then asks for
 * item offset*limit. The first page also brings the brands and price range passed to
 * FilterActivity, and decides which empty-result message shows. Each reset (swipe, remove-filter
 * button, new filters) nulls the adapter and zeroes the paging counters, so the next response
 * starts a fresh list.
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
import br.com.obnera.app.activities.FilterActivity;
import br.com.obnera.app.adapters.ProductCardViewAdapter;
import br.com.obnera.app.interfaces.MainFragmentListener;
import br.com.obnera.app.models.Category;
import br.com.obnera.app.models.CategoryRepository;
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

public class CategoryFragment extends Fragment {

    /**
     * Host activity, set in onAttach and again in onResume after onDetach has cleared it; it
     * drives the filter FAB and the toolbar.
     */
    private MainFragmentListener activityListener;
    private Tracker mTracker;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Category key from the arguments; it is sent with every product request and is used to look
     * up category, whose attributes go to FilterActivity.
     */
    private String categoryName;
    private Category category;
    /**
     * Active filter selections sent with each request. An empty map means unfiltered, which also
     * picks the plain empty-result message and hides the filter banner.
     */
    private HashMap<String, Object> filters;
    private TextView filterActiveText;
    private LinearLayout emptyMsgContainer;
    private TextView emptyMsg;
    private TextView emptySecondaryMsg;
    private Button removeFilterButton;

    private static final int REQUEST_CODE_FILTER = 1;

    /**
     * Scroll snapshot written by the scroll listener; it is zeroed along with previousTotal and
     * offset whenever the list is rebuilt.
     */
    int totalItemCount;
    int visibleItemCount;
    int firstVisibleItem;
    /**
     * Item count when the last page arrived; loading is cleared only once the count rises above
     * it.
     */
    private int previousTotal = 0;
    /**
     * True from the start of a request until its items appear or it fails, so scrolling can't ask
     * for the same page twice.
     */
    private boolean loading = false;
    /**
     * The next page starts once the last visible item is within this many items of the end.
     */
    private int visibleThreshold = 2;
    /**
     * Number of pages already received, not an item position; the request asks for item offset *
     * limit.
     */
    private int offset = 0;
    private int limit = 24;
    /**
     * Brands and price bounds taken from the first page of the current listing, handed to
     * FilterActivity.
     */
    private ArrayList<String> brands = new ArrayList<>();
    private int priceMin;
    private int priceMax;

    /**
     * Keeps the category name in the arguments so it survives the fragment being recreated.
     */
    public static CategoryFragment newInstance(String categoryName) {
        Bundle args = new Bundle();
        args.putString("categoryName", categoryName);

        CategoryFragment categoryFragment = new CategoryFragment();
        categoryFragment.setArguments(args);

        return categoryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        categoryName = (args != null) ? args.getString("categoryName") : null;
        category = CategoryRepository.getByName(categoryName);

        if(savedInstanceState == null)
            filters = new HashMap<>();
        else {
            // Restores the filters saved by onSaveInstanceState, so a rotation keeps the user's
            // selection.
            if (savedInstanceState.containsKey("filters"))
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
        removeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops every filter, then resets scroll, adapter and paging counters so the
                // unfiltered first page replaces the list. Disabling the button stops a second tap
                // from sending a duplicate request.
                filters.clear();
                recyclerView.getLayoutManager().scrollToPosition(0);
                recyclerView.setAdapter(null);
                previousTotal = offset = firstVisibleItem = visibleItemCount = totalItemCount = 0;
                v.setEnabled(false);
                loadProducts(0, limit);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Nulling the adapter makes the next response build a new one instead of appending
                // to the old list.
                recyclerView.setAdapter(null);
                previousTotal = offset = firstVisibleItem = visibleItemCount = totalItemCount = 0;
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

                // Example with limit 24 after the first page (offset 1, previousTotal 24): 24
                // items, 6 on screen and first visible 16 give 24 - 6 = 18 <= 16 + 2, so the page
                // starting at item 24 is requested.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = gridLayoutManager.getItemCount();
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                // A page has landed once the adapter holds more items than before. If a page adds
                // no items, the count never passes previousTotal, so loading stays set and no more
                // pages are requested.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }

                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    loadProducts(offset * limit, limit);
                }
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the filters so that onCreate can restore them after recreation.
        outState.putSerializable("filters", filters);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onDetach clears the listener, so a fragment that comes back without a new onAttach gets
        // it again here.
        if(activityListener == null) {
            activityListener = (MainFragmentListener) getActivity();
            activityListener.setFabEnabled(false);
        }

        // With no items shown (first start, filters just changed in onActivityResult, or a view
        // built again) and no page on its way, this fetches page one.
        if(recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0)
            activityListener.setFabEnabled(true);
        else {
            if (!swipeRefresh.isRefreshing()) {
                previousTotal = offset = firstVisibleItem = visibleItemCount = totalItemCount = 0;
                loadProducts(0, limit);
            }
            activityListener.setFabEnabled(false);
        }

        activityListener.setupToolbar(this);
        activityListener.setupToolbarExpandableHeaderContainer(this);
        // The FAB opens FilterActivity with the facets from the first page and the current
        // filters; its answer comes back in onActivityResult.
        activityListener.setFabOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FilterActivity.class);
                intent.putExtra("categoryName", categoryName);
                intent.putExtra("brands", brands);
                intent.putExtra("priceMin", priceMin);
                intent.putExtra("priceMax", priceMax);
                intent.putExtra("attributes", category.getAttributes());
                intent.putExtra("filters", filters);
                startActivityForResult(intent, REQUEST_CODE_FILTER);
            }
        });

        mTracker.setScreenName(getClass().getSimpleName() + " - " + categoryName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast if the host can't drive the FAB and toolbar. The FAB stays off until the
            // first page arrives.
            activityListener = (MainFragmentListener) activity;
            activityListener.setFabEnabled(false);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels outstanding product requests so that no response touches this fragment's views
        // after it leaves.
        WebService.cancelProductsByCategory();
        activityListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_FILTER && resultCode == Activity.RESULT_OK) {
            // Only a non-null filter map resets the list. Loading is left to onResume, which runs
            // after this and finds no adapter.
            HashMap<String, Object> filters = (HashMap<String, Object>) data.getSerializableExtra("filters");

            if(filters != null) {
                this.filters = filters;
                recyclerView.getLayoutManager().scrollToPosition(0);
                recyclerView.setAdapter(null);
                totalItemCount = visibleItemCount = firstVisibleItem = previousTotal = offset =  0;
            }
        }
    }

    /**
     * The offset parameter is an item position, while CategoryFragment.this.offset is the page
     * count that the response code reads and bumps. loading and the spinner set here are undone in
     * the listeners below.
     */
    private void loadProducts(int offset, int limit) {
        loading = true;
        swipeRefresh.setRefreshing(true);
        WebService.getProductsByCategory(
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject content = response.getJSONObject("content");
                        JSONArray productArray = content.getJSONArray("products");
                        List<Product> products = new ArrayList<>();

                        for (int i = 0; i < productArray.length(); i++)
                            products.add(new Product(productArray.getJSONObject(i)));

                        // No adapter means this is the first page after a reset, so a new adapter
                        // is made; otherwise the page is appended.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter == null) {
                            ProductCardViewAdapter productCardViewAdapter =
                                    new ProductCardViewAdapter(getActivity(), products,
                                            R.layout.view_product_card, CategoryFragment.this.getClass().getSimpleName());

                            recyclerView.setAdapter(productCardViewAdapter);
                        }
                        else {
                            ProductCardViewAdapter productCardViewAdapter =
                                    (ProductCardViewAdapter) adapter;

                            productCardViewAdapter.addItems(products);
                        }

                        // Só na primeira busca:
                        if (CategoryFragment.this.offset == 0) {
                            // The brands and price bounds describe the whole filtered listing.
                            // Missing keys give an empty brand list and zero for both prices.
                            JSONArray brandsArray = content.optJSONArray("brands");
                            brands.clear();
                            if (brandsArray != null)
                                for (int i = 0; i < brandsArray.length(); i++)
                                    brands.add(brandsArray.getJSONObject(i).getString("name"));

                            priceMin = content.optInt("priceMin");
                            priceMax = content.optInt("priceMax");

                            activityListener.setFabEnabled(true);

                            // An empty first page means nothing matches. With filters active, the
                            // user is offered the remove-filters button; otherwise only a plain
                            // message shows.
                            if (products.isEmpty()) {

                                if(filters.isEmpty()) {
                                    emptyMsgContainer.setVisibility(View.VISIBLE);
                                    emptyMsg.setText("Nenhum produto encontrado :(");
                                    emptySecondaryMsg.setVisibility(View.GONE);
                                    removeFilterButton.setVisibility(View.GONE);
                                    removeFilterButton.setEnabled(false);
                                } else {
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

                        // Shows the active-filter banner and clips the grid to its padding while
                        // any filter is set.
                        if (filters.isEmpty()) {
                            filterActiveText.setVisibility(View.GONE);
                            recyclerView.setClipToPadding(false);
                        }
                        else {
                            filterActiveText.setVisibility(View.VISIBLE);
                            recyclerView.setClipToPadding(true);
                        }

                        // The page is counted only after a successful parse, so a JSONException
                        // leaves offset unchanged and the next request asks for the same page.
                        CategoryFragment.this.offset++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    swipeRefresh.setRefreshing(false);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No page landed, so scrolling may ask for it again.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                }
            },
            categoryName,
            offset,
            limit,
            filters
        );
    }

}
