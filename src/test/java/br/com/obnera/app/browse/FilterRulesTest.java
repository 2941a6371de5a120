package br.com.obnera.app.browse;

import android.app.Activity;
import android.content.Intent;

import br.com.obnera.app.R;
import br.com.obnera.app.activities.BrandsFilterActivity;
import br.com.obnera.app.activities.FilterActivity;
import br.com.obnera.app.activities.OffersFilterActivity;
import br.com.obnera.app.models.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The filter screens as their lists open them: what "Filtrar" and "Remover filtro" send back. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /** The extras each list puts (CategoryFragment, OffersFragment, BrandActivity), prices 19..200. */
    static Intent intent(Class<? extends Activity> screen, HashMap<String, Object> filters) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("brands", new ArrayList<>(Arrays.asList("Acme")));
        intent.putExtra("categories", new ArrayList<>(Arrays.asList("Pomadas")));
        intent.putExtra("attributes", new Category(new JSONObject(
                "{'name':'Cabelo','attributes':[{'slug':'fixacao','name':'Fixação','min':1,'max':5}]}")).getAttributes());
        intent.putExtra("priceMin", 19);
        intent.putExtra("priceMax", 200);
        intent.putExtra("discountMin", 0);
        intent.putExtra("discountMax", 30);
        intent.putExtra("filters", filters);
        return intent;
    }

    static Map<?, ?> press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return (Map<?, ?>) shadowOf(screen).getResultIntent().getSerializableExtra("filters");
    }

    @Test
    public void defaultValuesAreDroppedBeforeSending() throws Exception {
        FilterActivity category = Robolectric.buildActivity(FilterActivity.class, intent(FilterActivity.class, new HashMap<>())).setup().get();
        category.onSelectPrice(19.0, 200.0);   // the whole range, as the price dialog answers it
        category.onSelectBrand("Acme");
        assertEquals("{brand=Acme}", press(category, R.id.button_filter).toString());

        OffersFilterActivity offers = Robolectric.buildActivity(OffersFilterActivity.class, intent(OffersFilterActivity.class, new HashMap<>())).setup().get();
        offers.onSelectPrice(19.0, 200.0);
        offers.onSelectDiscount(10, 30);
        assertEquals("{discountMax=30, discountMin=10}", press(offers, R.id.button_filter).toString());

        BrandsFilterActivity brand = Robolectric.buildActivity(BrandsFilterActivity.class, intent(BrandsFilterActivity.class, new HashMap<>())).setup().get();
        brand.onSelectSort("Nome: A - Z");
        assertEquals("{sort=Nome: A - Z}", press(brand, R.id.button_filter).toString());
    }

    @Test
    public void removeFilterClearsAll() throws Exception {
        HashMap<String, Object> active = new HashMap<>();
        active.put("brand", "Acme");
        active.put("priceMin", 20.0);
        active.put("priceMax", 50.0);
        active.put("fixacaoMin", 3);
        FilterActivity category = Robolectric.buildActivity(FilterActivity.class, intent(FilterActivity.class, active)).setup().get();
        assertEquals("{}", press(category, R.id.button_remove_filter).toString());

        active.put("discountMin", 5);
        OffersFilterActivity offers = Robolectric.buildActivity(OffersFilterActivity.class, intent(OffersFilterActivity.class, active)).setup().get();
        assertEquals("{}", press(offers, R.id.button_remove_filter).toString());
    }
}
