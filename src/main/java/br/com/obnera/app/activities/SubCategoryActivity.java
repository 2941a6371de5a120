package br.com.obnera.app.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import br.com.obnera.app.R;
import br.com.obnera.app.fragments.CategoryFragment;
import br.com.obnera.app.interfaces.MainFragmentListener;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * Shows a sub-category's products as the category screen does: it hosts a CategoryFragment for
 * the name in the "subCategoryName" extra, which loads the grid and opens FilterActivity from this
 * screen's FAB. With "setParentAsUp" the toolbar gets an up arrow back to the screen that opened
 * it.
 */
public class SubCategoryActivity extends MensBaseActivity implements MainFragmentListener {

    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);

        String subCategoryName = getIntent().getStringExtra("subCategoryName");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(subCategoryName);
        setSupportActionBar(toolbar);

        if (getIntent().getBooleanExtra("setParentAsUp", false)) {
            toolbar.setNavigationIcon(new IconicsDrawable(this)
                    .icon(GoogleMaterial.Icon.gmd_arrow_back)
                    .color(Color.WHITE)
                    .sizeRes(R.dimen.toolbar_icon_size));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_filter_list).color(Color.WHITE).sizeRes(R.dimen.fab_icon));

        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragments_container, CategoryFragment.newInstance(subCategoryName), "CategoryFragment")
                    .commit();
        }
    }

    @Override
    public void setFabEnabled(boolean enabled) {
        // The fragment may call this before setContentView when the activity is re-created.
        if (fab != null) {
            fab.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setFabOnClickListener(View.OnClickListener onClickListener) {
        fab.setOnClickListener(onClickListener);
    }

    /**
     * The toolbar and its title are set in onCreate; this screen has no expandable header.
     */
    @Override
    public void setupToolbar(Fragment fragment) {
    }

    @Override
    public void setupToolbarExpandableHeaderContainer(Fragment fragment) {
    }

    @Override
    public void gotoFragment(Class fragmentClass) {
    }

    @Override
    public void addAppBarLayoutOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener listener) {
    }

    @Override
    public void removeAppBarLayoutOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener listener) {
    }

    @Override
    public void backToHome() {
        finish();
    }
}
