package br.com.obnera.app.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. They use only the AppCompat API (support action bar, support
 * fragments), so nothing is added here.
 */
public class MensBaseActivity extends AppCompatActivity {
}
