/*
 * Runs the first checkout step, where the user confirms the delivery address and, when it differs,
 * the billing address. The checkout info is held statically by the application class and is also
 * saved into the instance state, so a recreated fragment restores it before use.
 * loadAddressesCardData either opens the address form when there is no delivery address, or
 * requests the shipping tax again and shows the address summary on a valid answer. Form results
 * come back through onActivityResult, which stores the returned info and reloads. The next-step
 * button puts step 2 on top.
 */
package br.com.obnera.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.CheckoutAddressFormActivity;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutStep1Fragment extends Fragment
{
    /**
     * Checked in onActivityResult to pick out the address form's result from any other.
     */
    private static final int INTENT_REQUEST_CODE_ADDRESS_FORM = 1;
    private static final String STATE_KEY_CHECKOUT_INFO = "STATE_KEY_CHECKOUT_INFO";

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private CardView addressesCard;
    private LinearLayout addressesList;
    private Button editAddresses, nextStepButton;

    private Tracker mTracker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Restaurar estado, se houver
        if (savedInstanceState != null) {
            // The saved copy replaces the application-wide checkout info, which can be lost when
            // the process dies. A null entry keeps whatever the application already holds.
            CheckoutInfo checkoutInfo = (CheckoutInfo) savedInstanceState.getSerializable(STATE_KEY_CHECKOUT_INFO);

            if (checkoutInfo != null) {
                ObneraApplication.setCheckoutInfo(checkoutInfo);
            }
        }

        // Looks up stepText in the host activity, so the host layout must contain that view.
        initActivityStepTitle();

        View view = inflater.inflate(R.layout.fragment_checkout_step_1, container, false);
        initViews(view);
        // Starts either the form or the shipping request at once. Volley delivers the answer
        // later, on the main thread.
        loadAddressesCardData();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        // Fetched in onCreate, before onResume uses it.
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initActivityStepTitle()
    {
        String step = "Passo 1 de 3:";
        String fullText = step + " Endereço de entrega";

        TextView stepTextView = (TextView) getActivity().findViewById(R.id.stepText);
        // BufferType.SPANNABLE makes getText() return a Spannable, which the cast below relies on.
        stepTextView.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) stepTextView.getText();
        // The bold span covers only the step prefix. "Passo 1 de 3:" has 13 characters, so
        // characters 0 to 13 are bold and " Endereço de entrega" stays plain.
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, step.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void initViews(View view)
    {
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        // One dialog is built here and reused. The user cannot cancel it, so every callback path
        // that shows the card or the form dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Atualizando endereço");
        progressDialog.setMessage("Aguarde...");

        addressesCard = (CardView) view.findViewById(R.id.addresses_card);
        addressesList = (LinearLayout) view.findViewById(R.id.addresses_list);

        editAddresses = (Button) view.findViewById(R.id.edit_addresses);
        editAddresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddressFormActivity();
            }
        });

        nextStepButton = (Button) view.findViewById(R.id.button_next_step);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add rather than replace keeps this fragment underneath step 2. The back stack
                // entry lets Back remove step 2 and show this step again, using the pop
                // animations.
                CheckoutStep2Fragment checkoutStep2Fragment = new CheckoutStep2Fragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.pop_slide_enter, R.anim.pop_slide_exit);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(R.id.fragments_container, checkoutStep2Fragment);
                fragmentTransaction.commit();
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so the statically held checkout info survives recreation. onCreateView reads it
        // back under the same key.
        outState.putSerializable(STATE_KEY_CHECKOUT_INFO, ObneraApplication.getCheckoutInfo());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The inline progress bar is hidden for every result, including cancelled forms.
        progressBar.setVisibility(View.GONE);
        if(requestCode == INTENT_REQUEST_CODE_ADDRESS_FORM && resultCode == Activity.RESULT_OK){
            // On RESULT_OK the form must return a non-null Intent with the info under
            // "checkoutInfo". The form was started with the info under a different key,
            // INTENT_EXTRA_CHECKOUT_INFO.
            CheckoutInfo checkoutInfo = (CheckoutInfo) data.getSerializableExtra("checkoutInfo");

            if (checkoutInfo != null) {
                ObneraApplication.setCheckoutInfo(checkoutInfo);
            }

            // The blocking dialog covers the shipping recheck, and loadAddressesCardData's paths
            // dismiss it.
            progressDialog.show();
            loadAddressesCardData();
        } else {
            // When a form is cancelled and there is still no delivery address, nothing is left to
            // confirm, so the whole checkout activity closes. If an address is already set, the
            // current card stays.
            if( ObneraApplication.getCheckoutInfo().getDeliveryAddress() == null){
                getActivity().finish();
            }
        }

    }

    /**
     * With no delivery address it opens the form. Otherwise it asks the server again for the
     * shipping tax for the delivery postal code. Only status 1 together with a content object
     * shows the summary card. Any other status, a JSON error or a network error opens the form so
     * the user can correct the address.
     */
    private void loadAddressesCardData()
    {
        if (ObneraApplication.getCheckoutInfo().getDeliveryAddress() == null) {
            openAddressFormActivity();
            // Covers a form that returned RESULT_OK still without a delivery address: the dialog
            // shown in onActivityResult closes while the form reopens.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        else {
            // Tenta recalcular o frete para dar uma garantida se tá tudo certo ainda
            WebService.calculateShippingTax(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The answer can arrive after the user has left checkout; a fragment without
                    // its activity has no views or form to show.
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        // Only status 1 counts as valid; any other status reopens the form, as
                        // does a response missing "status" or "content".
                        int status = response.getInt("status");
                        JSONObject content = response.getJSONObject("content");
                        if (status == 1 && content != null) {
                            loadAddressesCard();
                        }
                        else {
                            openAddressFormActivity();
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        openAddressFormActivity();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same guard as the success path, for an error that arrives after the user has
                    // left.
                    if (getActivity() == null) {
                        return;
                    }
                    openAddressFormActivity();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, ObneraApplication.getCheckoutInfo().getDeliveryAddress().getPostalCode());
        }
    }

    private void openAddressFormActivity()
    {
        // The form receives the current checkout info and answers through onActivityResult with
        // INTENT_REQUEST_CODE_ADDRESS_FORM.
        Intent intent = new Intent(getActivity(), CheckoutAddressFormActivity.class);
        intent.putExtra("INTENT_EXTRA_CHECKOUT_INFO", ObneraApplication.getCheckoutInfo());
        startActivityForResult(intent, INTENT_REQUEST_CODE_ADDRESS_FORM);
    }

    /**
     * Runs once shipping is confirmed. It hides the progress bar, shows the card and enables the
     * next-step button, then rebuilds the address list.
     */
    private void loadAddressesCard()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckoutInfo checkoutInfo = ObneraApplication.getCheckoutInfo();

        progressBar.setVisibility(View.GONE);
        addressesCard.setVisibility(View.VISIBLE);
        nextStepButton.setVisibility(View.VISIBLE);
        nextStepButton.setEnabled(true);

        // Cleared first because this runs again after each form result; without it the address
        // cards would pile up.
        addressesList.removeAllViews();

        if (checkoutInfo.getDeliveryAddress() != null) {
            String title = "Endereço de entrega";
            // A null billing address counts as equal to the delivery address. This condition is
            // the exact opposite of the one guarding the billing card below, so either the title
            // names both addresses or a second card appears, and never both.
            if (checkoutInfo.isBillingAddressEqualsDelivery() || checkoutInfo.getBillingAddress() == null) {
                title += " e de cobrança";
            }
            // The card is passed as parent only for layout params. With attachToRoot false, the
            // addView call below is what attaches the view to the list.
            LinearLayout containerView = (LinearLayout) inflater.inflate(R.layout.view_checkout_address_summary, addressesCard, false);
            TextView titleTextView = (TextView) containerView.findViewById(R.id.title);
            titleTextView.setText(title);

            TextView addressTextView = (TextView) containerView.findViewById(R.id.address);
            addressTextView.setText(checkoutInfo.getDeliveryAddress().getAddress());

            TextView numberTextView = (TextView) containerView.findViewById(R.id.number);
            numberTextView.setText("Número: " + checkoutInfo.getDeliveryAddress().getNumber());

            TextView extraTextView = (TextView) containerView.findViewById(R.id.extra);
            extraTextView.setText("Complemento: " + checkoutInfo.getDeliveryAddress().getExtra());

            TextView neighborhoodCityStateTextView = (TextView) containerView.findViewById(R.id.neighborhood_city_state);
            // A neighborhood Centro, city Recife and state PE give "Centro - Recife, PE".
            neighborhoodCityStateTextView.setText(
                checkoutInfo.getDeliveryAddress().getNeighborhood() + " - " +
                        checkoutInfo.getDeliveryAddress().getCity() + ", " +
                        checkoutInfo.getDeliveryAddress().getState());

            TextView postalCodeTextView = (TextView) containerView.findViewById(R.id.postal_code);
            postalCodeTextView.setText("CEP: " + checkoutInfo.getDeliveryAddress().getPostalCode());

            addressesList.addView(containerView);

            if (!checkoutInfo.isBillingAddressEqualsDelivery() && checkoutInfo.getBillingAddress() != null) {
                containerView = (LinearLayout) inflater.inflate(R.layout.view_checkout_address_summary, addressesCard, false);

                titleTextView = (TextView) containerView.findViewById(R.id.title);
                titleTextView.setText("Endereço de cobrança");

                addressTextView = (TextView) containerView.findViewById(R.id.address);
                addressTextView.setText(checkoutInfo.getBillingAddress().getAddress());

                numberTextView = (TextView) containerView.findViewById(R.id.number);
                numberTextView.setText("Número: " + checkoutInfo.getBillingAddress().getNumber());

                extraTextView = (TextView) containerView.findViewById(R.id.extra);
                extraTextView.setText("Complemento: " + checkoutInfo.getBillingAddress().getExtra());

                neighborhoodCityStateTextView = (TextView) containerView.findViewById(R.id.neighborhood_city_state);
                neighborhoodCityStateTextView.setText(
                    checkoutInfo.getBillingAddress().getNeighborhood() + " - " +
                            checkoutInfo.getBillingAddress().getCity() + ", " +
                            checkoutInfo.getBillingAddress().getState());

                postalCodeTextView = (TextView) containerView.findViewById(R.id.postal_code);
                postalCodeTextView.setText("CEP: " + checkoutInfo.getBillingAddress().getPostalCode());

                addressesList.addView(containerView);
            }
        }
    }
}
