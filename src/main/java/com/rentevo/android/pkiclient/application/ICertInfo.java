/*
 * Describes one enrolled certificate: its X509 certificate, profile name, renewal window in days,
 * alias and keyed extras.
 */
package com.rentevo.android.pkiclient.application;

import java.security.cert.X509Certificate;

interface ICertInfo {


    X509Certificate getCertificate();

    String getProfileName();

    int getRenewalWindowDays();

    String getAlias();

    Object getExtra(String key);

}
