/*
 * Launcher activity: once the main_screen layout is loaded, it binds two buttons, each to start
 * another activity. One opens the certificate list and one opens help.
 */
package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen: opens the certificate list and the help screen.
 */
public final class MainScreen extends Activity {

    /**
     * Must run after setContentView, because findViewById only finds views in the loaded layout.
     * This activity never calls finish, so it stays beneath the screen it starts.
     */
    private void open(final int viewId, final Class<? extends Activity> target) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                startActivity(new Intent(v.getContext(), target));
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        open(R.id.viewCertificates, ViewCertificates.class);
        open(R.id.helpButton, Help.class);
    }
}
