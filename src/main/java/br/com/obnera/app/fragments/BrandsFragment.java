/*
 * Builds a brand listing from two independent web requests: one fills a row of cards for the
 * latest brands, the other a list of collapsible groups that each list brand names. Both callbacks
 * write into views found by initViews, so initViews must run before the loads start. Each callback
 * hides the shared progress bar on success or error, so the bar goes away at the first reply.
 * Tapping a card or a brand name opens BrandActivity with that name, and on resume the host
 * activity, cast to MainFragmentListener, sets up the toolbar and FAB while a screen view is sent
 * to analytics.
 */
package br.com.obnera.app.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.activities.BrandActivity;
import br.com.obnera.app.interfaces.MainFragmentListener;
import br.com.obnera.app.models.BrandGroup;
import br.com.obnera.app.network.WebService;
import br.com.obnera.app.utils.MeasureUtils;
import br.com.obnera.app.utils.ViewAnimationUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandsFragment extends Fragment {

    private ProgressBar progressBar;
    private LinearLayout mainContent;
    private LinearLayout latestBrandsContainer;
    /**
     * Filled by the grouped-brands reply and then turned into views; it is recreated empty in each
     * onCreateView, so groups from an earlier view are not added twice.
     */
    private ArrayList<BrandGroup> brandGroups;
    private MainFragmentListener activityListener;
    private Tracker mTracker;
    /**
     * Both titles are shown only once their data has arrived; on empty data or an error they keep
     * their inflated visibility.
     */
    private View latestBrandsTitle;
    private View allBrandsTitle;

    public static BrandsFragment newInstance() {
        return new BrandsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the application class to be ObneraApplication, and the tracker is shared
        // app-wide.
        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brands, container, false);
        initViews(view);
        brandGroups = new ArrayList<>();
        loadLatestBrands();
        loadGroupedBrands();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cast again only if the field is null; onAttach sets it and onDetach clears it.
        if (activityListener == null) {
            activityListener = (MainFragmentListener) getActivity();
        }
        activityListener.setupToolbar(this);
        activityListener.setupToolbarExpandableHeaderContainer(this);
        // Passes null, so this screen supplies no FAB action.
        activityListener.setFabOnClickListener(null);
        // The screen name is the class's simple name, set before the hit is built on every resume.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity, instead of later in onResume.
            activityListener = (MainFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both loads are cancelled with the view they fill, which onCreateView builds again with
        // new loads; a pause alone lets them finish.
        WebService.cancelGetBrandsGroupedByLetters();
        WebService.cancelGetLatestBrands();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels both loads again, as onDestroyView does, and drops the reference to the
        // activity.
        WebService.cancelGetBrandsGroupedByLetters();
        WebService.cancelGetLatestBrands();
        activityListener = null;
    }

    private void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        mainContent = (LinearLayout) view.findViewById(R.id.main_content);
        latestBrandsTitle = view.findViewById(R.id.latestBrandsTitle);
        latestBrandsContainer = (LinearLayout) view.findViewById(R.id.latestBrandsContainer);
        allBrandsTitle = view.findViewById(R.id.allBrandTitle);
    }

    private void loadLatestBrands() {
        WebService.getLatestBrands(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray content = response.getJSONArray("content");
                    // An empty list leaves the title and the card row hidden; otherwise every card
                    // is added before both are made visible.
                    if (content.length() > 0) {
                        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                        // One listener serves all cards and reads the brand name back from the tag
                        // set on each card.
                        View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), BrandActivity.class);
                                intent.putExtra("brandName", v.getTag().toString());
                                startActivity(intent);
                            }
                        };
                        for (int i = 0; i < content.length(); i++) {
                            JSONObject brand = content.getJSONObject(i);
                            View card = layoutInflater.inflate(R.layout.view_latest_brand_card, latestBrandsContainer, false);
                            card.setTag(brand.getString("name"));
                            card.setClickable(true);
                            card.setOnClickListener(clickListener);
                            NetworkImageView logo = (NetworkImageView) card.findViewById(R.id.logo);
                            logo.setImageUrl(brand.getString("logo"), ObneraApplication.getInstance().getImageLoader());
                            TextView name = (TextView) card.findViewById(R.id.name);
                            name.setText(brand.getString("name"));
                            latestBrandsContainer.addView(card);
                        }
                        latestBrandsTitle.setVisibility(View.VISIBLE);
                        latestBrandsContainer.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Whichever request finishes first hides the bar, even while the other is still
                // loading.
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadGroupedBrands() {
        WebService.getBrandsGroupedByLetters(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray content = response.getJSONArray("content");
                    for (int i = 0; i < content.length(); i++) {
                        // A parse error skips createBrandGroups and the title, though groups
                        // parsed before it stay in the list.
                        brandGroups.add(new BrandGroup(content.getJSONObject(i)));
                    }
                    createBrandGroups();
                    allBrandsTitle.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void createBrandGroups() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Brand rows get 16dp above and below, 48dp on the left and 24dp on the right, converted
        // to pixels once for all rows.
        int paddngTopBottom = MeasureUtils.dpToPx(getActivity(), 16);
        int paddingLeft = MeasureUtils.dpToPx(getActivity(), 48);
        int paddingRight = MeasureUtils.dpToPx(getActivity(), 24);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BrandActivity.class);
                intent.putExtra("brandName", v.getTag().toString());
                startActivity(intent);
            }
        };
        TypedValue outValue = new TypedValue();
        // Resolving selectableItemBackground from the theme gives each row the theme's touch
        // feedback; resourceId is filled because references are resolved.
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        for (final BrandGroup brandGroup : brandGroups) {
            // Inflated with mainContent as the parent only for its layout params; it is attached
            // at the end, after its rows and click handling are set up.
            final LinearLayout accordion = (LinearLayout) layoutInflater.inflate(R.layout.view_accordion, mainContent, false);
            TextView titleTextView = (TextView) accordion.findViewById(R.id.title);
            // toUpperCase uses the default locale.
            titleTextView.setText(brandGroup.getName().toUpperCase());
            LinearLayout content = (LinearLayout) accordion.findViewById(R.id.content);
            for (final String brand: brandGroup.getBrands()) {
                TextView textView = new TextView(getActivity());
                // One LayoutParams instance is shared by every row.
                textView.setLayoutParams(lp);
                textView.setText(brand);
                textView.setTag(brand);
                textView.setBackgroundResource(outValue.resourceId);
                textView.setPadding(paddingLeft, paddngTopBottom, paddingRight, paddngTopBottom);
                textView.setClickable(true);
                textView.setOnClickListener(clickListener);
                content.addView(textView);
            }
            setupAccordionAnimation(accordion);
            mainContent.addView(accordion);
        }
    }

    private void setupAccordionAnimation(final LinearLayout accordion) {
        View accordionTitleContainer = accordion.findViewById(R.id.titleContainer);
        accordionTitleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View accordionExpandableContent = accordion.findViewById(R.id.content);
                final View expandIcon = accordion.findViewById(R.id.expand_icon);
                // The expanded state is read from the content's visibility on each tap, so no
                // separate flag is kept; GONE means this tap expands.
                if (accordionExpandableContent.getVisibility() == View.GONE) {
                    ViewAnimationUtils.expand(accordionExpandableContent);
                    ObjectAnimator.ofFloat(expandIcon, "rotation", 0, 180).start();
                    final int bottomMargin = MeasureUtils.dpToPx(getActivity(), 16);
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) accordion.getLayoutParams();
                            // The margin grows linearly with interpolatedTime over 300ms: with
                            // 16dp at 2 pixels per dp (32px), it is 16px halfway and 32px at the
                            // end.
                            params.bottomMargin = (int)(bottomMargin * interpolatedTime);
                            accordion.setLayoutParams(params);
                        }
                    };
                    a.setDuration(300);
                    accordion.startAnimation(a);
                } else {
                    ViewAnimationUtils.collapse(accordionExpandableContent);
                    ObjectAnimator.ofFloat(expandIcon, "rotation", 180, 0).start();
                    // The target here is 0, so the product below is 0 from the first frame and the
                    // margin is 0 for the whole collapse.
                    final int bottomMargin = MeasureUtils.dpToPx(getActivity(), 0);
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) accordion.getLayoutParams();
                            params.bottomMargin = (int)(bottomMargin * interpolatedTime);
                            accordion.setLayoutParams(params);
                        }
                    };
                    a.setDuration(300);
                    accordion.startAnimation(a);
                }
            }
        });
    }
}
