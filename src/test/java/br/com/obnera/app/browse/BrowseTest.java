/*
 * Robolectric tests that open each browsing screen the way the app does (drawer item, category
 * spinner, brand tap, a started intent) and run it against the stub server, then check the bound
 * product cards. The field `main` holds one MainActivity per test: `select` builds it on first use
 * and the drawer helpers reuse it. `items`, `item` and `names` bind every adapter position into a
 * fresh holder, so cards beyond the visible ones count too. `filter` runs the FAB, the filter
 * screen, an optional dialog choice and a button, then hands the result back between pause and
 * resume. Some tests point `WebService.mDomain` at a port with no server, a silent socket or a
 * one-answer HttpServer, and stop and start the Volley queue to decide which requests see that
 * address.
 */
package br.com.obnera.app.browse;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.*;
import br.com.obnera.app.dialogs.PriceFilterDialog;
import br.com.obnera.app.models.Category;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.*;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each browsing job from where the app opens it, through the stub server; then the filter rules. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Each test gets its own stub server; `awaitIdle` is called after every action that sends
     * requests, before the screen is read.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Null until `select` first builds it. A test that builds its own MainActivity stores it here
     * so `drawer` reuses it rather than building a second one.
     */
    private ActivityController<MainActivity> main;

    /** MainActivity as the app opens it, then the drawer item with this title; returns its fragment's view. */
    private View drawer(String title) {
        select(title);
        server.awaitIdle();
        // The toolbar title changing to the item's title is what shows the fragment switch
        // happened; `findFragmentById` below then returns the new screen.
        assertEquals(title, ((CollapsingToolbarLayout) main.get().findViewById(R.id.collapsing_toolbar)).getTitle());
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragments_container).getView();
    }

    private void select(String title) {
        if (main == null) {
            // `setup()` takes the activity through create, start and resume; the wait that follows
            // lets its start-up requests answer before the menu is used.
            main = Robolectric.buildActivity(MainActivity.class).setup();
            server.awaitIdle();
        }
        Menu menu = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The loop does not stop at a match: every item with this title is triggered, and with
            // no match nothing happens and the title assertion in `drawer` fails.
            if (menu.getItem(i).getTitle().equals(title)) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
    }

    /** The items of the screen's recycler_view, each bound as the screen binds it. */
    static List<View> items(View screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is passed for every position, and each position gets a new holder, so no
            // binding reuses a view; an empty adapter gives an empty list.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            items.add(holder.itemView);
        }
        return items;
    }

    static View item(View screen, int textId, String text) {
        // The first item whose text matches wins; with none, the error names the missing text.
        for (View item : items(screen)) if (((TextView) item.findViewById(textId)).getText().toString().equals(text)) return item;
        throw new AssertionError("no " + text);
    }

    static List<String> names(View screen) {
        List<String> names = new ArrayList<>();
        // Every card is read through `product_name`, so a card without that view fails the cast.
        for (View card : items(screen)) names.add(((TextView) card.findViewById(R.id.product_name)).getText().toString());
        return names;
    }

    /** An intent as Android hands it over: parcelled, so the two screens share no objects. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without rewinding, `createFromParcel` would read
        // from there instead of from the start.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /** FAB -> the filter screen; taps its row and the dialog's item, then the button; the result goes back to the list. */
    private void filter(ActivityController<? extends Activity> list, Class<? extends Activity> screen, int button, String... rowAndItem) {
        list.get().findViewById(R.id.fab).performClick();
        // Takes the intent the FAB started for a result; its request code is what `receiveResult`
        // later matches against.
        ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // The list is paused as when the filter screen covers it, so the result and the reload
        // happen on its resume.
        list.pause();
        Activity filter = Robolectric.buildActivity(screen, parcelled(started.intent)).setup().get();
        if (rowAndItem.length > 0) {
            // The filter screen's rows are found through the same recycler helpers, by the `text1`
            // label, and tapping a row opens a choice dialog.
            item(filter.findViewById(android.R.id.content), R.id.text1, rowAndItem[0]).performClick();
            // The dialog is shown through the main looper; idling it makes `getLatestDialog`
            // return it.
            shadowOf(Looper.getMainLooper()).idle();
            ListView dialog = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int at = -1;
            // `at` ends on the last matching entry and stays -1 when none match, which the
            // assertion reports by the item's text.
            for (int i = 0; i < dialog.getCount(); i++) if (dialog.getItemAtPosition(i).equals(rowAndItem[1])) at = i;
            assertTrue(rowAndItem[1], at >= 0);
            dialog.performItemClick(null, at, at);
        }
        filter.findViewById(button).performClick();
        // The result code and result intent go back parcelled, as Android would deliver them to
        // the list's `onActivityResult`.
        shadowOf(list.get()).receiveResult(started.intent, shadowOf(filter).getResultCode(), parcelled(shadowOf(filter).getResultIntent()));
        list.resume();
        // After resume the list asks again for its products with the new filters; the wait lets
        // that answer bind before the test reads the cards.
        server.awaitIdle();
    }

    @Test
    public void categoryFromTheDrawerPagesOnScroll() {
        RecyclerView grid = drawer("Cabelo").findViewById(R.id.recycler_view);
        // The first page holds 24 cards; scrolling to the end asks for the next page, which brings
        // the count to 35 (24 + 11).
        assertEquals(24, grid.getAdapter().getItemCount());
        scrollToEnd(grid, 1200);
        server.awaitIdle();
        assertEquals(35, grid.getAdapter().getItemCount());
    }

    /** The grid's view built again over the same fragment (detached, then attached) starts from page one and pages on. */
    @Test
    public void categoryViewBuiltAgainStartsFromPageOne() {
        scrollToEnd(drawer("Cabelo").findViewById(R.id.recycler_view), 1200);
        server.awaitIdle();
        FragmentManager fm = main.get().getSupportFragmentManager();
        Fragment cabelo = fm.findFragmentById(R.id.fragments_container);
        // Detaching and attaching with `commitNow` destroys and rebuilds the fragment's view while
        // keeping the same fragment instance.
        fm.beginTransaction().detach(cabelo).commitNow();
        fm.beginTransaction().attach(cabelo).commitNow();
        server.awaitIdle();
        // The grid is fetched again from the rebuilt view; the old reference would point at a
        // RecyclerView that is no longer shown.
        RecyclerView grid = cabelo.getView().findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.fab).getVisibility());
        scrollToEnd(grid, 1200);
        server.awaitIdle();
        // Starting again from page one gives 24 cards, and one more page gives 35 as in the first
        // test.
        assertEquals(35, grid.getAdapter().getItemCount());
    }

    /** A first page that carries no brands: the empty result shows and the filter stays at hand. */
    @Test
    public void categoryPageWithoutBrands() throws Exception {
        // A server that gives every path the same body: status 1 and an empty product list with no
        // brands in it.
        HttpServer bare = StubServerRule.answering("/", "{\"status\":1,\"content\":{\"products\":[]}}");
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            server.awaitIdle();
            // The address changes only after MainActivity has started, so only the category
            // request goes to the bare server.
            WebService.mDomain = "http://127.0.0.1:" + bare.getAddress().getPort();
            View cabelo = drawer("Cabelo");
            assertEquals("Nenhum produto encontrado :(", ((TextView) cabelo.findViewById(R.id.empty_result_msg)).getText().toString());
            assertEquals(View.VISIBLE, main.get().findViewById(R.id.fab).getVisibility());
        } finally {
            // Stopped with no delay, whether the assertions pass or not.
            bare.stop(0);
        }
    }

    /** Leaving the brands screen for a moment while both its lists load: they still come. */
    @Test
    public void brandsLoadAfterABriefPause() {
        select("Marcas");
        // Runs the menu's fragment transaction now, so the brands screen exists and has started
        // its two loads before the pause.
        main.get().getSupportFragmentManager().executePendingTransactions();
        // The pause and resume fall while both lists are still loading; the wait that follows lets
        // both answers arrive.
        main.pause().resume();
        server.awaitIdle();
        View brands = main.get().getSupportFragmentManager().findFragmentById(R.id.fragments_container).getView();
        // Nine children in the latest-brands strip, a tagged row in the A-Z groups, and a hidden
        // progress bar show that both lists finished.
        assertEquals(9, ((ViewGroup) brands.findViewById(R.id.latestBrandsContainer)).getChildCount());
        assertNotNull(brands.findViewWithTag("Corte Fino"));
        assertEquals(View.GONE, brands.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void filterNarrowsTheCategoryAndRemoveFilterClearsIt() {
        View cabelo = drawer("Cabelo");
        // Chooses one brand under the "Marca" row; the category list then reloads with only that
        // brand's products.
        filter(main, FilterActivity.class, R.id.button_filter, "Marca", "Barbearia Real");
        assertTrue(names(cabelo).contains("Cera Matte Forte"));
        assertFalse(names(cabelo).contains("Pomada Modeladora"));
        assertEquals(View.VISIBLE, cabelo.findViewById(R.id.filter_active_text).getVisibility());

        // With no row or item, `filter` only taps "remove filter" on the filter screen, and the
        // list reloads unfiltered.
        filter(main, FilterActivity.class, R.id.button_remove_filter);
        assertTrue(names(cabelo).contains("Pomada Modeladora"));
        assertEquals(View.GONE, cabelo.findViewById(R.id.filter_active_text).getVisibility());
    }

    @Test
    public void subCategoryFromTheSpinner() {
        drawer("Cabelo");
        Spinner spinner = main.get().findViewById(R.id.category_spinner);
        // The selection listener is called directly with position 1, so the spinner's selection
        // event runs at once and starts the subcategory screen.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("Finalizadores", intent.getStringExtra("subCategoryName"));

        // The subcategory screen is built from the intent that was started, with its
        // `subCategoryName` extra.
        ActivityController<SubCategoryActivity> sub = Robolectric.buildActivity(SubCategoryActivity.class, intent).setup();
        server.awaitIdle();
        View screen = sub.get().findViewById(android.R.id.content);
        assertEquals("Finalizadores", sub.get().getSupportActionBar().getTitle());
        assertTrue(names(screen).containsAll(Arrays.asList("Pomada Modeladora", "Cera Matte Forte")));
        assertFalse(names(screen).contains("Shampoo Anticaspa Mentol"));

        sub.get().findViewById(R.id.fab).performClick();
        // This FAB tap is read only for the attributes extra passed to the filter screen; `filter`
        // taps the FAB again and takes that second intent.
        Object attributes = shadowOf(sub.get()).getNextStartedActivity().getSerializableExtra("attributes");
        assertEquals("fixacao", ((List<Category.Attribute>) attributes).get(0).getSlug());
        filter(sub, FilterActivity.class, R.id.button_filter, "Marca", "Barbearia Real");
        assertFalse(names(screen).contains("Pomada Modeladora"));
    }

    @Test
    public void offersFilteredByCategory() {
        View offers = drawer("Ofertas");
        // The offer label is visible on a product's card in the offers list.
        assertEquals(View.VISIBLE, item(offers, R.id.product_name, "Pomada Modeladora").findViewById(R.id.product_offer_label).getVisibility());

        // The offers filter screen chooses a category instead of a brand; afterwards only that
        // category's product remains.
        filter(main, OffersFilterActivity.class, R.id.button_filter, "Categoria", "Balms modeladores");
        assertEquals(Arrays.asList("Balm Modelador"), names(offers));
    }

    @Test
    public void newReleasesNewestFirstFilteredAsOffers() {
        View releases = drawer("Lançamentos");
        // The newest release comes first in the list.
        assertEquals("Kit Barba Completo", names(releases).get(0));

        filter(main, OffersFilterActivity.class, R.id.button_filter, "Categoria", "Camisetas básicas");
        assertEquals(Arrays.asList("Camiseta Básica Preta"), names(releases));
    }

    @Test
    public void brandFromTheBrandsScreenFilteredByCategory() {
        View brands = drawer("Marcas");
        assertEquals(9, ((ViewGroup) brands.findViewById(R.id.latestBrandsContainer)).getChildCount());
        // Rows are found by tag, which here is the brand's name.
        brands.findViewWithTag("Corte Fino").performClick();   // a row of the A-Z groups

        // The brand screen is built from the intent that the tapped row started.
        ActivityController<BrandActivity> brand = Robolectric.buildActivity(BrandActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        server.awaitIdle();
        View screen = brand.get().findViewById(android.R.id.content);
        assertTrue(names(screen).contains("Shampoo Anticaspa Mentol"));
        assertFalse(names(screen).contains("Pomada Modeladora"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());

        // The brands filter screen chooses a category; afterwards one product remains.
        filter(brand, BrandsFilterActivity.class, R.id.button_filter, "Categoria", "Anticaspa");
        assertEquals(Arrays.asList("Shampoo Anticaspa Mentol"), names(screen));

        // A price range with nothing in it, as the filter screen answers it, then "Remover filtros".
        HashMap<String, Object> nothing = new HashMap<>();
        // A minimum price of 1000 leaves no product in the list, so the empty result and its own
        // remove-filter button are shown.
        nothing.put("priceMin", 1000);
        screen.findViewById(R.id.fab).performClick();
        brand.pause();
        // The result is delivered without building the filter screen: the intent the FAB started
        // stands as the request being answered, with RESULT_OK and the map in `filters`.
        shadowOf(brand.get()).receiveResult(shadowOf(brand.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("filters", nothing));
        brand.resume();
        server.awaitIdle();
        // The remove-filter button on the brand screen itself clears the filters, and the list
        // reloads.
        screen.findViewById(R.id.button_remove_filter).performClick();
        server.awaitIdle();
        assertTrue(names(screen).contains("Shampoo Anticaspa Mentol"));
        assertEquals(View.GONE, screen.findViewById(R.id.filter_active_text).getVisibility());
    }

    /** Lays the grid out this tall at the end of its list: a change of the cards shown counts as a scroll. */
    private static void scrollToEnd(RecyclerView grid, int height) {
        // The list jumps to its last position before layout, so the laid-out cards are the final
        // ones.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        // Width is fixed at 1200 and height comes from the caller. Laying out again at another
        // height changes the set of cards shown, which the scroll listener takes as a new scroll
        // even at the end.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1200, height);
    }

    @Test
    public void failedBrandPageAskedForAgainOnTheNextScroll() {
        RequestQueue queue = ObneraApplication.getInstance().getRequestQueue();
        // With the queue stopped, the first page's request is held until `start()`, after the
        // address has changed.
        queue.stop();   // the first page waits until the server is gone
        Intent intent = new Intent(ObneraApplication.getInstance(), BrandActivity.class).putExtra("brandName", "Acme");
        BrandActivity brand = Robolectric.buildActivity(BrandActivity.class, intent).setup().get();
        // Port 1 on loopback is used as an address with no server, so the next-page request fails.
        WebService.mDomain = "http://127.0.0.1:1";   // no server for the next page
        queue.start();
        server.awaitIdle();
        RecyclerView grid = brand.findViewById(R.id.recycler_view);
        // The scroll at the end asks for the next page, which fails against port 1.
        scrollToEnd(grid, 1200);
        server.awaitIdle();
        WebService.mDomain = StubServerRule.stub().base();
        // The stub address is back, and a relayout at 400 high counts as another scroll; a
        // refreshing spinner shows the failed page was asked for again.
        scrollToEnd(grid, 400);
        assertTrue(((SwipeRefreshLayout) brand.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void brandPageCutOffByLeavingIsAskedForAgainOnReturn() throws Exception {
        RequestQueue queue = ObneraApplication.getInstance().getRequestQueue();
        queue.stop();   // the first page waits until the next one's server is set
        Intent intent = new Intent(ObneraApplication.getInstance(), BrandActivity.class).putExtra("brandName", "Acme");
        ActivityController<BrandActivity> brand = Robolectric.buildActivity(BrandActivity.class, intent).setup();
        RecyclerView grid = brand.get().findViewById(R.id.recycler_view);
        SwipeRefreshLayout spinner = brand.get().findViewById(R.id.swiperefresh);
        // The socket accepts connections on loopback but never answers, so the next-page request
        // hangs; closing it at the end of the block cuts that request off.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            WebService.mDomain = "http://127.0.0.1:" + silent.getLocalPort();   // a server that does not answer yet
            queue.start();
            // Waits until the first page has set the adapter, before scrolling.
            StubServerRule.await(() -> grid.getAdapter() != null);
            scrollToEnd(grid, 1200);
            assertTrue(spinner.isRefreshing());   // the next page is on its way
            // Leaving the screen happens while the next page is still on its way.
            brand.pause();
        }
        WebService.mDomain = StubServerRule.stub().base();
        // Lets the cut-off request finish failing before the screen comes back.
        server.awaitIdle();
        brand.resume();
        server.awaitIdle();
        // After resume the page is asked for again from the stub, and its answer ends the refresh.
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void productCardsBuyNotifyAndBookmark() throws Exception {
        // With no client, the wishlist button shows a dialog asking the guest to log in.
        ObneraApplication.setClient(null);
        View soldOut = item(drawer("Cabelo"), R.id.product_name, "Cera Matte Forte");
        soldOut.findViewById(R.id.button_wishlist).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());   // a guest is asked to log in
        soldOut.findViewById(R.id.button_buy).performClick();
        // The dialog fragment is shown through the main looper; idling it lets the tag lookup find
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("productUnavailableDialog"));
        soldOut.performClick();
        // Tapping the card itself starts the product page with the product's id, 11.
        assertEquals(11, shadowOf(main.get()).getNextStartedActivity().getIntExtra("id", 0));   // the product page
        // `drawer` runs the menu item again, and the product in stock is added to the cart under
        // id 10 once the request answers.
        item(drawer("Cabelo"), R.id.product_name, "Pomada Modeladora").findViewById(R.id.button_buy).performClick();
        server.awaitIdle();
        assertTrue(ObneraApplication.getShoppingCart().getItems().containsKey(10));

        // One-element array so the lambdas can store the answer; login gives the client JSON under
        // `content`.
        JSONObject[] answer = new JSONObject[1];
        WebService.login(r -> answer[0] = r, e -> { }, "joao@exemplo.com.br", "123456");
        server.awaitIdle();
        Client client = new Client(answer[0].getJSONObject("content"));
        client.setIsAuthenticated(true);
        ObneraApplication.setClient(client);
        // The first tap bookmarks and the second removes the bookmark. After each, the first 50
        // wishlist entries are fetched, and the product's name must show up in them exactly when
        // `bookmarked` is true.
        for (boolean bookmarked : new boolean[]{true, false}) {
            soldOut.findViewById(R.id.button_wishlist).performClick();
            server.awaitIdle();
            WebService.getClientWishlist(r -> answer[0] = r, e -> { }, 0, 50);
            server.awaitIdle();
            assertEquals(bookmarked, answer[0].getJSONObject("content").toString().contains("Cera Matte Forte"));
        }

        item(drawer("Roupas"), R.id.product_name, "Camiseta Básica Preta").findViewById(R.id.button_buy).performClick();
        server.awaitIdle();
        // Buying this product opens the instance chooser dialog.
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("productInstanceChooserDialog"));
    }

    /** A card bound again keeps one photo listener; a bookmark or notify-me that fails says so. */
    @Test
    public void productCardFailures() throws Exception {
        View cabelo = drawer("Cabelo");
        RecyclerView list = cabelo.findViewById(R.id.recycler_view);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        // Binding the same holder to a second position must not add a second layout-change
        // listener to the photo; the count is read through View's internal listener fields.
        list.getAdapter().bindViewHolder(holder, 1);   // as scrolling recycles it
        Object photo = ReflectionHelpers.getField(holder.itemView.findViewById(R.id.product_photo), "mListenerInfo");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(photo, "mOnLayoutChangeListeners")).size());

        Client client = new Client();
        client.setIsAuthenticated(true);
        client.setEmail("ana@exemplo.com.br");
        ObneraApplication.setClient(client);
        View soldOut = item(cabelo, R.id.product_name, "Cera Matte Forte");
        // With port 1 the bookmark request fails, and the button must be enabled again afterwards.
        WebService.mDomain = "http://127.0.0.1:1";   // no server there
        soldOut.findViewById(R.id.button_wishlist).performClick();
        server.awaitIdle();
        assertTrue(soldOut.findViewById(R.id.button_wishlist).isEnabled());

        // A back-end that answers notify-me with a failure status.
        HttpServer failing = StubServerRule.answering("/", "{\"status\":0,\"message\":\"\",\"content\":{}}");
        WebService.mDomain = "http://127.0.0.1:" + failing.getAddress().getPort();
        soldOut.findViewById(R.id.button_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("productUnavailableDialog")).getDialog();
        // The positive button of the unavailable dialog sends the notify-me request to the failing
        // server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        server.awaitIdle();
        // Stopped after the wait, so the request has already been answered.
        failing.stop(0);
        assertEquals("Ocorreu um erro ao registrarmos o seu e-mail.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The filter screens as the lists open them (prices 19..200, discount 0..30): "Filtrar" sends only what differs. */
    @Test
    public void filterScreensDropDefaultValues() throws Exception {
        // Insertion order keeps the screens in a fixed order. Each value is the expected
        // `toString` of the `filters` map the screen returns.
        Map<Class<? extends Activity>, String> sent = new LinkedHashMap<>();
        sent.put(FilterActivity.class, "{brand=Acme}");
        sent.put(OffersFilterActivity.class, "{discountMax=30, discountMin=10}");
        sent.put(BrandsFilterActivity.class, "{}");
        for (Class<? extends Activity> screen : sent.keySet()) {
            Intent intent = new Intent(ObneraApplication.getInstance(), screen);
            intent.putExtra("brands", new ArrayList<>(Arrays.asList("Acme")));
            intent.putExtra("attributes", new Category(new JSONObject("{'attributes':[{'slug':'fixacao','min':1,'max':5}]}")).getAttributes());
            intent.putExtra("priceMin", 19);
            intent.putExtra("priceMax", 200);
            intent.putExtra("discountMax", 30);
            // An empty map: no filter is active when the screen opens.
            intent.putExtra("filters", new HashMap<>());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            ((PriceFilterDialog.OnPriceSelectedListener) activity).onSelectPrice(19.0, 200.0);  // the whole range, as the dialog answers
            if (activity instanceof FilterActivity) ((FilterActivity) activity).onSelectBrand("Acme");
            // The offers screen returns both discount bounds, `{discountMax=30, discountMin=10}`.
            // The brands screen has neither brand nor discount here, so it returns `{}`.
            if (activity instanceof OffersFilterActivity) ((OffersFilterActivity) activity).onSelectDiscount(10, 30);
            activity.findViewById(R.id.button_filter).performClick();
            assertEquals(sent.get(screen), shadowOf(activity).getResultIntent().getSerializableExtra("filters").toString());
        }
    }
}
