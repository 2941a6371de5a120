package br.com.obnera.app.activities;

import android.os.Bundle;

import br.com.obnera.app.R;

/**
 * How to reach the shop's support (drawer "Ajuda").
 */
public class HelpActivity extends MensBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setupBackToolbar();
        setTitle("Ajuda");
    }
}
