/*
 * Shows the client's stored cards in a RecyclerView, fetched from the server through WebService.
 * Each resume loads them while the adapter is empty, and each pause cancels a pending load, so an
 * interrupted load is made again on return. An answer's cards are appended to the adapter, and a
 * message shows when the server returned none.
 */
package br.com.obnera.app.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.adapters.CreditCardViewAdapter;
import br.com.obnera.app.models.CreditCard;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's stored cards. Each card is deleted from its own row by CreditCardViewAdapter.
 */
public class MyCardsActivity extends MensBaseActivity {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyMessageTextView;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cards);

        setupBackToolbar();

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        emptyMessageTextView = (TextView) findViewById(R.id.empty_message);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty adapter, so the first onResume finds no items and loads.
        recyclerView.setAdapter(new CreditCardViewAdapter(this, new ArrayList<CreditCard>()));

        ObneraApplication application = (ObneraApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pending loads are cancelled on pause, so the cards are asked for again while none is
        // shown.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            // An empty list, whether from an empty answer, a failure or all cards deleted, makes
            // every resume ask again; cards are only appended while the list is empty.
            loadCards();
        }

        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels only the card load, which the next onResume makes again.
        WebService.cancelGetCards();
    }

    private void loadCards() {
        // The empty message is hidden while loading and decided again from the answer.
        progressBar.setVisibility(View.VISIBLE);
        emptyMessageTextView.setVisibility(View.GONE);

        WebService.getCards(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    // A missing "content" array throws, and nothing is added.
                    JSONArray content = response.getJSONArray("content");
                    ArrayList<CreditCard> creditCards = new ArrayList<>();
                    for (int i = 0; i < content.length(); i++) {
                        // One card that fails to parse throws out of the loop, so none of this
                        // answer's cards are added.
                        creditCards.add(new CreditCard(content.getJSONObject(i)));
                    }
                    ((CreditCardViewAdapter) recyclerView.getAdapter()).addAllItems(creditCards);
                    // Visible only when the answer held no cards at all.
                    emptyMessageTextView.setVisibility(creditCards.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the bar is hidden; the list stays empty, so the next resume
                // retries.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
