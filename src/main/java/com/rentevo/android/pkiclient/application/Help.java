package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the questions and answers; the home logo goes back to the main screen.
 */
public final class Help extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        findViewById(R.id.homeLogo).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                startActivity(new Intent(v.getContext(), MainScreen.class));
                finish();
            }
        });
    }
}
