/*
 * Shows the configuration wizard layout and, when the theme supplies an action bar, sets its
 * elevation to zero so it draws no shadow.
 */
package com.dornevia.whitebox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class ConfigurationWizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_wizard);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setElevation(0);
        }
    }
}
