/*
 * The one method runs a fixed sequence. It builds the launcher activity, follows at most one
 * activity that it starts, and polls until the featured list has an adapter and the header
 * container has a child. It then prints the screen title, the banner count, the visible texts and
 * the drawer menu, and draws the decor view into a bitmap. Every wait for the network goes through
 * the rule, because Volley's answers are handled only when the paused main looper is run.
 */
package br.com.obnera.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does (the application from the manifest, then the
 * launcher activity) against the stub server, waits for the home screen's data, prints what the
 * screen shows and writes target/start-screen.png. Not a test: run it with
 * {@code mvn -q -B test -Dtest=StartApp} (the normal test run leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Before start runs, the rule resets the server's data and points WebService at the server.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void start() throws Exception {
        ObneraApplication app = (ObneraApplication) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        // This waits until the launcher's own requests are answered before checking which activity
        // it started.
        server.awaitIdle();
        // The launcher hands over to the main screen and finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hand-off is followed. If the launcher starts nothing, the launcher activity
        // itself is inspected.
        if (next != null) {
            activity = launch(next);
        }
        final RecyclerView featured = (RecyclerView) activity.findViewById(R.id.featured_products_recycler_view);
        final FrameLayout header = (FrameLayout) activity.findViewById(R.id.toolbar_expandable_header_container);
        // The adapter and the header content arrive only after the server answers, so the code
        // polls. The awaitIdle call after it waits for any requests those answers sent in turn.
        StubServerRule.await(() -> featured.getAdapter() != null && header.getChildCount() > 0);
        server.awaitIdle();

        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        // This cast assumes the first header child is a ViewPager; any other view throws
        // ClassCastException.
        System.out.println("Banners: " + ((android.support.v4.view.ViewPager) header.getChildAt(0)).getAdapter().getCount());
        printTexts(activity.getWindow().getDecorView());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder("Menu lateral:");
        // The titles are joined as " A | B | C", with a single space before the first one.
        for (int i = 0; i < menu.size(); i++) {
            items.append(i == 0 ? " " : " | ").append(menu.getItem(i).getTitle());
        }
        System.out.println(items);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A view that has not been laid out has
        // width 0, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // This path is relative to the working directory. If the target directory is missing,
        // FileOutputStream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded from the intent's component. An intent without a component
        // would throw NullPointerException here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Started " + type.getSimpleName());
        return activity;
    }

    /** Prints the texts a person sees on the screen, in layout order. */
    private void printTexts(View view) {
        // A text is printed only when the view is a TextView, its text is not blank, and part of
        // the view lies on screen. Newlines are replaced so that each text prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        // Recursion happens only into groups that are shown, so a hidden subtree is skipped as a
        // whole.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
