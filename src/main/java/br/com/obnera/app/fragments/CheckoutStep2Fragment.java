/*
 * Runs the second checkout step, where the shopper chooses how to pay: a saved card, a new card or
 * a boleto, and may spend club credits first. onCreateView reads the shared CheckoutInfo from the
 * application and wires every input so that each edit writes straight into that object. It then
 * asks the server for the client's payment info, and that reply builds the club section and the
 * card tabs and starts a second request for the totals, which fills the installments spinner and
 * enables the pay buttons. The card and boleto accordions toggle each other and set
 * isPayWithCreditCard, a month/year dialog fills the expiry field, and the pay buttons push the
 * third step on top of this one.
 */
package br.com.obnera.app.fragments;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.CheckoutActivity;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.CreditCard;
import br.com.obnera.app.models.ShoppingCart;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.CardType;
import br.com.obnera.app.utils.Mask;
import br.com.obnera.app.utils.MeasureUtils;
import br.com.obnera.app.utils.ViewAnimationUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the date picker's listener, so a chosen month arrives in onDateSet and a cancelled
 * picker in onDismiss; both move focus from the expiry field to the CVV field.
 */
public class CheckoutStep2Fragment extends Fragment implements CheckoutActivity.OnDismissDatePickerDialog {
    private static final String TAG = "CheckoutStep2Fragment";
    /**
     * Bundle key under which the shared checkout info is saved and read back when the fragment is
     * recreated.
     */
    private static final String STATE_KEY_CHECKOUT_INFO = "STATE_KEY_CHECKOUT_INFO";

    /**
     * Analytics tracker taken from the application in onCreate; onResume and trackGACheckoutStep
     * both use it, so neither may run before onCreate.
     */
    private Tracker mTracker;

    private TextView clubeBalanceText;
    private RadioGroup useClubeGroup;
    private Spinner installmentsSpinner;
    private RadioGroup cardsRadioGroup;
    private ImageView newCardType;
    private EditText newCardNumber;
    private EditText newCardName;
    private EditText newCardExpires;
    private EditText newCardCvv;
    private CheckBox newCardSave;
    private Button payWithCreditCardButton;
    private Button payWithBoletoButton;
    private EditText storedCardCvv;
    private ScrollView scrollView;
    private LinearLayout cardAccordion;
    private LinearLayout boletoAccordion;
    private TabHost tabHost;
    /**
     * Formats amounts as Brazilian reais with a comma for decimals; used for the credit balance
     * and the installment labels.
     */
    private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    private ProgressBar progressBar;
    private LinearLayout content;
    /**
     * Empty layout that receives focus once loading is done, so that focus sits on no input field;
     * focusing the expiry field would open the date picker.
     */
    private LinearLayout linearLayoutFocus;
    private LinearLayout clubeDaMensContainer;

    /**
     * Parsed reply of the payment-info request, null until that reply arrives; setupClubeDaMens
     * and setupTabs read it without a null check, so they are called only from that response.
     */
    private ClientPaymentInfo clientPaymentInfo;
    /**
     * Checkout model shared by the whole flow; every listener here writes into it, and
     * syncShoppingCartValues sends it to the server to price the order.
     */
    private CheckoutInfo checkoutInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the saved copy goes back into the application before it is read below,
        // so the shopper's earlier choices are used even if the application's copy was lost.
        if (savedInstanceState != null) {
            CheckoutInfo checkoutInfo = (CheckoutInfo) savedInstanceState.getSerializable(STATE_KEY_CHECKOUT_INFO);
            if(checkoutInfo != null){
                ObneraApplication.setCheckoutInfo(checkoutInfo);
            }
        }

        // Every listener set up in initViews writes into this one reference, so it must be
        // assigned before initViews runs.
        checkoutInfo = ObneraApplication.getCheckoutInfo();

        initActivityStepTitle();

        View view = inflater.inflate(R.layout.fragment_checkout_step_2, container, false);
        // initViews needs checkoutInfo to be set, because its listeners and its last step write
        // into it; loadRemoteData then fills the views that initViews looked up.
        initViews(view);
        loadRemoteData();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default tracker comes from the application object, so every screen that asks for it
        // there reports through the same place.
        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the application's current checkout info, which onCreateView puts back on
        // recreation.
        outState.putSerializable(STATE_KEY_CHECKOUT_INFO, ObneraApplication.getCheckoutInfo());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is set before the hit is sent, so the view is counted under this class's
        // simple name.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destruction, for example when back pops this step, the activity's title returns to
        // step one's wording; a rotation destroys and recreates the fragment, and onCreateView
        // then sets step two's title again.
        String step = "Passo 1 de 3:";
        String fullText = step + " Endereço de entrega";
        TextView stepTextView = (TextView) getActivity().findViewById(R.id.stepText);
        // BufferType.SPANNABLE makes getText return a Spannable, which the cast below relies on;
        // the bold span covers only the step prefix.
        stepTextView.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) stepTextView.getText();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, step.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void initActivityStepTitle() {
        String step = "Passo 2 de 3:";
        String fullText = step + " Forma de pagamento";
        TextView stepTextView = (TextView) getActivity().findViewById(R.id.stepText);
        // Uses the same technique as onDestroy: "Passo 2 de 3:" is 13 characters long, so
        // characters 0 to 12 are bold and the description after them stays plain.
        stepTextView.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) stepTextView.getText();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, step.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void initViews(View view) {
        linearLayoutFocus = (LinearLayout) view.findViewById(R.id.linearLayout_focus);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        content = (LinearLayout) view.findViewById(R.id.content);

        cardAccordion = (LinearLayout) view.findViewById(R.id.card_accordion);
        boletoAccordion = (LinearLayout) view.findViewById(R.id.boleto_accordion);

        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // setup must come before any addTab call, because the TabHost is used here outside a
        // TabActivity; the tabs themselves are added later by setupTabs.
        tabHost.setup();
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        clubeBalanceText = (TextView) view.findViewById(R.id.clube_da_mens_balance_text);
        useClubeGroup = (RadioGroup) view.findViewById(R.id.use_clube_group);
        useClubeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clube_yes turns credits on; any other id, including clube_no, turns them off.
                checkoutInfo.setUseClubeDaMensCredits(checkedId == R.id.clube_yes);
                if(checkedId == R.id.clube_no) {
                    boletoAccordion.setEnabled(true);
                    boletoAccordion.setVisibility(View.VISIBLE);
                } else {
                    // Boleto is hidden while credits are used, so if the boleto accordion was the
                    // chosen one, the card accordion's title is clicked to switch to card payment
                    // through the usual toggle in setupAccordionAnimation.
                    if(!checkoutInfo.isPayWithCreditCard()) {
                        cardAccordion.findViewWithTag("accordionTitle").performClick();
                    }
                    boletoAccordion.setEnabled(false);
                    boletoAccordion.setVisibility(View.GONE);
                }

                // Content stays hidden until the response or error handler in
                // syncShoppingCartValues shows it again, because using credits changes the total.
                progressBar.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                syncShoppingCartValues();
            }
        });

        installmentsSpinner = (Spinner) view.findViewById(R.id.installments_spinner);
        clubeDaMensContainer = (LinearLayout) view.findViewById(R.id.clube_da_mens_container);
        cardsRadioGroup = (RadioGroup) view.findViewById(R.id.stored_cards_group);

        storedCardCvv = (EditText) view.findViewById(R.id.stored_card_cvv);
        // The stored-card CVV goes into its own CheckoutInfo field, kept separate from the new
        // card's CVV, so the two tabs never overwrite each other.
        storedCardCvv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkoutInfo.setCreditCardCvv(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        newCardType = (ImageView) view.findViewById(R.id.new_card_type);
        newCardNumber = (EditText) view.findViewById(R.id.new_card_number);
        // The mask lays the digits out in groups of four separated by spaces, so the number stored
        // below can contain spaces; they are stripped before the brand is detected.
        newCardNumber.addTextChangedListener(Mask.insertV2("#### #### #### ####",newCardNumber));
        newCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkoutInfo.setNewCreditCardNumber(s.toString());

                // Any detected type not listed below, including one that detect cannot place,
                // keeps the generic card icon.
                CardType cardType = CardType.detect(s.toString().replaceAll(" ", ""));
                int iconRes = R.drawable.ic_credit_card_24dp;
                if (cardType == CardType.AMERICAN_EXPRESS) {
                    iconRes = R.drawable.ic_amex;
                } else if (cardType == CardType.DINERS_CLUB) {
                    iconRes = R.drawable.ic_diners;
                } else if (cardType == CardType.MASTERCARD) {
                    iconRes = R.drawable.ic_mastercard;
                } else if (cardType == CardType.VISA) {
                    iconRes = R.drawable.ic_visa;
                } else if (cardType == CardType.ELO) {
                    iconRes = R.drawable.ic_elo;
                } else if (cardType == CardType.JCB) {
                    iconRes = R.drawable.ic_jcb;
                } else if (cardType == CardType.UNIONPAY) {
                    iconRes = R.drawable.ic_union;
                }
                newCardType.setImageResource(iconRes);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        newCardName = (EditText) view.findViewById(R.id.new_card_name);
        newCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkoutInfo.setNewCreditCardName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // One picker instance is created per view creation and is shown and dismissed by the
        // expiry field's focus changes; passing this fragment makes it both the picker's listener
        // and its target.
        final CheckoutStep2Fragment.DatePickerFragment datePickerFragment =
                CheckoutStep2Fragment.DatePickerFragment.newInstance(this);
        newCardExpires = (EditText) view.findViewById(R.id.new_card_expires);
        // The expiry field is filled by the picker rather than by typing: gaining focus opens it,
        // and onDateSet or onDismiss clear that focus so the next tap can open it again.
        newCardExpires.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    datePickerFragment.show(getFragmentManager(), "datePicker");
                } else {
                    // Focus also goes when the view is taken down after the state was saved
                    // (rotation); the dialog is then restored with the state.
                    datePickerFragment.dismissAllowingStateLoss();
                }
            }
        });

        newCardExpires.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkoutInfo.setNewCreditCardExpires(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        newCardCvv = (EditText) view.findViewById(R.id.new_card_cvv);
        newCardCvv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkoutInfo.setNewCreditCardCvv(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        newCardSave = (CheckBox) view.findViewById(R.id.new_card_save);
        // Stores the checkbox state in CheckoutInfo each time it changes.
        newCardSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkoutInfo.setNewCreditCardSave(isChecked);
            }
        });
        payWithCreditCardButton = (Button) view.findViewById(R.id.pay_with_credit_card_button);
        payWithCreditCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab tags are "stored_card" and "new_card"; the stored tab exists only when the
                // client has saved cards, so without saved cards this is false.
                checkoutInfo.setUseStoredCreditCard(tabHost.getCurrentTabTag().compareToIgnoreCase("stored_card") == 0);

                // When the boleto accordion is the chosen one, this button does nothing; only card
                // payment is validated and continued here.
                if(checkoutInfo.isPayWithCreditCard()) {
                    if(checkoutInfo.isUseStoredCreditCard()) {
                        // A stored card needs a recorded identifier and a non-blank CVV. Each
                        // failing check marks its field or shows a message and returns, so only
                        // the first problem is reported.
                        if(checkoutInfo.getCreditCardAdyenIdentifier().isEmpty()) {
                            Toast.makeText(getActivity(), "Cartão inválido", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if(checkoutInfo.getCreditCardCvv().trim().isEmpty()) {
                            storedCardCvv.setError("Código inválido");
                            return;
                        }
                    } else {
                        // New cards are checked only for blank fields, in field order; the
                        // number's format, the date and the CVV length aren't checked here.
                        if(checkoutInfo.getNewCreditCardNumber().trim().isEmpty()) {
                            newCardNumber.setError("Número inválido");
                            return;
                        }
                        if(checkoutInfo.getNewCreditCardName().trim().isEmpty()) {
                            newCardName.setError("Nome inválido");
                            return;
                        }
                        if(checkoutInfo.getNewCreditCardExpires().trim().isEmpty()) {
                            newCardExpires.setError("Data inválida");
                            return;
                        }
                        if(checkoutInfo.getNewCreditCardCvv().trim().isEmpty()) {
                            newCardCvv.setError("Código inválido");
                            return;
                        }
                    }

                    // Using add rather than replace keeps this fragment alive under step three;
                    // with addToBackStack, back pops step three and shows this step as it was
                    // left.
                    CheckoutStep3Fragment checkoutStep3Fragment = new CheckoutStep3Fragment();
                    final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.pop_slide_enter, R.anim.pop_slide_exit);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.add(R.id.fragments_container, checkoutStep3Fragment);
                    fragmentTransaction.commit();

                    // Navigation is already committed, so an exception while building the
                    // analytics hit is printed and does not stop the step from advancing.
                    try {
                        trackGACheckoutStep();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        payWithBoletoButton = (Button) view.findViewById(R.id.pay_with_boleto_button);
        payWithBoletoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Boleto continues without any checks, using the same transition and back-stack
                // entry as the card button.
                CheckoutStep3Fragment checkoutStep3Fragment = new CheckoutStep3Fragment();
                final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.pop_slide_enter, R.anim.pop_slide_exit);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.add(R.id.fragments_container, checkoutStep3Fragment);
                fragmentTransaction.commit();
            }
        });

        setupAccordionAnimation(cardAccordion);
        setupAccordionAnimation(boletoAccordion);
        // The step opens with the card accordion open, whatever the last order was paid with.
        checkoutInfo.setPayWithCreditCard(true);
    }

    /**
     * Fetches the client's payment info; the progress bar stays shown and the content hidden until
     * a reply comes.
     */
    private void loadRemoteData() {
        WebService.getClientCheckoutPaymentInfo(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply can arrive after the fragment has left its activity; without this
                // check the getActivity calls in setupTabs would receive null.
                if(getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                try {
                    // This local content shadows the content layout field only inside the try
                    // block; the field was already made visible above.
                    JSONObject content = response.getJSONObject("content");
                    clientPaymentInfo = new CheckoutStep2Fragment.ClientPaymentInfo(content);

                    // The order matters. The club setup can fire the radio group's listener, which
                    // hides the content and starts a sync, and setupTabs records the first saved
                    // card before the explicit sync below sends checkoutInfo.
                    setupClubeDaMens();
                    setupTabs();
                    syncShoppingCartValues();

                    // Moves focus onto the empty focus layout, away from the input fields.
                    linearLayoutFocus.requestFocus();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() == null) {
                    return;
                }
                // Without the payment info no tab can be built; the user is told and can go back.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Não foi possível conectar. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void syncShoppingCartValues() {
        // Prices the order from checkoutInfo, so it runs again whenever the credit choice changes;
        // each reply rebuilds the installment list from the returned total.
        WebService.getCheckoutValues(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The same detachment check as in loadRemoteData, needed because
                        // getActivity supplies the context for the adapter below.
                        if(getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject content = response.getJSONObject("content");
                            double total = content.getDouble("total");
                            int installmentNum = content.getInt("installmentNum");
                            int chosenInstallmentNum = content.optInt("chosenInstallmentNum", installmentNum);

                            ArrayList<String> installments = new ArrayList<>();
                            // Adds one label for each count from 1 to installmentNum, each showing
                            // the total divided by that count. A total of 300 with installmentNum
                            // 3 gives 1X at R$ 300,00, 2X at R$ 150,00 and 3X at R$ 100,00, while
                            // an installmentNum of 0 leaves the spinner empty.
                            for (int i = 1; i <= installmentNum; i++) {
                                installments.add(i+"X sem juros de " + currencyFormat.format(total/i));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    android.R.layout.simple_dropdown_item_1line,
                                    installments
                            );
                            // A new adapter starts the selection back at the first entry, so a
                            // count picked before a re-sync is not carried over.
                            installmentsSpinner.setAdapter(adapter);
                            installmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Position is zero-based, so the first entry means one
                                    // installment.
                                    checkoutInfo.setInstallmentsNum(position+1);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // The pay buttons are enabled only here, after a reply that parsed; a
                            // failed request or a parse error leaves them as they were.
                            payWithCreditCardButton.setEnabled(true);
                            payWithBoletoButton.setEnabled(true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progressBar.setVisibility(View.GONE);
                        // Past the try block the local JSON content is out of scope, so this is
                        // the layout field again; it is shown even when parsing failed.
                        content.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The content shows again as it was, so the choice can be made again.
                        progressBar.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                    }
                },
                checkoutInfo
        );
    }

    /**
     * Sends a checkout-step hit with the chosen payment method as its option; it returns without
     * sending when the cart is missing or empty.
     */
    private void trackGACheckoutStep() {
        ShoppingCart shoppingCart = ObneraApplication.getShoppingCart();
        if (shoppingCart == null || shoppingCart.getItems() == null || shoppingCart.getItems().isEmpty()) {
            return;
        }
        // Boleto is the default and stays whenever card payment is off.
        String paymentMethod = "boleto";
        if (checkoutInfo.isPayWithCreditCard()) {
            // The brand is read from the new-card number with its spaces removed; a result outside
            // the listed brands is reported as "Unknown Card".
            CardType cardType = CardType.detect(checkoutInfo.getNewCreditCardNumber().replaceAll(" ", ""));
            if (cardType == CardType.AMERICAN_EXPRESS) {
                paymentMethod = "amex";
            } else if (cardType == CardType.ELO) {
                paymentMethod = "elo";
            } else if (cardType == CardType.MASTERCARD) {
                paymentMethod = "mastercard";
            } else if (cardType == CardType.UNIONPAY) {
                paymentMethod = "unionpay";
            } else if (cardType == CardType.DINERS_CLUB) {
                paymentMethod = "dinersclub";
            } else if (cardType == CardType.VISA) {
                paymentMethod = "visa";
            } else if (cardType == CardType.JCB) {
                paymentMethod = "jcb";
            } else {
                paymentMethod = "Unknown Card";
            }
        }
        ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT).setCheckoutStep(1).setCheckoutOptions(paymentMethod);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setProductAction(productAction);
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(builder.build());
    }

    /**
     * Applies the server's club data. Subscribers see their balance, start with credits on and
     * lose the boleto option; everyone else gets no club section, credits off and boleto visible.
     */
    private void setupClubeDaMens() {
        if(clientPaymentInfo.isClubeDaMensSubscriber()){
            clubeBalanceText.setText("Você tem " + currencyFormat.format(clientPaymentInfo.getClubeDaMensBalance()) + " do Clube da Men's");
            // check fires useClubeGroup's listener when the choice changes, which sets the credit
            // flag, toggles the boleto accordion and starts a sync; the lines after it set the
            // same values directly.
            useClubeGroup.check(R.id.clube_yes);
            checkoutInfo.setUseClubeDaMensCredits(true);
            checkoutInfo.setIsClubeDaMensSubscriber(true);
            clubeDaMensContainer.setVisibility(View.VISIBLE);
            boletoAccordion.setEnabled(false);
            boletoAccordion.setVisibility(View.GONE);
        } else {
            useClubeGroup.check(R.id.clube_no);
            checkoutInfo.setIsClubeDaMensSubscriber(false);
            checkoutInfo.setUseClubeDaMensCredits(false);
            clubeDaMensContainer.setVisibility(View.GONE);
            boletoAccordion.setEnabled(true);
            boletoAccordion.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the payment tabs: a "stored_card" tab with one row per saved card when there are any,
     * then a "new_card" tab in every case. The first tab added becomes the current one, so clients
     * with saved cards start on it.
     */
    private void setupTabs() {
        if(clientPaymentInfo.getCreditCards().size() > 0) {
            TabHost.TabSpec tab = tabHost.newTabSpec("stored_card");
            tab.setIndicator("Cartão salvo");
            tab.setContent(R.id.tabcontent_stored_cards);
            tabHost.addTab(tab);

            // Counts the rows so that only the first card starts checked.
            int i = 0;
            for (CreditCard cc: clientPaymentInfo.getCreditCards()) {
                // Each radio button is wrapped in a horizontal row with its brand icon. RadioGroup
                // only links RadioButtons that are its direct children, so the listener below
                // keeps the buttons exclusive by hand.
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(layoutParams);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(0, MeasureUtils.dpToPx(getActivity(), 8), 0, MeasureUtils.dpToPx(getActivity(), 8));

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                RadioButton radioButton = new RadioButton(getActivity());
                // The first button is checked before its listener is attached, so no callback
                // fires; that card is recorded further below instead.
                radioButton.setChecked(i++ == 0);
                radioButton.setLayoutParams(lp);
                radioButton.setTextColor(getResources().getColor(R.color.textColorPrimary));
                radioButton.setText("**** **** **** "+ cc.getLastDigits());
                // The tag carries the card's identifier, used both to find the button again and to
                // tell CheckoutInfo which card pays.
                radioButton.setTag(cc.getAdyenIdentifier());
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The group's tag holds the identifier of the card checked last. It is
                        // cleared before that button is unchecked, so the callback this causes
                        // finds no tag and unchecks nothing further.
                        Object tag = cardsRadioGroup.getTag();
                        cardsRadioGroup.setTag(null);

                        RadioButton v = (RadioButton) cardsRadioGroup.findViewWithTag(tag);
                        if(v != null) {
                            v.setChecked(false);
                        }
                        // These lines run after the callback of the unchecked button, which writes
                        // that button's own identifier, so they leave the newly clicked card
                        // recorded both in CheckoutInfo and as the group's tag.
                        checkoutInfo.setCreditCardAdyenIdentifier((String) buttonView.getTag());

                        cardsRadioGroup.setTag(buttonView.getTag());
                    }
                });
                linearLayout.addView(radioButton);

                int margin8dp = MeasureUtils.dpToPx(getActivity(), 8);
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                imageLayoutParams.setMargins(margin8dp, margin8dp, margin8dp, margin8dp);

                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(imageLayoutParams);
                int imageRes = R.drawable.ic_credit_card_24dp;
                // Flag names from the server are compared ignoring case, so "VISA" and "visa" both
                // show the Visa icon; unknown flags keep the generic card icon.
                if(cc.getFlag().compareToIgnoreCase("visa") == 0){
                    imageRes = R.drawable.ic_visa;
                } else if (cc.getFlag().compareToIgnoreCase("mastercard") == 0) {
                    imageRes = R.drawable.ic_mastercard;
                } else if (cc.getFlag().compareToIgnoreCase("amex") == 0) {
                    imageRes = R.drawable.ic_amex;
                } else if (cc.getFlag().compareToIgnoreCase("elo") == 0) {
                    imageRes = R.drawable.ic_elo;
                } else if (cc.getFlag().compareToIgnoreCase("dinersclub") == 0) {
                    imageRes = R.drawable.ic_diners;
                } else if (cc.getFlag().compareToIgnoreCase("jcb") == 0) {
                    imageRes = R.drawable.ic_jcb;
                } else if (cc.getFlag().compareToIgnoreCase("unionpay") == 0) {
                    imageRes = R.drawable.ic_union;
                }
                imageView.setImageResource(imageRes);
                linearLayout.addView(imageView);

                // The row, not the button, is the group's child.
                cardsRadioGroup.addView(linearLayout);

                // Records the first card, since its initial check fired no callback.
                if(radioButton.isChecked()) {
                    checkoutInfo.setCreditCardAdyenIdentifier((String) radioButton.getTag());
                    cardsRadioGroup.setTag(radioButton.getTag());
                }
                // Sets the same value once per card; the pay button later recomputes it from the
                // current tab.
                checkoutInfo.setUseStoredCreditCard(true);
            }
        } else {
            checkoutInfo.setUseStoredCreditCard(false);
        }

        // The new-card tab is always added, and it is the only tab for clients without saved
        // cards.
        TabHost.TabSpec tab = tabHost.newTabSpec("new_card");
        tab.setIndicator("Novo cartão");
        tab.setContent(R.id.tabcontent_new_card);
        tabHost.addTab(tab);
    }

    /**
     * Makes the accordion's title toggle it while keeping the two accordions exclusive: opening
     * one collapses the other and closing one opens the other, each time only if the other's
     * expandable content is enabled. Child views are found by the tags accordionTitle,
     * accordionExpandableContent and expandIcon, which the layout must provide.
     */
    private void setupAccordionAnimation(final LinearLayout accordion) {
        View accordionTitle = accordion.findViewWithTag("accordionTitle");
        accordionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View accordionExpandableContent = accordion.findViewWithTag("accordionExpandableContent");
                View expandIcon = accordion.findViewWithTag("expandIcon");

                View theOtherAccordion;
                // Boleto sets one installment. The card side uses the spinner's position plus one,
                // which gives 0 while the spinner has no items, because its position is then -1.
                if(accordion == boletoAccordion) {
                    checkoutInfo.setInstallmentsNum(1);
                    theOtherAccordion = cardAccordion;
                } else {
                    checkoutInfo.setInstallmentsNum(installmentsSpinner.getSelectedItemPosition()+1);
                    theOtherAccordion = boletoAccordion;
                }

                View theOtherAccordionExpandableContent = theOtherAccordion.findViewWithTag("accordionExpandableContent");
                View theOtherExpandIcon = theOtherAccordion.findViewWithTag("expandIcon");

                // Collapsed content means this click opens it, so this accordion's method becomes
                // the payment method; otherwise it closes and the other method takes over.
                if(accordionExpandableContent.getVisibility() == View.GONE) {
                    if(accordion == cardAccordion) {
                        checkoutInfo.setPayWithCreditCard(true);
                    } else {
                        checkoutInfo.setPayWithCreditCard(false);
                    }
                    ViewAnimationUtils.expand(accordionExpandableContent);
                    // The icon turns from 0 to 180 degrees on opening and back to 0 on closing,
                    // following the content's state.
                    ObjectAnimator.ofFloat(expandIcon, "rotation", 0, 180).start();
                    // The other side is animated only when its content is enabled.
                    if(theOtherAccordionExpandableContent.isEnabled()) {
                        ViewAnimationUtils.collapse(theOtherAccordionExpandableContent);
                        ObjectAnimator.ofFloat(theOtherExpandIcon, "rotation", 180, 0).start();
                    }
                } else {
                    if(accordion == cardAccordion) {
                        checkoutInfo.setPayWithCreditCard(false);
                    } else {
                        checkoutInfo.setPayWithCreditCard(true);
                    }
                    ViewAnimationUtils.collapse(accordionExpandableContent);
                    ObjectAnimator.ofFloat(expandIcon, "rotation", 180, 0).start();
                    if(theOtherAccordionExpandableContent.isEnabled()) {
                        ViewAnimationUtils.expand(theOtherAccordionExpandableContent);
                        ObjectAnimator.ofFloat(theOtherExpandIcon, "rotation", 0, 180).start();
                    }
                }
            }
        });
    }

    /**
     * Receives a zero-based month and writes the expiry as month/year without padding, so
     * monthOfYear 2 gives "3/" followed by the four-digit year; the day is ignored.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        int month = monthOfYear + 1;
        newCardExpires.setText(month+"/"+year);

        // Clearing focus fires the field's focus listener, which dismisses the picker and lets the
        // next tap open it again; focus then moves on to the CVV.
        newCardExpires.clearFocus();
        newCardCvv.requestFocus();
    }

    /**
     * Called through the picker's negative button; it moves focus on the same way a picked date
     * does, leaving the field's text as it was.
     */
    @Override
    public void onDismiss() {
        newCardExpires.clearFocus();
        newCardCvv.requestFocus();
    }

    /**
     * Month/year picker dialog whose listener receives the picked date and, through the negative
     * button, onDismiss.
     */
    public static class DatePickerFragment extends DialogFragment {
        private CheckoutActivity.OnDismissDatePickerDialog listener;

        /**
         * Use this factory rather than the constructor, because it sets the listener and also
         * makes it the target fragment; the listener must therefore be a Fragment, or the cast
         * fails.
         */
        public static DatePickerFragment newInstance(CheckoutActivity.OnDismissDatePickerDialog listener) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setListener(listener);
            // The listener is the step's fragment: as the target, it is found again when the
            // dialog is recreated (rotation) without its listener.
            fragment.setTargetFragment((Fragment) listener, 0);
            return fragment;
        }

        public CheckoutActivity.OnDismissDatePickerDialog getListener() {
            return listener;
        }

        public void setListener(CheckoutActivity.OnDismissDatePickerDialog listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A recreated dialog has lost its listener field, so the listener is taken back from
            // the target fragment before the dialog is built.
            if (listener == null) {
                listener = (CheckoutActivity.OnDismissDatePickerDialog) getTargetFragment();
            }
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog, listener, year, month, day) {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    super.onClick(dialog, which);
                    // super handles the button first; only the negative button is forwarded as
                    // onDismiss, while positive results arrive through onDateSet.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            listener.onDismiss();
                            break;
                        default:
                            break;
                    }
                }
            };

            // Hide the day column so only month and year can be picked
            int dayRes = getActivity().getResources().getIdentifier("android:id/day", null, null);
            // getIdentifier returns 0 when no such id exists, and findViewById finds nothing when
            // the picker's layout has no such column; in both cases the day stays visible.
            if (dayRes != 0) {
                View dayPicker = datePickerDialog.getDatePicker().findViewById(dayRes);
                if (dayPicker != null) {
                    dayPicker.setVisibility(View.GONE);

                }
            }
            // A touch outside does not close the dialog, so it isn't closed without either
            // callback that moves focus on.
            datePickerDialog.setCanceledOnTouchOutside(false);
            return datePickerDialog;
        }
    }

    /**
     * Holds the client's payment info as read from the "content" object of the payment-info reply:
     * subscription, credit balance and saved cards.
     */
    private class ClientPaymentInfo implements Serializable {
        private boolean isClubeDaMensSubscriber;
        private double clubeDaMensBalance;
        private ArrayList<CreditCard> creditCards;

        /**
         * Empty defaults: not a subscriber, zero balance, no cards.
         */
        public ClientPaymentInfo () {
            isClubeDaMensSubscriber = false;
            clubeDaMensBalance = 0;
            creditCards = new ArrayList<>();
        }

        public ClientPaymentInfo (JSONObject jsonObject) {
            // Missing keys fall back to not subscribed and a balance of 0.
            isClubeDaMensSubscriber = jsonObject.optBoolean("is_clube_da_mens_subscriber", false);
            clubeDaMensBalance = jsonObject.optDouble("clube_balance", 0);

            creditCards = new ArrayList<>();

            // A missing "cards" array leaves the list empty; an entry that fails to parse is
            // printed and skipped, and the rest still load.
            JSONArray cards = jsonObject.optJSONArray("cards");
            if(cards != null) {
                if (cards.length() != 0) {
                    for (int i = 0; i < cards.length(); i++) {
                        try {
                            creditCards.add(new CreditCard(cards.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public boolean isClubeDaMensSubscriber() {
            return isClubeDaMensSubscriber;
        }

        public void setIsClubeDaMensSubscriber(boolean isClubeDaMensSubscriber) {
            this.isClubeDaMensSubscriber = isClubeDaMensSubscriber;
        }

        public double getClubeDaMensBalance() {
            return clubeDaMensBalance;
        }

        public void setClubeDaMensBalance(double clubeDaMensBalance) {
            this.clubeDaMensBalance = clubeDaMensBalance;
        }

        public ArrayList<CreditCard> getCreditCards() {
            return creditCards;
        }

        public void setCreditCards(ArrayList<CreditCard> creditCards) {
            this.creditCards = creditCards;
        }
    }
}
