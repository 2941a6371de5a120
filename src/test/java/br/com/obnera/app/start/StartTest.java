/*
 * Robolectric tests start the app the way the launcher does and drive startup, the navigation
 * drawer, the home screen, search and the help and about screens against the StubServerRule stub
 * server. launch() opens the manifest's launcher activity (the splash screen), waits for the
 * server, then builds MainActivity from the Intent the splash started. It keeps the controller so
 * tests can pause and resume the main screen to test reloading on return. Tests set static state
 * before launch so startup sees it: the stored client, last-viewed products, WebService.mDomain or
 * the category cache flag. drawer() lists menu titles, and select() runs an item by title and
 * returns the fragment then shown.
 */
package br.com.obnera.app.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.AboutActivity;
import br.com.obnera.app.activities.HelpActivity;
import br.com.obnera.app.activities.MainActivity;
import br.com.obnera.app.activities.ProductActivity;
import br.com.obnera.app.activities.SearchActivity;
import br.com.obnera.app.activities.SplashScreenActivity;
import br.com.obnera.app.fragments.BrandsFragment;
import br.com.obnera.app.fragments.CategoryFragment;
import br.com.obnera.app.fragments.HomeFragment;
import br.com.obnera.app.fragments.MyAccountFragment;
import br.com.obnera.app.fragments.MyWishlistFragment;
import br.com.obnera.app.fragments.NewReleasesFragment;
import br.com.obnera.app.fragments.OffersFragment;
import br.com.obnera.app.interfaces.Searchable;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.SharedPreferencesManager;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app from its launcher: re-login, drawer, home, search, help and about, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public StubServerRule server = new StubServerRule();
    /**
     * Set by launch(); tests that reload on return call pause().resume() through it.
     */
    private ActivityController<MainActivity> controller;

    /** Stores a client whose login is stale (never renewed), as a previous run leaves it. */
    private static void storeClient(String password) {
        // The client is marked authenticated with manual authentication but has no last-login
        // time, so startup must log in again with the stored e-mail and password.
        Client client = new Client();
        client.setEmail("joao@exemplo.com.br");
        client.setPassword(password);
        client.setIsAuthenticated(true);
        client.setManualAuthentication(true);
        ObneraApplication.setClient(client);
    }

    /** The launcher activity of the manifest, then the main screen it opens. */
    private MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks the manifest's launcher is the splash screen before building it from that Intent.
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        server.awaitIdle();
        // The splash finishes once it has started the main screen; the Intent it started is what
        // builds MainActivity.
        assertTrue(splash.isFinishing());
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        server.awaitIdle();
        return controller.get();
    }

    private static List<String> drawer(MainActivity main) {
        Menu menu = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        // Menu.size() and getItem() cover top-level items only, in drawer order.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private Fragment select(MainActivity main, String title) {
        Menu menu = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The title must be in the drawer: indexOf gives -1 otherwise and getItem(-1) fails.
        menu.performIdentifierAction(menu.getItem(drawer(main).indexOf(title)).getItemId(), 0);
        // Waiting lets the new fragment's requests finish before it is read from
        // fragments_container.
        server.awaitIdle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragments_container);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void staleLoginRenewedThenEveryDrawerItemFromTheTree() {
        // The stub accepts this password, as the login in ProductPageTest also shows.
        storeClient("123456");
        long before = System.currentTimeMillis();
        MainActivity main = launch();
        Client client = ObneraApplication.getClient();
        assertTrue(client.isAuthenticated());
        // The renewed login stamps a new time, so it is at or after the moment taken just before
        // launch.
        assertTrue(client.getLastSuccessfulLogin().getTimeInMillis() >= before);
        assertEquals("João Silva", text(main, R.id.client_name));
        main.findViewById(R.id.client_info_container).performClick();
        // Tapping the header opens the client's public profile with id 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("clientId", 0));

        // Home comes first, the category names follow (the drawer waits for them), then the fixed
        // items.
        assertEquals(Arrays.asList("Home", "Cabelo", "Barba", "Corpo", "Acessórios", "Roupas", "Marcas", "Ofertas",
                "Lançamentos", "Minha Conta", "Minha Wishlist", "Ajuda", "Sobre"), drawer(main));
        assertTrue(select(main, "Barba") instanceof CategoryFragment);
        Spinner spinner = (Spinner) main.findViewById(R.id.category_spinner);
        // The spinner's first entry covers the whole category and the subcategories follow, so
        // setSelection(1) picks "Óleos".
        assertEquals("Tudo em Barba", spinner.getAdapter().getItem(0));
        assertEquals("Óleos", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        server.awaitIdle();
        // Choosing a subcategory starts a new screen named by the "subCategoryName" extra instead
        // of switching fragments.
        assertEquals("Óleos", shadowOf(main).getNextStartedActivity().getStringExtra("subCategoryName"));
        assertTrue(select(main, "Marcas") instanceof BrandsFragment);
        assertTrue(select(main, "Ofertas") instanceof OffersFragment);
        assertTrue(select(main, "Lançamentos") instanceof NewReleasesFragment);
        assertTrue(select(main, "Minha Conta") instanceof MyAccountFragment);
        assertTrue(select(main, "Minha Wishlist") instanceof MyWishlistFragment);
        assertTrue(select(main, "Home") instanceof HomeFragment);

        // Help and About start activities rather than fragments, so the fragment select() returns
        // is ignored.
        select(main, "Ajuda");
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(text(Robolectric.buildActivity(HelpActivity.class, help).setup().get(), R.id.help_text).contains("atendimento@loja.example"));
        select(main, "Sobre");
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals("Obnera\nVersão 1.0", text(Robolectric.buildActivity(AboutActivity.class, about).setup().get(), R.id.about_text));

        select(main, "Marcas");
        // Back from a drawer fragment returns to Home instead of closing the screen.
        main.onBackPressed();
        server.awaitIdle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragments_container) instanceof HomeFragment);
    }

    @Test
    public void homeShowsBannersFeaturedAndLastViewedProducts() {
        ObneraApplication.setClient(null);
        // Product 13 is stored as last viewed before launch, so the home screen can show it.
        SharedPreferencesManager.addToLastViewedProducts(13);
        MainActivity main = launch();
        // With no client, the header asks to log in.
        assertEquals("Efetuar login", text(main, R.id.client_name));

        // The banner pager is the first child of the expandable header.
        ViewPager banners = (ViewPager) ((android.view.ViewGroup) main.findViewById(R.id.toolbar_expandable_header_container)).getChildAt(0);
        assertEquals(3, banners.getAdapter().getCount());
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.featured_products_recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.last_viewed_products_container).getVisibility());
        RecyclerView lastViewed = (RecyclerView) main.findViewById(R.id.last_viewed_products_recycler_view);
        assertEquals("Óleo para Barba Lenhador", ((TextView) lastViewed.getChildAt(0).findViewById(R.id.product_name)).getText().toString());

        // The first banner is a product's.
        banners.getChildAt(0).findViewById(R.id.imageView).performClick();
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // A banner opens its product by the "slug" extra, not by id.
        assertEquals("pomada-modeladora", product.getStringExtra("slug"));

        main.findViewById(R.id.see_offers_button).performClick();
        server.awaitIdle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragments_container) instanceof OffersFragment);
        // Back returns to Home so that the new-releases button is on screen again.
        main.onBackPressed();
        main.findViewById(R.id.see_new_releases_button).performClick();
        server.awaitIdle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragments_container) instanceof NewReleasesFragment);
    }

    private SearchActivity search(String typed) {
        // Built with no Intent; setText fires the suggestion lookup, and awaitIdle waits for its
        // answer.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_box)).setText(typed);
        server.awaitIdle();
        return search;
    }

    @Test
    public void searchSuggestsResultsAndKeepsTheQuery() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SearchActivity search = search("barba");
        ListView list = (ListView) search.findViewById(R.id.suggestions_list);
        Searchable section = (Searchable) list.getItemAtPosition(0);
        assertEquals(Searchable.TYPE_SECTION, section.getType());
        assertEquals("Barba", section.getName());
        // Suggestions start with a section and end with a product, so the last position is a
        // product.
        int last = list.getCount() - 1;
        Searchable product = (Searchable) list.getItemAtPosition(last);
        assertEquals(Searchable.TYPE_PRODUCT, product.getType());
        // A null view is enough; the click is handled by position.
        list.performItemClick(null, last, 0);
        assertEquals(product.getId(), shadowOf(search).getNextStartedActivity().getIntExtra("id", 0));

        EditText box = (EditText) search.findViewById(R.id.search_box);
        box.setText("pomada");
        // Submitting the search hides the suggestions and fills the results list.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        server.awaitIdle();
        assertEquals(View.GONE, list.getVisibility());
        RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view);
        assertTrue(results.getAdapter().getItemCount() > 0);

        box.setText("nada disso");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        server.awaitIdle();
        // The empty-result message quotes the query as typed.
        assertEquals("Nenhum produto encontrado para \"nada disso\" :(", text(search, R.id.empty_result_msg));

        // Kept by SearchSuggestionsProvider: a later search offers it again.
        StubServerRule.await(() -> "pomada".equals(((ListView) search("pom").findViewById(R.id.suggestions_list)).getItemAtPosition(0)));
    }

    @Test
    public void bannersThatFailToParseAreAskedForAgainOnReturn() throws Exception {
        ObneraApplication.setClient(null);
        // The second content entry is a number rather than an object, so parsing the banner list
        // fails on first launch.
        HttpServer shop = StubServerRule.answering("/ws/v1/banner/getHomeBanners", "{\"status\":1,\"content\":[{\"src\":\"ban1_720\"},7]}");   // the only answer
        WebService.mDomain = "http://127.0.0.1:" + shop.getAddress().getPort();
        MainActivity main = launch();
        // stop(0) closes the one-off server at once, so it cannot answer the reload.
        shop.stop(0);

        WebService.mDomain = StubServerRule.stub().base();
        // The return to the screen must ask for the banners again, this time from the stub server.
        controller.pause().resume();
        server.awaitIdle();
        ViewPager banners = (ViewPager) ((android.view.ViewGroup) main.findViewById(R.id.toolbar_expandable_header_container)).getChildAt(0);
        assertEquals(3, banners.getAdapter().getCount());
    }

    @Test
    public void staleLoginRefusedLeavesAGuest() {
        // The stub refuses this password.
        storeClient("errada");
        MainActivity main = launch();
        Client client = ObneraApplication.getClient();
        // A refused re-login clears both flags, so the client is a guest and "Minha Conta" leaves
        // the drawer.
        assertFalse(client.isAuthenticated());
        assertFalse(client.isManualAuthentication());
        assertEquals("Efetuar login", text(main, R.id.client_name));
        assertFalse(drawer(main).contains("Minha Conta"));
    }

    @Test
    public void categoriesFailingToLoadLeaveNoDrawerUntilTheyLoadOnReturn() throws Exception {
        java.lang.reflect.Field cacheOk = ObneraApplication.class.getDeclaredField("isCategoryCacheOk");
        cacheOk.setAccessible(true);
        // The private static flag is cleared by reflection so startup must fetch the categories
        // instead of using a cache.
        cacheOk.set(null, false);
        ObneraApplication.setClient(null);
        String domain = WebService.mDomain;
        // The extra path segment sends startup's requests to paths the stub does not answer, so
        // the categories fail to load.
        WebService.mDomain = domain + "/fora";
        MainActivity main = launch();
        // The drawer is built only once the categories arrive (MainActivity.onResume).
        assertTrue(drawer(main).isEmpty());

        WebService.mDomain = domain;
        // With the real domain back, resuming loads the categories and builds the drawer.
        controller.pause().resume();
        server.awaitIdle();
        assertEquals(Arrays.asList("Home", "Cabelo"), drawer(main).subList(0, 2));
    }
}
