package br.com.obnera.app.account;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.EditProfileActivity;
import br.com.obnera.app.activities.MyCardsActivity;
import br.com.obnera.app.models.Client;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static br.com.obnera.app.account.LoginTest.dialogMessage;
import static br.com.obnera.app.account.LoginTest.type;
import static org.junit.Assert.*;

/** The screens of "Minha Conta" for a logged client, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void login() {
        ObneraApplication.setClient(null);
        LoginTest.login(server, "joao@exemplo.com.br", "123456");
    }

    @Test
    public void profileSavedAndPasswordChanged() {
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        server.awaitIdle();
        assertEquals("João", ((EditText) a.findViewById(R.id.first_name)).getText().toString());

        type(a, R.id.first_name, "Joaquim");
        a.findViewById(R.id.save_button).performClick();
        server.awaitIdle();
        Client client = ObneraApplication.getClient();
        assertEquals("Joaquim", client.getFirstName());
        assertTrue(client.isAuthenticated());
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        server.awaitIdle();
        assertEquals("Joaquim", ((EditText) again.findViewById(R.id.first_name)).getText().toString());

        type(a, R.id.current_password, "errada");
        type(a, R.id.new_password, "outra123");
        a.findViewById(R.id.edit_password_button).performClick();
        server.awaitIdle();
        assertEquals("Senha atual incorreta.", dialogMessage());
        type(a, R.id.current_password, "123456");
        a.findViewById(R.id.edit_password_button).performClick();
        server.awaitIdle();
        assertEquals("outra123", ObneraApplication.getClient().getPassword());
    }

    @Test
    public void cardDeleted() {
        MyCardsActivity a = Robolectric.buildActivity(MyCardsActivity.class).setup().get();
        server.awaitIdle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        server.awaitIdle();
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
