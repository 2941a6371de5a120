/*
 * Loads one client's public profile and comments through WebService.getClientProfile, in pages of
 * limit comments. A request at item offset 0 also fills the header from the "client" object. Every
 * page with comments is appended to the ProfileCommentViewAdapter and moves the page counter
 * offset on by one. The scroll listener asks for the next page at item offset offset * limit. The
 * loading and previousTotal fields keep it from asking again until the list has grown. The swipe
 * layout only shows a spinner while a request is out.
 */
package br.com.obnera.app.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.adapters.ProfileCommentViewAdapter;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.models.Comment;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.widgets.CircularNetworkImageView;
import br.com.obnera.app.widgets.MonkeySwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public profile of the client given in the "clientId" extra: public name, photo, age (when the
 * client shows it), ranking and comment count, then the client's comments, loaded in pages. A
 * comment opens its product.
 */
public class ProfileActivity extends MensBaseActivity {

    /**
     * Read once in onCreate and sent with every page request; it is 0 when the extra is missing.
     */
    private int clientId;

    /**
     * Item count recorded when the last awaited page arrived; only a larger count than this ends a
     * load.
     */
    private int previousTotal = 0;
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
     * Page size, so the item offset of page n is n * 20.
     */
    private int limit = 20;

    private RecyclerView recyclerView;
    private MonkeySwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        clientId = getIntent().getIntExtra("clientId", 0);

        initViews();
        // offset is still 0 here, so this first request is also the one that fills the header.
        loadProfile(offset, limit);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebService.cancelGetClientProfile();
    }

    private void initViews() {
        setupBackToolbar();
        setTitle("");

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

                // Once the requested page has added items, loading is cleared and the new count
                // recorded. An empty page or a failed request leaves the count as it was, so
                // loading stays set and scrolling requests nothing more.
                if (loading && totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }

                // Example: 20 items with 8 attached views and the first visible at position 7
                // gives 20 - 8 = 12 <= 7 + 5, so the next page is asked for.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // End of the list reached; load the next page
                    loading = true;
                    // offset counts pages, so after one page this asks for items from 20 on.
                    loadProfile(offset * limit, limit);
                }
            }
        });
        recyclerView.setAdapter(new ProfileCommentViewAdapter(this, new ArrayList<Comment>()));

        swipeRefresh = (MonkeySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // Only used as the loading indicator.
        swipeRefresh.setEnabled(false);
    }

    private void loadProfile(final int offset, int limit) {
        swipeRefresh.setRefreshing(true);

        WebService.getClientProfile(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject content = response.getJSONObject("content");
                    // Only a request at item offset 0 refreshes the header; later pages only add
                    // comments.
                    if (offset == 0) {
                        fillClientInfo(new Client(content.getJSONObject("client")));
                    }
                    addCommentsToList(content.getJSONArray("comments"));
                } catch (JSONException e) {
                    // A malformed response is logged, and the spinner is still stopped below.
                    e.printStackTrace();
                }
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
            }
        }, clientId, offset, limit);
    }

    private void fillClientInfo(Client client) {
        // An empty public name falls back to the full name, which is used for both the toolbar
        // title and the name field.
        String name = !client.getPublicName().isEmpty() ? client.getPublicName() : client.getFullName();
        setTitle(name);
        ((TextView) findViewById(R.id.client_name)).setText(name);

        CircularNetworkImageView avatar = (CircularNetworkImageView) findViewById(R.id.client_avatar);
        avatar.setImageUrl(client.getMainPhoto().getUrl160(), ObneraApplication.getInstance().getImageLoader());
        avatar.setDefaultImageResId(R.drawable.ic_client_avatar_placeholder);
        avatar.setErrorImageResId(R.drawable.ic_client_avatar_placeholder);

        // When the client hides the age, the age view keeps the visibility set in the layout.
        if (client.isShowAge()) {
            TextView ageTextView = (TextView) findViewById(R.id.client_age);
            ageTextView.setText(client.getAge() + " anos");
            ageTextView.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.client_ranking)).setText("Ranking: " + client.getRanking());

        TextView commentsTotalTextView = (TextView) findViewById(R.id.client_comments_total);
        // Exactly one comment gets the singular label; 0 and every other count use the plural.
        if (client.getCommentsTotal() == 1) {
            commentsTotalTextView.setText("1 avaliação");
        } else {
            commentsTotalTextView.setText(client.getCommentsTotal() + " avaliações");
        }
    }

    private void addCommentsToList(JSONArray comments) {
        // An empty array adds nothing and leaves the page counter unchanged.
        if (comments.length() > 0) {
            ArrayList<Comment> commentArrayList = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++) {
                try {
                    // A comment that fails to parse is logged and skipped; the rest of the page is
                    // still added.
                    commentArrayList.add(new Comment(comments.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ((ProfileCommentViewAdapter) recyclerView.getAdapter()).addAllItems(commentArrayList);
            // Counted once per non-empty page, whatever its size, which is why offset * limit
            // gives the next item offset.
            ++offset;
        }
    }
}
