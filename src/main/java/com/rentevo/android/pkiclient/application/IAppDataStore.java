/*
 * Storage contract for the app ID, for looking up a key pair by certificate, and for listing or
 * adding enrolled certificates.
 */
package com.rentevo.android.pkiclient.application;

import com.fentelor.mobile.util.KeyPair;

import java.security.cert.X509Certificate;

interface IAppDataStore {

    public abstract String getAppID();

    public abstract KeyPair getSessionCert(final X509Certificate cert);

    public abstract ICertInfo[] getEnrolledCerts();

    public abstract void addEnrolledCert(final ICertInfo certInfo, final KeyPair keyPair);

}
