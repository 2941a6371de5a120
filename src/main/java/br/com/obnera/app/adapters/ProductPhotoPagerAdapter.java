/*
 * Pages through a product's photos, creating one NetworkImageView per page and loading it through
 * the shared image loader. The view returned from instantiateItem is itself the page key, which
 * isViewFromObject compares by identity and destroyItem removes. Tapping a photo opens
 * ProductPhotoViewerActivity with that photo's URL.
 */
package br.com.obnera.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.activities.ProductPhotoViewerActivity;
import br.com.obnera.app.models.ProductPhoto;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class ProductPhotoPagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final ArrayList<ProductPhoto> photosList;

    public ProductPhotoPagerAdapter(Context context, ArrayList<ProductPhoto> photosList) {
        super();
        this.mContext = context;
        this.photosList = photosList;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ProductPhoto productPhoto = photosList.get(position);

        // The page view is built in code and added to the pager's container before it is returned,
        // as PagerAdapter requires.
        NetworkImageView networkImageView = new NetworkImageView(mContext);
        networkImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        networkImageView.setImageUrl(productPhoto.getUrl370(), ObneraApplication.getInstance().getImageLoader());
        networkImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        networkImageView.setClickable(true);
        networkImageView.setOnClickListener(photoClickListener);
        // The page displays getUrl370(), but the tag holds getUrl(), and that tag value is what
        // the click passes on.
        networkImageView.setTag(productPhoto.getUrl());
        collection.addView(networkImageView);
        return networkImageView;
    }

    @Override
    public int getCount() {
        return photosList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself, so reference equality matches a
        // page to its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ProductPhotoViewerActivity.class);
            // The tag set in instantiateItem becomes the "url" extra for the viewer.
            intent.putExtra("url", v.getTag().toString());
            mContext.startActivity(intent);
        }
    };
}
