/*
 * Holds the state of one certificate enrollment: the POST fields sent to the server, the target
 * URL, key-generation settings, the parsed configuration profile and every certificate enrolled
 * from it. A static _active reference lets start(), getActiveSession() and finish() share one
 * session across activities. start() must run before anything that calls getActiveSession(),
 * including addEnrolledCert(), because PrivateCertInfo reads the active session for the generated
 * private key and the shared session certificate. Input setters fill inputData,
 * generatePrivateKey() adds a signed CSR to it, and getPostData() URL-encodes it. Most alias-based
 * queries look the alias up in certs and throw unless at least one certificate has been enrolled.
 */
package com.rentevo.android.pkiclient.application;

import com.lanretro.android.common.Logger;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.mobileconfig.payloads.CompoundPayload;
import com.fentelor.mobile.mobileconfig.payloads.CredentialPayload;
import com.fentelor.mobile.mobileconfig.payloads.PKCS12Payload;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;
import com.fentelor.mobile.util.ASN1;
import com.fentelor.mobile.util.CertificateSet;
import com.fentelor.mobile.util.KeyPair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents all information related to an enrollment session: seat_id,
 * passcode, etc.
 */
final class CertificateEnrollmentSession
{
   private final static Logger logger = Logger.getInstance( CertificateEnrollmentSession.class );
   
   /**
    * A singleton active session. Not a "true singleton" as there's still a
    * getActiveSession() method since the activity that finishes
    * the session is not the one that started it.
    */
   private static CertificateEnrollmentSession _active = null;
   
   /**
    * Server field names used as keys in inputData. Seat ID, passcode and profile are required by
    * check(); client version and application are filled in by the constructor; pkcs10 is written
    * by generatePrivateKey().
    */
   private final static String KEY_SEAT_ID = "seat_id";
   private final static String KEY_PASSCODE = "passcode";
   private final static String KEY_CLIENT_VERSION = "client_version";
   private final static String KEY_APPLICATION_NAME = "application";
   private final static String KEY_PROFILE_ID = "profile_oid";
   private final static String KEY_APP_ID = "client_id";
   private final static String KEY_PKCS10 = "pkcs10";
   
   /**
    * Stored in inputData by the constructor, so every POST carries client_version=1.0 and
    * application=Android unless a caller overwrites them.
    */
   private final static String VALUE_CLIENT_VERSION = "1.0";
   private final static String VALUE_APPLICATION_NAME = "Android";
   
   /**
    * Keys check() insists on. Presence is tested with containsKey, so a key explicitly set to null
    * still passes check() and is then dropped from the POST body.
    */
   private final static String[] requiredFields = {
      KEY_SEAT_ID,
      KEY_PASSCODE,
      KEY_PROFILE_ID
   };
   
   /**
    * POST fields keyed by server field name. Null values stay in the map but are skipped by
    * getPostData(); iteration follows HashMap order, so the order of fields in the body is not
    * fixed.
    */
   private Map<String,String> inputData;
   
   private String url;
   
   /**
    * Session certificate shared by all enrolled certs. PrivateCertInfo sets it from the first cert
    * whose metadata supplies one, and falls back to it when a cert has none of its own.
    */
   private KeyPair sessionCert;
   
   /**
    * Enrolled certificates keyed by the alias from their payload metadata; a second cert with the
    * same alias replaces the first.
    */
   private Map<String,PrivateCertInfo> certs;
   /**
    * Profile name of the most recently added cert, overwritten on each addEnrolledCert().
    */
   private String primaryProfileName;
   
   private CompoundPayload root;
   private Collection<X509Certificate> issuers;
   private Collection<X509Certificate> trustedProfileRoots;
   private PostProcessing.Problems problems;
   /**
    * Key produced by generatePrivateKey(); PrivateCertInfo pairs it with the certificate of a
    * CredentialPayload, which carries no private key of its own.
    */
   private KeyPair userKey;
   private boolean doClientKeyGen;
   private Config config;
   
   /**
    * Null means no static payload; hasStaticPayload() tests exactly this.
    */
   private byte [] staticPayload;
   
   private KeyGen.Mode _keyGenMode = null;
   
   /**
    * Convenience constructor that starts out a blank session (except for initial
    * values of specific fields.) Because fields are mutable, there's no constructor
    * with params: just modify each.
    */
   CertificateEnrollmentSession()
   {
      // Seeding the two fixed fields here means getPostData() always has at least these pairs
      // unless they are overwritten with null.
      inputData = new HashMap<String,String>();
      inputData.put( KEY_CLIENT_VERSION, VALUE_CLIENT_VERSION );
      inputData.put( KEY_APPLICATION_NAME, VALUE_APPLICATION_NAME );
      
      url = null;
      
      certs = new HashMap<String,PrivateCertInfo>();
      primaryProfileName = null;
      
      root = null;
      issuers = new CertificateSet();
      trustedProfileRoots = new CertificateSet();
      
      problems = null;
      
      doClientKeyGen = false;
      
      config = Config.getDefaultConfig();
      
      // The Wifi maps are declared further down the class but must exist before any mark/set call,
      // so they are created here.
      wifiPreConfig = new HashMap<String,Integer>();
      wifiAliases = new HashMap<String,String>();
      
      staticPayload = null;
      _keyGenMode = null;
      
      // Data which was staticly created at compile-time up front.
      trustedProfileRoots.addAll( StaticData.getTrustedProfileCerts() );
   }
   
   /**
    * Tests whether this session has a static payload, which can be supplied at compile
    * time (unlike regular payloads, which are fetched from the server after the user
    * supplies their seat ID and passcode.)
    */
   public boolean hasStaticPayload()
   {
      return ( staticPayload != null );
   }
   
   /**
    * @see hasStaticPayload()
    */
   public byte [] getStaticPayload()
   {
      return staticPayload;
   }
   
   /**
    * @param payload the static payload data.
    */
   public void setStaticPayload( final byte [] payload )
   {
      staticPayload = payload;
   }
   
   /**
    * Add a newly enrolled certificate's Payload and (indirectly) 
    * all associated information
    * (including its keys/extra data) to the enrolled certs for this session
    * @param _payload a PKCS1 or PKCS12 payload from an enrolled cert.
    */
   public void addEnrolledCert( final Payload _payload )
   {
      // PrivateCertInfo reads the active session, so this must be called while this session is the
      // one returned by getActiveSession(). Its constructor throws for any payload that is neither
      // PKCS12Payload nor CredentialPayload, and nothing is stored then.
      PrivateCertInfo info = new PrivateCertInfo( _payload );
      certs.put( info.getAlias(), info );
      // Last call wins: after enrolling certs A then B, getPrimaryProfileName() returns B's
      // profile name.
      primaryProfileName = info.getProfileName();
   }
   
   /**
    * Add an issuer to this session.
    */
   public void addIssuer( final X509Certificate _cert )
   {
      issuers.add( _cert );
   }
   
   /**
    * Sets a single POST field in this session's data, and does not clean it
    * or alter it in any way. A field set to null is skipped in the POST data.
    * 
    * @param _value The value, or null.
    */
   public void setInput( final String key, final String _value )
   {
      // Overwrites any earlier value, including the two defaults set by the constructor.
      inputData.put( key, _value );
   }
   
   /**
    * Get a POST field.
    */
   public String getInput( final String key )
   {
      return inputData.get( key );
   }
   
   /**
    * Sets the URL for this session.
    * @param _url
    */
   public void setURL( final String _url )
   {
      url = _url;
   }
   
   public void setSeatID( final String _value )
   {
      setInput( KEY_SEAT_ID, _value );
   }
   
   public void setAppID( final String _value )
   {
      setInput( KEY_APP_ID, _value );
   }
   
   public void setPasscode( final String _value )
   {
      setInput( KEY_PASSCODE, _value );
   }
   
   private String pkcs12Password;
   public void setPKCS12Password( final String _value )
   {
      pkcs12Password = _value;
   }
   
   public void setProfileID( final String _value )
   {
      setInput( KEY_PROFILE_ID, _value );
   }
   
   public String get( final String key )
   {
      return inputData.get( key );
   }
   
   public String getSeatID()
   {
      // Uses containsKey, not a null test: after setSeatID(null) this returns null instead of
      // throwing.
      if( !inputData.containsKey( KEY_SEAT_ID ) )
      {
         throw new RuntimeException( "Not configured" );
      }
      
      return inputData.get( KEY_SEAT_ID );
   }
   
   public String getPasscode()
   {
      if( !inputData.containsKey( KEY_PASSCODE ) )
      {
         throw new RuntimeException( "Not configured" );
      }
      
      return inputData.get( KEY_PASSCODE );
   }
   
   public String getPKCS12Password()
   {
      return pkcs12Password;
   }
   
   public String getProfileID()
   {
      if( !inputData.containsKey( KEY_PROFILE_ID ) )
      {
         throw new RuntimeException( "Not configured" );
      }
      
      return inputData.get( KEY_PROFILE_ID );
   }
   
   public String getURL()
   {
      if( url == null )
      {
         throw new RuntimeException( "Not configured" );
      }
      
      return url;
   }
   
   public String getAppID()
   {
      if( !inputData.containsKey( KEY_APP_ID ) )
      {
         throw new RuntimeException( "Not configured!" );
      }
      
      return inputData.get( KEY_APP_ID );
   }
   
   private static String urlEncode( final String in )
   {
      try
      {
         // Form-encodes with UTF-8, turning spaces into '+' and reserved characters into %XX; for
         // example "a b&c" becomes "a+b%26c".
         return URLEncoder.encode( in, "UTF-8" );
      }
      catch( UnsupportedEncodingException e )
      {
         CertificateEnrollmentSession.logger.error( e, "Unexpected UnsupportedEncodingException while URL-encoding a string into UTF-8." );
         // Java platforms are required to support UTF-8, so this path is not expected; it is
         // rethrown unchecked so callers need no checked exception.
         throw new RuntimeException( e );
      }
   }
   
   /**
    * Gets the POST data (for upload to the server) as a string suitable for
    * String.getBytes( "UTF-8" ) translating to a POST data point.
    */
   public String getPostData()
   {
      // Joins URL-encoded key=value pairs with '&'. For seat_id=42 and passcode "a b" the body
      // contains seat_id=42 and passcode=a+b, in HashMap order. The builder is created by the
      // first non-null pair, so no leading '&' is written.
      StringBuilder sb = null;
      for( String key : inputData.keySet() )
      {
         String value = inputData.get( key );
         // Null values are left out of the body rather than sent as empty; the warning names the
         // key.
         if( value == null )
         {
            CertificateEnrollmentSession.logger.warning( "postData key '%s' was null!", key );
            continue;
         }
         if( sb == null )
         {
            sb = new StringBuilder();
            sb.append( urlEncode( key ) + "=" + urlEncode( value ) );
         }
         else
         {
            sb.append( "&" + urlEncode( key ) + "=" + urlEncode( value ) );
         }
      }
      return sb.toString();
   }
   
   /**
    * Throws a RuntimeException if there's any data missing that would prevent this
    * session from being used.
    * @throws RuntimeException
    */
   public void check()
   {
      // Collects every missing field before throwing, so the log lists all of them instead of
      // stopping at the first.
      boolean hasError = false;
      if( url == null )
      {
         CertificateEnrollmentSession.logger.error( "Missing required field URL" );
         hasError = true;
      }
      
      for( String key : requiredFields )
      {
         if( !inputData.containsKey( key ) )
         {
            CertificateEnrollmentSession.logger.error( "Missing required field %s in enroll session", key );
            hasError = true;
         }
      }
      
      if( hasError )
      {
         throw new RuntimeException( "Missing at least one required field." );
      }
   }
   
   public void setRootPayload( final CompoundPayload _root )
   {
      root = _root;
   }
   
   public void setIssuers( final Collection<X509Certificate> _issuers )
   {
      this.issuers = _issuers;
   }
   
   
   public boolean isEnrolled()
   {
      // A session counts as enrolled as soon as one certificate has been added.
      return ( certs.size() > 0 );
   }
   
   /**
    * Tests whether the certificate with a given alias is _only_ a Wifi
    * certificate, i.e. every payload referring to it is a Wifi payload.
    */
   public boolean isOnlyWifiCertificate( final String alias )
   {
      // A cert with no Wifi payload is never "only Wifi". Both the alias entry in certs and the
      // root payload are dereferenced below, so the alias must be enrolled and setRootPayload()
      // called first.
      if( !isWifiCertificate( alias ) )
      {
         return false;
      }
      
      final CompoundPayload root = getRootPayload();
      final String certUUID = certs.get( alias ).getPayload().getUUID();
      
      // Any payload referring to this cert's UUID that is not a WifiPayload makes the answer
      // false; the trace records which payload it was.
      for( Payload child : root.findChildrenForCertificate( certUUID ) )
      {
         if( !(child instanceof WifiPayload) )
         {
            CertificateEnrollmentSession.logger.trace( "Found non-Wifi payload for certificate %s (cert UUID=%s): UUID=%s, type=%s, id=%s, name=%s, description=%s", 
                  alias, 
                  certUUID, 
                  child.getUUID(),
                  child.getPayloadType(),
                  child.getID(),
                  child.getDisplayName(),
                  child.getDescription()
            );
            return false;
         }
      }
      
      return true;
   }
   
   private Map<String,Integer> wifiPreConfig;
   
   /**
    * Remembers the network id of an existing Wifi network for this alias; a later call for the
    * same alias replaces it.
    */
   public void markWifiAlreadyConfigured( final String alias, final int network_id )
   {
      wifiPreConfig.put( alias, network_id );
   }
   
   public boolean isWifiAlreadyConfigured( final String alias )
   {
      return wifiPreConfig.containsKey( alias );
   }
   
   public int getPreConfiguredWifiNetwork( final String alias )
   {
      // Call only after isWifiAlreadyConfigured(alias) returned true, because the stored Integer
      // is unboxed to int.
      return wifiPreConfig.get( alias );
   }
   
   public boolean isComboCertificate( final String alias )
   {
      // A combo certificate has a Wifi payload plus at least one non-Wifi payload referring to it.
      return isWifiCertificate( alias ) && !isOnlyWifiCertificate( alias );
   }
   
   public boolean isWifiCertificate( final String alias )
   {
      return ( null != getWifiPayload( alias ) );
   }
   
   /**
    * If certificate with the given alias is associated with a Wifi payload,
    * this gets the Wifi payload. Otherwise it returns null.
    * @param alias the alias for the certificate
    * @return <tt>null</tt> if this is not associated with a Wifi payload, 
    * otherwise it returns that Wifi payload.
    */
   public WifiPayload getWifiPayload( final String alias )
   {
      // Scans every WifiPayload under the root and returns the first whose certificate UUID equals
      // this cert's payload UUID; the root must be set and the alias enrolled.
      final Collection<WifiPayload> payloads = getRootPayload().findChildrenByClass(
            WifiPayload.class );
      final String certUUID = certs.get( alias ).getPayload().getUUID();
      
      for( WifiPayload payload : payloads )
      {
         // Calling equals on the cert UUID means a Wifi payload with no certificate UUID simply
         // does not match.
         if( certUUID.equals( payload.getCertUUID() ) )
         {
            CertificateEnrollmentSession.logger.debug( 
               "Certificate %s (UUID=%s) is associated with Wifi payload %s",
               alias,
               payload.getCertUUID(),
               payload.getUUID()
            );
            return payload;
         }
      }
      
      return null;
   }
   
   public void checkEnrolled()
   {
      if( !isEnrolled() )
      {
         throw new RuntimeException( "Not enrolled!" );
      }
   }
   
   public KeyPair getUserCertificate( final String alias )
   {
      // No checkEnrolled() here; the alias must already be in certs.
      return certs.get( alias ).getUserCert();
   }
   
   public KeyPair getSessionCertificate( final String alias )
   {
      // Delegates to PrivateCertInfo, which returns its own session cert or, if it has none, the
      // session-wide one.
      return certs.get( alias ).getSessionCert();
   }
   
   public KeyPair getSessionCertificate()
   {
      // Session-wide certificate, set by the first enrolled cert that supplied one or by
      // setSessionCertificate().
      return sessionCert;
   }
   
   public void setSessionCertificate( final KeyPair _sessionCert )
   {
      sessionCert = _sessionCert;
   }
   
   public Collection<X509Certificate> getIssuers()
   {
      return issuers;
   }
   
   public CompoundPayload getRootPayload()
   {
      return root;
   }
   
   public String getPrimaryProfileName()
   {
      return primaryProfileName;
   }
   
   public String getProfileName( final String alias )
   {
      // Throws when nothing is enrolled; an alias that is not in certs still cannot be resolved.
      checkEnrolled();
      return certs.get( alias ).getProfileName();
   }
   
   public boolean hasPostProcessingInstructions( final String alias )
   {
      checkEnrolled();
      return certs.get( alias ).hasPostProcessingInstructions();
   }
   
   public String getPostProcessingCode( final String alias )
   {
      checkEnrolled();
      return certs.get( alias ).getPostProcessingCode();
   }
   
   public Set<String> getAliases()
   {
      checkEnrolled();
      // HashMap.keySet() is a live view, so removing from the returned set removes the enrolled
      // cert.
      return certs.keySet();
   }
   
   public String getAliasForUUID( final String payloadUUID )
   {
      checkEnrolled();
      // Two separate checks: the UUID must exist somewhere in the root payload tree, and it must
      // be the payload UUID of an enrolled cert. Each failure throws its own exception.
      if( root.findChildByUUID( payloadUUID ) == null )
      {
         throw new RuntimeException( "UUID not found" );
      }
      
      for( String alias : certs.keySet() )
      {
         PrivateCertInfo certInfo = certs.get( alias );
         if( certInfo.getPayload().getUUID().equals( payloadUUID ) )
         {
            return alias;
         }
      }
      throw new RuntimeException( "Payload not found in certs" );
   }
   
   public int getRenewalWindow( final String alias )
   {
      checkEnrolled();
      return certs.get( alias ).getRenewalWindowDays();
   }
   
   public void setTrustedProfileRoots( final Collection<X509Certificate> roots )
   {
      // Replaces the whole collection, including the static roots added by the constructor.
      trustedProfileRoots = roots;
   }
   
   public void addTrustedProfileRoot( final X509Certificate root )
   {
      // Adds to whatever collection is current, which after setTrustedProfileRoots() is the
      // caller's collection.
      trustedProfileRoots.add( root );
   }
   
   public Collection<X509Certificate> getTrustedProfileRoots()
   {
      return trustedProfileRoots;
   }
   
   private Map<String,String> wifiAliases;
   
   /**
    * Gets the "Wifi alias" for a given alias, without creating one if it
    * does not exist. If the alias has a dedicated wifi alias, that's found
    * in the data structure, and returned. Otherwise the alias is its own
    * wifi alias, so that also is returned.
    */
   public String getWifiAlias( final String alias )
   {
      // With no entry, "corp" maps to "corp"; after setWifiAlias("corp", "corp-wifi") it maps to
      // "corp-wifi".
      if( wifiAliases.containsKey( alias ) )
      {
         return wifiAliases.get( alias );
      }
      else
      {
         return alias;
      }
   }
   
   public void setWifiAlias( final String alias, final String wifiAlias )
   {
      wifiAliases.put( alias, wifiAlias );
   }
   
   public Object getExtra( final String alias, final String key )
   {
      checkEnrolled();
      PrivateCertInfo cert = certs.get( alias );
      // The value comes from the cert's stored metadata, parsed as JSON on each call; missing keys
      // yield null.
      return cert.getExtra( key );
   }
   
   public ICertInfo getEnrolledCertInfo( final String alias )
   {
      // Same condition as checkEnrolled(), but the failure is also logged.
      if( !isEnrolled() )
      {
         CertificateEnrollmentSession.logger.error( "Attempt to call getEnrolledCertInfo() on session that's not yet enrolled" );
         throw new RuntimeException( "Session has not yet been enrolled" );
      }
      return certs.get( alias );
   }
   
   final public static CertificateEnrollmentSession start()
   {
      // An existing session is not an error: it is warned about and replaced, and its state is
      // dropped.
      if( _active != null )
      {
         CertificateEnrollmentSession.logger.warning( "Starting new session while there's an existing active session..." );
      }
      
      _active = new CertificateEnrollmentSession();
      return _active;
   }
   
   final public static CertificateEnrollmentSession getActiveSession()
   {
      if( _active == null )
      {
         // Callers in other activities rely on start() having run; there is no lazy creation.
         throw new RuntimeException( "There is no active session" );
      }
      
      return _active;
   }
   
   final public static void finish()
   {
      if( _active == null )
      {
         CertificateEnrollmentSession.logger.error( "Attempt to finish already-finished session" );
         // finish() twice in a row throws on the second call.
         throw new RuntimeException( "Attempt to finish already-finished session" );
      }
      
      _active = null;
   }
   
   /**
    * Snapshot of one enrolled certificate, built from its payload and PayloadMetaData. The
    * constructor depends on the active session being the one the cert is being added to.
    */
   private final static class PrivateCertInfo implements ICertInfo
   {
      private Payload payload;
      private KeyPair userCert;
      private int renewalWindow;
      private String alias;
      private String profileName;
      private boolean hasPostProcessingInstructions;
      private String postProcessingCode;
      private KeyPair sessionCert;
      private String jsonExtra;
      
      public PrivateCertInfo( final Payload _payload )
      {
         // Requires an active session; getActiveSession() throws otherwise.
         CertificateEnrollmentSession session = CertificateEnrollmentSession.getActiveSession();
         payload = _payload;
         
         if( _payload instanceof PKCS12Payload )
         {
            // A PKCS12 payload carries the private key and certificate together.
            userCert = ((PKCS12Payload)_payload).getKeyPair();
         }
         else if( _payload instanceof CredentialPayload )
         {
            // We need to find the private key:
            KeyPair privateKey = session.getPrivateKey();
            // A CredentialPayload holds only the certificate, so generatePrivateKey() must already
            // have run in the active session.
            if( privateKey == null )
            {
               logger.error( "Trying to create PrivateCertInfo with CredentialPayload, but no private key" );
               throw new RuntimeException( "Invalid user cert payload" );
            }
            
            X509Certificate userCertOnly = ((CredentialPayload)_payload).getCertificate();
            // Builds a new KeyPair from the generated private key and attaches the issued
            // certificate to it.
            userCert = new KeyPair( privateKey.getPrivateKey() );
            userCert.setCertificate( userCertOnly );
            
         }
         else
         {
            logger.error( 
                  "Payload type=%s/id=%s/uuid=%s/name=%s is neither PKCS12 nor PKCS1!",
                  _payload.getPayloadType(),
                  _payload.getID(),
                  _payload.getUUID(),
                  _payload.getDisplayName()
            );
            throw new RuntimeException( "Invalid user cert payload" );
         }
         
         PayloadMetaData payloadMetaData = new PayloadMetaData( _payload );
         
         try
         {
            // If reading fails, the error is logged and renewalWindow keeps its default of 0.
            renewalWindow = payloadMetaData.getRenewalWindow();
         }
         catch( Exception e )
         {
            CertificateEnrollmentSession.logger.error( e, "Unexpected Exception getting renewalWindow" );
         }
         
         alias = payloadMetaData.getAlias();
         profileName = payloadMetaData.getProfileName();
         
         hasPostProcessingInstructions = payloadMetaData.isPostProcessingEnabled();
         postProcessingCode = payloadMetaData.getPostProcessingCode();
         
         try
         {
            sessionCert = payloadMetaData.getSessionCert();
            // Only the first cert that supplies a session certificate sets the shared one; later
            // certs never overwrite it.
            if( session.getSessionCertificate() == null )
            {
               logger.trace( "The global session certificate has not yet been set: setting it to the one given in %s", alias );
               session.setSessionCertificate( sessionCert );
            }
         }
         catch( Exception e )
         {
            CertificateEnrollmentSession.logger.error( e, "Unexpected error getting session certificate" );
         }
         
         // Metadata kept as a string; getExtra() parses it as JSON on every call.
         jsonExtra = payloadMetaData.toString();
      }
      
      public KeyPair getUserCert()
      {
         return userCert;
      }
      
      public KeyPair getSessionCert()
      {
         // Falls back to the session-wide certificate, and throws if neither exists.
         if( sessionCert != null )
         {
            return sessionCert;
         }
         else
         {
            KeyPair sessionCert = getActiveSession().getSessionCertificate();
            if( sessionCert == null )
            {
               logger.trace( "Certificate %s did not have a session cert, and none of the others provided one!", alias );
               throw new RuntimeException( "Invalid data" );
            }
            // Return "global" session certificate
            logger.trace( "Certificate %s does not have a session cert -- returning 'global' session cert", alias );
            return sessionCert;
         }
      }
      
      public boolean hasPostProcessingInstructions()
      {
         return hasPostProcessingInstructions;
      }
      
      public String getPostProcessingCode()
      {
         return postProcessingCode;
      }
      
      public Payload getPayload()
      {
         return payload;
      }
      
      @Override
      public X509Certificate getCertificate()
      {
         // userCert is non-null once the constructor has finished without throwing.
         return userCert.getCertificate();
      }
      
      @Override
      public int getRenewalWindowDays()
      {
         return renewalWindow;
      }
      
      @Override
      public String getAlias()
      {
         return alias;
      }
      
      @Override
      public String getProfileName()
      {
         return profileName;
      }
      
      @Override
      public Object getExtra( final String key )
      {
         try
         {
            // A fresh JSONObject is parsed each time; both invalid JSON and a missing key raise
            // JSONException, which is logged and turned into null.
            return new JSONObject( jsonExtra ).get( key );
         }
         catch( JSONException e )
         {
            CertificateEnrollmentSession.logger.warning( "Error getting JSON extra '%s': %s", key, e.toString() );
            return null;
         }
      }
   }

   public PostProcessing.Problems getProblems() {
      return problems;
   }

   public void setProblems(PostProcessing.Problems problems) {
      this.problems = problems;
   }

   public KeyGen.Mode getKeyGenMode()
   {
      return _keyGenMode;
   }

   public void setKeyGenMode(final KeyGen.Mode mode)
   {
      this._keyGenMode = mode;
   }
   
   public int getKeySize()
   {
      // Key size is fixed at 2048 bits for every generated key.
      return 2048;
   }

   public KeyPair generatePrivateKey()
   {
      // Without client key generation, no key is made and no pkcs10 field is added to the POST
      // data.
      if( !isClientKeyGen() )
      {
         return null;
      }
      
      KeyGen keygen = KeyGen.getInstance( getKeyGenMode() );
      // Stored in userKey so a later CredentialPayload can be paired with it in PrivateCertInfo.
      userKey = keygen.generateKey( getKeySize() );
      
      // Updates the 'pkcs10' field in the POST data with the signed CSR:
      setInput( KEY_PKCS10, Base64.encode( ASN1.getSignedCSR( userKey, "C=US", null ).getDEREncoded() ) );
      
      return userKey;
   }

   public KeyPair getPrivateKey()
   {
      return userKey;
   }

   public void setClientKeyGen( final boolean doClientKeyGen )
   {
      this.doClientKeyGen = doClientKeyGen;
   }
   
   public boolean isClientKeyGen()
   {
      return doClientKeyGen;
   }

   public Config getConfig()
   {
      return config;
   }

}
