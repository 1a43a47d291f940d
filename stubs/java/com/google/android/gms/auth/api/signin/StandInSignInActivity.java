// The sign-in screen of the Google Sign-In stand-in: one e-mail field and a button. It returns the
// typed address to the caller; Back cancels.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class StandInSignInActivity extends Activity {
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button button = new Button(this);
        button.setText("Sign in");
        button.setOnClickListener(v -> {
            String text = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                email.setError("Enter an e-mail address");
                return;
            }
            // Unlike Google Sign-In, no account is verified: any trimmed text matching the e-mail
            // pattern is returned under EXTRA_EMAIL.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, text));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(email);
        layout.addView(button);
        setContentView(layout);
    }
}
