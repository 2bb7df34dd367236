/*
 * Acts as a launch point: it reads a SymcConfig from the data URI of the intent that started it,
 * then passes the config's enroll URL to GetUserDetails as that activity's data URI. The work runs
 * in a background task. The activity finishes itself whether the hand-off succeeds or fails, so it
 * never shows a screen of its own.
 */
package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanretro.android.common.Logger;

/**
 * 
 * Sort of fake up a start-activity for starting up.
 * 
 */
public final class SymcConfigActivity extends Activity {

    public static final Logger logger = Logger.getInstance(SymcConfigActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The intent lookup and config read run off the main thread, and onCreate returns at once
        // without setting any content view.
        new AsyncTask<Object,Object,Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Intent intent = getIntent();
                    // A missing intent or data URI becomes a RuntimeException so it reaches the
                    // catch below, which logs the error and finishes the activity.
                    if (intent==null || intent.getData()==null) {
                        logger.error("No intent on SymcConfig!");
                        throw new RuntimeException("Invalid access");
                    }
                    Uri data = intent.getData();
                    logger.trace("SymcConfig: data=%s", ""+data);
                    SymcConfig symcConfig = SymcConfig.readFrom(data);
                    String url = symcConfig.getEnrollURL();
                    logger.trace("url=%s", url);
                    Uri enrollUri = Uri.parse(url);
                
                    Intent pkiIntent = new Intent();
                    pkiIntent.setClass(getApplicationContext(), GetUserDetails.class);
                    pkiIntent.setData(enrollUri);
                    logger.trace("Starting GetUserDetails activity: %s", ""+pkiIntent);
                    startActivity(pkiIntent);
                
                    logger.trace("SymcConfig: Finishing.");
                    finish();
                    return null;
                } catch (RuntimeException e) {
                    // No link, or a configuration that can't be read: nothing to enroll with.
                    logger.error(e, "SymcConfig: cannot start enrollment");
                    finish();
                    return null;
                }
            }
            
        }.execute();
        
    }
    
}
