/*
 * Shows category names in a list dialog and passes the tapped name to a listener. The names travel
 * in the arguments under "categories", become an array in onCreate, and feed the AlertDialog item
 * list. The listener comes from newInstance or setOnCategorySelectedListener.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

public class CategoryFilterDialog extends DialogFragment {

    private OnCategorySelectedListener onCategorySelectedListener;
    /**
     * The empty array gives toArray its element type; a larger list makes toArray allocate a new
     * array of the list's size.
     */
    private String[] categories = {};

    public interface OnCategorySelectedListener {
        void onSelectCategory(String category);
    }

    public static CategoryFilterDialog newInstance(ArrayList<String> categories, OnCategorySelectedListener onCategorySelectedListener) {
        Bundle args = new Bundle();
        args.putSerializable("categories", categories);

        CategoryFilterDialog categoryFilterDialog = new CategoryFilterDialog();
        categoryFilterDialog.setOnCategorySelectedListener(onCategorySelectedListener);
        categoryFilterDialog.setArguments(args);
        return categoryFilterDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list must be stored under "categories", as newInstance does.
        ArrayList<String> categoriesInput = (ArrayList<String>)getArguments().getSerializable("categories");
        this.categories = categoriesInput.toArray(this.categories);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Escolha uma categoria")
                .setItems(this.categories, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // The index follows the order of the list given to newInstance, and the
                        // tap also closes the dialog.
                        onCategorySelectedListener.onSelectCategory(categories[index]);
                    }
                });

        return builder.create();
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener onCategorySelectedListener) {
        this.onCategorySelectedListener = onCategorySelectedListener;
    }
}
