/*
 * Shows a one-field name form. Saving a non-blank name stores it in the "MyPreferencesRaiderRace"
 * preferences under "registerMotovolta" and closes the screen; a blank name shows an error and
 * keeps the screen open.
 */
package com.lanravik.clustermoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Registers the rider by name once the legal notice is accepted. MapsActivity hides its register
 * button once the name is saved.
 */
public class RegisterActivity extends AppCompatActivity {
    EditText etName;
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etName = findViewById(R.id.etName);
        btnSave = findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces counts as empty, and a stored name carries no
                // leading or trailing spaces.
                String name = etName.getText().toString().trim();
                if (name.equals("")) {
                    etName.setError(getString(R.string.nameRequired));
                    return;
                }
                SharedPreferences sharedpreferences = getSharedPreferences("MyPreferencesRaiderRace", Context.MODE_PRIVATE);
                // commit writes synchronously, so the name is stored before the screen finishes
                // and the previous screen resumes.
                sharedpreferences.edit().putString("registerMotovolta", name).commit();
                finish();
            }
        });
    }
}
