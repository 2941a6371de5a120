/*
 * Shows the home body: a two-column grid of featured products, a two-column grid of last viewed
 * products, and buttons that ask the host to switch to the offers or new-releases fragment. The
 * host activity, held as a MainFragmentListener from onAttach, sets up the toolbar and does that
 * switching. Each onResume loads the featured products only while their grid has no adapter. It
 * also reloads the last viewed products from the ids kept by SharedPreferencesManager. Both
 * replies are read by parseProducts, and onDetach cancels both requests and drops the listener.
 */
package br.com.obnera.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.adapters.ProductCardViewAdapter;
import br.com.obnera.app.interfaces.MainFragmentListener;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.ItemOffsetDecoration;
import br.com.obnera.app.utils.SharedPreferencesManager;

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
 * Home body under the banner header (the banners are built by MainActivity): the featured
 * products, the last viewed products and links to offers and new releases.
 */
public class HomeFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the buttons and onResume call through it.
     */
    private MainFragmentListener activityListener;
    private RecyclerView featuredProductsRecyclerView;
    private LinearLayout lastViewedProductsContainer;
    private RecyclerView lastViewedProductsRecyclerView;
    private Tracker mTracker;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment;
     * newInstance uses it too.
     */
    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        // Taken in onCreate so it is ready for the screen hit sent in every onResume.
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        featuredProductsRecyclerView = (RecyclerView) view.findViewById(R.id.featured_products_recycler_view);
        featuredProductsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        featuredProductsRecyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.product_grid_item_offset));
        // With nested scrolling off, the grid does not consume scroll gestures itself; scrolling
        // is left to its parent.
        featuredProductsRecyclerView.setNestedScrollingEnabled(false);

        lastViewedProductsContainer = (LinearLayout) view.findViewById(R.id.last_viewed_products_container);
        lastViewedProductsRecyclerView = (RecyclerView) view.findViewById(R.id.last_viewed_products_recycler_view);
        lastViewedProductsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        lastViewedProductsRecyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.product_grid_item_offset));
        // Same grid setup as the featured products.
        lastViewedProductsRecyclerView.setNestedScrollingEnabled(false);

        view.findViewById(R.id.see_offers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityListener.gotoFragment(OffersFragment.class);
            }
        });
        view.findViewById(R.id.see_new_releases_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityListener.gotoFragment(NewReleasesFragment.class);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDetach clears the listener, so it is taken from the host again here.
        if (activityListener == null) {
            activityListener = (MainFragmentListener) getActivity();
        }
        activityListener.setupToolbar(this);
        activityListener.setupToolbarExpandableHeaderContainer(this);

        // Each new view has a new grid without an adapter, so the featured products load once per
        // view, not on every resume.
        if (featuredProductsRecyclerView.getAdapter() == null) {
            loadFeaturedProducts();
        }
        // A product page may have been opened since the last visit.
        loadLastViewedProducts();

        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityListener = (MainFragmentListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the host's name, so a host that does not implement
            // MainFragmentListener fails at attach with a clear message.
            throw new ClassCastException(activity.toString() + " must implement MainFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both requests are cancelled before the listener and activity go away, since their
        // replies use getActivity().
        WebService.cancelGetHomeFeaturedProducts();
        WebService.cancelGetProductListByIds();
        activityListener = null;
    }

    private void loadFeaturedProducts() {
        WebService.getHomeFeaturedProducts(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getActivity() is the adapter's context, and the screen tag is this
                    // fragment's simple class name.
                    featuredProductsRecyclerView.setAdapter(new ProductCardViewAdapter(getActivity(), parseProducts(response), R.layout.view_product_card, HomeFragment.this.getClass().getSimpleName()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void loadLastViewedProducts() {
        ArrayList<Integer> productIds = SharedPreferencesManager.getLastViewedProducts();
        // With no stored ids, the section is hidden without making a request.
        if (productIds.isEmpty()) {
            lastViewedProductsContainer.setVisibility(View.GONE);
            return;
        }
        WebService.getProductListByIds(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    List<Product> products = parseProducts(response);
                    // A new adapter replaces the old one on every reload rather than adding to it.
                    lastViewedProductsRecyclerView.setAdapter(new ProductCardViewAdapter(getActivity(), products, R.layout.view_product_card, HomeFragment.this.getClass().getSimpleName()));
                    // The section shows only when the reply has products, even if ids were stored.
                    lastViewedProductsContainer.setVisibility(products.isEmpty() ? View.GONE : View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A failed request changes nothing; the section keeps its previous visibility and
            // products.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, productIds);
    }

    private List<Product> parseProducts(JSONObject response) throws JSONException {
        // Both replies are expected to hold a "content" array of product objects. A missing array
        // or a bad element throws, and the callers then leave their grid unchanged.
        JSONArray productsArray = response.getJSONArray("content");
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < productsArray.length(); i++) {
            products.add(new Product(productsArray.getJSONObject(i)));
        }
        return products;
    }
}
