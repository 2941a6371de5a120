package br.com.obnera.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonObjectRequest whose headers can be added after it is built: getHeaders returns the same
 * mutable map every time, and that map is what is sent.
 */
public class JsonObjectRequestWithHeaders extends JsonObjectRequest {

    private final Map<String, String> headers = new HashMap<>();

    public JsonObjectRequestWithHeaders(int method, String url, JSONObject jsonRequest,
                                        Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }
}
