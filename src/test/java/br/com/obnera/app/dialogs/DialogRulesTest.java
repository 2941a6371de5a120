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
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.models.Category;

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
    private AppCompatActivity activity;
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        activity = controller.setup().get();
    }

    private AlertDialog show(DialogFragment fragment, String tag) {
        fragment.show(activity.getSupportFragmentManager(), tag);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) fragment.getDialog();
    }

    private static void drag(View bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static View rangeBarIn(View view) {
        if (view instanceof RangeBar) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rangeBarIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void rangesComeFromTheRangeBar() {
        // As the offers filter screen opens them.
        Bundle args = new Bundle();
        args.putFloat("barMin", 20);
        args.putFloat("barMax", 300);
        args.putDouble("min", 20);
        args.putDouble("max", 300);
        AlertDialog price = show(PriceFilterDialog.newInstance((min, max) -> { got.add(min); got.add(max); }, args), "PriceFilterDialog");
        View bar = price.findViewById(R.id.rangebar);
        drag(bar, bar.getWidth(), 0); // right pin to the far left: it stops on the left pin
        assertEquals("Até: R$ 20,00", ((TextView) price.findViewById(R.id.price_to)).getText().toString().replace('\u00a0', ' '));
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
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
        assertEquals(List.of(70, 70), got);

        // As the category filter screen opens it: one bar per attribute, from view_rangebar.
        got.clear();
        args = new Bundle();
        args.putInt("fixacaoMin", 2);
        args.putInt("fixacaoMax", 4);
        args.putSerializable("attributes", new ArrayList<>(List.of(new Category.Attribute(
                new JSONObject(Map.of("slug", "fixacao", "name", "Fixação", "min", 1, "max", 5))))));
        AlertDialog attributes = show(AttributesFilterDialog.newInstance(got::add, args), "AttributesFilterDialog");
        drag(rangeBarIn(attributes.getWindow().getDecorView()), 0, 10000);
        attributes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Bundle chosen = (Bundle) got.get(0);
        assertEquals(List.of(4, 4), List.of(chosen.getInt("fixacaoMin"), chosen.getInt("fixacaoMax")));
    }

    @Test
    public void cepIsPrefilledAndMasked() {
        AlertDialog dialog = show(CepDialog.newInstance("01310-100", got::add), "CepDialog");
        EditText cep = dialog.findViewById(R.id.cep);
        assertEquals("01310-100", cep.getText().toString());

        cep.setText("04538133");
        assertEquals("04538-133", cep.getText().toString());
        cep.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("04538-133"), got);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void commentIsRequired() {
        AlertDialog dialog = show(CommentDialog.newInstance((rating, comment) -> { got.add(rating); got.add(comment); }, 5, ""), "commentDialog");
        EditText comment = dialog.findViewById(R.id.comment);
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
    public void unavailableProductNeedsAValidEmail() {
        // As the product screen opens it for the chosen product or variation.
        AlertDialog dialog = show(ProductUnavailableDialog.newInstance((email, id) -> { got.add(email); got.add(id); }, "", 42), "productUnavailableDialog");
        EditText email = dialog.findViewById(R.id.email);
        email.setText("ana@");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("E-mail inválido!", email.getError().toString());
        assertTrue(dialog.isShowing());

        email.setText(" ana@example.com ");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("ana@example.com", 42), got);
        assertFalse(dialog.isShowing());
    }
}
