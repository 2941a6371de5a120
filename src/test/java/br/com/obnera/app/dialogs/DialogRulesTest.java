/*
 * Shows each dialog fragment in a plain AppCompatActivity and drives it through its views: drags
 * on its range bar, typing, list and grid taps, keyboard done, and the positive button. What the
 * dialog hands back is then checked, collected in got in the order it arrived. The filter dialogs
 * are also opened from FilterScreen, which implements their listener interfaces, and answered
 * after a recreate. This shows they reach the new screen instance through its static answers list.
 * Each dialog is shown through show(), which idles the main looper so that the fragment's dialog
 * exists before it is touched.
 */
package br.com.obnera.app.dialogs;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.models.Category;
import br.com.obnera.app.models.ProductInstance;

import com.appyvet.rangebar.RangeBar;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the filter, cart, product and comment jobs take from their dialogs. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class DialogRulesTest {
    /**
     * Rebuilt for every test in setUp, with an AppCompat theme.
     */
    private AppCompatActivity activity;
    /**
     * The callbacks append their arguments here in call order, so one list checks both which
     * values came and that nothing came.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the built activity before setup() so that it is in place when
        // onCreate runs.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        activity = controller.setup().get();
    }

    private AlertDialog show(DialogFragment fragment, String tag) {
        fragment.show(activity.getSupportFragmentManager(), tag);
        ShadowLooper.idleMainLooper();
        // After the idle, the show transaction has run and getDialog() returns the built dialog.
        return (AlertDialog) fragment.getDialog();
    }

    private static void drag(View bar, float fromX, float toX) {
        // Down, move and up at the bar's vertical middle, 50 ms apart, make one drag from fromX to
        // toX.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static View rangeBarIn(View view) {
        return viewIn(view, RangeBar.class);
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when none is
     * found.
     */
    private static View viewIn(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewIn(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A screen that answers the filter dialogs itself, as FilterActivity does. */
    public static class FilterScreen extends AppCompatActivity implements SortFilterDialog.OnSortSelectedListener,
            BrandFilterDialog.OnBrandSelectedListener, AttributesFilterDialog.OnAttributesSelectedListener {
        /**
         * Static so that the answers outlive the recreate, which replaces the screen instance.
         */
        static final List<Object> answers = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must come before super.onCreate so that the AppCompat views can be built.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        public void onSelectSort(String sort) { answers.add(sort); }

        public void onSelectBrand(String brand) { answers.add(brand); }

        /**
         * Only fixacaoMax is recorded from the answer bundle.
         */
        public void onSelectAttributes(Bundle response) { answers.add(response.getInt("fixacaoMax")); }
    }

    @Test
    public void rangesComeFromTheRangeBar() {
        // As the offers filter screen opens them.
        Bundle args = new Bundle();
        // The price dialog takes its bounds as doubles, and its answers arrive as Doubles, 20.0;
        // the discount dialog below takes ints and answers 70.
        args.putFloat("barMin", 20);
        args.putFloat("barMax", 300);
        args.putDouble("min", 20);
        args.putDouble("max", 300);
        AlertDialog price = show(PriceFilterDialog.newInstance((min, max) -> { got.add(min); got.add(max); }, args), "PriceFilterDialog");
        View bar = price.findViewById(R.id.rangebar);
        drag(bar, bar.getWidth(), 0); // right pin to the far left: it stops on the left pin
        // Currency formatting can put a non-breaking space after R$, so it is turned into a plain
        // space before comparing.
        assertEquals("Até: R$ 20,00", ((TextView) price.findViewById(R.id.price_to)).getText().toString().replace('\u00a0', ' '));
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The right pin stops on the left one at 20, so both ends are 20.0.
        assertEquals(List.of(20.0, 20.0), got);

        got.clear();
        args = new Bundle();
        args.putFloat("barMin", 5);
        args.putFloat("barMax", 70);
        args.putInt("min", 5);
        args.putInt("max", 70);
        AlertDialog discount = show(DiscountFilterDialog.newInstance((min, max) -> { got.add(min); got.add(max); }, args), "DiscountFilterDialog");
        bar = discount.findViewById(R.id.rangebar);
        drag(bar, 0, bar.getWidth()); // left pin to the far right
        discount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Dragged right, the left pin stops on the right one at 70, so both ends are 70.
        assertEquals(List.of(70, 70), got);

        // As the category filter screen opens it: one bar per attribute, from view_rangebar.
        got.clear();
        args = new Bundle();
        args.putInt("fixacaoMin", 2);
        args.putInt("fixacaoMax", 4);
        // The attribute's slug, fixacao, names the fixacaoMin and fixacaoMax keys used for its
        // current range of 2 to 4.
        args.putSerializable("attributes", new ArrayList<>(List.of(new Category.Attribute(
                new JSONObject(Map.of("slug", "fixacao", "name", "Fixação", "min", 1, "max", 5))))));
        AlertDialog attributes = show(AttributesFilterDialog.newInstance(got::add, args), "AttributesFilterDialog");
        // The drag from 0 to x = 10000 goes past the bar's end, so the left pin moves from 2 onto
        // the right pin at 4.
        drag(rangeBarIn(attributes.getWindow().getDecorView()), 0, 10000);
        attributes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Bundle chosen = (Bundle) got.get(0);
        assertEquals(List.of(4, 4), List.of(chosen.getInt("fixacaoMin"), chosen.getInt("fixacaoMax")));
    }

    @Test
    public void filterDialogsAnswerTheirScreenAfterRotation() {
        ActivityController<FilterScreen> screen = Robolectric.buildActivity(FilterScreen.class).setup();
        // The screen itself is passed as the listener of each dialog.
        SortFilterDialog.newInstance(new ArrayList<>(List.of("Sem ordem", "Nome: A - Z")), screen.get()).show(screen.get().getSupportFragmentManager(), "sort");
        BrandFilterDialog.newInstance(new ArrayList<>(List.of("Todas", "Acme")), screen.get()).show(screen.get().getSupportFragmentManager(), "brand");
        Bundle args = new Bundle();
        args.putInt("fixacaoMin", 2);
        args.putInt("fixacaoMax", 4);
        args.putSerializable("attributes", new ArrayList<>(List.of(new Category.Attribute(
                new JSONObject(Map.of("slug", "fixacao", "name", "Fixação", "min", 1, "max", 5))))));
        AttributesFilterDialog.newInstance(screen.get(), args).show(screen.get().getSupportFragmentManager(), "attributes");
        ShadowLooper.idleMainLooper();
        // Answers from before the recreate are dropped, so only the clicks made afterwards are
        // counted.
        FilterScreen.answers.clear();

        screen.recreate();
        ShadowLooper.idleMainLooper();
        // Position 1 in each list is "Nome: A - Z" for sort and "Acme" for brand.
        for (String tag : new String[]{"sort", "brand"}) {
            ((AlertDialog) ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getListView().performItemClick(null, 1, 1);
        }
        ((AlertDialog) ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("attributes")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The attributes answer is fixacaoMax as given, 4, since its bar was not moved.
        assertEquals(List.of("Nome: A - Z", "Acme", 4), FilterScreen.answers);
    }

    @Test
    public void cepIsPrefilledAndMasked() {
        // The dialog opens with the CEP it was given already filled in.
        AlertDialog dialog = show(CepDialog.newInstance("01310-100", got::add), "CepDialog");
        EditText cep = dialog.findViewById(R.id.cep);
        assertEquals("01310-100", cep.getText().toString());

        // Eight digits are masked as five, a hyphen and three.
        cep.setText("04538133");
        assertEquals("04538-133", cep.getText().toString());
        // Done on the keyboard submits like the button: it sends the masked value and closes the
        // dialog.
        cep.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("04538-133"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void commentIsRequired() {
        AlertDialog dialog = show(CommentDialog.newInstance((rating, comment) -> { got.add(rating); got.add(comment); }, 5, ""), "commentDialog");
        EditText comment = dialog.findViewById(R.id.comment);
        // A comment of blanks only is rejected: an error is shown, the dialog stays open and the
        // callback is not called.
        comment.setText("   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Campo obrigatório!", comment.getError().toString());
        assertTrue(dialog.isShowing());
        assertTrue(got.isEmpty());

        ((android.widget.RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(3);
        comment.setText("Bom produto");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(3, "Bom produto"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unavailableProductNeedsAValidEmail() throws Exception {
        // As the product screen opens it for the chosen product or variation.
        AlertDialog dialog = show(ProductUnavailableDialog.newInstance((email, id) -> { got.add(email); got.add(id); }, "", 42), "productUnavailableDialog");
        EditText email = dialog.findViewById(R.id.email);
        // An incomplete address is rejected, with an error, and the dialog stays open.
        email.setText("ana@");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("E-mail inválido!", email.getError().toString());
        assertTrue(dialog.isShowing());

        // The spaces around the address are trimmed before it is sent.
        email.setText(" ana@example.com ");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("ana@example.com", 42), got);
        assertFalse(dialog.isShowing());

        // Built with the variations: the sold-out value tapped goes with the e-mail.
        got.clear();
        // Both values of the size variation have zero stock.
        ArrayList<ProductInstance> sizes = new ArrayList<>(List.of(new ProductInstance(new JSONObject(Map.of("name", "Tamanho",
                "values", List.of(Map.of("id", 501, "value", "P", "stockAmount", 0), Map.of("id", 503, "value", "G", "stockAmount", 0)))))));
        // The e-mail is given prefilled, so nothing is typed here.
        dialog = show(ProductUnavailableDialog.newInstance((typedEmail, id) -> { got.add(typedEmail); got.add(id); }, "ana@example.com", sizes), "productUnavailableDialog");
        GridView grid = (GridView) viewIn(dialog.getWindow().getDecorView(), GridView.class);
        // Tapping position 1 passes id 503, and the dialog sends that value's id with the e-mail.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 503);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("ana@example.com", 503), got);
    }
}
