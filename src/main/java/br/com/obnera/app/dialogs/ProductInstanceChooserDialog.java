/*
 * Lets the user pick a value from the product's variant groups and reports the pick to a listener.
 * The pick goes out as a Product marked as an instance, together with whether it should be bought
 * or the user notified. The variant list travels in the arguments bundle and is read back in
 * onCreate. onCreateDialog then builds one title and one grid per variant inside the inflated
 * layout. A click in any grid highlights that cell, restores the previous cell of the same grid,
 * rebuilds selectedProduct, and swaps the positive button between buy and notify-me depending on
 * whether the value is sold out.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnera.app.R;
import br.com.obnera.app.adapters.ProductInstanceAdapter;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.utils.MeasureUtils;
import br.com.obnera.app.widgets.FullHeightGridView;

import java.util.ArrayList;

public class ProductInstanceChooserDialog extends DialogFragment {
    private static final String TAG = "ProductInstanceChooserDialog";
    /**
     * Starts empty from the constructor and is replaced in onCreate by the list from the
     * arguments.
     */
    private ArrayList<ProductInstance> productInstances;
    private OnChooseProductInstanceListener onChooseProductInstanceListener;

    /**
     * Kept as a field so the button-switching methods can reach the positive button after
     * creation.
     */
    private AlertDialog dialog;

    /**
     * One field shared by every grid, so the latest click in any grid decides what the positive
     * button reports; it stays null until a value is clicked.
     */
    private Product selectedProduct;

    public ProductInstanceChooserDialog() {
        productInstances = new ArrayList<>();
    }

    public static ProductInstanceChooserDialog newInstance(OnChooseProductInstanceListener onChooseProductInstanceListener, ArrayList<ProductInstance> productInstances) {
        Bundle args = new Bundle();
        // An ArrayList is Serializable, but its elements must be too for the bundle to hold them;
        // onCreate reads the list back under the same key.
        args.putSerializable("productInstances", productInstances);
        ProductInstanceChooserDialog productInstanceChooserDialog = new ProductInstanceChooserDialog();
        productInstanceChooserDialog.setOnChooseProductInstanceListener(onChooseProductInstanceListener);
        productInstanceChooserDialog.setArguments(args);
        return productInstanceChooserDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so the grids are built from this list.
        productInstances = (ArrayList<ProductInstance>)getArguments().getSerializable("productInstances");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_product_instance_chooser, null);

        setupChooserOptions(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle("Escolha uma variação")
            .setView(view)
            .setPositiveButton("Comprar", null)
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        dialog = builder.create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        return dialog;
    }

    private void switchToNotifyMeButton() {
        // getButton needs the created buttons; this is reached only from grid clicks, which happen
        // after the dialog is shown.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setText("Avise-me");
        // Setting a View.OnClickListener on the button replaces the dialog's own handler, so the
        // dialog no longer closes by itself and dismiss is called explicitly.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false marks that the user wants a notification and not a purchase.
                onChooseProductInstanceListener.onChooseProductInstance(selectedProduct, false);
                dialog.dismiss();
            }
        });
    }

    private void switchToBuyButton() {
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setText("Comprar");
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true asks the listener to buy the selected product.
                onChooseProductInstanceListener.onChooseProductInstance(selectedProduct, true);
                dialog.dismiss();
            }
        });
    }

    private void setupChooserOptions(View view) {
        // The inflated root must be a LinearLayout, or this cast fails.
        LinearLayout productInstancesLinearLayout = (LinearLayout)view;

        productInstancesLinearLayout.setVisibility(View.VISIBLE);

        for (final ProductInstance productInstance : productInstances) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Leaves an 8dp gap below each variant title.
            lp.setMargins(0, 0, 0, MeasureUtils.dpToPx(getActivity(), 8));

            TextView instanceTitle = new TextView(getActivity());
            instanceTitle.setLayoutParams(lp);
            instanceTitle.setText(productInstance.getName());
            instanceTitle.setGravity(Gravity.CENTER);
            productInstancesLinearLayout.addView(instanceTitle);

            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each grid gets the value list of its own variant.
            ProductInstanceAdapter productInstanceAdapter = new ProductInstanceAdapter(getActivity(), productInstance.getValues());

            final FullHeightGridView gridView = new FullHeightGridView(getActivity());
            gridView.setLayoutParams(lp);
            int padding = MeasureUtils.dpToPx(getActivity(), 4);
            gridView.setPadding(padding, padding, padding, padding);
            gridView.setAdapter(productInstanceAdapter);
            gridView.setStretchMode(GridView.STRETCH_SPACING);
            gridView.setNumColumns(GridView.AUTO_FIT);
            // With 72dp columns, AUTO_FIT and STRETCH_SPACING, the grid fits as many columns as
            // the width allows and spreads the extra space between them.
            gridView.setColumnWidth(MeasureUtils.dpToPx(getActivity(), 72));
            gridView.setHorizontalSpacing(MeasureUtils.dpToPx(getActivity(), 10));
            gridView.setVerticalSpacing(MeasureUtils.dpToPx(getActivity(), 10));
            gridView.setGravity(Gravity.CENTER);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ProductInstance.ProductInstanceValue item = (ProductInstance.ProductInstanceValue)gridView.getItemAtPosition(position);

                    // The grid's tag stores the position last selected in that grid. Clicking the
                    // same cell again does nothing, so the highlight and the button stay as they
                    // are.
                    if (gridView.getTag() == null || position != (Integer)gridView.getTag()) {
                        TextView textView = (TextView)view;

                        // For example, a sold-out value switches the button to "Avise-me", and a
                        // value in stock switches it back to "Comprar".
                        if (item.isSoldOut()) {
                            switchToNotifyMeButton();
                            textView.setBackgroundResource(R.drawable.shape_background_instance_unavailable_selected);
                            textView.setTextColor(getResources().getColor(R.color.textColorSecondary));
                        } else {
                            switchToBuyButton();
                            textView.setBackgroundResource(R.drawable.shape_background_instance_available_selected);
                            textView.setTextColor(getResources().getColor(android.R.color.white));
                        }

                        // Restores the previous cell's unselected look. It reads that cell's
                        // sold-out state from the adapter item at the stored position and uses the
                        // same position as the child index.
                        if (gridView.getTag() != null) {
                            TextView lastSelectedView = (TextView)gridView.getChildAt((Integer)gridView.getTag());
                            ProductInstance.ProductInstanceValue lastSelectedValue = (ProductInstance.ProductInstanceValue)gridView.getItemAtPosition((Integer)gridView.getTag());

                            if (lastSelectedValue.isSoldOut()) {
                                lastSelectedView.setBackgroundResource(R.drawable.shape_background_instance_unavailable);
                                lastSelectedView.setTextColor(Color.parseColor("#ebebeb"));
                            } else {
                                lastSelectedView.setBackgroundResource(R.drawable.shape_background_instance_available);
                                lastSelectedView.setTextColor(getResources().getColor(R.color.textColorPrimary));
                            }
                        }

                        // Stored only after the old cell is restored, so the lookup above still
                        // sees the previous position.
                        gridView.setTag(position);

                        ProductInstance.ProductInstanceValue productInstanceValue = (ProductInstance.ProductInstanceValue)gridView.getItemAtPosition(position);

                        // A new Product is made on each click, carrying only the value's id and
                        // stock and flagged as an instance.
                        selectedProduct = new Product();
                        selectedProduct.setId(productInstanceValue.getId());
                        selectedProduct.setStockAmount(productInstanceValue.getStockAmount());
                        selectedProduct.setInstance(true);
                    }
                }
            });

            productInstancesLinearLayout.addView(gridView);
        }
    }

    public void setOnChooseProductInstanceListener(OnChooseProductInstanceListener onChooseProductInstanceListener) {
        this.onChooseProductInstanceListener = onChooseProductInstanceListener;
    }

    public interface OnChooseProductInstanceListener {
        void onChooseProductInstance(final Product product, boolean buyAfter);
    }

}
