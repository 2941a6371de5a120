/*
 * Shows a dialog that asks for an e-mail address and, when product instances are supplied, a grid
 * of values for each instance to pick from. It then hands the trimmed address and the picked value
 * id to a listener. The factory methods put the e-mail and instances into the arguments Bundle,
 * onCreate reads them back, and onCreateDialog builds the AlertDialog and the grids from them. The
 * confirm button and the keyboard's Done action run the same check, so an invalid address keeps
 * the dialog open with an error on the field. Grid taps write the shared selectedInstanceId field,
 * which both confirm paths read.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.adapters.ProductInstanceAdapter;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.utils.MeasureUtils;
import br.com.obnera.app.widgets.FullHeightGridView;

import java.util.ArrayList;

public class ProductUnavailableDialog extends DialogFragment {

    private OnNotificationAcceptedListener onNotificationAcceptedListener;
    private String email;
    private int selectedInstanceId;

    private ArrayList<ProductInstance> instances;

    public static ProductUnavailableDialog newInstance(OnNotificationAcceptedListener onNotificationAcceptedListener, String email, int selectedInstanceId) {
        // Delegates with null instances, so no value grids are built, then sets the id on the
        // field directly, which leaves it out of the arguments Bundle.
        ProductUnavailableDialog productUnavailableDialog = newInstance(onNotificationAcceptedListener, email, null);
        productUnavailableDialog.setSelectedInstanceId(selectedInstanceId);
        return productUnavailableDialog;
    }

    /**
     * The e-mail and instances travel in the arguments Bundle, while the listener is kept in a
     * field. selectedInstanceId stays at its int default of 0 until a value cell is tapped or
     * setSelectedInstanceId is called.
     */
    public static ProductUnavailableDialog newInstance(OnNotificationAcceptedListener onNotificationAcceptedListener, String email, ArrayList<ProductInstance> instances) {
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putSerializable("instances", instances);
        ProductUnavailableDialog productUnavailableDialog = new ProductUnavailableDialog();
        productUnavailableDialog.setOnNotificationAcceptedListener(onNotificationAcceptedListener);
        productUnavailableDialog.setArguments(args);
        return productUnavailableDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Bundle.getString with a default returns "" both for a missing key and for a null e-mail,
        // so setText below never receives null.
        email = args.getString("email", "");
        // Null when built through the id-taking factory, which makes the check before the grid
        // loop skip every grid.
        instances = (ArrayList<ProductInstance>) args.getSerializable("instances");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_product_unavailable, null);

        final EditText emailEditText = (EditText) view.findViewById(R.id.email);
        emailEditText.setText(email);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Produto indisponível")
                .setView(view)
                .setPositiveButton("Avise-me", null)
                .setNegativeButton("Cancelar", null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trimmed before validation, so surrounding spaces neither fail the
                        // pattern nor reach the listener.
                        String email = emailEditText.getEditableText().toString().trim();
                        if (!isValidEmail(email)) {
                            emailEditText.setError("E-mail inválido!");
                        } else {
                            // Sends the id selected at this moment: 0 if nothing was tapped and
                            // none was preset, otherwise the last value tapped in any grid.
                            onNotificationAcceptedListener.onNotificationAccepted(email, getSelectedInstanceId());
                            dialog.dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // The keyboard's Done action repeats the positive button's check; it returns true only
        // when the address is accepted, so for an invalid address or any other action the event is
        // reported unhandled.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String email = emailEditText.getEditableText().toString().trim();
                    if (!isValidEmail(email)) {
                        emailEditText.setError("E-mail inválido!");
                    } else {
                        onNotificationAcceptedListener.onNotificationAccepted(email, getSelectedInstanceId());
                        dialog.dismiss();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Without instances the container keeps the visibility it was inflated with.
        if (instances != null) {
            LinearLayout productInstancesLinearLayout = (LinearLayout) view.findViewById(R.id.product_instances);
            productInstancesLinearLayout.setVisibility(View.VISIBLE);

            // Each instance adds a centered title with an 8dp bottom margin, followed by its own
            // grid, in list order.
            for (final ProductInstance productInstance: instances){
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, MeasureUtils.dpToPx(getActivity(), 8));
                TextView instanceTitle = new TextView(getActivity());
                instanceTitle.setLayoutParams(lp);
                instanceTitle.setText(productInstance.getName());
                instanceTitle.setGravity(Gravity.CENTER);
                productInstancesLinearLayout.addView(instanceTitle);

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final ProductInstanceAdapter productInstanceAdapter = new ProductInstanceAdapter(getActivity(), productInstance.getValues(), true);
                final FullHeightGridView gridView = new FullHeightGridView(getActivity());
                gridView.setLayoutParams(lp);
                int padding = MeasureUtils.dpToPx(getActivity(), 4);
                gridView.setPadding(padding, padding, padding, padding);
                gridView.setAdapter(productInstanceAdapter);
                // AUTO_FIT with 72dp columns fits as many columns as the width allows, and
                // STRETCH_SPACING puts the leftover width into the gaps: 300dp minus 8dp of
                // padding leaves 292dp, where 3 columns take 72·3 + 10·2 = 236dp and 4 would need
                // 318dp, so 3 are shown.
                gridView.setStretchMode(GridView.STRETCH_SPACING);
                gridView.setNumColumns(GridView.AUTO_FIT);
                gridView.setColumnWidth(MeasureUtils.dpToPx(getActivity(), 72));
                gridView.setHorizontalSpacing(MeasureUtils.dpToPx(getActivity(), 10));
                gridView.setVerticalSpacing(MeasureUtils.dpToPx(getActivity(), 10));
                gridView.setGravity(Gravity.CENTER);
                // The grid's tag holds the position of the currently selected item
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        ProductInstance.ProductInstanceValue productInstanceValue = (ProductInstance.ProductInstanceValue) gridView.getItemAtPosition(position);
                        // Tapping the cell that is already selected does nothing, so a selection
                        // can be moved but not cleared; sold-out cells are not excluded.
                        if (gridView.getTag() == null || position != (int) gridView.getTag()) {
                            TextView textView = (TextView) view;
                            textView.setBackgroundResource(R.drawable.shape_background_instance_available_selected);
                            textView.setTextColor(getResources().getColor(android.R.color.white));

                            // The previous cell gets back the sold-out or available style that its
                            // value calls for, looked up through the adapter at the stored
                            // position.
                            if (gridView.getTag() != null) {
                                TextView lastSelectedView = (TextView) gridView.getChildAt((int) gridView.getTag());
                                ProductInstance.ProductInstanceValue lastSelectedValue = (ProductInstance.ProductInstanceValue) gridView.getItemAtPosition((int) gridView.getTag());
                                if (lastSelectedValue.isSoldOut()) {
                                    lastSelectedView.setBackgroundResource(R.drawable.shape_background_instance_unavailable);
                                    lastSelectedView.setTextColor(Color.parseColor("#ebebeb"));
                                } else {
                                    lastSelectedView.setBackgroundResource(R.drawable.shape_background_instance_available);
                                    lastSelectedView.setTextColor(getResources().getColor(R.color.textColorPrimary));
                                }
                            }
                            // Each grid keeps its own tag, but every grid writes the same
                            // selectedInstanceId, so with several instances the id comes from the
                            // last tap in any grid while each grid keeps its own highlight.
                            gridView.setTag(position);
                            setSelectedInstanceId(productInstanceValue.getId());
                        }
                    }
                });
                productInstancesLinearLayout.addView(gridView);
            }
        }

        return dialog;
    }

    private boolean isValidEmail(String email) {
        return TextUtils.isEmpty(email) ? false : Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void setOnNotificationAcceptedListener(OnNotificationAcceptedListener onNotificationAcceptedListener) {
        this.onNotificationAcceptedListener = onNotificationAcceptedListener;
    }

    public int getSelectedInstanceId() {
        return selectedInstanceId;
    }

    public void setSelectedInstanceId(int selectedInstanceId) {
        this.selectedInstanceId = selectedInstanceId;
    }

    /**
     * Receives an address that passed isValidEmail and the selected value id; the dialog dismisses
     * itself right after the call.
     */
    public interface OnNotificationAcceptedListener {
        void onNotificationAccepted(String email, int instanceId);
    }
}
