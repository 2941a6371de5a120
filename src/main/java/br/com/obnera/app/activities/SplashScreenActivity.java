package br.com.obnera.app.activities;

import android.content.Intent;
import android.os.Bundle;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Entry screen. A stored, authenticated client whose login is stale is logged in again with the
 * stored e-mail and password before the main screen opens; a refusal leaves a guest.
 */
public class SplashScreenActivity extends MensBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        final Client client = ObneraApplication.getClient();

        if (client != null && client.isAuthenticated() && client.requiresReAuthentication()) {
            WebService.login(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optInt("status", 0) == 1) {
                        JSONObject content = response.optJSONObject("content");
                        if (content != null) {
                            client.fillWithJsonData(content);
                        }
                        client.setLastSuccessfulLogin(Calendar.getInstance());
                        // Automatic login: checkout still asks the user to log in by hand.
                        client.setManualAuthentication(false);
                    } else {
                        // Same guest state as a logout (MyAccountFragment).
                        client.setIsAuthenticated(false);
                        client.setPassword(null);
                        client.setManualAuthentication(false);
                    }
                    ObneraApplication.setClient(client);
                    openMainActivity();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No answer is no refusal: the stored client is kept.
                    openMainActivity();
                }
            }, client.getEmail(), client.getPassword());
        } else {
            openMainActivity();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
