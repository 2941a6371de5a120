/*
 * Shows a text field in an alert dialog and sends the typed coupon code to a listener given
 * through newInstance. The code reaches the listener by two routes. The positive button sends
 * whatever is in the field. The keyboard Done action sends it only when the trimmed text is not
 * empty, and then closes the dialog. Both buttons get the accent colour once the dialog is shown.
 */
package br.com.obnera.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import br.com.obnera.app.R;

public class CouponDialog extends DialogFragment {
    /**
     * Callback that receives the entered code from both the button path and the Done key path.
     */
    private OnCouponSelectedListener onCouponSelectedListener;

    public static CouponDialog newInstance(OnCouponSelectedListener onCouponSelectedListener) {
        CouponDialog couponDialog = new CouponDialog();
        couponDialog.setOnCouponSelectedListener(onCouponSelectedListener);
        return couponDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon, null);
        final EditText coupon = (EditText)view.findViewById(R.id.coupon);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setTitle("Digite o código do cupom")
            .setView(view)
            .setPositiveButton("Aplicar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    coupon.clearFocus();
                    // Sends the text untrimmed and unchecked, so an empty field gives the listener
                    // an empty string.
                    onCouponSelectedListener.onSelectCoupon(coupon.getEditableText().toString());
                }
            })
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // An AlertDialog's buttons can only be fetched after it has been created and
                // shown, so the accent colour is applied here and not on the builder.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        coupon.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Input that is only whitespace is ignored. For "   " the trimmed length is 0,
                    // so nothing is sent and false is returned, letting the field's default
                    // handling run. For " AB1 " the check passes, but the untrimmed text is sent.
                    if (coupon.getEditableText().toString().trim().length() > 0) {
                        onCouponSelectedListener.onSelectCoupon(coupon.getEditableText().toString());
                        dialog.dismiss();
                        handled = true;
                    }
                }
                // true tells the field that the action was consumed.
                return handled;
            }
        });

        return dialog;
    }

    public void setOnCouponSelectedListener(OnCouponSelectedListener onCouponSelectedListener) {
        this.onCouponSelectedListener = onCouponSelectedListener;
    }

    public interface OnCouponSelectedListener {
        void onSelectCoupon(String couponCode);
    }

}
