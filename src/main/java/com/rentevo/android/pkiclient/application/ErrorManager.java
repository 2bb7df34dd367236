/*
 * Reports errors to the user for one Android context, either as a long, vertically centred toast
 * showing an error icon beside the text, or as a non-cancelable alert dialog with one dismiss
 * button. Instances are cached per context in a weak map, so repeated getInstance calls for a
 * context that is still alive reuse the same object. Every public showError overload first builds
 * the final message, from a format string or a string resource plus arguments, and then hands it
 * to rawAlertError.
 */
package com.rentevo.android.pkiclient.application;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.android.common.Callback;
import com.lanretro.android.common.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class ErrorManager {

    private final static Logger logger = Logger.getInstance(ErrorManager.class);

    // Weak on both sides, so a destroyed activity and its ErrorManager can be collected.
    private static final Map<Context, WeakReference<ErrorManager>> map = new WeakHashMap<Context, WeakReference<ErrorManager>>();
    /**
     * Returns the cached instance while its weak reference still holds one; otherwise it creates a
     * new instance and caches it under the same context, replacing a cleared entry.
     */
    public static ErrorManager getInstance(final Context context) {
        // containsKey alone is not enough: the stored reference can already be cleared, and get()
        // then yields null, which falls through to creating a new instance.
        final ErrorManager known = map.containsKey(context) ? map.get(context).get() : null;
        if (known != null) return known;
        final ErrorManager errorManager = new ErrorManager(context);
        map.put(context, new WeakReference<ErrorManager>(errorManager));
        return errorManager;
    }

    protected final Context context;
    protected ErrorManager(final Context context) {
        this.context = context;
    }

    /**
     * Builds a custom toast view: a black LinearLayout, horizontal by default, with the error icon
     * first and the message text after it.
     */
    protected void rawShowError(final String message) {
        logger.error("rawShowError(%s)", message);
        final ImageView image = new ImageView(this.context);
        image.setImageResource(R.drawable.error);
        final TextView text = new TextView(this.context);
        text.setText(message);
        final LinearLayout layout = new LinearLayout(this.context);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(image);
        layout.addView(text);
        final Toast toast = new Toast(this.context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * The dialog cannot be cancelled, so the neutral button is the only way to close it. A click
     * calls the callback with status true and null result and exception; with a null callback the
     * button just closes the dialog.
     */
    protected void rawAlertError(final Callback<Object> callback, final String message) {
        final AlertDialog.Builder result = new AlertDialog.Builder(this.context);
        result.setMessage(message);
        result.setIcon(R.drawable.error);
        result.setCancelable(false);
        result.setTitle(R.string.errorTitle);
        result.setNeutralButton(R.string.dismissErrorDialog, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                logger.trace("Error dismiss clicked");
                if (callback != null) callback.exec(true, null, null);
            }
        });
        result.show();
    }

    /**
     * message is a java.util.Formatter pattern filled from args, for example ("Code %d", 5) gives
     * "Code 5".
     */
    @Deprecated public void showError(final Callback<Object> callback, final String message, final Object... args) {
        this.rawAlertError(callback, String.format(message, args));
    }

    @Deprecated public void showError(final String message, final Object... args) {
        this.showError(null, message, args);
    }

    /**
     * resource is a string resource id; Context.getString formats it with args in the same way as
     * String.format.
     */
    public void showError(final Callback<Object> callback, int resource, final Object... args) {
        this.rawAlertError(callback, context.getString(resource, args));
    }

    /**
     * Passes no callback, so dismissing the dialog has no further effect.
     */
    public void showError(int resource, final Object... params) {
        this.showError(null, resource, params);
    }

}
