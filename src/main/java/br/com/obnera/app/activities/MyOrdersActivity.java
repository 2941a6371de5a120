/*
 * Shows the customer's orders in a list that loads pages from WebService.getClientOrders as the
 * user scrolls, with pull-to-refresh to start over. A scroll listener decides when to ask for the
 * next page, loadOrders makes the request, and addOrdersToList appends the parsed orders to the
 * adapter and advances the page counter. The flag `loading` keeps the listener from asking for
 * another page until the adapter count grows or the request fails.
 */
package br.com.obnera.app.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.adapters.OrderViewAdapter;
import br.com.obnera.app.models.Order;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.widgets.MonkeySwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista os pedidos do cliente, carregados em páginas
 */
public class MyOrdersActivity extends MensBaseActivity {

  /**
   * previousTotal is the adapter count when the last page arrived. visibleThreshold is how many
   * rows from the end the next load starts.
   */
  private int previousTotal = 0;
  private boolean loading = false;
  private int visibleThreshold = 5;

  /**
   * offset counts pages added, not items. It is incremented only in addOrdersToList, and limit is
   * the page size.
   */
  private int offset = 0;
  private int limit = 20;

  private RecyclerView recyclerView;
  private TextView emptyMessageTextView;
  private MonkeySwipeRefreshLayout swipeRefresh;
  /**
   * Written by the scroll listener on each scroll and reset to zero on refresh.
   */
  int visibleItemCount;
  int totalItemCount;
  int firstVisibleItem;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_orders);

    initViews();
    loadOrders(offset, limit);

    ObneraApplication application = (ObneraApplication) getApplication();
    mTracker = application.getDefaultTracker();
  }

  private Tracker mTracker;

  @Override
  protected void onResume() {
    super.onResume();

    mTracker.setScreenName(getClass().getSimpleName());
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  private void initViews() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    toolbar.setNavigationIcon(
        new IconicsDrawable(this)
            .icon(GoogleMaterial.Icon.gmd_arrow_back)
            .color(Color.WHITE)
            .sizeRes(R.dimen.toolbar_icon_size)
    );

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    emptyMessageTextView = (TextView) findViewById(R.id.empty_message);

    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = linearLayoutManager.getItemCount();
        firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

        // A larger item count than previousTotal means the requested page has arrived, so another
        // load may start.
        if (loading && totalItemCount > previousTotal) {
          loading = false;
          previousTotal = totalItemCount;
        }

        // For example, with 20 items, 8 visible and the first visible at position 7: 20 − 8 = 12 ≤
        // 7 + 5 = 12, so the next page is loaded.
        if (!loading && (totalItemCount - visibleItemCount)
            <= (firstVisibleItem + visibleThreshold)) {
          // End of the list reached; load the next page
          loading = true;
          // Pages loaded times page size gives the item offset. After one page, offset 1 requests
          // items from 20.
          loadOrders(offset * limit, limit);
        }
      }
    });

    recyclerView.setAdapter(new OrderViewAdapter(this, new ArrayList<Order>()));

    swipeRefresh = (MonkeySwipeRefreshLayout) findViewById(R.id.swiperefresh);
    swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Refresh starts from a fresh empty adapter and resets the counters, then requests the
        // first page again.
        recyclerView.setAdapter(new OrderViewAdapter(MyOrdersActivity.this, new ArrayList<Order>()));
        offset = previousTotal = firstVisibleItem = visibleItemCount = totalItemCount = 0;
        loadOrders(offset, limit);
      }
    });
  }

  /**
   * These parameters shadow the fields, so offset here is the item offset passed to the service,
   * not the page count.
   */
  private void loadOrders(final int offset, final int limit) {
    swipeRefresh.setRefreshing(true);

    WebService.getClientOrders(new com.android.volley.Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          JSONArray content = response.getJSONArray("content");
          addOrdersToList(content);

          // An empty answer to the first request replaces the list with the empty message and
          // disables pull-to-refresh.
          if (offset == 0 && content.length() == 0) {
            emptyMessageTextView.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
            swipeRefresh.setEnabled(false);
          } else {
            emptyMessageTextView.setVisibility(View.GONE);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // Runs after both a parsed response and a JSON error, so the spinner always stops.
        swipeRefresh.setRefreshing(false);
      }
    }, new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // The page may be asked for again on the next scroll.
        loading = false;
        swipeRefresh.setRefreshing(false);
      }
    }, limit, offset);
  }

  private void addOrdersToList(JSONArray orders) {
    // An empty page adds nothing and leaves offset unchanged. Because the adapter count then never
    // grows, loading stays true and scrolling requests no more pages.
    if (orders != null && orders.length() > 0) {
      ArrayList<Order> orderArrayList = new ArrayList<>();

      for(int i = 0; i < orders.length(); ++i) {
        try {
          // An order that fails to parse is skipped, and the rest of the page is still added.
          orderArrayList.add(new Order(orders.getJSONObject(i)));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      ((OrderViewAdapter) recyclerView.getAdapter()).addAllItems(orderArrayList);
      // Counts one more page only when orders were actually added.
      ++offset;
    }
  }
}
