/*
 * Asks the user for a CEP in a masked text field and passes the typed text to a listener. A
 * starting CEP from the arguments is read in onCreate and placed into the field. The text is
 * reported either by the Calcular button or by the keyboard's Done action, and the Done action
 * only fires when the field is not blank.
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
import br.com.obnera.app.utils.Mask;

public class CepDialog  extends DialogFragment {

    private OnCepSelectedListener onCepSelectedListener;
    /**
     * The starting value, or an empty string when the argument is missing or null.
     */
    private String cep;

    public interface OnCepSelectedListener {
        void onSelectCep(String cep);
    }

    public static CepDialog newInstance(String cep, OnCepSelectedListener onCepSelectedListener) {
        Bundle args = new Bundle();
        args.putString("cep", cep);

        CepDialog cepDialog = new CepDialog();
        cepDialog.setOnCepSelectedListener(onCepSelectedListener);
        cepDialog.setArguments(args);
        return cepDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two-argument getString returns "" both when the key is absent and when it maps to
        // null, so newInstance(null, ...) still gives "".
        this.cep = getArguments().getString("cep", "");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_cep, null);
        // This local EditText shadows the cep field, so inside this method and its listeners cep
        // means the view and this.cep the CEP given.
        final EditText cep = (EditText) view.findViewById(R.id.cep);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Digite o seu CEP")
            .setView(view)
            .setPositiveButton("Calcular", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    // This button does no blank check, unlike the Done action below. Clicking it
                    // also closes the dialog, as AlertDialog buttons do.
                    onCepSelectedListener.onSelectCep(cep.getEditableText().toString());
                }
            })
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    dialog.dismiss();
                }
            });
        // The show listener colors the buttons, which only exist once the dialog is shown.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });
        // The mask watcher is added before setText so that the starting value also passes through
        // it.
        cep.addTextChangedListener(Mask.insert("#####-###", cep));
        cep.setText(this.cep);
        cep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Blank or whitespace-only input returns false, which leaves the keyboard's
                // default handling in place and the dialog open.
                if (actionId == EditorInfo.IME_ACTION_DONE && cep.getEditableText().toString().trim().length() > 0) {
                    onCepSelectedListener.onSelectCep(cep.getEditableText().toString());
                    // Closed by hand because an editor action does not go through the dialog's
                    // buttons.
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    public void setOnCepSelectedListener(OnCepSelectedListener onCepSelectedListener) {
        this.onCepSelectedListener = onCepSelectedListener;
    }
}
