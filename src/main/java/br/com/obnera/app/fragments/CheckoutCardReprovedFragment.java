package br.com.obnera.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shown over the review step when the card is refused. It is on the back stack, so back (or the
 * try again button) returns to the review, whose checkout button is enabled again. Cart and coupon
 * are kept.
 */
public class CheckoutCardReprovedFragment extends Fragment {
    private Tracker mTracker;

    public static CheckoutCardReprovedFragment newInstance() {
        return new CheckoutCardReprovedFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_card_reproved, container, false);

        ObneraApplication application = (ObneraApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        Button tryAgainButton = (Button) view.findViewById(R.id.try_again_button);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
