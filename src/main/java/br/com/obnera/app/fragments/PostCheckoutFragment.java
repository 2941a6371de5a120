/*
 * Base for fragments shown after checkout; initActivityStepTitle hides the host's step text and
 * pins the fragments container to the parent's top.
 */
package br.com.obnera.app.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import br.com.obnera.app.R;

public class PostCheckoutFragment extends Fragment {
    protected void initActivityStepTitle() {
        getActivity().findViewById(R.id.stepText).setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.fragments_container).getLayoutParams();
        // Anchor 0 removes the BELOW rule, so the container no longer sits under the hidden step
        // text.
        layoutParams.addRule(RelativeLayout.BELOW, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    }
}
