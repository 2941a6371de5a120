package br.com.obnera.app.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import br.com.obnera.app.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

/**
 * Base of the app's activities. They use the AppCompat API (support action bar, support
 * fragments); the screens written with it share their toolbar with a back arrow, and the forms
 * that talk to the server (login, profile) their progress dialog, messages and required-field
 * check here.
 */
public class MensBaseActivity extends AppCompatActivity {
    protected ProgressDialog progressDialog;

    protected final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            showMessage("Oops...", "Não foi possível conectar. Por favor, tente novamente.");
        }
    };

    /**
     * The layout's toolbar as the action bar, with a back arrow that goes back.
     */
    protected void setupBackToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_arrow_back).color(Color.WHITE).sizeRes(R.dimen.toolbar_icon_size));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void showProgressDialog(String title, DialogInterface.OnCancelListener onCancelListener) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back cancels the request when it can be cancelled; a touch outside never does.
        progressDialog.setCancelable(onCancelListener != null);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(onCancelListener);
        progressDialog.setTitle(title);
        progressDialog.setMessage("Aguarde...");
        progressDialog.show();
    }

    protected void showMessage(String title, String message) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Fechar", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });
        dialog.show();
    }

    // Whitespace-only input counts as empty.
    protected boolean validateRequired(EditText editText) {
        boolean isValid = !editText.getText().toString().trim().isEmpty();
        editText.setError(isValid ? null : "Este campo é obrigatório");
        return isValid;
    }
}
