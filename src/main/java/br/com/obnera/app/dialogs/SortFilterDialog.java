/*
 * Shows a list of sort option labels taken from the arguments and passes the tapped label to a
 * listener. newInstance stores the options in the arguments and the listener in a field. onCreate
 * turns the options into the array that onCreateDialog feeds to the list.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

public class SortFilterDialog extends DialogFragment {

    /**
     * Starts as an empty array so that toArray in onCreate allocates a new array sized to the
     * list.
     */
    private String sortOptions[] = new String[]{};
    private OnSortSelectedListener onSortSelectedListener;

    public static SortFilterDialog newInstance(ArrayList<String> sortOptions, OnSortSelectedListener onSortSelectedListener) {
        Bundle args = new Bundle();
        args.putSerializable("sortOptions", sortOptions);

        SortFilterDialog sortFilterDialog = new SortFilterDialog();
        sortFilterDialog.setOnSortSelectedListener(onSortSelectedListener);
        sortFilterDialog.setArguments(args);

        return sortFilterDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> sortOptionsArrayList = (ArrayList<String>) getArguments().getSerializable("sortOptions");
        sortOptions = sortOptionsArrayList.toArray(sortOptions);
        // After a recreation the field is empty again; the host activity is the listener then.
        if (onSortSelectedListener == null) onSortSelectedListener = (OnSortSelectedListener) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Tapping an item in a setItems list also dismisses the dialog, so no explicit dismiss is
        // needed.
        builder.setTitle("Escolha uma opção").setItems(sortOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The label text itself, not its index, is passed on.
                onSortSelectedListener.onSelectSort(sortOptions[i]);
            }
        });
        return builder.create();
    }

    public void setOnSortSelectedListener(OnSortSelectedListener onSortSelectedListener) {
        this.onSortSelectedListener = onSortSelectedListener;
    }

    public interface OnSortSelectedListener {
        void onSelectSort(String sort);
    }
}
