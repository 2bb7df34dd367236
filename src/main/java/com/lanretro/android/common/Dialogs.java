/*
 * Builds and shows non-cancelable AlertDialogs for messages and text prompts, and reports the
 * button press through a Callback. getInstance caches instances per Context in a static map. The
 * title and button strings set on an instance are read each time a dialog is built, so changes
 * apply only to later dialogs. alert formats its message and passes it to rawAlert; prompt does
 * the same for rawPrompt with an empty default text.
 */
package com.lanretro.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows simple alert and text prompt dialogs; one instance is kept per Context.
 */

public class Dialogs {
	
	private static final Logger logger = Logger.getInstance(Dialogs.class);
		
	protected String alertButton = "OK";
	protected String alertTitle = "";
	protected String promptButton = "OK";
	protected String promptTitle = "";
	protected final Context context;

	/**
	 * Keyed by Context equality; entries are never removed, so each Context keeps its instance for
	 * the life of the process.
	 */
	private static final Map<Context, Dialogs> map = new HashMap<Context, Dialogs>();
	
	public static Dialogs getInstance(Context context) {
		if (map.containsKey(context))
			return map.get(context);
		else {
			Dialogs inst = new Dialogs(context);
			map.put(context, inst);
			return inst;
		}
	}
	
	protected Dialogs(Context c) {
		this.context = c;
	}
	
	public void setNeutralButtonString(String s) {
		this.alertButton = s;
	}
	
	public void setAlertBoxTitle(String s) {
		this.alertTitle = s;
	}
	
	public void setPromptButton(String s) {
		this.promptButton = s;
	}
	
	public void setPromptTitle(String s) {
		this.promptTitle = s;
	}
	
	protected void rawAlert(final String message, final Callback<Object> callback) {
		logger.trace("rawAlert(%s)", message + "");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(message);
		// Not cancelable, so the dialog closes only through its button, and the callback runs only
		// then.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(this.alertTitle);
		alertDialogBuilder.setNeutralButton(this.alertButton, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (callback != null)
						callback.exec(true, id, null);
				}
			});
		alertDialogBuilder.show();
	}

	// null callbacks can be passed in
	public void alert(final Callback<Object> callback, String fmt, Object... args) {
		// fmt goes through String.format, so a literal percent sign must be written %% and
		// unmatched specifiers throw.
		String message = String.format(fmt, args);
		rawAlert(message, callback);
	}
	
	public void alert(String fmt, Object... args) {
		alert(null, fmt, args);
	}
	
	/**
	 * callback must be non-null, unlike in rawAlert, because the click handler calls it without a
	 * check.
	 */
	public void rawPrompt(final String message, final String defaultText, final Callback<String> callback) {
		logger.trace("rawPrompt(%s, %s)", message + "", defaultText + "");
		final EditText prompt = new EditText(this.context);
		prompt.setText(defaultText);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
		alertDialogBuilder.setTitle(this.promptTitle);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNeutralButton(this.promptButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String res = prompt.getText().toString();
				logger.trace("rawPrompt(%s, %s) returning %s", message + "", defaultText + "", res + "");
				// Reports the field's text as it is at click time, always with success true.
				callback.exec(true, prompt.getText().toString(), null);
			}
		});
		alertDialogBuilder.setView(prompt);
		alertDialogBuilder.show();
	}

	public void prompt(final Callback<String> callback, String fmt, Object... args) {
		String message = String.format(fmt, args);
		rawPrompt(message, "", callback);
	}
}
