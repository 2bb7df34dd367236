package com.rentevo.android.pkiclient.application;

import com.lanretro.android.common.Logger;
import com.fentelor.mobile.util.KeyPair;

/**
 * This class generates RSA private / public key pairs.
 * <p/>
 * You obtain a key generator via the {@link #getInstance()} method (or a specific
 * one via {@link #getInstance(Mode)}), and use the instance to generate keys via
 * {@link #generateKey(int)}.  Never use the {@link #rawGenerateKey(int)}
 * method directly -- it is meant for subclasses only.
 */
public abstract class KeyGen {

    private final static Logger logger = Logger.getInstance(KeyGen.class);

    /**
     * In this method, subclasses must generate a key.  You should never call this method
     * directly -- it is for internal use only.  You use the {@link #generateKey(int)}
     * method instead.
     *
     * @param bits the number of bits for which to generate a key.
     * @return the newly generated key pair.
     */
    public abstract KeyPair rawGenerateKey(final int bits);

    /**
     * Generates a key pair of a given bit size.
     *
     * @param bits the size of the RSA key to generate.
     * @return the newly generated key pair.
     */
    public KeyPair generateKey(final int bits) {
        final long start = System.currentTimeMillis();
        logger.trace("Generating %d-bit RSA key with %s...", bits, this.getClass().getName());
        final KeyPair keyPair = rawGenerateKey(bits);
        final long end = System.currentTimeMillis();
        logger.trace("%s generated a %d-bit RSA key in %dms", this.getClass().getName(), bits, end - start);
        return keyPair;
    }


    /**
     * Supported modes for generating keys within the app.  The Bouncy Castle mode
     * generates keys on the client side with the Bouncy Castle library.
     */
    public enum Mode {
        BOUNCY_CASTLE(BCKeyGen.class);

        private final Class<? extends KeyGen> keyGenClass;

        Mode(final Class<? extends KeyGen> keyGenClass) {
            this.keyGenClass = keyGenClass;
        }

        public Class<? extends KeyGen> getKeyGenClass() {
            return keyGenClass;
        }
    }

    /**
     * This method is used by {@link #getInstance()} to determine which mode to
     * use to generate keys.  It always returns {@link Mode#BOUNCY_CASTLE BOUNCY_CASTLE}.
     *
     * @return the mode to use.
     */
    public static Mode getDetectedMode() {
        return Mode.BOUNCY_CASTLE;
    }

    /**
     * Creates an instance of a {@link KeyGen} subclass depending on the results
     * of the {@link #getDetectedMode()} method.
     *
     * @return the newly instantiated {@link KeyGen} object to use.
     */
    public static KeyGen getInstance() {
        return getInstance(getDetectedMode());
    }

    /**
     * Creates an instance of a {@link KeyGen} subclass based on a particular mode.
     * If you pass in a null value for mode, this method behaves as though you
     * called {@link #getInstance()} and uses the mode returned by {@link #getDetectedMode()}.
     *
     * @param mode the mode for which to instantiate a class.
     * @return the newly instantiated {@link KeyGen} subclass.
     */
    public static KeyGen getInstance(final Mode mode) {
        if (mode == null) return getInstance();
        try {
            return mode.getKeyGenClass().newInstance();
        } catch (Exception e) {
            throw new Error(e);
        }
    }
}
