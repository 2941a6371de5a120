/*
 * Lets the user pick a discount percentage range on a RangeBar and sends the chosen whole numbers
 * to a listener when OK is pressed. The bar limits and the starting range come from the arguments
 * bundle passed to newInstance. The min and max fields are the only source of what is reported,
 * and every change goes through setMin and setMax, which also rewrite the two labels. Because
 * those setters touch the text views, they can only run after onCreateDialog has looked the views
 * up.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import br.com.obnera.app.R;

import com.appyvet.rangebar.RangeBar;

public class DiscountFilterDialog extends DialogFragment {
    private TextView discountFromTextView;
    private TextView discountToTextView;

    private OnDiscountSelectedListener onDiscountSelectedListener;

    /**
     * The current range, kept in step with the bar pins by the change listener and read by the OK
     * button.
     */
    private int min;
    private int max;

    public static DiscountFilterDialog newInstance(OnDiscountSelectedListener onDiscountSelectedListener, Bundle arguments) {
        DiscountFilterDialog discountFilterDialog = new DiscountFilterDialog();
        discountFilterDialog.setOnDiscountSelectedListener(onDiscountSelectedListener);
        discountFilterDialog.setArguments(arguments);
        return discountFilterDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_discount_filter, null);
        discountFromTextView = (TextView)view.findViewById(R.id.discount_from);
        discountToTextView = (TextView)view.findViewById(R.id.discount_to);

        Bundle args = getArguments();

        // Bar bounds; a key missing from the bundle reads as 0.
        float barMin = args.getFloat("barMin");
        float barMax = args.getFloat("barMax");

        RangeBar rangeBar = (RangeBar)view.findViewById(R.id.rangebar);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pin values arrive as strings and are parsed as whole percentages.
                setMin(Integer.parseInt(leftPinValue));
                setMax(Integer.parseInt(rightPinValue));
            }
        });
        rangeBar.setTickStart(barMin);
        rangeBar.setTickEnd(barMax);

        // These locals shadow the fields; the setters below copy them into the fields and the
        // labels.
        int min = args.getInt("min");
        int max = args.getInt("max");

        // A max of 0 is treated as unset and widened to 100. That is also what getInt returns for
        // a missing key, so empty arguments start the range at 0 to 100.
        max = (max == 0) ? 100 : max;

        setMin(min);
        setMax(max);

        rangeBar.setRangePinsByValue(min, max);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle("Intervalo de desconto")
            .setView(view)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reports the fields, so the result is whatever the last pin move or the
                    // initial values left there.
                    onDiscountSelectedListener.onSelectDiscount(getMin(), getMax());
                }
            })
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        return dialog;
    }

    public void setOnDiscountSelectedListener(OnDiscountSelectedListener onDiscountSelectedListener) {
        this.onDiscountSelectedListener = onDiscountSelectedListener;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
        // Needs discountFromTextView, which is only assigned in onCreateDialog. For example,
        // setMin(15) shows "De: 15%".
        discountFromTextView.setText("De: " + min + "%");
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        discountToTextView.setText("Até: " + max + "%");
    }

    public interface OnDiscountSelectedListener {
        void onSelectDiscount(int min, int max);
    }

}
