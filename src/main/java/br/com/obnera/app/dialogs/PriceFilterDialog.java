/*
 * Lets the user pick a price range on a RangeBar and sends min and max as doubles to a listener
 * when OK is pressed. The bar limits and starting values come from the arguments bundle. Pin moves
 * and the initial values all pass through setMin and setMax, which store the value and rewrite a
 * label formatted as Brazilian currency. The labels are only looked up in onCreateDialog, so the
 * setters must not run before it.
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

import java.text.NumberFormat;
import java.util.Locale;

public class PriceFilterDialog extends DialogFragment {
    /**
     * Built in the constructor, so it exists on every instance, including those the framework
     * creates through the no-argument constructor.
     */
    private NumberFormat currencyFormat;
    private TextView priceFromTextView;
    private TextView priceToTextView;

    private OnPriceSelectedListener onPriceSelectedListener;

    private double min;
    private double max;

    public PriceFilterDialog() {
        // The pt-BR locale gives the real symbol, with a comma for decimals and a dot for
        // thousands grouping.
        this.currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    }

    public static PriceFilterDialog newInstance(OnPriceSelectedListener onPriceSelectedListener, Bundle arguments) {
        PriceFilterDialog priceFilterDialog = new PriceFilterDialog();
        priceFilterDialog.setOnPriceSelectedListener(onPriceSelectedListener);
        priceFilterDialog.setArguments(arguments);
        return priceFilterDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_price_filter, null);
        priceFromTextView = (TextView)view.findViewById(R.id.price_from);
        priceToTextView = (TextView)view.findViewById(R.id.price_to);

        Bundle args = getArguments();

        // Bar bounds; a key missing from the bundle reads as 0.
        float barMin = args.getFloat("barMin");
        float barMax = args.getFloat("barMax");

        RangeBar rangeBar = (RangeBar)view.findViewById(R.id.rangebar);
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pin labels arrive as strings and are parsed back into doubles.
                setMin(Double.parseDouble(leftPinValue));
                setMax(Double.parseDouble(rightPinValue));
            }
        });
        rangeBar.setTickStart(barMin);
        rangeBar.setTickEnd(barMax);

        double min = args.getDouble("min");
        double max = args.getDouble("max");

        // Zero, which is also the default for a missing key, means no upper limit was given, so
        // the range opens up to 3000.
        max = (max == 0.0d) ? 3000.0d : max;

        setMin(min);
        setMax(max);

        // The bar works in floats, so the values are narrowed here; the fields keep the full
        // doubles.
        rangeBar.setRangePinsByValue((float)min, (float)max);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle("Intervalo de preço")
            .setView(view)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reports the fields instead of reading the bar.
                    onPriceSelectedListener.onSelectPrice(getMin(), getMax());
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

    public void setOnPriceSelectedListener(OnPriceSelectedListener onPriceSelectedListener) {
        this.onPriceSelectedListener = onPriceSelectedListener;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
        // For example, setMin(1500.5) writes "De: " followed by the value in reais with comma
        // decimals.
        priceFromTextView.setText("De: " + currencyFormat.format(min));
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
        priceToTextView.setText("Até: " + currencyFormat.format(max));
    }

    public interface OnPriceSelectedListener {
        void onSelectPrice(double min, double max);
    }

}
