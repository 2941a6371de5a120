/*
 * Every test starts logged in as the same account through LoginTest.login, after the rule has
 * reset the server data. The counts checked here (one card, five orders, two wishlist items)
 * depend on that data. Screens are built directly with Robolectric, and each list is read only
 * after awaitIdle. Drawer screens are opened by calling MainActivity.onNavigationItemSelected with
 * a menu item id and then finding the fragment by its tag.
 */
package br.com.obnera.app.account;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.EditProfileActivity;
import br.com.obnera.app.activities.MainActivity;
import br.com.obnera.app.activities.MyCardsActivity;
import br.com.obnera.app.activities.MyOrdersActivity;
import br.com.obnera.app.activities.OrderActivity;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static br.com.obnera.app.account.LoginTest.click;
import static br.com.obnera.app.account.LoginTest.dialogMessage;
import static br.com.obnera.app.account.LoginTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screens of "Minha Conta" for a logged client, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void login() {
        // The client is cleared first so that the login starts from a guest state.
        ObneraApplication.setClient(null);
        LoginTest.login(server, "joao@exemplo.com.br", "123456");
    }

    @Test
    public void profileSavedAndPasswordChanged() {
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The form is filled from the server's answer, so the test waits before reading the field.
        server.awaitIdle();
        assertEquals("João", ((EditText) a.findViewById(R.id.first_name)).getText().toString());

        type(a, R.id.first_name, "Joaquim");
        click(a, R.id.save_button);
        server.awaitIdle();
        Client client = ObneraApplication.getClient();
        assertEquals("Joaquim", client.getFirstName());
        // Saving the profile keeps the session authenticated.
        assertTrue(client.isAuthenticated());

        type(a, R.id.current_password, "errada");
        type(a, R.id.new_password, "outra123");
        click(a, R.id.edit_password_button);
        server.awaitIdle();
        // A wrong current password shows the server's message, and the password is not changed.
        assertEquals("Senha atual incorreta.", dialogMessage());
        type(a, R.id.current_password, "123456");
        click(a, R.id.edit_password_button);
        server.awaitIdle();
        // After a successful change, the new password is kept on the client.
        assertEquals("outra123", ObneraApplication.getClient().getPassword());
    }

    @Test
    public void cardDeleted() {
        MyCardsActivity a = Robolectric.buildActivity(MyCardsActivity.class).setup().get();
        server.awaitIdle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // Delete first asks for confirmation, and only the positive button sends the request. The
        // list shrinks once the answer has been handled.
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        server.awaitIdle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void ordersAndAnOrdersDetail() {
        MyOrdersActivity a = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        server.awaitIdle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        // Row 0 of the children is item 0 here because the list has just loaded at its top.
        String number = ((TextView) list.getChildAt(0).findViewById(R.id.number)).getText().toString();

        list.getChildAt(0).findViewById(R.id.details_button).performClick();
        // The detail screen is built from the intent that the row itself started, so the order id
        // passes to it as it would in the app.
        OrderActivity o = Robolectric.buildActivity(OrderActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        server.awaitIdle();
        assertEquals(View.VISIBLE, o.findViewById(R.id.content).getVisibility());
        String detail = ((TextView) o.findViewById(R.id.number)).getText().toString();
        // Only the text from the colon onward is compared, so the labels before the number may
        // differ between the two screens.
        assertEquals(number.substring(number.indexOf(':')), detail.substring(detail.indexOf(':')));
        ((TableLayout) o.findViewById(R.id.order_items)).getChildAt(0).performClick();   // the T-shirt bought in size M
        // Tapping the first item row starts a screen with an extra "id" of 12.
        assertEquals(12, shadowOf(o).getNextStartedActivity().getIntExtra("id", 0));
    }

    /** Lays the list out short, then tall: the rows shown change, as on a scroll. */
    private static void scroll(RecyclerView list) {
        // At 100 px only a few rows are bound, and at 1200 px more rows are bound. This binds the
        // rows further down, which is what asks for the next page.
        for (int height : new int[]{100, 1200}) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1200, height);
        }
    }

    @Test
    public void failedOrdersPageAskedForAgainOnTheNextScroll() {
        MyOrdersActivity a = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        // Nothing listens on port 1 of the loopback address, so requests for later pages fail
        // quickly. The domain is changed after setup so that the first page still reaches the
        // server.
        WebService.mDomain = "http://127.0.0.1:1";   // no server for the pages after the first
        server.awaitIdle();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        // Three failed rounds check that one failure does not stop later attempts.
        for (int i = 0; i < 3; i++) {
            scroll(list);
            server.awaitIdle();
        }
        WebService.mDomain = StubServerRule.stub().base();
        scroll(list);
        // No wait comes before this check, so the spinner is seen while the page is being asked
        // for again.
        assertTrue(((SwipeRefreshLayout) a.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void unknownOrInvalidOrderId() {
        // There is no order 999 in the data, so loading it fails.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("orderId", 999);
        OrderActivity unknown = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        server.awaitIdle();
        assertEquals("Não foi possível carregar os dados do seu pedido. Por favor, tente novamente.", dialogMessage());
        Dialog error = ShadowDialog.getLatestDialog();
        ((AlertDialog) error).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        server.awaitIdle();
        assertTrue(unknown.isFinishing());

        // Without an id the screen closes and asks the server nothing.
        OrderActivity invalid = Robolectric.buildActivity(OrderActivity.class).create().get();
        server.awaitIdle();
        assertTrue(invalid.isFinishing());
        assertEquals("Código do pedido inválido...", ShadowToast.getTextOfLatestToast());
        // assertSame proves that no new dialog was shown for the missing id.
        assertSame(error, ShadowDialog.getLatestDialog());
    }

    private static Fragment openFromDrawer(MainActivity m, int itemId, String tag, StubServerRule server) {
        NavigationView nav = (NavigationView) m.findViewById(R.id.nav_view);
        // The listener is called directly instead of clicking the drawer, so this does not depend
        // on the drawer's animation.
        m.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        server.awaitIdle();
        return m.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void wishlistListedAndAnItemRemoved() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.awaitIdle();
        RecyclerView grid = (RecyclerView) openFromDrawer(m, 3, "MyWishlistFragment", server).getView().findViewById(R.id.recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());

        // The wishlist button on a row removes that item, and the grid shrinks after the answer.
        grid.getChildAt(0).findViewById(R.id.button_wishlist).performClick();
        server.awaitIdle();
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void myAccountOpensItsScreensAndLogsOut() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.awaitIdle();
        View account = openFromDrawer(m, 2, "MyAccountFragment", server).getView();
        int[] items = {R.id.edit_profile, R.id.stored_cards, R.id.orders};
        Class[] screens = {EditProfileActivity.class, MyCardsActivity.class, MyOrdersActivity.class};
        // getNextStartedActivity consumes the intent it returns, so each round of the loop sees
        // only the screen its own click started.
        for (int i = 0; i < items.length; i++) {
            account.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }

        // Logout keeps a client object but marks it as not authenticated. It also removes menu
        // item 2, resets the header text and removes the account fragment.
        account.findViewById(R.id.logout).performClick();
        server.awaitIdle();
        assertFalse(ObneraApplication.getClient().isAuthenticated());
        NavigationView nav = (NavigationView) m.findViewById(R.id.nav_view);
        assertNull(nav.getMenu().findItem(2));
        assertEquals("Efetuar login", ((TextView) nav.getHeaderView(0).findViewById(R.id.client_name)).getText().toString());
        assertNull(m.getSupportFragmentManager().findFragmentByTag("MyAccountFragment"));
    }
}
