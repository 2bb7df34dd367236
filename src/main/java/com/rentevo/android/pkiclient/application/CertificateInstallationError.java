/*
 * Error screen shown after certificate installation when some payloads failed. It reads the
 * problems recorded in the active enrollment session and appends one localized label per failed
 * payload (Wifi, VPN or other). It also records the status of each category in statusMap. If the
 * first enrolled alias has post-processing instructions, it shows a link built from the session
 * URL, seat ID, profile ID and post-processing code; otherwise, or on any exception, the link is
 * hidden. Back is ignored, and the home button opens MainScreen and finishes this activity.
 */
package com.rentevo.android.pkiclient.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.android.common.DeviceInfo;
import com.lanretro.android.common.Logger;
import com.fentelor.mobile.mobileconfig.Payload;
import com.fentelor.mobile.mobileconfig.payloads.VPNPayload;
import com.fentelor.mobile.mobileconfig.payloads.WifiPayload;

import java.util.HashMap;

public class CertificateInstallationError extends Activity
{
   private static final Logger logger = Logger.getInstance( CertificateInstallationError.class );
   
   private ErrorManager errorManager = null;
   private HashMap<String, String> statusMap = new HashMap<String, String>();
   private StringBuffer postProcessingUrl;
   
   @Override
   public void onBackPressed()
   {
      // Back does nothing, so the home button is the only way out of this screen.
      logger.trace( "User pressed back. Suppressing." );
   }
   
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      logger.trace( "CertificateInstallationError.onCreate()" );
      
      super.onCreate( savedInstanceState );
      
      DeviceInfo.lockRotation( this );
      
      setContentView( R.layout.certificate_installation_error );
      
      // Requires an active session whose problems were set before this activity started.
      CertificateEnrollmentSession session = CertificateEnrollmentSession.getActiveSession();
      PostProcessing.Problems problems = session.getProblems();
      
      StringBuffer sb = new StringBuffer();
      // A null payload list means nothing failed, so configuration is recorded as done.
      if( problems.getPayloads() != null )
      {
         for( Payload payload : problems.getPayloads() )
         {
            if( payload instanceof WifiPayload )
            {
               statusMap.put( "Wifi", "Failed" );
               statusMap.put( "Configuration", "Failed" );
               // Labels are appended without separators, one per failed payload.
               sb.append( getString( R.string.wifi ) );
            }
            else if( payload instanceof VPNPayload )
            {
               statusMap.put( "VPN", "Failed" );
               statusMap.put( "Configuration", "Failed" );
               sb.append( getString( R.string.vpn ) );
            }
            else
            {
               statusMap.put( "Additional_Config", "Failed" );
               statusMap.put( "Configuration", "Failed" );
               sb.append( getString( R.string.otherConfig ) );
            }
         }
      }
      else
      {
         statusMap.put( "Configuration", "Done" );
      }
      
      // Place the errors
      TextView errorText = (TextView)findViewById( R.id.config );
      errorText.setText( sb.toString() );
      
      TextView postProcessing = (TextView)findViewById( R.id.downloadInstructionsError );
      
      errorManager = ErrorManager.getInstance( this );
      
      String alias = null;

      // Takes the first alias from the key set iterator. getAliases() throws when no cert is
      // enrolled, and this call is outside the try below.
      while( session.getAliases().iterator().hasNext() )
      {
         alias = session.getAliases().iterator().next();
         if( alias != null )
         {
            break;
         }
      }
      
      String urlHost = session.getURL();
      /*
       * Derive the URL host
       */
      String postProcessingHostUrl = urlHost.replaceFirst( "pki", "pki-ra" );
      
      /*
       * If there are post-processing instructions, display the download
       * instructions link
       */
      try
      {
         // Any exception here, including from the seat ID or profile ID getters, hides the link
         // instead of crashing the screen.
         if( session.hasPostProcessingInstructions( alias ) )
         {
            postProcessingUrl = new StringBuffer();
            postProcessingUrl.append( postProcessingHostUrl );
            postProcessingUrl.append( "?op=downloadInstructions" );
            postProcessingUrl.append( "&seat_id=" );
            postProcessingUrl.append( session.getSeatID() );
            postProcessingUrl.append( "&pf=" );
            postProcessingUrl.append( session.getProfileID() );
            postProcessingUrl.append( "&sessionId=" );
            postProcessingUrl.append( session.getPostProcessingCode( alias ) );
            String instructionsMessage = getString( R.string.instructions );
            String installLink = postProcessingUrl.toString();
            logger.trace( "POST PROCESSING LINK = ", installLink );
            
            // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod makes it
            // clickable.
            postProcessing.setText( Html.fromHtml( "<a href = \"" + installLink + "\">" + instructionsMessage + "</a>" ) );
            postProcessing.setMovementMethod( LinkMovementMethod.getInstance() );
         }
         else
         {
            postProcessing.setVisibility( View.GONE );
         }
      }
      catch( Exception e )
      {
         logger.error( e, "Exception caught while tying to get Post Processing information..." );
         postProcessing.setVisibility( View.GONE );
      }
      
      Button homeButton = (Button)findViewById( R.id.homeError );
      homeButton.setOnClickListener( new View.OnClickListener()
      {
         
         @Override
         public void onClick( View v )
         {
            Intent i = new Intent();
            i.setClass( v.getContext(), MainScreen.class );
            // MainScreen is started first, then this screen finishes so it is not left on the back
            // stack.
            startActivityForResult( i, 0 );
            finish();
         }
      } );
   }
}
