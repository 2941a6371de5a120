/*
 * Each test starts as a guest with the server data reset. Each one acts on views and then calls
 * awaitIdle before asserting, because the answers are handled only on the main looper. The static
 * helpers are package-visible and are reused by MyAccountTest. Dialog messages are read from the
 * dialog shown most recently, and assertNull on getLatestDialog shows that no dialog was shown.
 */
package br.com.obnera.app.account;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.LoginActivity;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.utils.SharedPreferencesManager;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** LoginActivity against the stub server: log in, sign up, password reset, and the form checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void guest() {
        // The client is static and set on the application, so it is cleared to stop a client from
        // an earlier test leaking into this one.
        ObneraApplication.setClient(null);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * This returns the text given to setError, or null when the field has no error.
     */
    static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    static String dialogMessage() {
        // This expects a dialog to have been shown; with none, getLatestDialog returns null and
        // this line throws NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Logs in through the screen, as the drawer header and the checkout gate open it. */
    static LoginActivity login(StubServerRule server, String email, String password) {
        // Each call builds a new activity and brings it to the resumed state with setup().
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.email, email);
        type(a, R.id.password, password);
        click(a, R.id.login_button);
        // Login is asynchronous. Without this wait, the assertions would run before the answer has
        // been handled.
        server.awaitIdle();
        return a;
    }

    static void assertLoggedIn(LoginActivity a, String email, String password) {
        // A successful login finishes the screen with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Kept in the preferences, as the next start reads it.
        Client client = SharedPreferencesManager.getClient();
        // The client is read from the preferences rather than from the application, so this checks
        // what was actually stored.
        assertEquals(email, client.getEmail());
        assertTrue(client.isAuthenticated());
        assertTrue(client.isManualAuthentication());
        assertEquals(password, client.getPassword());
        assertFalse(client.requiresReAuthentication());
    }

    @Test
    public void loginKeepsTheClient() {
        LoginActivity a = login(server, "joao@exemplo.com.br", "123456");
        assertLoggedIn(a, "joao@exemplo.com.br", "123456");
        // The full name comes from the server's record for this account, not from the form.
        assertEquals("João Silva", ObneraApplication.getClient().getFullName());
    }

    @Test
    public void refusedLoginShowsTheServersMessage() {
        LoginActivity a = login(server, "joao@exemplo.com.br", "errada");
        // A refused login keeps the screen open and leaves no client set.
        assertFalse(a.isFinishing());
        assertEquals("E-mail ou senha inválidos.", dialogMessage());
        assertNull(ObneraApplication.getClient());
    }

    @Test
    public void emptyOrMalformedFieldsAreNotSent() {
        // A password of a single space counts as empty and gets the required-field error. No
        // dialog appears, so no request was answered.
        LoginActivity a = login(server, "joao@exemplo", " ");
        assertEquals("E-mail inválido!", error(a, R.id.email));
        assertEquals("Este campo é obrigatório", error(a, R.id.password));
        assertNull(ShadowDialog.getLatestDialog());

        // The sign-up form is opened with only the e-mail filled in, so the name and password
        // fields get errors and the e-mail field gets none.
        click(a, R.id.signup_button);
        type(a, R.id.signup_email, "maria@exemplo.com.br");
        click(a, R.id.signup_confirm_button);
        assertNotNull(error(a, R.id.signup_first_name));
        assertNull(error(a, R.id.signup_email));
        assertNotNull(error(a, R.id.signup_password));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpLogsIn() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.signup_button);
        type(a, R.id.signup_first_name, "Pedro");
        type(a, R.id.signup_last_name, "Alves");
        type(a, R.id.signup_email, "pedro@exemplo.com.br");
        type(a, R.id.signup_cpf, "52998224725");
        type(a, R.id.signup_birthday, "01021990");
        type(a, R.id.signup_password, "segredo");
        click(a, R.id.signup_gender_female);
        // Clicking female leaves male unchecked, so the two choices act as a single group.
        assertFalse(((RadioButton) a.findViewById(R.id.signup_gender_male)).isChecked());
        click(a, R.id.signup_confirm_button);
        server.awaitIdle();

        assertLoggedIn(a, "pedro@exemplo.com.br", "segredo");
        // The selected gender is stored on the client as "f".
        assertEquals("f", ObneraApplication.getClient().getGender());
    }

    @Test
    public void passwordResetWithTheMailedCode() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.email, "maria@exemplo.com.br");
        click(a, R.id.forgot_password_button);
        // The reset request uses the e-mail already typed in the login form.
        click(a, R.id.request_reset_button);
        server.awaitIdle();

        List<String> mails = StubServerRule.stub().mails();
        // The last mail in the list is the newest one, and it must be addressed to the account.
        String mail = mails.get(mails.size() - 1);
        assertTrue(mail.startsWith("Para: maria@exemplo.com.br"));
        // A wrong code is tried first to show that the server's refusal appears and the form can
        // still be used afterwards.
        type(a, R.id.reset_token, "XXXX");
        type(a, R.id.reset_password, "nova123");
        click(a, R.id.reset_button);
        server.awaitIdle();
        assertEquals("Código inválido ou expirado.", dialogMessage());

        // The code is taken as the text after the mail's last space, so this relies on the mail
        // ending with the code.
        type(a, R.id.reset_token, mail.substring(mail.lastIndexOf(' ') + 1));
        click(a, R.id.reset_button);
        server.awaitIdle();
        assertEquals("Faça login com a sua nova senha.", dialogMessage());

        // The e-mail field still holds the address from before, so only the new password is typed.
        type(a, R.id.password, "nova123");
        click(a, R.id.login_button);
        server.awaitIdle();
        assertLoggedIn(a, "maria@exemplo.com.br", "nova123");
    }
}
