/*
 * Produces key pairs by delegating to KeyPair.generate with the requested key length.
 */
package com.rentevo.android.pkiclient.application;

import com.fentelor.mobile.util.KeyPair;

public class BCKeyGen extends KeyGen {

    @Override
    public KeyPair rawGenerateKey(int keyLength) {
        return KeyPair.generate(keyLength);
    }
}
