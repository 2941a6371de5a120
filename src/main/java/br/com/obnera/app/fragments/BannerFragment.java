/*
 * Shows one banner image loaded from its URL and, on tap, opens a product or brand screen named by
 * the banner's identifier. The banner travels in the arguments Bundle and is read back in
 * onCreate.
 */
package br.com.obnera.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.BrandActivity;
import br.com.obnera.app.activities.ProductActivity;
import br.com.obnera.app.models.Banner;

import com.android.volley.toolbox.NetworkImageView;

public class BannerFragment extends Fragment {

    private Banner banner;

    public static BannerFragment newInstance(Banner homeBanner) {
        Bundle args = new Bundle();
        args.putSerializable("banner", homeBanner);

        BannerFragment homeBannerFragment = new BannerFragment();
        homeBannerFragment.setArguments(args);
        return homeBannerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null without arguments, but onCreateView reads the banner without a check, so the
        // fragment must be built through newInstance.
        banner = getArguments() != null ? (Banner) getArguments().getSerializable("banner") : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_banner, container, false);

        NetworkImageView networkImageView = (NetworkImageView) v.findViewById(R.id.imageView);
        // The image loader comes from the application singleton and is shared by every banner.
        networkImageView.setImageUrl(banner.getImgUrl(), ObneraApplication.getInstance().getImageLoader());
        networkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // compareTo == 0 is an exact, case-sensitive match, and any type other than
                // "product" or "brand" makes the tap do nothing. The same identifier goes out as
                // "slug" for a product and as "brandName" for a brand.
                if (banner.getType().compareTo("product") == 0) {
                    Intent intent = new Intent(getActivity(), ProductActivity.class);
                    intent.putExtra("slug", banner.getIdentifier());
                    startActivity(intent);
                } else if (banner.getType().compareTo("brand") == 0) {
                    Intent intent = new Intent(getActivity(), BrandActivity.class);
                    intent.putExtra("brandName", banner.getIdentifier());
                    startActivity(intent);
                }
            }
        });

        return v;
    }
}
