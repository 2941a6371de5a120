/*
 * Shows the account menu inside a host activity that must implement MainFragmentListener. It links
 * to profile editing, stored cards and orders, and offers logout. The listener is taken in
 * onAttach, fetched again in onResume if missing, and cleared in onDetach. onResume uses it to set
 * up the toolbar and header and to remove the floating button's click action. Logout asks the
 * server to end the session and clears authentication locally whether that call succeeds or fails.
 */
package br.com.obnera.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.EditProfileActivity;
import br.com.obnera.app.activities.MyCardsActivity;
import br.com.obnera.app.activities.MyOrdersActivity;
import br.com.obnera.app.interfaces.MainFragmentListener;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

public class MyAccountFragment extends Fragment
{
    private TextView editProfileTextView, storedCardsTextView, ordersTextView, logoutTextView;
    /**
     * Set to null on detach, so logout callbacks that arrive later check it before navigating.
     */
    private MainFragmentListener activityListener;

    private Tracker mTracker;

    public static MyAccountFragment newInstance()
    {
        return new MyAccountFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fetched again from the activity when null; the cast expects the same interface that
        // onAttach checks.
        if (activityListener == null) {
            activityListener = (MainFragmentListener) getActivity();
        }

        activityListener.setupToolbar(this);
        activityListener.setupToolbarExpandableHeaderContainer(this);
        // Passing null removes any click action a previous screen left on the shared floating
        // button.
        activityListener.setFabOnClickListener(null);

        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Fails early with a readable message when the host does not implement the interface, instead
     * of failing later in onResume.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            activityListener = (MainFragmentListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainFragmentListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the reference so the fragment holds no detached activity and late logout callbacks
        // skip navigation.
        activityListener = null;
    }

    private void initViews(View view)
    {
        editProfileTextView = (TextView) view.findViewById(R.id.edit_profile);
        editProfileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                startActivity(intent);
            }
        });

        storedCardsTextView = (TextView) view.findViewById(R.id.stored_cards);
        storedCardsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyCardsActivity.class);
                startActivity(intent);
            }
        });

        ordersTextView = (TextView) view.findViewById(R.id.orders);
        ordersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyOrdersActivity.class);
                startActivity(intent);
            }
        });

        logoutTextView = (TextView) view.findViewById(R.id.logout);
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both callbacks do the same local sign-out, so a network failure still logs the
                // user out on this device. Only the trip home depends on the fragment still being
                // attached.
                WebService.logout(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Client client = ObneraApplication.getClient();
                        // Clears the authenticated flag, the stored password and the
                        // manual-authentication flag, then passes the client back through
                        // setClient.
                        client.setIsAuthenticated(false);
                        client.setPassword(null);
                        client.setManualAuthentication(false);
                        ObneraApplication.setClient(client);
                        if (activityListener != null) {
                            activityListener.backToHome();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same reset as the success path, so the local state does not depend on
                        // the server's answer.
                        Client client = ObneraApplication.getClient();
                        client.setIsAuthenticated(false);
                        client.setPassword(null);
                        client.setManualAuthentication(false);
                        ObneraApplication.setClient(client);
                        if (activityListener != null) {
                            activityListener.backToHome();
                        }
                    }
                });
            }
        });
    }
}
