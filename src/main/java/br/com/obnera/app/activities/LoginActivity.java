/*
 * Runs the login, sign-up and password-reset forms, one visible container at a time. Login and
 * sign-up validate their fields and send them through WebService. Both answers go to
 * getClientListener, which stores the returned client with the typed password and the login time,
 * then finishes with RESULT_OK. The reset flow has three steps: a code is sent by e-mail, the code
 * container is shown, and the typed code is checked before the new password is set. After the
 * reset, the login form returns with the e-mail filled in. All requests share the base class's
 * progress dialog, and its errorListener closes the dialog on network errors.
 */
package br.com.obnera.app.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.Mask;

import com.android.volley.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in with e-mail and password, sign up, or reset a forgotten password. A successful login or
 * sign-up keeps the client as the logged client and finishes with RESULT_OK.
 */
public class LoginActivity extends MensBaseActivity {
    /**
     * showContainer switches among the login, sign-up and reset containers; the code container is
     * shown on its own once the reset e-mail is sent.
     */
    private View loginContainer, signupContainer, resetContainer, resetCodeContainer;
    private EditText emailEditText, passwordEditText;
    private EditText signupFirstName, signupLastName, signupEmail, signupCpf, signupBirthday, signupPassword;
    /**
     * Only this button is read: "f" when it is checked, "m" otherwise, even if no gender was
     * picked.
     */
    private RadioButton signupGenderFemale;
    /**
     * resetEmail is copied from the login e-mail, and back into it once the reset succeeds.
     */
    private EditText resetEmail, resetToken, resetPassword;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();

        ObneraApplication application = (ObneraApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initViews() {
        setupBackToolbar();

        loginContainer = findViewById(R.id.login_container);
        signupContainer = findViewById(R.id.signup_container);
        resetContainer = findViewById(R.id.reset_container);
        resetCodeContainer = findViewById(R.id.reset_code_container);

        emailEditText = (EditText) findViewById(R.id.email);
        passwordEditText = (EditText) findViewById(R.id.password);

        signupFirstName = (EditText) findViewById(R.id.signup_first_name);
        signupLastName = (EditText) findViewById(R.id.signup_last_name);
        signupEmail = (EditText) findViewById(R.id.signup_email);
        signupCpf = (EditText) findViewById(R.id.signup_cpf);
        // CPF and birthday get input masks and are sent as the fields hold them.
        signupCpf.addTextChangedListener(Mask.insert("###.###.###-##", signupCpf));
        signupBirthday = (EditText) findViewById(R.id.signup_birthday);
        signupBirthday.addTextChangedListener(Mask.insert("##/##/####", signupBirthday));
        signupGenderFemale = (RadioButton) findViewById(R.id.signup_gender_female);
        signupPassword = (EditText) findViewById(R.id.signup_password);

        resetEmail = (EditText) findViewById(R.id.reset_email);
        resetToken = (EditText) findViewById(R.id.reset_token);
        resetPassword = (EditText) findViewById(R.id.reset_password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks always run, so both errors can show at once.
                boolean isValid = validateEmail(emailEditText);
                isValid = validateRequired(passwordEditText) && isValid;
                if (isValid) {
                    // The password is kept as typed, untrimmed, and captured for the listener,
                    // which stores it in the client.
                    final String password = passwordEditText.getText().toString();
                    showProgressDialog("Entrando", new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back during login cancels the request.
                            WebService.cancelLogin();
                        }
                    });
                    WebService.login(getClientListener(password), errorListener,
                            emailEditText.getText().toString().trim(), password);
                }
            }
        });

        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up only switches the form; nothing is sent until its confirm button.
                showContainer(signupContainer);
            }
        });

        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset form starts with whatever e-mail was typed for login.
                resetEmail.setText(emailEditText.getText());
                showContainer(resetContainer);
            }
        });

        findViewById(R.id.signup_confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is checked, so all the errors show at once.
                boolean isValid = validateRequired(signupFirstName);
                isValid = validateRequired(signupLastName) && isValid;
                isValid = validateEmail(signupEmail) && isValid;
                isValid = validateRequired(signupCpf) && isValid;
                isValid = validateRequired(signupBirthday) && isValid;
                isValid = validateRequired(signupPassword) && isValid;
                if (isValid) {
                    final String password = signupPassword.getText().toString();
                    showProgressDialog("Criando sua conta", new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            WebService.cancelSignup();
                        }
                    });
                    // The same client listener as login gets the sign-up password, so a new
                    // account ends logged in.
                    WebService.signup(getClientListener(password), errorListener,
                            signupFirstName.getText().toString().trim(),
                            signupLastName.getText().toString().trim(),
                            password,
                            signupEmail.getText().toString().trim(),
                            signupCpf.getText().toString(),
                            signupBirthday.getText().toString(),
                            signupGenderFemale.isChecked() ? "f" : "m",
                            null);
                }
            }
        });

        findViewById(R.id.request_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateEmail(resetEmail)) {
                    // With no cancel listener the dialog cannot be cancelled with back, so it
                    // stays open until an answer or an error.
                    showProgressDialog("Enviando e-mail", null);
                    WebService.requestPasswordReset(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressDialog.dismiss();
                            // The code sent by e-mail is typed below, together with the new password.
                            if (response.optInt("status") == 1) {
                                // The code container is shown in addition to the reset form;
                                // showContainer is not called.
                                resetCodeContainer.setVisibility(View.VISIBLE);
                                showMessage("E-mail enviado", "Digite o código que enviamos para o seu e-mail e a nova senha.");
                            } else {
                                showMessage("Oops...", response.optString("message"));
                            }
                        }
                    }, errorListener, resetEmail.getText().toString().trim());
                }
            }
        });

        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid = validateRequired(resetToken);
                isValid = validateRequired(resetPassword) && isValid;
                if (isValid) {
                    // The code is trimmed and the new password sent as typed.
                    resetPassword(resetToken.getText().toString().trim(), resetPassword.getText().toString());
                }
            }
        });
    }

    /**
     * The token is validated first; only a valid token goes on to reset the password.
     */
    private void resetPassword(final String token, final String password) {
        // One dialog covers both requests, and back cancels through cancelResetPassword.
        showProgressDialog("Alterando senha", new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WebService.cancelResetPassword();
            }
        });
        WebService.validatePasswordResetToken(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A missing or non-1 status means the code was refused; the dialog closes and the
                // reset is not sent.
                if (response.optInt("status") != 1) {
                    progressDialog.dismiss();
                    showMessage("Oops...", response.optString("message"));
                    return;
                }
                // The reset request starts only from inside the successful code check.
                WebService.resetPassword(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        if (response.optInt("status") == 1) {
                            // The login form is filled with the reset e-mail and an empty
                            // password.
                            emailEditText.setText(resetEmail.getText());
                            passwordEditText.setText("");
                            showContainer(loginContainer);
                            showMessage("Senha alterada", "Faça login com a sua nova senha.");
                        } else {
                            showMessage("Oops...", response.optString("message"));
                        }
                    }
                }, errorListener, token, password);
            }
        }, errorListener, token);
    }

    /**
     * Login and sign-up both answer with the client. It is kept authenticated by hand, with the
     * password and the time of this login, so checkout and re-authentication can rely on it.
     */
    private Response.Listener<JSONObject> getClientListener(final String password) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Closed before parsing, so every outcome leaves the dialog dismissed.
                progressDialog.dismiss();
                try {
                    // A missing "status" or "content" throws and ends in the generic message
                    // below.
                    if (response.getInt("status") != 1) {
                        showMessage("Oops...", response.getString("message"));
                        return;
                    }
                    Client client = new Client(response.getJSONObject("content"));
                    client.setIsAuthenticated(true);
                    client.setManualAuthentication(true);
                    client.setPassword(password);
                    // The current time at which the answer arrived is stored as this login's time.
                    client.setLastSuccessfulLogin(Calendar.getInstance());
                    ObneraApplication.setClient(client);

                    // The caller sees RESULT_OK only here; the other paths keep the activity open.
                    setResult(RESULT_OK);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Oops...", "Não foi possível entrar. Por favor, tente novamente.");
                }
            }
        };
    }

    /**
     * Exactly one of the three containers is made visible; the code container is left as it is.
     */
    private void showContainer(View container) {
        loginContainer.setVisibility(container == loginContainer ? View.VISIBLE : View.GONE);
        signupContainer.setVisibility(container == signupContainer ? View.VISIBLE : View.GONE);
        resetContainer.setVisibility(container == resetContainer ? View.VISIBLE : View.GONE);
    }

    /**
     * Trims before checking, and clears the field's error when the e-mail is valid.
     */
    private boolean validateEmail(EditText editText) {
        String email = editText.getText().toString().trim();
        boolean isValid = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        editText.setError(isValid ? null : "E-mail inválido!");
        return isValid;
    }
}
