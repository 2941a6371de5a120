/*
 * Shows the app's name and its installed version name, read from the package manager, below a
 * toolbar whose back arrow goes back.
 */
package br.com.obnera.app.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import br.com.obnera.app.R;

/**
 * The app's name and version (drawer "Sobre").
 */
public class AboutActivity extends MensBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setupBackToolbar();
        setTitle("Sobre");

        // The version stays empty if the package lookup fails, so the second line then reads just
        // "Versão ".
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView aboutText = (TextView) findViewById(R.id.about_text);
        aboutText.setText(getString(R.string.app_name) + "\nVersão " + version);
    }
}
