/*
 * Shows brand names as a list and reports the tapped name to a listener. newInstance puts the
 * names into the arguments. onCreate turns them into an array, and onCreateDialog lists that
 * array, mapping a tapped index back to its name.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

public class BrandFilterDialog extends DialogFragment {

    private OnBrandSelectedListener onBrandSelectedListener;
    /**
     * The empty array gives toArray a typed target; when it is too small, toArray allocates a new
     * String[] of the right size, so 3 names give String[3].
     */
    private String[] brands = {};

    public interface OnBrandSelectedListener {
        void onSelectBrand(String brand);
    }

    /**
     * The brands travel in the arguments. The listener is only a field set here; after a
     * recreation onCreate takes the host activity instead.
     */
    public static BrandFilterDialog newInstance(ArrayList<String> brands, OnBrandSelectedListener onBrandSelectedListener) {
        Bundle args = new Bundle();
        args.putSerializable("brands", brands);

        BrandFilterDialog brandFilterDialog = new BrandFilterDialog();
        brandFilterDialog.setOnBrandSelectedListener(onBrandSelectedListener);
        brandFilterDialog.setArguments(args);
        return brandFilterDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list must be stored under "brands", as newInstance does.
        ArrayList<String> brandsInput = (ArrayList<String>)getArguments().getSerializable("brands");
        this.brands = brandsInput.toArray(this.brands);
        // After a recreation the field is empty again; the host activity is the listener then.
        if (onBrandSelectedListener == null) onBrandSelectedListener = (OnBrandSelectedListener) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Escolha uma marca")
                .setItems(this.brands, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // The index is a position in brands, which keeps the order of the list
                        // passed to newInstance.
                        onBrandSelectedListener.onSelectBrand(brands[index]);
                    }
                });

        return builder.create();
    }

    public void setOnBrandSelectedListener(OnBrandSelectedListener onBrandSelectedListener) {
        this.onBrandSelectedListener = onBrandSelectedListener;
    }
}
