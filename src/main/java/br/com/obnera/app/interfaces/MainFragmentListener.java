/*
 * Contract a fragment uses to reach the screen hosting it: to set up the shared toolbar and app
 * bar and hook into its scroll offset, to control the floating action button, and to switch to
 * another fragment by class.
 */
package br.com.obnera.app.interfaces;

import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.View;

public interface MainFragmentListener {
    void setupToolbar(Fragment fragment);
    void gotoFragment(Class fragmentClass);
    void setupToolbarExpandableHeaderContainer(Fragment fragment);
    void addAppBarLayoutOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener listener);
    void removeAppBarLayoutOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener listener);
    void setFabEnabled(boolean enabled);
    void setFabOnClickListener(View.OnClickListener onClickListener);
    void backToHome();
}
