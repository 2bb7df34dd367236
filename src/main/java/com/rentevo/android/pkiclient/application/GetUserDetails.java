/*
 * Activity that starts a certificate enrollment from the link that launched it. It checks the
 * link's URI and copies the seat and profile ids, the optional key generation mode, an optional
 * static payload and the derived POST URL into a new CertificateEnrollmentSession. If the link
 * carries a passcode, it posts at once; otherwise it waits for the user to type one and press
 * start. Posting runs in an AsyncTask that shows a spinner, generates a private key when the
 * client generates keys, and runs MobileConfigHandler. On success it opens nextPanel and finishes;
 * on failure it maps the server error to a message through ErrorManager.
 */
package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretro.android.common.Callback;
import com.lanretro.android.common.DeviceInfo;
import com.lanretro.android.common.Logger;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This activity collects the enrollment code that is required to perform
 * enrollment, either from the enrollment link or from the user.
 */
public final class GetUserDetails extends Activity {

    /**
     * Fields shared between onCreate, the click handler and the asynchronous post; nextPanel must
     * be set before doServerPost because the success callback starts it.
     */
    private final static Logger logger = Logger.getInstance(GetUserDetails.class);
    private CertificateEnrollmentSession session;
    /**
     * Created in onPreExecute and dismissed in the MobileConfigHandler callback, so it links the
     * two stages of one post.
     */
    private ProgressDialog busyDialog;
    private Intent nextPanel;
    private ErrorManager errorManager;

    /**
     * Accepts 1 to 32 characters. For example, "" is rejected and a 33-character code is rejected.
     * The caller passes already-trimmed text.
     */
    private static boolean isValidPasscode(final String passcode) {
        if (passcode.length() == 0) {
            return false;
        }

        return passcode.length() <= 32;
    }

    protected void handleWebServiceError(final Throwable exception) {
        logger.error("Got an error back from server", exception.getMessage());

        int resource;
        // A WebServiceException's code picks a specific string resource, and any unlisted code
        // falls to wse_unexpected. The code itself is also passed as a format argument to that
        // resource. Any other throwable gets the generic postUnexpectedError message.
        if (exception instanceof WebServiceException) {
            final WebServiceException e = (WebServiceException) exception;
            switch (e.getCode()) {
                case WebServiceException.PASSCODE_WRONG: {
                    resource = R.string.wse_PASSCODE_WRONG;
                    break;
                }
                case WebServiceException.PASSCODE_LOCKED: {
                    resource = R.string.wse_PASSCODE_LOCKED;
                    break;
                }
                case WebServiceException.PASSCODE_WRONG_STATUS: {
                    resource = R.string.wse_PASSCODE_WRONG_STATUS;
                    break;
                }
                case WebServiceException.PASSCODE_EXPIRED: {
                    resource = R.string.wse_PASSCODE_EXPIRED;
                    break;
                }
                default: {
                    resource = R.string.wse_unexpected;
                }
            }

            // The admin contact view is set INVISIBLE at the end of onCreate and is revealed only
            // when the server supplied a contact.
            final String adminContact = e.getAdminContact();
            if (adminContact != null) {
                final TextView view = (TextView) findViewById(R.id.textAdminContact);
                view.setText(adminContact);
                view.setVisibility(View.VISIBLE);
            }
            errorManager.showError(resource, e.getCode());
        } else {
            errorManager.showError(R.string.postUnexpectedError);
        }
    }

    /**
     * onPreExecute runs on the UI thread and shows the spinner. doInBackground does the key work
     * and starts MobileConfigHandler with a callback, then returns at once. The enrollment outcome
     * therefore arrives through that callback, not through this task's onPostExecute, which only
     * logs.
     */
    private void doServerPost() {
        logger.trace("doServerPost() -- starting AsyncTask...");
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected void onPreExecute() {
                logger.trace("ShowPasswordAndCertName -- install button preExecute");
                super.onPreExecute();
                busyDialog = new ProgressDialog(GetUserDetails.this);
                busyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                busyDialog.setTitle(R.string.postProgressTitle);
                busyDialog.setMessage(getString(R.string.postProgressBody));
                busyDialog.show();
            }

            @Override
            protected Object doInBackground(final Object... args) {
                logger.trace("ShowPasswordAndCertName -- install button doInBackground");

                // Reads the active session rather than the field. When the link asked for client
                // key generation, the private key is generated on this background thread before
                // the handler starts.
                final CertificateEnrollmentSession session = CertificateEnrollmentSession.getActiveSession();
                if (session.isClientKeyGen()) {
                    session.generatePrivateKey();
                }
                new MobileConfigHandler(session).execute(
                        new Callback<MobileConfigHandler>() {
                            // status false means the handler failed, and its exception goes to
                            // handleWebServiceError. status true opens nextPanel and closes this
                            // activity, so the user cannot navigate back to it.
                            public void exec(final boolean status, final MobileConfigHandler handler, final Throwable exception) {
                                publishProgress("Show");
                                // The spinner is dismissed on both outcomes, before branching.
                                busyDialog.dismiss();
                                logger.trace("Finished enrolling.");
                                if (!status) {
                                    logger.error(exception, "MobileConfigHandler threw");
                                    handleWebServiceError(exception);
                                } else {
                                    logger.trace("Starting ShowPasswordAndCertName...");
                                    startActivityForResult(nextPanel, 0 /* ignored */);
                                    finish();
                                }
                            }
                        }
                );
                return null;
            }

            @Override
            protected void onPostExecute(final Object result) {
                logger.trace("ShowPasswordAndCertName -- install button postExecute");
                super.onPostExecute(result);
            }
        }.execute();
    }


    @Override
    public void onBackPressed() {
        // Finishes immediately, even while a post is in flight.
        logger.trace("User pressed back -- calling finish()");
        finish();
    }

    /**
     * Given an {@link Intent}, extracts the URL that we should POST to.
     *
     * @param intent the Intent that started this application.
     * @return the URL we are supposed to POST to, or null if none could be extracted.
     */
    protected static String getPostUrlFromIntent(final Intent intent) {
        // Returns null when there is no intent or no data URI.
        if (intent == null) return null;
        final Uri data = intent.getData();
        if (data == null) return null;
        return data.toString().replaceAll("/certificate\\-service/.*$", "/certificate-service/ProfileServlet");
    }

    /**
     * This checks for signs that the device has been rooted.
     * @return true if the device has been rooted, false otherwise.
     */
    private boolean isRooted() {
        // Either check alone marks the device as rooted.
        return DeviceInfo.hasBlacklistedBuildTags()
               || DeviceInfo.hasBlacklistedFile();
    }


    /**
     * Determines if a given URL is a production URL by examining its
     * host name and seeing if it contains the string "symauth".
     * @param postUrl   The POST URL to examine.
     * @return          True if the given POST URL is a production URL.
     */
    private boolean isProductionURL(final String postUrl) {
        final Uri uri = Uri.parse(postUrl);
        final String host = uri.getHost();
        // Plain substring match anywhere in the host, for example "a.symauth.b" counts as
        // production.
        return host.contains("symauth");
    }

    /**
     * Shows an unexpected error and closes this activity once it is dismissed
     */
    private void fatalError() {
        // The activity stays open until the user dismisses the dialog; the callback then finishes
        // it.
        ErrorManager.getInstance(this).showError(new Callback<Object>() {
            @Override
            public void exec(boolean status, Object result, Throwable exception) {
                finish();
            }
        }, R.string.postUnexpectedError);
    }


    /**
     * The enrollment link is not meant for an Android device
     */
    private void invalidURL() {
        // Same pattern as fatalError: the activity finishes only once the alert is dismissed.
        ErrorManager.getInstance(this).showError(new Callback<Object>() {
            @Override
            public void exec(boolean status, Object result, Throwable exception) {
                finish();
            }
        }, R.string.invalidAndroidURL);
    }

    private void setupBouncyCastle() {
        final Provider bouncyCastleProvider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);

        // No BouncyCastle provider registered at all?
        if (bouncyCastleProvider == null) {
            // Nothing is registered under that provider name, so nothing needs replacing.
            return;
        }

        // The registered provider is already the bundled BouncyCastle?
        if (bouncyCastleProvider.getClass().equals(BouncyCastleProvider.class)) {
            // The registered provider is already the bundled class, so nothing needs replacing.
            return;
        }

        // Replace the platform's BouncyCastle provider with the bundled one
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        // Position 1 is the most preferred slot, so lookups that do not name a provider also try
        // the bundled implementation first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any session or crypto work, so later key generation and PKCS7 parsing see
        // the provider order set here.
        setupBouncyCastle();

        DeviceInfo.lockRotation(this);
        setContentView(R.layout.get_user_details);

        final Intent intent = getIntent();

        final HelperFunctions helpObj = new HelperFunctions();

        final String appID = AppDataManager.getDataStore(getApplicationContext()).getAppID();
        logger.trace("Application ID = %s", appID);
        // start() creates the session that this activity configures and that the click handler
        // updates later.
        this.session = CertificateEnrollmentSession.start();
        session.setAppID(appID);
        Util.cleanupAnyConnect(this);

        errorManager = ErrorManager.getInstance(this);

        // Link checks run in this order: no URI ends the activity; a URI without "android" ends
        // it; missing seat_id or pf shows an alert but leaves the activity open.
        if (intent == null || intent.getData() == null) {
            logger.error("FATAL: GetUserDetails.onCreate(): somehow got launched without an Intent / URI...nothing to do");
            fatalError();
            return;

        } else {
            final Uri uri = intent.getData();
            logger.trace("GetUserDetails.onCreate(): uri = %s", uri + "");

            // Substring test over the whole URI string, path and query included.
            if (!uri.toString().contains("android")) {
                logger.error("FATAL: Enrollment Link for a non android device has been clicked");
                invalidURL();
                return;
            }

            // Both parameters must be present; if either is missing, missingValues shows its alert
            // and onCreate returns before the rest of the setup.
            if (uri.getQueryParameter("seat_id") != null && uri.getQueryParameter("pf") != null) {
                this.session.setSeatID(uri.getQueryParameter("seat_id"));
                this.session.setProfileID(uri.getQueryParameter("pf"));
            } else {
                helpObj.missingValues(this);
                return;
            }

            // Use the 'pc' parameter, or fall back to the 'passcode' parameter.
            String passcode = uri.getQueryParameter("pc");
            // An empty pc counts as missing, so "?pc=&passcode=abc" yields "abc".
            if (passcode == null || passcode.length() == 0) {
                passcode = uri.getQueryParameter("passcode");
            }

            final Bundle extras = intent.getExtras();
            // When present, the static payload makes MobileConfigHandler.run use these bytes
            // instead of posting to the server.
            if (extras != null && extras.getByteArray("payload") != null) {
                final byte[] payload = extras.getByteArray("payload");
                logger.warning("*** DEBUG *** Intent included static payload: [[%s]]", Base64.encode(payload));
                this.session.setStaticPayload(payload);
            }

            final String postUrl = getPostUrlFromIntent(intent);
            if (postUrl == null) {
                fatalError();
                return;
            } else {
                // Stops only when all three hold: a production host, a rooted device, and a config
                // that does not allow rooted devices.
                if (isProductionURL(postUrl) && isRooted() && !this.session.getConfig().isRootedDeviceAllowed()) {
                    fatalError();
                    return;
                }

                final String keyGenMode = uri.getQueryParameter("kg");
                logger.trace("keyGenMode=%s", keyGenMode + "");

                // No kg parameter means the client does not generate the key. Any kg value turns
                // client key generation on.
                if (keyGenMode == null) {
                    this.session.setKeyGenMode(null);
                    this.session.setClientKeyGen(false);
                } else {
                    this.session.setClientKeyGen(true);
                    try {
                        // valueOf needs the exact constant name, so "BOUNCY_CASTLE" works, while
                        // "bouncy_castle" throws and leaves the mode null.
                        final KeyGen.Mode mode = KeyGen.Mode.valueOf(keyGenMode);
                        this.session.setKeyGenMode(mode);
                    } catch (IllegalArgumentException e) {
                        logger.error(e, "Illegal keyGenMode '%s'; using auto-detected mode", keyGenMode);
                        this.session.setKeyGenMode(null);
                    }
                }

                // The session URL must be set before doServerPost, because the handler posts to
                // session.getURL().
                this.session.setURL(postUrl);

                // Do we have a passcode?
                if (passcode != null && passcode.length() > 0) {
                    ((EditText) this.findViewById(R.id.enrollCode)).setText(passcode);

                    // A passcode from the link starts the post immediately, with no trimming and
                    // no isValidPasscode check. The code is also shown in the field, so the user
                    // can press start to retry it.
                    this.nextPanel = new Intent();
                    this.nextPanel.setClass(getApplicationContext(), ShowPasswordAndCertName.class);
                    session.setPasscode(passcode);
                    doServerPost();
                }
            }
        }

        // Hidden until handleWebServiceError reveals it with an admin contact.
        final TextView view = ((TextView) findViewById(R.id.textAdminContact));
        view.setVisibility(View.INVISIBLE);

        final Button nextButton = (Button) findViewById(R.id.start);
        nextButton.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(final View view) {
                        final EditText passcodeText = ((EditText) findViewById(R.id.enrollCode));
                        // Each click switches the field to visible-password text input and moves
                        // the cursor to the start.
                        passcodeText.setInputType(InputType.TYPE_CLASS_TEXT
                                                  | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        passcodeText.requestFocus();
                        passcodeText.setSelection(0);

                        final String passcode = passcodeText.getText().toString().trim();

                        // The empty check uses the untrimmed field length. "   " has length 3 and
                        // passes here, but trims to "", so isValidPasscode rejects it and
                        // invalidCombination is shown.
                        if (passcodeText == null || passcodeText.length() == 0) {
                            helpObj.requiredFields(view.getContext());
                        } else if (!isValidPasscode(passcode)) {
                            helpObj.invalidCombination(view.getContext());
                        } else {
                            // The passcode is stored on the session before nextPanel is built and
                            // the post starts, so the handler sees the new code.
                            session.setPasscode(passcode);
                            // Calls the ShowPasswordAndCertName screen once the post is finished
                            nextPanel = new Intent();
                            nextPanel.setClass(view.getContext(), ShowPasswordAndCertName.class);
                            doServerPost();
                        }
                    }
                }
        );
    }
}
