package com.rentevo.android.pkiclient.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Literally a set of generic functions that we can call
 * throughout the life cycle of the app.
 *
 */
public class HelperFunctions {

    /**
     * User did not enter any Enrollment Code
     */
    public void requiredFields(Context context) {
        AlertDialog.Builder result = new AlertDialog.Builder(context);
        result.setMessage(R.string.enrollCodeRequired);
        result.setTitle(R.string.missingField);
        result.setNeutralButton(R.string.retry, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing: User has to clear the error.
            }
        });
        result.show();
    }

    /**
     * User entered an invalid enrollment code
     */
    public void invalidCombination(Context context) {
        AlertDialog.Builder result = new AlertDialog.Builder(context);
        result.setMessage(R.string.badEnrollCode);
        result.setTitle(R.string.invalidField);
        result.setNeutralButton(R.string.retry, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing: User has to clear the error.
            }
        });
        result.show();
    }

    /**
     * User cancelled the operation
     */
    public void cancelOperation(Context context) {
        AlertDialog.Builder result = new AlertDialog.Builder(context);
        result.setMessage(R.string.userCancelled);
        result.setTitle(R.string.operationFailure);
        result.setNeutralButton(R.string.retry, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing: User has to clear the error.
            }
        });
        result.show();
    }

    /**
     * The enrollment link lacks required values
     */
    public void missingValues(final Context context) {

        final AlertDialog.Builder result = new AlertDialog.Builder(context);
        result.setMessage(R.string.invalidURL);
        result.setTitle(R.string.missingValues);
        result.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do Nothing: User has to clear the error.
            }
        });
        result.show();
    }

}
