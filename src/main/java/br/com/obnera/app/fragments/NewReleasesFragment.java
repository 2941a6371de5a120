package br.com.obnera.app.fragments;

import br.com.obnera.app.network.WebService;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The new releases in the offers screen's grid, paged, with its filter screen
 * (OffersFilterActivity). Only the request differs from OffersFragment.
 */
public class NewReleasesFragment extends OffersFragment {

    public static NewReleasesFragment newInstance() {
        return new NewReleasesFragment();
    }

    @Override
    void requestProducts(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int offset, int limit, HashMap<String, Object> filters) {
        WebService.getNewReleases(listener, errorListener, offset, limit, filters);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        WebService.cancelGetNewReleases();
    }
}
