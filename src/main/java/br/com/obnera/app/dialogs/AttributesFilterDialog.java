/*
 * Lets the user narrow a min/max range for each product attribute and reports the chosen ranges to
 * a listener. onCreateDialog reads the attribute list and the starting bounds from the arguments,
 * copies those bounds into responseAttributes, and calls setupAttribute once per attribute to
 * append a title, a row of min/max labels and a RangeBar to the inflated layout. Moving a RangeBar
 * rewrites that attribute's labels and its two entries in responseAttributes. OK hands the whole
 * bundle to the listener, and Cancel discards it.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.models.Category;

import com.appyvet.rangebar.RangeBar;

import java.util.ArrayList;

public class AttributesFilterDialog extends DialogFragment {

    private OnAttributesSelectedListener onAttributesSelectedListener;
    private ArrayList<Category.Attribute> attributes;
    /**
     * Result bundle keyed by slug + "Min" and slug + "Max". It is rebuilt on each onCreateDialog
     * and updated by the RangeBar listeners.
     */
    private Bundle responseAttributes;
    private int minSpike;
    private TextView spikeFromTextView;

    /**
     * Keys follow the slug pattern: an attribute with slug "length" is returned as "lengthMin" and
     * "lengthMax".
     */
    public interface OnAttributesSelectedListener {
        void onSelectAttributes(Bundle responseAttributes);
    }

    /**
     * The bundle becomes the arguments. It must hold "attributes" (an ArrayList of
     * Category.Attribute) and an int slug + "Min"/"Max" pair for each attribute. A missing int
     * reads as 0. The listener is kept only in a field; after a recreation the host activity takes
     * its place.
     */
    public static AttributesFilterDialog newInstance(OnAttributesSelectedListener onAttributesSelectedListener, Bundle attributes) {
        AttributesFilterDialog attributesFilterDialog = new AttributesFilterDialog();
        attributesFilterDialog.setOnAttributesSelectedListener(onAttributesSelectedListener);

        // Supply attributes input as an argument.
        attributesFilterDialog.setArguments(attributes);

        return attributesFilterDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent because the AlertDialog takes it as its content view. The root
        // must be a LinearLayout, since setupAttribute receives it through a cast.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_hair_filter, null);

        Bundle args = getArguments();
        // After a recreation the field is empty again; the host activity is the listener then.
        if (onAttributesSelectedListener == null) onAttributesSelectedListener = (OnAttributesSelectedListener) getActivity();
        // The "attributes" entry must be present; the loop below iterates over it.
        this.attributes = (ArrayList<Category.Attribute>)args.getSerializable("attributes");
        this.responseAttributes = new Bundle();

        // Attributes are appended in list order, so the dialog shows them top to bottom in that
        // order.
        for (Category.Attribute attribute: this.attributes) {

            // Seeding the result with the starting bounds means an attribute the user never
            // touches is still returned with its original range.
            this.responseAttributes.putInt(attribute.getSlug() + "Min", args.getInt(attribute.getSlug() + "Min"));
            this.responseAttributes.putInt(attribute.getSlug() + "Max", args.getInt(attribute.getSlug() + "Max"));

            setupAttribute((LinearLayout) view,
                attribute,
                args.getInt(attribute.getSlug() + "Min"),
                args.getInt(attribute.getSlug() + "Max"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Intervalo de atributos")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Hands over the field itself, which holds the latest pin values for every
                        // attribute.
                        onAttributesSelectedListener.onSelectAttributes(responseAttributes);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Button colors are set in the show listener because the dialog's buttons are only
        // available once it is shown.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });
        return dialog;
    }

    public void setOnAttributesSelectedListener(OnAttributesSelectedListener onAttributesSelectedListener) {
        this.onAttributesSelectedListener = onAttributesSelectedListener;
    }

    /**
     * Appends three views for one attribute to the given container: a title, a row with the min
     * label on the left and the max label on the right, and a RangeBar with its pins at min and
     * max. The change listener captures this attribute and these two labels, so each bar updates
     * only its own labels and keys.
     */
    public void setupAttribute(LinearLayout view, final Category.Attribute attribute, int min, int max) {
        // Title
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setText(attribute.getName());
        view.addView(titleTextView);

        // Min and max
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setLayoutParams(rowParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams minParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Equal weights split the row in half between the two labels.
        minParams.weight = 1;
        final TextView minTextView = new TextView(getActivity());
        minTextView.setLayoutParams(minParams);
        minTextView.setText(Integer.toString(min));
        minTextView.setGravity(Gravity.LEFT);
        linearLayout.addView(minTextView);

        LinearLayout.LayoutParams maxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        maxParams.weight = 1;
        final TextView maxTextView = new TextView(getActivity());
        maxTextView.setLayoutParams(maxParams);
        maxTextView.setText(Integer.toString(max));
        maxTextView.setGravity(Gravity.RIGHT);
        linearLayout.addView(maxTextView);

        view.addView(linearLayout);

        // Rangebar
        LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The container is passed only for layout params; the bar is attached later by addView.
        RangeBar rangeBar = (RangeBar) LayoutInflater.from(getActivity()).inflate(R.layout.view_rangebar, view, false);
        rangeBar.setRangePinsByValue(min, max);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pin values arrive as text and are parsed back to int, so they must be whole
                // numbers. For example, pins at 10 and 40 store 10 under slug + "Min" and 40 under
                // slug + "Max".
                minTextView.setText(leftPinValue);
                maxTextView.setText(rightPinValue);

                responseAttributes.putInt(attribute.getSlug() + "Min", Integer.parseInt(leftPinValue));
                responseAttributes.putInt(attribute.getSlug() + "Max", Integer.parseInt(rightPinValue));
            }
        });
        view.addView(rangeBar);
    }
}
