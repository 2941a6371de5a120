/*
 * Runs two views over one screen: a suggestions list while the user types, and a two-column
 * product grid once a query is submitted. Each text change cancels the pending suggestion request.
 * It then refills the list with matching saved queries, read synchronously from
 * SearchSuggestionsProvider, and appends the server's globalSearch results when they arrive.
 * Submitting cancels both kinds of request, saves the query, drops the grid's adapter, resets the
 * paging counters and asks for the first page. The scroll listener then asks for the following
 * pages.
 */
package br.com.obnera.app.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.adapters.ProductCardViewAdapter;
import br.com.obnera.app.contentproviders.SearchSuggestionsProvider;
import br.com.obnera.app.interfaces.Searchable;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.SearchItem;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.ItemOffsetDecoration;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed text lists the recent queries and the globalSearch suggestions; a submitted query is kept
 * in SearchSuggestionsProvider and lists the matching products, in pages.
 */
public class SearchActivity extends MensBaseActivity {

    private EditText searchBox;
    private ListView suggestionsList;
    /**
     * Recent queries (String) first, then the suggestions (Searchable).
     */
    private ArrayAdapter<Object> suggestionsAdapter;
    private RecyclerView recyclerView;
    private TextView emptyResultMsg;
    private SearchRecentSuggestions recentSuggestions;

    /**
     * Last submitted query; pages fetched by scrolling reuse it, not the text currently in the
     * box.
     */
    private String query;
    /**
     * Item count at the last page arrival; submitQuery resets it together with offset.
     */
    private int previousTotal = 0;
    private boolean loading = false;
    /**
     * Number of grid items left before the end at which the next page is requested.
     */
    private int visibleThreshold = 2;
    /**
     * Counts pages received, not items.
     */
    private int offset = 0;
    /**
     * Page size; page n starts at item n * 24.
     */
    private int limit = 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // ProductCardViewAdapter invalidates the support action bar's menu.
        setupBackToolbar();

        recentSuggestions = new SearchRecentSuggestions(this, SearchSuggestionsProvider.AUTHORITY, SearchSuggestionsProvider.MODE);
        emptyResultMsg = (TextView) findViewById(R.id.empty_result_msg);

        // Rows use the two-line platform layout: text1 shows the item's toString() as ArrayAdapter
        // does, and text2 shows its kind.
        suggestionsAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Object>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Object item = getItem(position);
                TextView detail = (TextView) view.findViewById(android.R.id.text2);
                // Strings from the recent-query cursor are the only items that are not Searchable.
                if (!(item instanceof Searchable)) {
                    detail.setText("Busca recente");
                } else if (((Searchable) item).getType() == Searchable.TYPE_SECTION) {
                    detail.setText("Seção");
                } else if (((Searchable) item).getType() == Searchable.TYPE_CATEGORY) {
                    detail.setText("Categoria");
                } else if (((Searchable) item).getType() == Searchable.TYPE_PRODUCT) {
                    detail.setText("Produto");
                } else {
                    // The TYPE_EMPTY placeholder, and any other unlisted type, gets no label.
                    detail.setText("");
                }
                return view;
            }
        };
        suggestionsList = (ListView) findViewById(R.id.suggestions_list);
        suggestionsList.setAdapter(suggestionsAdapter);
        suggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = suggestionsAdapter.getItem(position);
                if (!(item instanceof Searchable)) {
                    // setText runs the text watcher, which shows the suggestions and hides the
                    // grid, so submitQuery must come after it to switch back to the grid.
                    searchBox.setText((String) item);
                    submitQuery((String) item);
                } else if (((Searchable) item).getType() == Searchable.TYPE_PRODUCT) {
                    Intent intent = new Intent(SearchActivity.this, ProductActivity.class);
                    intent.putExtra("id", ((Searchable) item).getId());
                    startActivity(intent);
                } else if (((Searchable) item).getType() != Searchable.TYPE_EMPTY) {
                    // Sections and categories both open SubCategoryActivity by name, while the
                    // TYPE_EMPTY placeholder does nothing when tapped.
                    Intent intent = new Intent(SearchActivity.this, SubCategoryActivity.class);
                    intent.putExtra("subCategoryName", ((Searchable) item).getName());
                    startActivity(intent);
                }
            }
        });

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.product_grid_item_offset));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // loading is set by loadProducts, not here, so the first request from submitQuery
                // also holds this listener back until the first page arrives.
                int totalItemCount = gridLayoutManager.getItemCount();
                if (loading && (totalItemCount > previousTotal)) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
                // Example: 24 items, 10 attached views and the first visible at 13 gives 24 - 10 =
                // 14 <= 13 + 2, so page 1 is requested from item 24.
                if (!loading && ((totalItemCount - recyclerView.getChildCount())
                        <= (gridLayoutManager.findFirstVisibleItemPosition() + visibleThreshold))) {
                    loadProducts(offset * limit, limit);
                }
            }
        });

        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, whether typed or set by code, refreshes the suggestions and switches
                // back to the list view.
                showSuggestions(s.toString().trim());
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A blank or whitespace-only query is not submitted, and returning false leaves
                // the action to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().toString().trim().length() > 0) {
                    submitQuery(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        // With empty text only the saved queries are listed, because the early return in
        // showSuggestions skips the server call.
        showSuggestions("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebService.cancelGlobalSearch();
        WebService.cancelProductSearch();
    }

    private void showSuggestions(String text) {
        // Cancelling first keeps a reply meant for older text from being appended after the list
        // below has been cleared.
        WebService.cancelGlobalSearch();
        suggestionsList.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyResultMsg.setVisibility(View.GONE);

        // Cleared before both sources are added, so the list holds the saved queries first and the
        // server results after them.
        suggestionsAdapter.clear();
        // The provider's suggestion query lists the saved queries containing the text, newest first.
        Cursor cursor = getContentResolver().query(Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, null, new String[]{text}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each cursor row adds its SUGGEST_COLUMN_QUERY text as a plain String.
                suggestionsAdapter.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
            cursor.close();
        }

        // Empty text needs no server suggestions.
        if (text.isEmpty()) {
            return;
        }
        WebService.globalSearch(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray content = response.getJSONArray("content");
                    for (int i = 0; i < content.length(); i++) {
                        suggestionsAdapter.add(new SearchItem(content.getJSONObject(i)));
                    }
                    // An empty reply adds a single TYPE_EMPTY item with id 0 as a message row, and
                    // the click handler ignores it.
                    if (content.length() == 0) {
                        suggestionsAdapter.add(new SearchItem(Searchable.TYPE_EMPTY, 0, "Nenhuma sugestão encontrada"));
                    }
                } catch (JSONException e) {
                    // A malformed reply is logged; items added before the failing one stay in the
                    // list.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, text);
    }

    private void submitQuery(String query) {
        WebService.cancelGlobalSearch();
        WebService.cancelProductSearch();
        this.query = query;
        recentSuggestions.saveRecentQuery(query, null);

        suggestionsList.setVisibility(View.GONE);
        emptyResultMsg.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A null adapter tells the response handler in loadProducts to build a fresh
        // ProductCardViewAdapter instead of appending to the old results.
        recyclerView.setAdapter(null);
        // Both paging counters go back to zero, so the scroll listener starts counting from the
        // new query's first page.
        previousTotal = offset = 0;
        // Item offset 0. The field offset is 0 as well, which lets the response show the
        // empty-result message.
        loadProducts(0, limit);
    }

    /**
     * The offset parameter is an item offset; the offset field counts pages.
     */
    private void loadProducts(int offset, int limit) {
        // Set before the request so the scroll listener waits; the listener clears it once the
        // item count grows past previousTotal.
        loading = true;
        WebService.productSearch(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray productsArray = response.getJSONObject("content").getJSONArray("products");
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productsArray.length(); i++) {
                        products.add(new Product(productsArray.getJSONObject(i)));
                    }

                    // The first page after submitQuery creates the adapter, even when it has no
                    // products; later pages are appended.
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(new ProductCardViewAdapter(SearchActivity.this, products, R.layout.view_product_card, SearchActivity.this.getClass().getSimpleName()));
                    } else {
                        ((ProductCardViewAdapter) recyclerView.getAdapter()).addItems(products);
                    }

                    // Only the first page of a query can show the message, because the field
                    // offset counts pages.
                    if (SearchActivity.this.offset == 0 && products.isEmpty()) {
                        emptyResultMsg.setText("Nenhum produto encontrado para \"" + SearchActivity.this.query + "\" :(");
                        emptyResultMsg.setVisibility(View.VISIBLE);
                    }
                    // Counted for every parsed page, empty or not, so the next scroll request
                    // starts at offset * limit. Example: after two pages, items from 48 on.
                    SearchActivity.this.offset++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, query, offset, limit, new HashMap<String, Object>());
    }
}
