/*
 * Makes each pager page a BannerFragment for the banner at that position in the given list; the
 * page count follows the list's size, and the list is kept as passed rather than copied.
 */
package br.com.obnera.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.obnera.app.fragments.BannerFragment;
import br.com.obnera.app.models.Banner;

import java.util.ArrayList;

/**
 * One BannerFragment per home banner.
 */
public class BannerPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Banner> banners;

    public BannerPagerAdapter(FragmentManager fm, ArrayList<Banner> banners) {
        super(fm);
        this.banners = banners;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for positions that have no fragment yet.
        return BannerFragment.newInstance(banners.get(position));
    }

    @Override
    public int getCount() {
        return banners.size();
    }
}
