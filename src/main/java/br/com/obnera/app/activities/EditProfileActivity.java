/*
 * Lets the logged client edit their profile and change their password, all through WebService. On
 * resume, while the form is hidden, the client's data is fetched and copied into the fields, and
 * only then is the form shown. Save validates the names and the e-mail and sends the form. A
 * successful answer is merged into the client kept by ObneraApplication. The password change sends
 * the current and new passwords and, on success, stores the new one in that same client. Save and
 * password change share the base class's progress dialog and errorListener, which dismisses that
 * dialog on network errors.
 */
package br.com.obnera.app.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.Mask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged client's data in a form, saved to the server and kept as the logged client, and a
 * password change.
 */
public class EditProfileActivity extends MensBaseActivity {
    /**
     * Shown in turn: the bar while the client is loading, the form once it has been filled.
     */
    private ProgressBar progressBar;
    private View contentView;
    private EditText firstNameEditText, lastNameEditText, emailEditText, birthdayEditText,
            phoneEditText, mobileEditText, publicNameEditText, currentPasswordEditText, newPasswordEditText;
    private CheckBox showAgeCheckBox;
    /**
     * Screen-view tracker, taken from the application in onCreate and used on each resume.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        initViews();

        ObneraApplication application = (ObneraApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The form is loaded until it has been filled once, so a load cancelled on pause is
        // made again.
        if (contentView.getVisibility() != View.VISIBLE) {
            loadClient();
        }

        // The screen is reported under the class's simple name on every resume.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the profile load is cancelled here; save and password requests go on and are
        // cancelled from their dialogs.
        WebService.cancelGetClient();
    }

    private void initViews() {
        setupBackToolbar();

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        contentView = findViewById(R.id.content);

        firstNameEditText = (EditText) findViewById(R.id.first_name);
        lastNameEditText = (EditText) findViewById(R.id.last_name);
        emailEditText = (EditText) findViewById(R.id.email);
        birthdayEditText = (EditText) findViewById(R.id.birthday);
        // Birthday and both phone fields get input masks; their text is later sent as the fields
        // hold it, without trimming.
        birthdayEditText.addTextChangedListener(Mask.insert("##/##/####", birthdayEditText));
        phoneEditText = (EditText) findViewById(R.id.phone);
        phoneEditText.addTextChangedListener(Mask.insertBrazilianPhone(phoneEditText));
        mobileEditText = (EditText) findViewById(R.id.mobile);
        mobileEditText.addTextChangedListener(Mask.insertBrazilianPhone(mobileEditText));
        publicNameEditText = (EditText) findViewById(R.id.public_name);
        showAgeCheckBox = (CheckBox) findViewById(R.id.show_age);
        currentPasswordEditText = (EditText) findViewById(R.id.current_password);
        newPasswordEditText = (EditText) findViewById(R.id.new_password);

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each validateRequired call comes before the &&, so every field is checked and
                // all errors show at once.
                boolean isValid = validateRequired(firstNameEditText);
                isValid = validateRequired(lastNameEditText) && isValid;
                String email = emailEditText.getText().toString().trim();
                // The trimmed e-mail must match the platform pattern; empty text fails it too.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailEditText.setError("E-mail inválido!");
                    isValid = false;
                }
                if (isValid) {
                    // The trimmed e-mail is passed in, and saveClient reads the other fields
                    // itself.
                    saveClient(email);
                }
            }
        });

        findViewById(R.id.edit_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = validateRequired(currentPasswordEditText);
                isValid = validateRequired(newPasswordEditText) && isValid;
                if (isValid) {
                    // Passwords are sent exactly as typed, without trimming.
                    editPassword(currentPasswordEditText.getText().toString(), newPasswordEditText.getText().toString());
                }
            }
        });
    }

    private void loadClient() {
        // The form is hidden until a load succeeds; on any failure it stays hidden, so the next
        // onResume loads it again.
        progressBar.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);

        WebService.getClient(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    // A missing "content" throws; absent keys inside it just give empty fields,
                    // and an unchecked box for "exibir_idade".
                    JSONObject content = response.getJSONObject("content");
                    firstNameEditText.setText(content.optString("nome1", ""));
                    lastNameEditText.setText(content.optString("nome2", ""));
                    emailEditText.setText(content.optString("email", ""));
                    birthdayEditText.setText(content.optString("data_nascimento", ""));
                    phoneEditText.setText(content.optString("telefone", ""));
                    mobileEditText.setText(content.optString("celular", ""));
                    publicNameEditText.setText(content.optString("nome_publico", ""));
                    showAgeCheckBox.setChecked(content.optBoolean("exibir_idade", false));
                    // Shown only after every field has been filled.
                    contentView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Oops...", "Não foi possível carregar os seus dados. Por favor, tente novamente.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                showMessage("Oops...", "Não foi possível carregar os seus dados. Por favor, tente novamente.");
            }
        });
    }

    private void saveClient(String email) {
        // Back cancels the update request; a touch outside the dialog does not.
        showProgressDialog("Salvando", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WebService.cancelUpdateClient();
            }
        });

        // Names, e-mail and public name are sent trimmed; birthday and phones are sent as the
        // fields hold them.
        WebService.updateClient(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed before parsing, so every outcome below leaves it dismissed.
                progressDialog.dismiss();
                try {
                    // A missing "status" throws and ends in the generic message in the catch
                    // below.
                    if (response.getInt("status") != 1) {
                        showMessage("Oops...", response.getString("message"));
                        return;
                    }
                    // The answer is the saved client. Login state, password and last login
                    // time stay as they were.
                    Client client = ObneraApplication.getClient();
                    client.fillWithJsonData(response.getJSONObject("content"));
                    // The same client object, now updated, is stored back as the logged client.
                    ObneraApplication.setClient(client);
                    showMessage("Pronto!", "Seus dados foram salvos.");
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Oops...", "Não foi possível salvar os seus dados. Por favor, tente novamente.");
                }
            }
        }, errorListener,
                firstNameEditText.getText().toString().trim(),
                lastNameEditText.getText().toString().trim(),
                email,
                birthdayEditText.getText().toString(),
                phoneEditText.getText().toString(),
                mobileEditText.getText().toString(),
                publicNameEditText.getText().toString().trim(),
                showAgeCheckBox.isChecked());
    }

    private void editPassword(String currentPassword, final String newPassword) {
        showProgressDialog("Alterando senha", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WebService.cancelEditPassword();
            }
        });

        WebService.editPassword(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // optInt gives 0 when "status" is missing, which counts as failure; the message is
                // then empty if the server sent none.
                if (response.optInt("status") == 1) {
                    // The stored password must follow, or the next re-authentication fails.
                    Client client = ObneraApplication.getClient();
                    client.setPassword(newPassword);
                    ObneraApplication.setClient(client);
                    // The fields are cleared only on success; after a failure they keep what was
                    // typed.
                    currentPasswordEditText.setText("");
                    newPasswordEditText.setText("");
                    showMessage("Pronto!", "Sua senha foi alterada.");
                } else {
                    showMessage("Oops...", response.optString("message"));
                }
            }
        }, errorListener, currentPassword, newPassword);
    }
}
