/*
 * Collects the checkout delivery address, contact phones and an optional separate billing address,
 * then hands them back to the calling activity. A CheckoutInfo arrives in the intent or in the
 * saved state. If it has no delivery address, the client's last address is fetched from WebService
 * before both forms are filled from the model. Each field carries an integer tag, and one
 * AddressFormTextWatcher per field copies every edit into the shared CheckoutInfo, so the model
 * tracks the views. Focus-loss listeners mark field errors, a changed CEP starts a new remote
 * lookup, and the save button runs validateAll over the model before returning it.
 */
package br.com.obnera.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.ClientAddress;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.Mask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutAddressFormActivity extends MensBaseActivity {
  private static final String TAG = "ChkAddressFormActivity";
  /**
   * Key under which the caller must put a CheckoutInfo. It is read only when there is no saved
   * state, and the model is dereferenced right after, so the extra has to be present.
   */
  public static final String INTENT_EXTRA_CHECKOUT_INFO = "INTENT_EXTRA_CHECKOUT_INFO";
  /**
   * Bundle key for the model across recreation. A restored model that already has a delivery
   * address skips the remote lookup in onCreate.
   */
  private static final String STATE_KEY_CHECKOUT_INFO = "STATE_KEY_CHECKOUT_INFO";

  /**
   * Integer tags set on each EditText. AddressFormTextWatcher switches on them to pick the model
   * setter, so each tag must stay unique; delivery fields use 1 to 10.
   */
  private static final int FORM_TAG_DELIVERY_ADDRESS = 1;
  private static final int FORM_TAG_DELIVERY_NUMBER = 2;
  private static final int FORM_TAG_DELIVERY_EXTRA = 3;
  private static final int FORM_TAG_DELIVERY_NEIGHBORHOOD = 4;
  private static final int FORM_TAG_DELIVERY_CITY = 5;
  private static final int FORM_TAG_DELIVERY_STATE = 6;
  private static final int FORM_TAG_DELIVERY_POSTAL_CODE = 7;
  private static final int FORM_TAG_DELIVERY_CONTACT = 8;
  private static final int FORM_TAG_DELIVERY_PHONE = 9;
  private static final int FORM_TAG_DELIVERY_MOBILE = 10;

  /**
   * Billing tags start at 21 so they never overlap the delivery range. The billing section has no
   * contact or phone fields, so there are no tags for them.
   */
  private static final int FORM_TAG_BILLING_ADDRESS = 21;
  private static final int FORM_TAG_BILLING_NUMBER = 22;
  private static final int FORM_TAG_BILLING_EXTRA = 23;
  private static final int FORM_TAG_BILLING_NEIGHBORHOOD = 24;
  private static final int FORM_TAG_BILLING_CITY = 25;
  private static final int FORM_TAG_BILLING_STATE = 26;
  private static final int FORM_TAG_BILLING_POSTAL_CODE = 27;

  private ScrollView scrollView;
  private ProgressBar progressBar;
  private LinearLayout form;
  private EditText deliveryAddress;
  private EditText deliveryNumber;
  private EditText deliveryExtra;
  private EditText deliveryNeighborhood;
  private EditText deliveryCity;
  private EditText deliveryState;
  private EditText deliveryCep;
  private EditText deliveryContact;
  private EditText deliveryPhone;
  private EditText deliveryMobile;
  private CheckBox sameAddress;
  private TableLayout billingTable;
  private EditText billingAddress;
  private EditText billingNumber;
  private EditText billingExtra;
  private EditText billingNeighborhood;
  private EditText billingCity;
  private EditText billingState;
  private EditText billingCep;
  private Button saveButton;
  private ProgressDialog progressDialog;

  /**
   * Shared model: written by the text watchers, filled by the remote lookup, checked by
   * validateAll, saved in onSaveInstanceState and returned as the result.
   */
  private CheckoutInfo checkoutInfo;

  /**
   * True until loadDeliveryAddress first runs. While it is true, loadRemoteAddress shows no
   * progress dialog, because the progress bar over the hidden form serves instead.
   */
  private boolean firstTimeLoad = true;

  /**
   * Starts as the stored "billing equals delivery" flag. The first time the box is then unchecked,
   * it is cleared and the view scrolls to the billing CEP; later unchecks only show the table.
   */
  private boolean disableAutoCheckIsSameAddress = false;

  /**
   * Analytics tracker from the application. It is assigned at the end of onCreate and used in
   * onResume, which runs after it.
   */
  private Tracker mTracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set content view
    setContentView(R.layout.activity_checkout_address_form);

    // set up toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(new IconicsDrawable(this)
            .icon(GoogleMaterial.Icon.gmd_arrow_back)
            .color(Color.WHITE)
            .sizeRes(R.dimen.toolbar_icon_size));
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // check for previous checkout info saved
    if (savedInstanceState != null) {
      // get saved data
      this.checkoutInfo = (CheckoutInfo) savedInstanceState.getSerializable(STATE_KEY_CHECKOUT_INFO);
    } else {
      // get data from intent extras
      Intent intent = getIntent();
      // The cast expects a CheckoutInfo under INTENT_EXTRA_CHECKOUT_INFO; the flag read a few
      // lines below needs it non-null.
      this.checkoutInfo = (CheckoutInfo) intent.getSerializableExtra(INTENT_EXTRA_CHECKOUT_INFO);
    }

    // load views, set up adapters and listeners
    loadViews();

    // progress dialog
    createProgressDialog();

    // Read before any form loading, so the scroll-to-billing behaviour reacts only to an uncheck
    // of a box that started checked.
    disableAutoCheckIsSameAddress = this.checkoutInfo.isBillingAddressEqualsDelivery();

    // get cep in application
    String cep = ObneraApplication.getCep();
    // A missing application CEP is sent to the lookup as an empty string.
    if (cep == null) cep = "";

    // A model without a delivery address is fresh, so the client's last address is fetched first.
    // Otherwise the views are filled straight from the model. Both paths reach
    // loadDeliveryAddress, which reveals the form.
    if (this.checkoutInfo.getDeliveryAddress() == null) {
      // load addresses
      loadRemoteAddress(true, cep);
    } else {
      // there is saved addresses, load them
      loadDeliveryAddress();
      loadBillingAddress();
    }

    // Obtain the shared Tracker instance.
    ObneraApplication application = (ObneraApplication) getApplication();
    mTracker = application.getDefaultTracker();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Sends a screen view under the class's simple name on every resume, not only on creation.
    mTracker.setScreenName(this.getClass().getSimpleName());
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // save current checkout info - addresses
    outState.putSerializable(STATE_KEY_CHECKOUT_INFO, this.checkoutInfo);
  }

  /**
   * Finds the views and attaches their watchers. It must run before any setText, so that every
   * programmatic fill also flows back into the model. Each field gets its tag before its
   * AddressFormTextWatcher, whose onTextChanged casts that tag to int.
   */
  private void loadViews() {
    scrollView = (ScrollView) findViewById(R.id.scrollView);
    progressBar = (ProgressBar) findViewById(R.id.progressbar);
    form = (LinearLayout) findViewById(R.id.form);
    billingTable = (TableLayout) findViewById(R.id.billing_table);

    deliveryCep = (EditText) findViewById(R.id.delivery_cep);
    deliveryCep.setTag(FORM_TAG_DELIVERY_POSTAL_CODE);
    // The masking watcher runs before the sync watcher. validateCep later checks the model text
    // against five digits, a hyphen and three digits: 01310-100 passes and 01310100 fails.
    deliveryCep.addTextChangedListener(Mask.insert("#####-###", deliveryCep));
    deliveryCep.addTextChangedListener(new AddressFormTextWatcher(deliveryCep));

    deliveryAddress = (EditText) findViewById(R.id.delivery_address);
    deliveryAddress.setTag(FORM_TAG_DELIVERY_ADDRESS);
    deliveryAddress.addTextChangedListener(new AddressFormTextWatcher(deliveryAddress));

    deliveryNumber = (EditText) findViewById(R.id.delivery_number);
    deliveryNumber.setTag(FORM_TAG_DELIVERY_NUMBER);
    deliveryNumber.addTextChangedListener(new AddressFormTextWatcher(deliveryNumber));

    deliveryExtra = (EditText) findViewById(R.id.delivery_extra);
    deliveryExtra.setTag(FORM_TAG_DELIVERY_EXTRA);
    deliveryExtra.addTextChangedListener(new AddressFormTextWatcher(deliveryExtra));
    deliveryNeighborhood = (EditText) findViewById(R.id.delivery_neighborhood);
    deliveryNeighborhood.setTag(FORM_TAG_DELIVERY_NEIGHBORHOOD);
    deliveryNeighborhood.addTextChangedListener(new AddressFormTextWatcher(deliveryNeighborhood));

    deliveryCity = (EditText) findViewById(R.id.delivery_city);
    // City and state cannot be edited, so their text comes only from the model through
    // loadDeliveryAddress, that is, from stored data or the remote lookup. validateAll still
    // requires them.
    deliveryCity.setEnabled(false);
    deliveryCity.setTag(FORM_TAG_DELIVERY_CITY);
    deliveryCity.addTextChangedListener(new AddressFormTextWatcher(deliveryCity));

    deliveryState = (EditText) findViewById(R.id.delivery_state);
    deliveryState.setEnabled(false);
    deliveryState.setTag(FORM_TAG_DELIVERY_STATE);
    deliveryState.addTextChangedListener(new AddressFormTextWatcher(deliveryState));

    deliveryContact = (EditText) findViewById(R.id.delivery_contact);
    deliveryContact.setTag(FORM_TAG_DELIVERY_CONTACT);
    deliveryContact.addTextChangedListener(new AddressFormTextWatcher(deliveryContact));

    deliveryPhone = (EditText) findViewById(R.id.delivery_phone);
    TextWatcher phoneWatcher = new PhoneNumberFormattingTextWatcher();
    // validatePhone later accepts "(11) 3456-7890" or "(11) 9876-54321": two digits in
    // parentheses, a space, four digits, a hyphen, then four or five digits.
    deliveryPhone.addTextChangedListener(Mask.insertBrazilianPhone(deliveryPhone));
    deliveryPhone.setTag(FORM_TAG_DELIVERY_PHONE);
    deliveryPhone.addTextChangedListener(new AddressFormTextWatcher(deliveryPhone));

    deliveryMobile = (EditText) findViewById(R.id.delivery_mobile);
    deliveryMobile.addTextChangedListener(Mask.insertBrazilianPhone(deliveryMobile));
    deliveryMobile.setTag(FORM_TAG_DELIVERY_MOBILE);
    deliveryMobile.addTextChangedListener(new AddressFormTextWatcher(deliveryMobile));

    // The flag is written into the model first, because it decides whether validateAll checks
    // billing at all. The billing table is then hidden or shown.
    sameAddress = (CheckBox) findViewById(R.id.billing_equals_delivery);
    sameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checkoutInfo.setBillingAddressEqualsDelivery(isChecked);

        if (isChecked) {
          // if checked, hide table
          // scroll up
          scrollView.smoothScrollTo(0, 0);
          // workaround for smooth scroll
          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              try {
                // The table is hidden about 300 ms later, off the UI thread, so smoothScrollTo(0,
                // 0) can move before the layout shrinks. The hide itself must run back on the UI
                // thread. If the sleep is interrupted, or the box was unchecked meanwhile, the table
                // stays visible.
                Thread.sleep(300);
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (sameAddress.isChecked()) billingTable.setVisibility(View.GONE);
                  }
                });
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          };
          Thread t = new Thread(runnable);
          t.start();
        } else {
          // if NOT checked, show the table
          billingTable.setVisibility(View.VISIBLE);

          // Only the first uncheck after opening with the box checked moves the user to the
          // billing CEP. The 300 ms wait lets the newly visible table be laid out before its top
          // is read.
          if (disableAutoCheckIsSameAddress) {
            disableAutoCheckIsSameAddress = false;

            Runnable runnable = new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(300);
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.smoothScrollTo(0, billingTable.getTop());
                      billingCep.requestFocus();
                    }
                  });
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            };
            Thread t = new Thread(runnable);
            t.start();
          }
        }
      }
    });

    // billingCep gets its mask before its tag, unlike deliveryCep. Only the tag has to come before
    // the AddressFormTextWatcher.
    billingCep = (EditText) findViewById(R.id.billing_cep);
    billingCep.addTextChangedListener(Mask.insert("#####-###", billingCep));
    billingCep.setTag(FORM_TAG_BILLING_POSTAL_CODE);
    billingCep.addTextChangedListener(new AddressFormTextWatcher(billingCep));

    billingAddress = (EditText) findViewById(R.id.billing_address);
    billingAddress.setTag(FORM_TAG_BILLING_ADDRESS);
    billingAddress.addTextChangedListener(new AddressFormTextWatcher(billingAddress));
    billingNumber = (EditText) findViewById(R.id.billing_number);
    billingNumber.setTag(FORM_TAG_BILLING_NUMBER);
    billingNumber.addTextChangedListener(new AddressFormTextWatcher(billingNumber));
    billingExtra = (EditText) findViewById(R.id.billing_extra);
    billingExtra.setTag(FORM_TAG_BILLING_EXTRA);
    billingExtra.addTextChangedListener(new AddressFormTextWatcher(billingExtra));
    billingNeighborhood = (EditText) findViewById(R.id.billing_neighborhood);
    billingNeighborhood.setTag(FORM_TAG_BILLING_NEIGHBORHOOD);
    billingNeighborhood.addTextChangedListener(new AddressFormTextWatcher(billingNeighborhood));

    billingCity = (EditText) findViewById(R.id.billing_city);
    billingCity.setEnabled(false);
    billingCity.setTag(FORM_TAG_BILLING_CITY);
    billingCity.addTextChangedListener(new AddressFormTextWatcher(billingCity));
    billingState = (EditText) findViewById(R.id.billing_state);
    billingState.setEnabled(false);
    billingState.setTag(FORM_TAG_BILLING_STATE);
    billingState.addTextChangedListener(new AddressFormTextWatcher(billingState));

    saveButton = (Button) findViewById(R.id.button_save);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // validateAll marks every invalid field. On success the model goes back under the extra
        // "checkoutInfo" with RESULT_OK; on failure the activity stays open with the errors shown.
        if (validateAll()) {
          // final result
          Intent result = new Intent();
          result.putExtra("checkoutInfo", checkoutInfo);
          setResult(RESULT_OK, result);
          finish();
        }
      }
    });
  }

  /**
   * Fetches the client's last address for the given CEP and copies it into the delivery model
   * (isDelivery true) or the billing model, then refills both forms from the model. The blocking
   * dialog is shown only after the first load, and both callbacks dismiss it.
   */
  private void loadRemoteAddress(final boolean isDelivery, String cep) {
    if (!firstTimeLoad) {
      if (progressDialog != null && !progressDialog.isShowing()) {
        progressDialog.show();
      }
    }

    WebService.getClientLastAddress(new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject responseData) {
        try {
          // A missing status throws JSONException, which is logged and skips the refill below.
          int status = responseData.getInt("status");
          // Only status 1 with a content object changes the model. Any other response still
          // refills the forms with the current model values.
          if (status == 1) {
            JSONObject content = responseData.optJSONObject("content");
            if (content != null) {
              if (isDelivery) {
                // fill delivery data
                if (checkoutInfo.getDeliveryAddress() == null) {
                  checkoutInfo.setDeliveryAddress(new ClientAddress());
                }
                checkoutInfo.getDeliveryAddress().fillData(content);

                // extra data
                checkoutInfo.setDeliveryPhone(content.optString("clientPhone", ""));
                checkoutInfo.setDeliveryMobile(content.optString("clientMobile", ""));
              } else {
                // fill billing data
                if (checkoutInfo.getBillingAddress() == null) {
                  checkoutInfo.setBillingAddress(new ClientAddress());
                }
                checkoutInfo.getBillingAddress().fillData(content);

                // extra data
                checkoutInfo.setBillingPhone(content.optString("clientPhone", ""));
                checkoutInfo.setBillingMobile(content.optString("clientMobile", ""));
              }
            }
          }

          // load addresses
          loadDeliveryAddress();
          loadBillingAddress();
        } catch (JSONException e) {
          e.printStackTrace();
        }

        if (!firstTimeLoad) {
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // On a failed first load the form is still revealed with the model's current values. Later
        // failures only dismiss the dialog and leave the fields as typed.
        if (!firstTimeLoad) {
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
        } else {
          // The first load still shows the form, with the values it has, for the user to fill in.
          loadDeliveryAddress();
          loadBillingAddress();
        }
      }
    }, cep);
  }

  /**
   * Copies the delivery section of the model into the views and re-attaches its focus validators.
   * The address object is created before any setText, because each setText fires that field's
   * watcher, which writes into getDeliveryAddress(). It ends by revealing the form and clearing
   * firstTimeLoad.
   */
  private void loadDeliveryAddress() {
    ClientAddress deliveryClientAddress = checkoutInfo.getDeliveryAddress();
    if (deliveryClientAddress == null) {
      deliveryClientAddress = new ClientAddress();
      checkoutInfo.setDeliveryAddress(deliveryClientAddress);
    }

    deliveryCep.setText(deliveryClientAddress.getPostalCode());
    deliveryCep.setError(null);
    // beforeChangeValue holds the text from when focus was gained. On focus loss a different text
    // is validated, and a valid CEP starts a new delivery lookup. Example: focus on 01310-100,
    // edit to 20040-002 and leave, and the lookup runs; leave it unchanged and nothing happens.
    // Clearing the field fails validation and marks it, so no lookup follows.
    deliveryCep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      // Seeded from the model, so a focus loss before any focus gain compares against the loaded
      // CEP.
      String beforeChangeValue = checkoutInfo.getDeliveryAddress().getPostalCode();

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        String currentText = deliveryCep.getEditableText().toString();

        if (!hasFocus) {
          if (beforeChangeValue.compareTo(currentText) != 0) {
            boolean isSuccess = validateCepWithListener((EditText) v, hasFocus);
            if (!isSuccess) return;

            loadRemoteAddress(true, currentText);
          }
        } else {
          beforeChangeValue = currentText;
        }
      }
    });

    deliveryAddress.setText(deliveryClientAddress.getAddress());
    deliveryAddress.setError(null);
    deliveryAddress.setOnFocusChangeListener(requiredFieldListener);

    deliveryNumber.setText(deliveryClientAddress.getNumber());
    deliveryNumber.setError(null);
    deliveryNumber.setOnFocusChangeListener(requiredFieldListener);

    // Extra is optional, so it gets no required-field validator.
    deliveryExtra.setText(deliveryClientAddress.getExtra());
    deliveryExtra.setError(null);

    deliveryNeighborhood.setText(deliveryClientAddress.getNeighborhood());
    deliveryNeighborhood.setError(null);
    deliveryNeighborhood.setOnFocusChangeListener(requiredFieldListener);

    deliveryCity.setText(deliveryClientAddress.getCity());
    deliveryCity.setError(null);

    deliveryState.setText(deliveryClientAddress.getState());

    deliveryContact.setText(deliveryClientAddress.getContactName());
    deliveryContact.setError(null);
    deliveryContact.setOnFocusChangeListener(requiredFieldListener);

    deliveryPhone.setText(checkoutInfo.getDeliveryPhone());
    deliveryPhone.setError(null);
    // Phone is required: an empty value fails validatePhone and is marked on focus loss.
    deliveryPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        validatePhoneWithListener((EditText) v, hasFocus);
      }
    });

    deliveryMobile.setText(checkoutInfo.getDeliveryMobile());
    deliveryMobile.setError(null);
    deliveryMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // we don't validate empty mobile
        EditText editText = (EditText) v;
        // An empty mobile is skipped, matching validateAll, which treats mobile as optional.
        if (editText.getEditableText().toString().isEmpty()) return;

        validatePhoneWithListener(editText, hasFocus);
      }
    });

    // setChecked reaches the checkbox listener only when the state changes. That listener then
    // syncs the model flag and the table's visibility.
    sameAddress.setChecked(checkoutInfo.isBillingAddressEqualsDelivery());

    // show layout
    progressBar.setVisibility(View.GONE);
    form.setVisibility(View.VISIBLE);

    // From here on, remote lookups show the blocking progress dialog.
    firstTimeLoad = false;
  }

  /**
   * Fills the billing views from the model, creating the billing address first so the watchers
   * fired by setText have a target. It does not touch the progress bar or firstTimeLoad.
   */
  private void loadBillingAddress() {
    ClientAddress billingClientAddress = checkoutInfo.getBillingAddress();
    if (billingClientAddress == null) {
      billingClientAddress = new ClientAddress();
      checkoutInfo.setBillingAddress(billingClientAddress);
    }

    billingCep.setText(billingClientAddress.getPostalCode());
    billingCep.setError(null);
    billingCep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      String beforeChangeValue = checkoutInfo.getBillingAddress().getPostalCode();

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        String currentText = billingCep.getEditableText().toString();

        if (!hasFocus) {
          // Unlike delivery, an empty billing CEP is ignored on focus loss, so clearing it
          // triggers neither an error nor a lookup.
          if (!currentText.isEmpty() && beforeChangeValue.compareTo(currentText) != 0) {
            boolean isSuccess = validateCepWithListener((EditText) v, hasFocus);
            if (!isSuccess) return;

            loadRemoteAddress(false, currentText);
          }
        } else {
          beforeChangeValue = currentText;
        }
      }
    });

    billingAddress.setText(billingClientAddress.getAddress());
    billingAddress.setError(null);
    billingAddress.setOnFocusChangeListener(requiredFieldListener);

    billingNumber.setText(billingClientAddress.getNumber());
    billingNumber.setError(null);
    billingNumber.setOnFocusChangeListener(requiredFieldListener);

    billingExtra.setText(billingClientAddress.getExtra());
    billingExtra.setError(null);

    billingNeighborhood.setText(billingClientAddress.getNeighborhood());
    billingNeighborhood.setError(null);
    billingNeighborhood.setOnFocusChangeListener(requiredFieldListener);

    billingCity.setText(billingClientAddress.getCity());
    billingCity.setError(null);

    billingState.setText(billingClientAddress.getState());
    billingState.setError(null);
  }

  /**
   * Returns true whenever the field has focus, so only a focus-loss call can stop the caller. The
   * error mark is set or cleared to match the result.
   */
  private boolean validateCepWithListener(EditText editText, boolean hasFocus) {
    boolean isValid = true;

    if (!hasFocus) {
      String cep = editText.getEditableText().toString();
      isValid = validateCep(cep);
      if (isValid) {
        editText.setError(null);
      } else {
        editText.setError("CEP inválido");
      }
    }

    return isValid;
  }

  private boolean validateCep(String cep) {
    // The whole string must match. "01310-100" passes, while "01310100", "1310-100" and
    // "01310-1000" fail.
    Pattern pattern = Pattern.compile("^[0-9]{5}-[0-9]{3}$");
    Matcher matcher = pattern.matcher(cep);
    return matcher.matches();
  }

  /**
   * Marks or clears the field only on focus loss; with focus gained it does nothing.
   */
  private void validatePhoneWithListener(EditText editText, boolean hasFocus) {
    if (!hasFocus) {
      boolean isValid = validatePhone(editText.getEditableText().toString());
      if (!isValid) {
        editText.setError("Número inválido");
      } else {
        editText.setError(null);
      }
    }
  }

  private boolean validatePhone(String phone) {
    // Example: "(21) 2345-6789" passes. "21 2345-6789" fails because of the missing parentheses,
    // and "(21) 23456-789" fails because five digits come before the hyphen.
    Pattern pattern = Pattern.compile("^\\([0-9]{2}\\) [0-9]{4}-[0-9]{4,5}$");
    Matcher matcher = pattern.matcher(phone);
    return matcher.matches();
  }

  /**
   * Builds the dialog once. It cannot be cancelled, so the user waits until onResponse or
   * onErrorResponse dismisses it.
   */
  private void createProgressDialog() {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setTitle("Carregando endereço...");
      progressDialog.setCancelable(false);
      progressDialog.setMessage("Por favor, aguarde.");
      progressDialog.setIndeterminate(true);
    }
  }

  // global listener for field focus required validation
  private View.OnFocusChangeListener requiredFieldListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // Checks only on focus loss. One instance is shared by all required fields because it reads
      // whichever view it is given. As a field initializer it already exists when onCreate runs
      // the load methods.
      if (!hasFocus) {
        EditText editText = (EditText) v;
        String value = editText.getEditableText().toString();
        validateRequired(editText, value);
      }
    }
  };

  // global function for form required validation
  private boolean validateRequired(EditText editText, String value) {
    // Whitespace-only text counts as empty: "  " fails and " 12 " passes. The result is returned
    // so validateAll can fold it into its total.
    boolean isValid = false;

    isValid = !value.trim().isEmpty();
    if (isValid) {
      editText.setError(null);
    } else {
      editText.setError("Este campo é obrigatório");
    }

    return isValid;
  }

  /**
   * Validates the model values, not the view text, relying on the watchers to have mirrored every
   * edit. It uses &= so every check runs and marks its own field instead of stopping at the first
   * failure.
   */
  private boolean validateAll() {
    ClientAddress delivery = checkoutInfo.getDeliveryAddress();
    ClientAddress billing = checkoutInfo.getBillingAddress();

    // delivery address
    boolean valid = true;

    // CEP
    valid &= validateCep(delivery.getPostalCode());
    // valid was still true before the CEP check, so at this point it reflects the CEP alone.
    if (!valid) {
      deliveryCep.setError("CEP inválido");
    } else {
      deliveryCep.setError(null);
    }

    // fields
    valid &= validateRequired(deliveryAddress, delivery.getAddress());
    valid &= validateRequired(deliveryNumber, delivery.getNumber());
    valid &= validateRequired(deliveryNeighborhood, delivery.getNeighborhood());
    valid &= validateRequired(deliveryCity, delivery.getCity());
    valid &= validateRequired(deliveryState, delivery.getState());
    valid &= validateRequired(deliveryContact, delivery.getContactName());

    // phone
    if (!validatePhone(checkoutInfo.getDeliveryPhone())) {
      // The delivery phone is mandatory; an empty value does not match the pattern and is marked.
      deliveryPhone.setError("Número inválido");
      valid &= false;
    } else {
      deliveryPhone.setError(null);
    }

    // mobile is optional
    if (!checkoutInfo.getDeliveryMobile().isEmpty() &&
            !validatePhone(checkoutInfo.getDeliveryMobile())) {
      // Mobile is checked only when non-empty, so "" passes and "123" is marked.
      deliveryMobile.setError("Número inválido");
      valid &= false;
    } else {
      deliveryMobile.setError(null);
    }

    // if is not billing equals delivery, we need to validate billing address
    if (!checkoutInfo.isBillingAddressEqualsDelivery()) {
      // CEP
      if (!validateCep(billing.getPostalCode())) {
        // Billing is checked only when the box is unchecked. With the box checked, the billing
        // model is returned without any validation.
        billingCep.setError("CEP inválido");
        valid &= false;
      } else {
        billingCep.setError(null);
      }

      // fields
      valid &= validateRequired(billingAddress, billing.getAddress());
      valid &= validateRequired(billingNumber, billing.getNumber());
      valid &= validateRequired(billingNeighborhood, billing.getNeighborhood());
      valid &= validateRequired(billingCity, billing.getCity());
      valid &= validateRequired(billingState, billing.getState());
    }

    // True only if every delivery check passed and, when billing differs, every billing check
    // passed too.
    return valid;
  }

  /**
   * One instance per field. On every text change it writes the whole current text into the model
   * member chosen by the field's tag, so programmatic setText calls update the model as well. Any
   * other tag is ignored.
   */
  private class AddressFormTextWatcher implements TextWatcher {
    private EditText editText;

    public AddressFormTextWatcher(EditText editText) {
      this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // The tag must be an Integer set before the first text change, or the unboxing cast fails.
      int formTag = (int) editText.getTag();
      switch (formTag) {
        case FORM_TAG_DELIVERY_ADDRESS:
          // Delivery setters need getDeliveryAddress() to be non-null, which loadDeliveryAddress
          // ensures before it fills the fields.
          checkoutInfo.getDeliveryAddress().setAddress(s.toString());
          break;
        case FORM_TAG_DELIVERY_NUMBER:
          checkoutInfo.getDeliveryAddress().setNumber(s.toString());
          break;
        case FORM_TAG_DELIVERY_EXTRA:
          checkoutInfo.getDeliveryAddress().setExtra(s.toString());
          break;
        case FORM_TAG_DELIVERY_NEIGHBORHOOD:
          checkoutInfo.getDeliveryAddress().setNeighborhood(s.toString());
          break;
        case FORM_TAG_DELIVERY_CITY:
          checkoutInfo.getDeliveryAddress().setCity(s.toString());
          break;
        case FORM_TAG_DELIVERY_STATE:
          checkoutInfo.getDeliveryAddress().setState(s.toString());
          break;
        case FORM_TAG_DELIVERY_POSTAL_CODE:
          checkoutInfo.getDeliveryAddress().setPostalCode(s.toString());
          break;
        case FORM_TAG_DELIVERY_CONTACT:
          checkoutInfo.getDeliveryAddress().setContactName(s.toString());
          break;
        case FORM_TAG_DELIVERY_PHONE:
          // Phones are stored on CheckoutInfo itself rather than on the ClientAddress.
          checkoutInfo.setDeliveryPhone(s.toString());
          break;
        case FORM_TAG_DELIVERY_MOBILE:
          checkoutInfo.setDeliveryMobile(s.toString());
          break;
        // billing
        case FORM_TAG_BILLING_ADDRESS:
          // Billing setters rely on loadBillingAddress having created the billing address before
          // its fields are filled.
          checkoutInfo.getBillingAddress().setAddress(s.toString());
          break;
        case FORM_TAG_BILLING_NUMBER:
          checkoutInfo.getBillingAddress().setNumber(s.toString());
          break;
        case FORM_TAG_BILLING_EXTRA:
          checkoutInfo.getBillingAddress().setExtra(s.toString());
          break;
        case FORM_TAG_BILLING_NEIGHBORHOOD:
          checkoutInfo.getBillingAddress().setNeighborhood(s.toString());
          break;
        case FORM_TAG_BILLING_CITY:
          checkoutInfo.getBillingAddress().setCity(s.toString());
          break;
        case FORM_TAG_BILLING_STATE:
          checkoutInfo.getBillingAddress().setState(s.toString());
          break;
        case FORM_TAG_BILLING_POSTAL_CODE:
          checkoutInfo.getBillingAddress().setPostalCode(s.toString());
          break;
      }
    }

    @Override
    public void afterTextChanged(Editable s) {}
  }
}
