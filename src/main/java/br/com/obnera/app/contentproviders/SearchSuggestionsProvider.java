/*
 * Content provider that records recent search queries and serves them back as suggestions under
 * this authority, storing queries only.
 */
package br.com.obnera.app.contentproviders;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "br.com.obnera.app.contentproviders.SearchSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
