package org.jscep.transaction;

import java.security.cert.CertStore;

/**
 * Part of the stand-in for the jscep SCEP client (stubs/org/jscep): a SCEP transaction, its
 * state, and the certificates that the server issued.
 */
public abstract class Transaction {

    public enum State {
        CERT_ISSUED, CERT_REQ_PENDING, CERT_NON_EXISTANT
    }

    protected CertStore certStore;

    public CertStore getCertStore() {
        return certStore;
    }
}
