/*
 * Shows a sign-in form for e-mail and password, prefilled with the current user. Signing in writes
 * both values into Globals, persists all settings, starts taskCheckUser on the thread pool and
 * closes at once with RESULT_OK without waiting for the check's answer.
 */
package com.pg.android.Activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pg.android.Globals;
import com.pg.android.R;
import com.pg.android.taskCheckUser;

/**
 * Asks for e-mail and password. Signing in stores them, starts taskCheckUser against the server
 * and returns RESULT_OK; Back returns RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity {

    EditText etEmail = null;
    EditText etPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        // Prefills with whatever Globals.g_sUser holds, which is empty when no user is stored; the
        // password field always starts empty.
        etEmail.setText(Globals.g_sUser);

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail is trimmed; the password is stored exactly as typed, so leading
                // or trailing spaces are part of it.
                Globals.g_sUser = etEmail.getText().toString().trim();
                Globals.g_sPasswd = etPassword.getText().toString();
                // Save writes every stored setting, not only these two, and relies on
                // Globals.context being set.
                Globals.Save();
                // THREAD_POOL_EXECUTOR lets the check run beside other AsyncTasks instead of
                // queueing on the serial executor.
                new taskCheckUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.context);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
