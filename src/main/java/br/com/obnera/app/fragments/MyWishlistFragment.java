/*
 * Loads the client's wishlist into a two-column grid, one page at a time. onResume requests the
 * first page when the grid has no adapter. The scroll listener asks loadProducts for the next page
 * when the end of the list comes near. Each response either creates the adapter or appends to it,
 * then advances the page counter. The loading flag is set by loadProducts and cleared by the
 * scroll listener once the item count grows. Swipe-to-refresh drops the adapter and zeroes the
 * counters, and onDetach cancels the pending wishlist request.
 */
package br.com.obnera.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged client's wishlist in the two-column product grid, loaded in pages of limit items as
 * the user scrolls. A product whose bookmark is removed leaves the grid.
 */
public class MyWishlistFragment extends Fragment {

    private MainFragmentListener activityListener;
    private RecyclerView recyclerView;
    private LinearLayout emptyMsgContainer;
    private TextView emptyMsg;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Refreshed from the grid on every scroll event; the swipe refresh also zeroes them.
     */
    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Item count seen when the last page arrived; loading is cleared only once the grid holds more
     * items than this.
     */
    private int previousTotal = 0;
    /**
     * Set in loadProducts and cleared only by the scroll listener, not by the response, so scroll
     * events during a request start no second one.
     */
    private boolean loading = false;
    /**
     * How close, in items, the end of the list may come before the next page is requested.
     */
    private int visibleThreshold = 2;
    /**
     * Counts pages received, not items; loadProducts is called with offset * limit as the item
     * offset.
     */
    private int offset = 0;
    /**
     * Page size; with two columns this is 12 rows.
     */
    private int limit = 24;
    private Tracker mTracker;

    public static MyWishlistFragment newInstance() {
        return new MyWishlistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is kept for the screen-view hit sent in onResume.
        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same grid as the product lists; its filter views stay hidden here.
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        emptyMsgContainer = (LinearLayout) view.findViewById(R.id.empty_msg_container);
        emptyMsg = (TextView) view.findViewById(R.id.empty_result_msg);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without an adapter, the next response builds a new one instead of appending, and
                // offset 0 lets it set the empty message again.
                recyclerView.setAdapter(null);
                totalItemCount = visibleItemCount = firstVisibleItem = previousTotal = offset = 0;
                loadProducts(0, limit);
            }
        });

        // Two columns, scrolling vertically.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.product_grid_item_offset));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: 24 items with 8 on screen and the first visible at 14 gives 24 - 8 = 16
                // <= 14 + 2, so the next page is requested.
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
                    // After one page the offset field is 1, so this asks for items starting at 1 *
                    // 24 = 24.
                    loadProducts(offset * limit, limit);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDetach nulls the listener, so it is fetched again from the activity here.
        if (activityListener == null) {
            activityListener = (MainFragmentListener) getActivity();
        }
        // The first page is requested whenever the grid has no adapter, as on first display.
        if (recyclerView.getAdapter() == null) {
            loadProducts(0, limit);
        }

        // This screen shows the toolbar without a floating action button action.
        activityListener.setupToolbar(this);
        activityListener.setupToolbarExpandableHeaderContainer(this);
        activityListener.setFabOnClickListener(null);

        // The screen-view hit is named after this class.
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MainFragmentListener; otherwise attaching fails with a
        // clearer message.
        try {
            activityListener = (MainFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling the request keeps a late response from touching this fragment after detach.
        WebService.cancelGetClientWishlist();
        activityListener = null;
    }

    /**
     * The offset parameter is an item offset and shadows the offset field, which counts pages.
     */
    private void loadProducts(int offset, int limit) {
        // Set before the request so the scroll listener waits until the page's items are in the
        // grid.
        loading = true;
        swipeRefresh.setRefreshing(true);

        WebService.getClientWishlist(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Expects content.products; on a JSONException the stack trace is logged and
                    // the page counter does not advance.
                    JSONArray productsArray = response.getJSONObject("content").getJSONArray("products");
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsArray.length(); i++) {
                        products.add(new Product(productsArray.getJSONObject(i)));
                    }

                    // The first page creates the adapter; later pages are appended to it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        recyclerView.setAdapter(new ProductCardViewAdapter(getActivity(), products, R.layout.view_product_card, MyWishlistFragment.this.getClass().getSimpleName()));
                    } else {
                        ((ProductCardViewAdapter) adapter).addItems(products);
                    }

                    // Inside this callback, offset alone is the page-counting field, so the empty
                    // message is decided only on the first page.
                    if (MyWishlistFragment.this.offset == 0) {
                        emptyMsgContainer.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
                        emptyMsg.setText("Sua wishlist está vazia :(");
                    }
                    // Counting pages only after a parsed response means the next scroll request
                    // asks for the page just after this one.
                    MyWishlistFragment.this.offset++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The spinner stops after a parse failure as well as after success.
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request the page counter is not advanced.
                swipeRefresh.setRefreshing(false);
            }
        }, offset, limit);
    }
}
