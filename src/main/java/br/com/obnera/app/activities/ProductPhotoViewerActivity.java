package br.com.obnera.app.activities;

import android.os.Bundle;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Shows one product photo full screen. Opened by ProductPhotoPagerAdapter with the photo's full
 * size URL in the "url" extra.
 */
public class ProductPhotoViewerActivity extends MensBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_photo_viewer);

        NetworkImageView photo = (NetworkImageView) findViewById(R.id.photo);
        photo.setImageUrl(getIntent().getStringExtra("url"), ObneraApplication.getInstance().getImageLoader());
    }
}
