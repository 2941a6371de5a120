/*
 * Robolectric tests drive the product screen and the screens it leads to (photo viewer, full
 * comment list, public profile) against the stub server from StubServerRule. Tests build an
 * activity from an Intent and call server.awaitIdle before asserting, so the views hold what the
 * server sent. They then read texts, visibilities and the next started Intent to check what is
 * shown and where a click leads. Several tests depend on app-wide static state set beforehand: the
 * client, the shopping cart, the last-viewed list and WebService.mDomain. The buy helper zeroes
 * animator durations first so the looper can go idle.
 */
package br.com.obnera.app.product;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.BrandActivity;
import br.com.obnera.app.activities.CommentsActivity;
import br.com.obnera.app.activities.ProductActivity;
import br.com.obnera.app.activities.ProductPhotoViewerActivity;
import br.com.obnera.app.activities.ProfileActivity;
import br.com.obnera.app.activities.ShoppingCartActivity;
import br.com.obnera.app.activities.SplashScreenActivity;
import br.com.obnera.app.adapters.ProfileCommentViewAdapter;
import br.com.obnera.app.models.Comment;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.SharedPreferencesManager;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The product page's jobs, from the Intent its callers build, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

    /**
     * Supplies the stub server these tests talk to; stub().base() is the URL that
     * productLeftWhileLoadingLoadsOnReturn puts back into WebService.mDomain.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Callers may pass a bare Intent that carries only extras, or an ACTION_VIEW link; setClass
     * forces the target either way and changes the caller's Intent in place.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(ObneraApplication.getInstance(), type)).setup().get();
        // Waiting after setup() means the requests made while the screen was created have been
        // answered before any assertion reads the views.
        server.awaitIdle();
        return activity;
    }

    private ProductActivity product(int id) {
        return open(ProductActivity.class, new Intent().putExtra("id", id));
    }

    /** Clicks a cart button. The FAB's progress circle spins without end while the request runs: with animations
     *  on (each new window sets them back on), idling the looper would never stop. */
    private static void buy(Activity a, int button) throws Exception {
        // Reflection reaches the static setter, so null is the target; a scale of 0 makes each
        // ValueAnimator end at its first frame instead of looping.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        a.findViewById(button).performClick();
    }

    private static String text(Activity a, int id) {
        // Formatted prices can hold U+00A0 between currency sign and amount, so it becomes a plain
        // space and expected strings like "R$ 49,90" can be typed normally.
        return ((TextView) a.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static String dialogMessage() {
        // ShadowDialog keeps only the latest dialog, so this must be read right after the action
        // that shows the dialog in question.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent next(Activity a) {
        // getNextStartedActivity removes the Intent from the shadow's queue, so successive calls
        // return successive starts, and null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void detailOfAProductInStockWithRatings() {
        // Product 10 is in stock, on offer, has two comments and has no variations.
        ProductActivity a = product(10);
        assertEquals("Pomada Modeladora", text(a, R.id.product_name));
        assertEquals("20% OFF", text(a, R.id.product_offer_label));
        // Old price and sale price are joined by a space, which becomes a normal space once text()
        // has replaced U+00A0.
        assertEquals("R$ 49,90 R$ 39,90", text(a, R.id.product_price));
        assertEquals("Produto em estoque", text(a, R.id.product_availability));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
        assertEquals("- Efeito matte\n- Fixação forte\n- Sai com água", text(a, R.id.product_features_list));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.product_attributes_container)).getChildCount());
        assertEquals("4.5", text(a, R.id.product_rating_score));
        assertEquals("2 avaliações", text(a, R.id.product_rating_total));
        ViewGroup comments = a.findViewById(R.id.top_comments_list);
        assertEquals(2, comments.getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.show_more_comments).getVisibility());
        // Opening a product records its id in the last-viewed list kept in
        // SharedPreferencesManager.
        assertTrue(SharedPreferencesManager.getLastViewedProducts().contains(10));

        a.findViewById(R.id.product_brand_logo).performClick();
        assertEquals(BrandActivity.class.getName(), next(a).getComponent().getClassName());

        // The author's avatar opens the public profile.
        comments.getChildAt(0).findViewById(R.id.client_avatar).performClick();
        Intent profile = next(a);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The comment author's id (1) travels as the "clientId" extra; 0 is the default here, so a
        // missing extra would fail.
        assertEquals(1, profile.getIntExtra("clientId", 0));
    }

    @Test
    public void productLeftWhileLoadingLoadsOnReturn() throws Exception {
        ActivityController<ProductActivity> c;
        // Port 0 picks a free loopback port. The OS accepts connections into the backlog, but
        // nothing reads them, so the product request hangs until try-with-resources closes the
        // socket.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            WebService.mDomain = "http://127.0.0.1:" + silent.getLocalPort();   // a server that does not answer yet
            c = Robolectric.buildActivity(ProductActivity.class, new Intent(ObneraApplication.getInstance(), ProductActivity.class).putExtra("id", 10)).setup();
            // Pausing while the request is still pending is the case being tested.
            c.pause();
        }
        // The stub URL is restored before resume so the reload on return reaches a server that
        // answers.
        WebService.mDomain = StubServerRule.stub().base();
        server.awaitIdle();
        c.resume();
        server.awaitIdle();
        assertEquals("Pomada Modeladora", text(c.get(), R.id.product_name));
        // main_content becoming visible shows the screen left its loading state after the reload.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void photoOpensFullScreen() {
        ProductActivity a = product(10);
        ViewPager pager = a.findViewById(R.id.photos_view_pager);
        // Product 10 has two photos, one pager page each.
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent intent = next(a);
        // The Intent the click started is opened as-is, so the viewer gets exactly the extras the
        // product screen put there.
        ProductPhotoViewerActivity viewer = open(ProductPhotoViewerActivity.class, intent);
        assertTrue(intent.getStringExtra("url").contains("p10a"));
        NetworkImageView photo = viewer.findViewById(R.id.photo);
        // ImageLoader hands the bitmap over after a short batching delay.
        StubServerRule.await(() -> {
            // Each try moves the main looper's clock forward 100 ms, which runs the delayed bitmap
            // delivery once its time is reached.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return photo.getDrawable() != null;
        });
    }

    private static GridView sizes(Activity a) {
        // Relies on the variation grid being the second child of product_instances; any other
        // layout order breaks the cast or picks the wrong view.
        return (GridView) ((ViewGroup) a.findViewById(R.id.product_instances)).getChildAt(1);
    }

    @Test
    public void addToCartAndSnackbarToTheCart() throws Exception {
        ProductActivity a = product(10);
        buy(a, R.id.product_buy_button);
        server.awaitIdle();
        // A product without variations is keyed in the cart by its own id; compare 502, a
        // variation id, in aChosenVariationGoesToTheCart.
        assertTrue(ObneraApplication.getShoppingCart().getItems().containsKey(10));
        TextView snackbar = a.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Produto adicionado ao carrinho", snackbar.getText().toString());
        ((View) snackbar.getParent().getParent()).performClick();
        assertEquals(ShoppingCartActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void productWithVariationsAsksForOneFirst() throws Exception {
        ProductActivity b = product(12);
        buy(b, R.id.product_buy_button);
        // The warning is read without awaitIdle, and the buy button stays enabled so the user can
        // choose and retry.
        assertEquals("Escolha uma das variações deste produto.", dialogMessage());
        assertTrue(b.findViewById(R.id.product_buy_button).isEnabled());
        GridView sizes = sizes(b);
        assertEquals(3, sizes.getCount());
    }

    @Test
    public void aChosenVariationGoesToTheCart() throws Exception {
        ProductActivity a = product(12);
        GridView sizes = sizes(a);
        // Position 1 is the second variation and 502 is passed as its item id; that id is what the
        // cart is keyed by afterwards.
        sizes.performItemClick(sizes.getChildAt(1), 1, 502);
        buy(a, R.id.product_buy_button);
        server.awaitIdle();
        assertTrue(ObneraApplication.getShoppingCart().getItems().containsKey(502));
        assertEquals("Produto adicionado ao carrinho", text(a, android.support.design.R.id.snackbar_text));
    }

    @Test
    public void notifyMeForSoldOutProductAndVariation() {
        // Product 11 is sold out as a whole: the notify area replaces the FAB from the start.
        ProductActivity out = product(11);
        assertEquals(View.VISIBLE, out.findViewById(R.id.product_unavailable_container).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.fab).getVisibility());

        ProductActivity a = product(12);
        GridView sizes = sizes(a);
        // The variation at position 0 (id 501) is sold out, so choosing it swaps the buy button
        // for the notify area.
        sizes.performItemClick(sizes.getChildAt(0), 0, 501);
        assertEquals(View.GONE, a.findViewById(R.id.product_buy_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.product_unavailable_container).getVisibility());
        a.findViewById(R.id.product_unavailable_button).performClick();
        // The notify dialog is posted to the looper, so it only exists after idling.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("ana@exemplo.com.br");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation dialog appears only after the server has answered the e-mail request.
        server.awaitIdle();
        assertEquals("Recebemos o seu e-mail. Assim que o produto estiver disponível nós avisaremos.", dialogMessage());
    }

    @Test
    public void guestIsAskedToLogInAndAClientComments() {
        // A null client is a guest, for whom commenting is refused with a dialog.
        ObneraApplication.setClient(null);
        ProductActivity a = product(14);
        a.findViewById(R.id.comment_button).performClick();
        assertEquals("Você precisa estar logado para comentar sobre o produto.", dialogMessage());

        // Logged in on the server and on the device, as the login screen leaves it.
        WebService.login(r -> { }, e -> { }, "joao@exemplo.com.br", "123456");
        server.awaitIdle();
        Client client = new Client();
        client.setIsAuthenticated(true);
        ObneraApplication.setClient(client);

        a.findViewById(R.id.comment_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment)).setText("Cheiro bom.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        server.awaitIdle();
        assertEquals("Seu comentário foi enviado e será publicado após moderação.", dialogMessage());
    }

    @Test
    public void allCommentsOfAProduct() {
        // The full list for product 10 holds the same two comments the product page shows.
        CommentsActivity a = open(CommentsActivity.class, new Intent().putExtra("productId", 10));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first.
        assertEquals("Boa, mas o pote é pequeno.", ((TextView) list.getChildAt(0).findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void publicProfileListsCommentsThatOpenTheirProduct() throws Exception {
        ProfileActivity a = open(ProfileActivity.class, new Intent().putExtra("clientId", Integer.valueOf(1)));
        // The profile shows a shortened name, while the comment JSON added later carries the full
        // one.
        assertEquals("João S.", text(a, R.id.client_name));
        assertEquals("2 avaliações", text(a, R.id.client_comments_total));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Camiseta Básica Preta", ((TextView) first.findViewById(R.id.productName)).getText().toString());
        first.performClick();
        Intent intent = next(a);
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        // The comment's product (12) is passed as the "id" extra that ProductActivity reads.
        assertEquals(12, intent.getIntExtra("id", 0));

        // A card recycled from a product with a photo to a comment on a removed product keeps no photo.
        ProfileCommentViewAdapter adapter = (ProfileCommentViewAdapter) list.getAdapter();
        // A holder made and bound by hand at position 0 gets a photo URL, read from the
        // NetworkImageView's private mUrl field.
        ProfileCommentViewAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        assertNotNull(ReflectionHelpers.getField(holder.productPhoto, "mUrl"));
        // The added comment has a user and a rate but no product; it lands at position 2, after
        // the two loaded ones.
        adapter.addAllItems(new ArrayList<>(List.of(new Comment(new JSONObject("{'user':{'id':1,'name':'João Silva'},'rate':4}")))));
        // Rebinding the same holder stands in for recycling; mUrl must be cleared rather than left
        // from position 0.
        adapter.bindViewHolder(holder, 2);
        assertNull(ReflectionHelpers.getField(holder.productPhoto, "mUrl"));
    }

    @Test
    public void webLinkOpensItsProductAndUpGoesToTheStart() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://loja.example/produto/camiseta-basica-preta"));
        // The manifest's intent filter sends such links to ProductActivity; open() below forces
        // the component, so this check is what covers the filter.
        assertEquals(ProductActivity.class.getName(),
                ObneraApplication.getInstance().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ProductActivity a = open(ProductActivity.class, link);
        assertEquals("Camiseta Básica Preta", text(a, R.id.product_name));
        assertEquals(3, sizes(a).getCount());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The toolbar's up button is an ImageButton child, so every ImageButton found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(SplashScreenActivity.class.getName(), next(a).getComponent().getClassName());
        // Opened from a link, up starts the splash screen and finishes the product screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void invalidOpenAndUnknownProduct() {
        // An Intent with neither an "id" extra nor link data is refused with a toast, and the
        // screen finishes.
        ProductActivity a = open(ProductActivity.class, new Intent());
        assertEquals("Produto inválido", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // An id the stub does not know leaves the screen open and shows the failed-to-load view.
        assertEquals(View.VISIBLE, product(999).findViewById(R.id.failed_to_load_data).getVisibility());
    }
}
