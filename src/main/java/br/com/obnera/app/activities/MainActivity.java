/*
 * Runs the shop's main screen: a navigation drawer, a collapsing app bar whose header shows
 * banners on Home or a subcategory spinner in a category, a floating action button, and a fragment
 * container. The container starts with a Home fragment on a back-stack entry named "Home". Drawer
 * choices and gotoFragment pop back to that entry and add one fragment above it, so Back returns
 * to Home and Back on Home finishes. Fragments call back through the MainFragmentListener methods
 * to set up the app bar, header and FAB for themselves. onResume refreshes the cart counter, the
 * drawer items from the cached categories (loading them first when the cache is not ready) and the
 * client header, so a login or logout done in another screen shows on return.
 */
package br.com.obnera.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.adapters.BannerPagerAdapter;
import br.com.obnera.app.fragments.BrandsFragment;
import br.com.obnera.app.fragments.CategoryFragment;
import br.com.obnera.app.fragments.HomeFragment;
import br.com.obnera.app.fragments.MyAccountFragment;
import br.com.obnera.app.fragments.MyWishlistFragment;
import br.com.obnera.app.fragments.NewReleasesFragment;
import br.com.obnera.app.fragments.OffersFragment;
import br.com.obnera.app.interfaces.MainFragmentListener;
import br.com.obnera.app.models.Banner;
import br.com.obnera.app.models.Category;
import br.com.obnera.app.models.CategoryRepository;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.MeasureUtils;
import br.com.obnera.app.utils.ViewIdGenerator;
import br.com.obnera.app.widgets.CircularNetworkImageView;
import br.com.obnera.app.widgets.ExtendedCoordinatorLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MensBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, MainFragmentListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code for LoginActivity, which is started for a result when the drawer header is
     * tapped with no authenticated client.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    /**
     * Ids for the fixed drawer items, all below 200 so they never clash with the category ids that
     * loadDrawerMenuItens assigns from 200 up; onNavigationItemSelected tests item ids against
     * these values.
     */
    private static final short MENU_ITEM_HOME = 1;
    private static final short MENU_ITEM_MY_ACCOUNT = 2;
    private static final short MENU_ITEM_MY_WISHLIST = 3;
    private static final short MENU_ITEM_BRANDS = 4;
    private static final short MENU_ITEM_OFFERS = 5;
    private static final short MENU_ITEM_NEW_RELEASES = 6;
    private static final short MENU_ITEM_HELP = 7;
    private static final short MENU_ITEM_ABOUT = 8;

    private NavigationView navigationView;
    /**
     * Header area inside the collapsing toolbar; each setupToolbarExpandableHeaderContainerFor...
     * method empties it, and only the Home one puts the banner pager and its indicator back in.
     */
    private FrameLayout toolbarExpandableHeaderContainer;
    /**
     * Row holding the subcategory spinner; shown in categories, hidden or made transparent
     * elsewhere.
     */
    private LinearLayout categorySpinnerContainer;
    private Spinner categorySpinner;
    private FloatingActionButton fab;
    private ExtendedCoordinatorLayout coordinatorLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appbar;
    private LinearLayout clientInfoContainer;

    /**
     * Banner pager built after the first successful banner response and reused by later Home
     * setups; null means the banners still have to be fetched.
     */
    private ViewPager bannerViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        coordinatorLayout = (ExtendedCoordinatorLayout) findViewById(R.id.coordinator_layout);

        appbar = (AppBarLayout) findViewById(R.id.appbar_layout);
        // Starts collapsed without animation; the Home header setup expands it through
        // setAppBarLayoutExpanded(true).
        appbar.setExpanded(false, false);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        toolbarExpandableHeaderContainer = (FrameLayout) findViewById(R.id.toolbar_expandable_header_container);
        categorySpinnerContainer = (LinearLayout) findViewById(R.id.category_spinner_container);
        categorySpinner = (Spinner) findViewById(R.id.category_spinner);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "Tudo em <category>" entry that the category header setup puts
                // first, and onResume resets the selection to it. Ignoring it means only a real
                // subcategory opens SubCategoryActivity, and the reset never launches anything.
                if (position != 0) {
                    String subCategoryName = (String) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(MainActivity.this, SubCategoryActivity.class);
                    intent.putExtra("subCategoryName", subCategoryName);
                    intent.putExtra("setParentAsUp", true);
                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        fab = (FloatingActionButton) findViewById(R.id.fab);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The category icons keep their own colours.
        navigationView.setItemIconTintList(null);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Home is added with replace and is the only back-stack entry with a name. Each
        // popBackStack("Home", 0) returns to it and leaves it in place, so a count of 1 means only
        // Home is showing.
        fragmentTransaction.replace(R.id.fragments_container, HomeFragment.newInstance(), "HomeFragment");
        fragmentTransaction.addToBackStack("Home");
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs onCreateOptionsMenu again so the cart counter reflects items added in other
        // screens.
        invalidateOptionsMenu();

        // Without a usable category cache the drawer is filled only once the load calls back;
        // otherwise it is rebuilt straight away from the cache.
        if (!ObneraApplication.isCategoryCacheOk()) {
            ObneraApplication.loadCategories(new ObneraApplication.OnCategoriesLoadedListener() {
                @Override
                public void onCategoriesLoaded() {
                    loadDrawerMenuItens();
                }
            });
        } else {
            loadDrawerMenuItens();
        }

        // Rebuilt on each resume so returning from LoginActivity or ProfileActivity shows the
        // current client.
        setupClientInfoPanel();

        // Puts the spinner back on its first entry so returning from SubCategoryActivity doesn't
        // leave the subcategory selected; the listener ignores position 0.
        categorySpinner.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed first, before the fragment stack is touched. With Home alone (count
        // 1) the activity finishes instead of popping Home and leaving an empty container. With a
        // section over Home (count 2) it pops to Home and rebuilds the Home app bar, because
        // popping alone doesn't restore it. A count of 0 falls through to the default handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack("Home", 0);
            setupToolbarForHomeFragment();
            setupToolbarExpandableHeaderContainerForHomeFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem item = menu.findItem(R.id.action_shopping_cart);
        View actionView = MenuItemCompat.getActionView(item);

        // The cart item uses a custom action view that takes the taps itself, so the tap is
        // forwarded to onOptionsItemSelected to open the cart as a plain item would.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });

        ImageView icon = (ImageView) actionView.findViewById(R.id.icon);
        IconicsDrawable iconicsDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_shopping_cart)
                .colorRes(R.color.toolbar_action_icon_font)
                .sizeRes(R.dimen.toolbar_icon_size);
        icon.setImageDrawable(iconicsDrawable);

        TextView counter = (TextView) actionView.findViewById(R.id.counter);
        // Shows the number of entries in the shared shopping cart, read again each time the menu
        // is rebuilt.
        counter.setText(String.valueOf(ObneraApplication.getShoppingCart().size()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.action_shopping_cart) {
            Intent intent = new Intent(this, ShoppingCartActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Fills the drawer header from the application's current client. An authenticated client gets
     * name, email, photo and a tap that opens ProfileActivity with its id; otherwise the header
     * reads as a login prompt and a tap opens LoginActivity for a result. Listener, texts and
     * image are set on every call, so it can run again after any change of client.
     */
    private synchronized void setupClientInfoPanel() {
        clientInfoContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.client_info_container);

        final Client loggedClient = ObneraApplication.getClient();

        if (loggedClient != null && loggedClient.isAuthenticated()) {
            clientInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                    intent.putExtra("clientId", loggedClient.getId());
                    startActivity(intent);
                }
            });
            TextView clientName = (TextView) clientInfoContainer.findViewById(R.id.client_name);
            clientName.setText(loggedClient.getFullName());

            TextView clientEmail = (TextView) clientInfoContainer.findViewById(R.id.client_email);
            clientEmail.setText(loggedClient.getEmail());

            CircularNetworkImageView avatarImageView = (CircularNetworkImageView) navigationView.getHeaderView(0).findViewById(R.id.client_avatar);
            // Loads the client's main photo through the shared image loader; the placeholder
            // serves as both the default and the error image.
            avatarImageView.setImageUrl(loggedClient.getMainPhoto().getUrl160(), ObneraApplication.getInstance().getImageLoader());
            avatarImageView.setDefaultImageResId(R.drawable.ic_client_avatar_placeholder);
            avatarImageView.setErrorImageResId(R.drawable.ic_client_avatar_placeholder);
        } else {
            clientInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                }
            });
            TextView clientName = (TextView) clientInfoContainer.findViewById(R.id.client_name);
            clientName.setText("Efetuar login");

            TextView clientEmail = (TextView) clientInfoContainer.findViewById(R.id.client_email);
            clientEmail.setText("Minha conta");

            CircularNetworkImageView avatarImageView = (CircularNetworkImageView) navigationView.getHeaderView(0).findViewById(R.id.client_avatar);
            avatarImageView.setImageUrl(null, ObneraApplication.getInstance().getImageLoader());
            avatarImageView.setDefaultImageResId(R.drawable.ic_client_avatar_placeholder);
            avatarImageView.setErrorImageResId(R.drawable.ic_client_avatar_placeholder);
        }
    }

    /**
     * Rebuilds the whole drawer menu; the menu is cleared first so the repeated calls from
     * onResume and backToHome don't stack duplicate items. Order values place Home at 1,
     * categories from 201, the three sections at 300 to 302, client items at 400 and 401, and help
     * and about at 451 and 452.
     */
    private void loadDrawerMenuItens() {
        Menu menu = navigationView.getMenu();
        menu.clear();

        MenuItem menuItem;

        menu.add(R.id.group_categories, MENU_ITEM_HOME, 1, "Home").setIcon(R.drawable.ic_category_home);

        // Category items get ids starting at 200; onNavigationItemSelected relies on the 200..299 range
        int i = 200;
        for (Category category : CategoryRepository.getCategories()) {
            // Both arguments use i++, so each category takes two numbers, first as id and then as
            // order. The first category gets id 200 and order 201, the second id 202 and order
            // 203, so up to 50 categories keep their ids under 300.
            menuItem = menu.add(R.id.group_categories, i++, i++, category.getName());

            // The icon is picked by a case-insensitive match against the known category names; any
            // other name gets R.drawable.rotate.
            if (category.getName().compareToIgnoreCase("Cabelo") == 0) {
                menuItem.setIcon(R.drawable.ic_category_cabelo);
            } else if (category.getName().compareToIgnoreCase("Barba") == 0) {
                menuItem.setIcon(R.drawable.ic_category_barba);
            } else if (category.getName().compareToIgnoreCase("Corpo") == 0) {
                menuItem.setIcon(R.drawable.ic_category_corpo);
            } else if (category.getName().compareToIgnoreCase("Acessórios") == 0) {
                menuItem.setIcon(R.drawable.ic_category_acessorios);
            } else if (category.getName().compareToIgnoreCase("Roupas") == 0) {
                menuItem.setIcon(R.drawable.ic_category_roupas);
            } else {
                menuItem.setIcon(R.drawable.rotate);
            }
        }

        menu.add(R.id.group_categories, MENU_ITEM_BRANDS, 300, "Marcas").setIcon(R.drawable.ic_category_marcas);
        menu.add(R.id.group_categories, MENU_ITEM_OFFERS, 301, "Ofertas").setIcon(R.drawable.ic_category_ofertas);
        menu.add(R.id.group_categories, MENU_ITEM_NEW_RELEASES, 302, "Lançamentos").setIcon(R.drawable.ic_category_lancamentos);

        Client loggedClient = ObneraApplication.getClient();
        // Client items are added only for an authenticated client, so they disappear from the
        // rebuilt menu after a logout.
        if (loggedClient != null && loggedClient.isAuthenticated()) {
            menu.add(R.id.group_user, MENU_ITEM_MY_ACCOUNT, 400, "Minha Conta").setIcon(R.drawable.ic_category_minha_conta);
            menu.add(R.id.group_user, MENU_ITEM_MY_WISHLIST, 401, "Minha Wishlist").setIcon(R.drawable.ic_category_minha_wishlist);
        } else {
            menu.removeItem(MENU_ITEM_MY_ACCOUNT);
            menu.removeItem(MENU_ITEM_MY_WISHLIST);
        }

        menu.add(R.id.group_user, MENU_ITEM_HELP, 451, "Ajuda").setIcon(R.drawable.ic_category_ajuda);
        menu.add(R.id.group_user, MENU_ITEM_ABOUT, 452, "Sobre").setIcon(R.drawable.ic_category_about);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == MENU_ITEM_HOME) {
            getSupportFragmentManager().popBackStack("Home", 0);
            setupToolbarForHomeFragment();
            setupToolbarExpandableHeaderContainerForHomeFragment();
        } else if (id >= 200 && id < 300) {
            getSupportFragmentManager().popBackStack("Home", 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // add rather than replace keeps the Home fragment in the container beneath the new
            // one.
            fragmentTransaction.add(R.id.fragments_container, CategoryFragment.newInstance(item.getTitle().toString()), "CategoryFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (id == MENU_ITEM_BRANDS) {
            getSupportFragmentManager().popBackStack("Home", 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragments_container, BrandsFragment.newInstance(), "BrandsFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (id == MENU_ITEM_OFFERS) {
            getSupportFragmentManager().popBackStack("Home", 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragments_container, OffersFragment.newInstance(), "OffersFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (id == MENU_ITEM_NEW_RELEASES) {
            getSupportFragmentManager().popBackStack("Home", 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragments_container, NewReleasesFragment.newInstance(), "NewReleasesFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (id == MENU_ITEM_MY_ACCOUNT) {
            getSupportFragmentManager().popBackStack("Home", 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragments_container, MyAccountFragment.newInstance(), "MyAccountFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (id == MENU_ITEM_MY_WISHLIST) {
            getSupportFragmentManager().popBackStack("Home", 0);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragments_container, MyWishlistFragment.newInstance(), "MyWishlistFragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (id == MENU_ITEM_HELP) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (id == MENU_ITEM_ABOUT) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Does nothing unless both the app bar and the header area have been found.
     */
    private void setupToolbarForHomeFragment() {
        if (appbar != null && toolbarExpandableHeaderContainer != null) {
            toolbarExpandableHeaderContainer.setVisibility(View.VISIBLE);
            appbar.setExpanded(true, false);
        }
    }

    /**
     * Section toolbar setups only clear the header; the rest of each section's setup is in the
     * matching setupToolbarExpandableHeaderContainerFor... method.
     */
    private void setupToolbarForCategoryFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
    }

    private void setupToolbarForBrandsFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
    }

    private void setupToolbarForOffersFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
    }

    private void setupToolbarForNewReleasesFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
    }

    private void setupToolbarForMyAccountFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
    }

    private void setupToolbarForMyWishlistFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
    }

    /**
     * On the first call, or after a failed attempt, requests the banners and builds the pager when
     * the response arrives; later calls reattach the cached pager. The spinner, title, FAB and
     * expansion at the end are applied at once in both cases, without waiting for the response.
     */
    private void setupToolbarExpandableHeaderContainerForHomeFragment() {
        if (bannerViewPager == null) {
            WebService.getHomeBanners(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Each element of content becomes a Banner in array order; a missing
                        // content key or a bad element throws JSONException into the catch below.
                        JSONArray jsonArray = response.getJSONArray("content");

                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                        bannerViewPager = new ViewPager(MainActivity.this);
                        bannerViewPager.setLayoutParams(layoutParams);
                        // A view made in code has no id until one is set, so the pager gets a
                        // generated one.
                        bannerViewPager.setId(ViewIdGenerator.generateViewId());

                        ArrayList<Banner> banners = new ArrayList<Banner>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            banners.add(new Banner(jsonArray.getJSONObject(i)));
                        }

                        BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(getSupportFragmentManager(), banners);
                        bannerViewPager.setAdapter(bannerPagerAdapter);

                        // Clears whatever the header holds before the pager and its indicator go
                        // in, so repeated responses don't pile up views.
                        toolbarExpandableHeaderContainer.removeAllViews();
                        toolbarExpandableHeaderContainer.addView(bannerViewPager);

                        FrameLayout.LayoutParams circlePageIndicatorLayoutParams =
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // Indicator spans the width at the bottom of the header, drawn over the
                        // pager.
                        circlePageIndicatorLayoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
                        int paddingInPx = MeasureUtils.dpToPx(MainActivity.this, 16);

                        CirclePageIndicator circlePageIndicator = new CirclePageIndicator(MainActivity.this);
                        circlePageIndicator.setLayoutParams(circlePageIndicatorLayoutParams);
                        circlePageIndicator.setViewPager(bannerViewPager);
                        circlePageIndicator.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
                        toolbarExpandableHeaderContainer.addView(circlePageIndicator);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A pager left without its adapter is not kept.
                        bannerViewPager = null;
                    }
                }
            }, new Response.ErrorListener() {
                // Errors are ignored and bannerViewPager stays null, so the header stays empty and
                // the next Home setup requests the banners again.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } else {
            // The cached pager's only parent is this container, and a view that still has a parent
            // can't be added again, so removeAllViews must come first. A new indicator is made
            // because the old one was removed with it.
            toolbarExpandableHeaderContainer.removeAllViews();
            toolbarExpandableHeaderContainer.addView(bannerViewPager);

            FrameLayout.LayoutParams circlePageIndicatorLayoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            circlePageIndicatorLayoutParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
            int paddingInPx = MeasureUtils.dpToPx(this, 16);

            CirclePageIndicator circlePageIndicator = new CirclePageIndicator(this);
            circlePageIndicator.setLayoutParams(circlePageIndicatorLayoutParams);
            circlePageIndicator.setViewPager(bannerViewPager);
            circlePageIndicator.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
            toolbarExpandableHeaderContainer.addView(circlePageIndicator);
        }

        categorySpinnerContainer.setVisibility(View.GONE);
        collapsingToolbarLayout.setTitle(getResources().getString(R.string.app_name));
        // Home never shows the FAB.
        setFabEnabled(false);
        setAppBarLayoutExpanded(true);
    }

    /**
     * Fills the spinner with the subcategories of categoryName: entry 0 is "Tudo em <name>", then
     * the names that CategoryRepository lists under that parent, so a parent with two children
     * gives three entries. Alpha and enabled state are restored because the Offers and New
     * Releases setups make the same spinner transparent and disabled. Without cached categories
     * the spinner is hidden and only the title and collapse are applied.
     */
    private void setupToolbarExpandableHeaderContainerForCategoryFragment(String categoryName) {
        toolbarExpandableHeaderContainer.removeAllViews();
        categorySpinnerContainer.setAlpha(1f);
        categorySpinner.setEnabled(true);

        if (ObneraApplication.isCategoryCacheOk()) {
            final ArrayList<String> categoriesNames = CategoryRepository.extractCategoriesNames(
                    CategoryRepository.getCategoriesByParentName(categoryName));
            categoriesNames.add(0, "Tudo em " + categoryName);
            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_category_dropdown_item, categoriesNames);
            categorySpinner.setAdapter(stringArrayAdapter);
            categorySpinnerContainer.setVisibility(View.VISIBLE);

            // The FAB gets the filter icon here, but its visibility is left to setFabEnabled.
            fab.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_filter_list).color(Color.WHITE).sizeRes(R.dimen.fab_icon));
        } else {
            categorySpinnerContainer.setVisibility(View.GONE);
        }

        collapsingToolbarLayout.setTitle(categoryName);
        setAppBarLayoutExpanded(false);
    }

    private void setupToolbarExpandableHeaderContainerForBrandsFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
        categorySpinnerContainer.setVisibility(View.GONE);
        collapsingToolbarLayout.setTitle("Marcas");
        setFabEnabled(false);
        setAppBarLayoutExpanded(false);
    }

    /**
     * Sets the title "Ofertas", puts the filter icon on the FAB and collapses the app bar; the
     * spinner row stays in the layout only as an invisible, disabled placeholder.
     */
    private void setupToolbarExpandableHeaderContainerForOffersFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();

        // Invisible placeholder spinner keeps the toolbar layout the same height
        ArrayList<String> fakeItems = new ArrayList<>();
        fakeItems.add("");
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_category_dropdown_item, fakeItems);
        categorySpinner.setAdapter(stringArrayAdapter);
        categorySpinnerContainer.setVisibility(View.VISIBLE);
        categorySpinnerContainer.setAlpha(0f);
        categorySpinner.setEnabled(false);

        collapsingToolbarLayout.setTitle("Ofertas");

        fab.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_filter_list).color(Color.WHITE).sizeRes(R.dimen.fab_icon));
        setAppBarLayoutExpanded(false);
    }

    /**
     * Same steps as the Offers setup, with the title "Lançamentos".
     */
    private void setupToolbarExpandableHeaderContainerForNewReleasesFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();

        ArrayList<String> fakeItems = new ArrayList<>();
        fakeItems.add("");
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_category_dropdown_item, fakeItems);
        categorySpinner.setAdapter(stringArrayAdapter);
        categorySpinnerContainer.setVisibility(View.VISIBLE);
        categorySpinnerContainer.setAlpha(0f);
        categorySpinner.setEnabled(false);

        collapsingToolbarLayout.setTitle("Lançamentos");

        fab.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_filter_list).color(Color.WHITE).sizeRes(R.dimen.fab_icon));
        setAppBarLayoutExpanded(false);
    }

    private void setupToolbarExpandableHeaderContainerForMyAccountFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
        categorySpinnerContainer.setVisibility(View.GONE);
        collapsingToolbarLayout.setTitle("Minha conta");
        setFabEnabled(false);
        setAppBarLayoutExpanded(false);
    }

    private void setupToolbarExpandableHeaderContainerForMyWishlistFragment() {
        toolbarExpandableHeaderContainer.removeAllViews();
        categorySpinnerContainer.setVisibility(View.GONE);
        collapsingToolbarLayout.setTitle("Minha wishlist");
        setFabEnabled(false);
        setAppBarLayoutExpanded(false);
    }

    /**
     * Expands or collapses without animation and passes the same flag to the coordinator layout's
     * setExpandEnabled, so every section other than Home also has expanding turned off there.
     */
    private void setAppBarLayoutExpanded(boolean expanded) {
        appbar.setExpanded(expanded, false);

        coordinatorLayout.setExpandEnabled(expanded);
    }

    @Override
    public void setFabEnabled(boolean enabled) {
        if (fab != null && appbar != null) {
            if (enabled) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                layoutParams.setAnchorId(appbar.getId());
                fab.setLayoutParams(layoutParams);
                fab.setVisibility(View.VISIBLE);
            } else {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                layoutParams.setAnchorId(View.NO_ID);
                fab.setLayoutParams(layoutParams);
                fab.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void backToHome() {
        getSupportFragmentManager().popBackStack("Home", 0);
        setupToolbarForHomeFragment();
        setupToolbarExpandableHeaderContainerForHomeFragment();
        setupClientInfoPanel();
        loadDrawerMenuItens();
    }

    @Override
    public void setupToolbar(Fragment fragment) {
        if (fragment instanceof HomeFragment) {
            setupToolbarForHomeFragment();
        } else if (fragment instanceof CategoryFragment) {
            setupToolbarForCategoryFragment();
        } else if (fragment instanceof BrandsFragment) {
            setupToolbarForBrandsFragment();
        } else if (fragment instanceof OffersFragment) {
            setupToolbarForOffersFragment();
        } else if (fragment instanceof NewReleasesFragment) {
            setupToolbarForNewReleasesFragment();
        } else if (fragment instanceof MyAccountFragment) {
            setupToolbarForMyAccountFragment();
        } else if (fragment instanceof MyWishlistFragment) {
            setupToolbarForMyWishlistFragment();
        }
    }

    @Override
    public void setupToolbarExpandableHeaderContainer(Fragment fragment) {
        if (fragment instanceof HomeFragment) {
            setupToolbarExpandableHeaderContainerForHomeFragment();
        } else if (fragment instanceof CategoryFragment) {
            // Requires the fragment's arguments to hold a categoryName string.
            setupToolbarExpandableHeaderContainerForCategoryFragment(fragment.getArguments().getString("categoryName"));
        } else if (fragment instanceof BrandsFragment) {
            setupToolbarExpandableHeaderContainerForBrandsFragment();
        } else if (fragment instanceof NewReleasesFragment) {
            // Tested before OffersFragment, which NewReleasesFragment extends.
            setupToolbarExpandableHeaderContainerForNewReleasesFragment();
        } else if (fragment instanceof OffersFragment) {
            setupToolbarExpandableHeaderContainerForOffersFragment();
        } else if (fragment instanceof MyAccountFragment) {
            setupToolbarExpandableHeaderContainerForMyAccountFragment();
        } else if (fragment instanceof MyWishlistFragment) {
            setupToolbarExpandableHeaderContainerForMyWishlistFragment();
        }
    }

    @Override
    public void setFabOnClickListener(View.OnClickListener listener) {
        fab.setOnClickListener(listener);
    }

    @Override
    public void addAppBarLayoutOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener listener) {
        appbar.addOnOffsetChangedListener(listener);
    }

    @Override
    public void removeAppBarLayoutOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener listener) {
        appbar.removeOnOffsetChangedListener(listener);
    }

    @Override
    public void gotoFragment(Class klass) {
        getSupportFragmentManager().popBackStack("Home", 0);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (klass == NewReleasesFragment.class) {
            fragmentTransaction.add(R.id.fragments_container, NewReleasesFragment.newInstance(), "NewReleasesFragment");
        } else if (klass == OffersFragment.class) {
            fragmentTransaction.add(R.id.fragments_container, OffersFragment.newInstance(), "OffersFragment");
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
