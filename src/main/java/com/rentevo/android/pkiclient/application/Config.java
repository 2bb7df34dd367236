package com.rentevo.android.pkiclient.application;

/**
 * An object configuring settings about application -- there is one &quot;default&quot; config
 * object holding the default values.
 */
public class Config
{
   /**
    * Create a &quot;default&quot; config object.
    */
   final public static Config getDefaultConfig()
   {
      // Set some default values:
      return new Config();
   }
   
   protected Config()
   {
   }
   
   /**
    * Is this a release build?
    */
   public boolean isReleaseBuild()
   {
      return false;
   }
   
   /**
    * Do we allow a rooted device (or jailbroken device?) If this is true then rooted devices are allowed
    * to enroll. If false, they are rejected. 
    * 
    * This is true for non-release builds only.
    */
   public boolean isRootedDeviceAllowed()
   {
      return !isReleaseBuild();
   }
   
   /**
    * Do we require that the profile be signed? This is the case for
    * release builds only.
    */
   public boolean isSignedProfileRequired()
   {
      return isReleaseBuild();
   }
   
   /**
    * Configures whether to include a raw RSA keypair in the PKCS#12 (.pfx) file
    * created when automatically generating a CSR.
    */
   public boolean tryIncludeRawKeyPair()
   {
      return false;
   }
   
   /**
    * If a certificate has an associated Wifi payload, do we "try" to attach it
    * using the current active connection (provided it is in the same Wifi network)?
    */
   public boolean tryForceWifi()
   {
      return true;
   }
   
   /**
    * If the user attempts to install Wifi, can we "try" to install Wifi silently,
    * or should we fallback on the &quot;old&quot; method of invoking an Intent
    * to &quot;click&quot; the button in the Settings?
    */
   public boolean tryUseSilentWifiInstall()
   {
      return true;
   }
}
