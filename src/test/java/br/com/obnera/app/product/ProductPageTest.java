package br.com.obnera.app.product;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.StubServerRule;
import br.com.obnera.app.activities.BrandActivity;
import br.com.obnera.app.activities.ProductActivity;
import br.com.obnera.app.activities.ProductPhotoViewerActivity;
import br.com.obnera.app.activities.ProfileActivity;
import br.com.obnera.app.utils.SharedPreferencesManager;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The product page's jobs, from the Intent its callers build, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(ObneraApplication.getInstance(), type)).setup().get();
        server.awaitIdle();
        return activity;
    }

    private ProductActivity product(int id) {
        return open(ProductActivity.class, new Intent().putExtra("id", id));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void detailOfAProductInStockWithRatings() {
        ProductActivity a = product(10);
        assertEquals("Pomada Modeladora", text(a, R.id.product_name));
        assertEquals("20% OFF", text(a, R.id.product_offer_label));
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
        assertTrue(SharedPreferencesManager.getLasViewedProducts().contains(10));

        a.findViewById(R.id.product_brand_logo).performClick();
        assertEquals(BrandActivity.class.getName(), next(a).getComponent().getClassName());

        // The author's avatar opens the public profile.
        comments.getChildAt(0).findViewById(R.id.client_avatar).performClick();
        Intent profile = next(a);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("clientId", 0));
    }

    @Test
    public void photoOpensFullScreen() {
        ProductActivity a = product(10);
        ViewPager pager = a.findViewById(R.id.photos_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent intent = next(a);
        ProductPhotoViewerActivity viewer = open(ProductPhotoViewerActivity.class, intent);
        assertTrue(intent.getStringExtra("url").contains("p10a"));
        NetworkImageView photo = viewer.findViewById(R.id.photo);
        // ImageLoader hands the bitmap over after a short batching delay.
        StubServerRule.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return photo.getDrawable() != null;
        });
    }
}
