/*
 * Lists the reviews of one product, fetched from the server a page at a time into a RecyclerView.
 * The first page is requested in onCreate, and the scroll listener asks for the next one when the
 * list nears its end. Each non-empty answer is appended to the adapter and advances the page
 * counter. The loading flag and previousTotal together keep the same page from being requested
 * twice. Pull-to-refresh swaps in an empty adapter and resets the counters, so paging starts again
 * from the first page. The refresh spinner shows while any page is in flight.
 */
package br.com.obnera.app.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import br.com.obnera.app.R;
import br.com.obnera.app.adapters.CommentViewAdapter;
import br.com.obnera.app.models.Comment;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.widgets.MonkeySwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every comment of the product given in the "productId" extra, loaded in pages as the list
 * scrolls (same paging as MyOrdersActivity).
 */
public class CommentsActivity extends MensBaseActivity {

    /**
     * Read from the intent extra, with 0 when the extra is missing, and sent with every page
     * request.
     */
    private int productId;

    /**
     * Adapter item count seen when the last page arrived; a count above it means the pending page
     * has landed.
     */
    private int previousTotal = 0;
    /**
     * True from a scroll-triggered request until the item count grows, which blocks repeat
     * requests for the same page.
     */
    private boolean loading = false;
    /**
     * How many items before the end of the list the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Counts pages loaded so far, not items.
     */
    private int offset = 0;
    /**
     * Page size; a page's item offset is offset * limit, so the third page (offset 2) starts at
     * item 40.
     */
    private int limit = 20;

    private RecyclerView recyclerView;
    private MonkeySwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        productId = getIntent().getIntExtra("productId", 0);

        initViews();
        // The first page starts at item 0 and does not go through the scroll listener, so loading
        // stays false here.
        loadComments(offset, limit);
    }

    private void initViews() {
        setupBackToolbar();
        setTitle("Avaliações");

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Item count grew past the last known total, so the page asked for has been
                // appended and the next one may be requested.
                if (loading && totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }

                // Example: 20 items, 8 on screen, first visible at 7 gives 20 - 8 = 12 <= 7 + 5 =
                // 12, so a load starts.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // End of the list reached; load the next page
                    loading = true;
                    // Turns the page counter into an item offset: after one page, offset is 1 and
                    // this asks for items from 20.
                    loadComments(offset * limit, limit);
                }
            }
        });
        recyclerView.setAdapter(new CommentViewAdapter(this, new ArrayList<Comment>()));

        swipeRefresh = (MonkeySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new empty adapter drops the old items; offset and previousTotal go back to 0
                // so the reload counts from the first page.
                recyclerView.setAdapter(new CommentViewAdapter(CommentsActivity.this, new ArrayList<Comment>()));
                offset = previousTotal = 0;
                loadComments(offset, limit);
            }
        });
    }

    /**
     * The parameters hide the fields: offset here is an item offset, not a page count.
     */
    private void loadComments(int offset, int limit) {
        // The spinner shows for scroll loads as well, and both callbacks hide it again.
        swipeRefresh.setRefreshing(true);

        WebService.getReviewsByProductId(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "content" or "comments" key throws, so nothing is added; the
                    // spinner is still hidden below.
                    addCommentsToList(response.getJSONObject("content").getJSONArray("comments"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure nothing is added and the page counter does not move.
                swipeRefresh.setRefreshing(false);
            }
        }, productId, false, limit, offset);
    }

    private void addCommentsToList(JSONArray comments) {
        // An empty page adds nothing and leaves offset as it is; the item count then does not
        // grow, so loading stays true and scrolling requests no more pages.
        if (comments.length() > 0) {
            ArrayList<Comment> commentArrayList = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++) {
                try {
                    // A comment whose JSON fails is skipped; the others in the page are still
                    // added.
                    commentArrayList.add(new Comment(comments.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ((CommentViewAdapter) recyclerView.getAdapter()).addAllItems(commentArrayList);
            // Advances one page for each non-empty answer, even when some of its comments failed
            // to parse.
            ++offset;
        }
    }
}
