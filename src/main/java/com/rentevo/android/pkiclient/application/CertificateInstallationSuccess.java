/*
 * Success screen shown after certificate installation. It takes the first enrolled alias of the
 * active session and, if that alias has post-processing instructions, shows a download link built
 * from the session URL, seat ID, profile ID and post-processing code. Otherwise, or on any
 * exception, the link is hidden. Back is ignored; the home button opens MainScreen and finishes
 * this activity.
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

public class CertificateInstallationSuccess extends Activity
{
   private static final Logger logger = Logger.getInstance( CertificateInstallationSuccess.class );
   
   private ErrorManager errorManager = null;
   private StringBuffer postProcessingUrl;
   
   @Override
   public void onBackPressed()
   {
      logger.trace( "User pressed back. Suppressing." );
   }
   
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      logger.trace( "CertificateInstallationSuccess.onCreate()" );
      
      super.onCreate( savedInstanceState );
      
      DeviceInfo.lockRotation( this );
      
      setContentView( R.layout.certificate_installation_success );
      
      CertificateEnrollmentSession session = CertificateEnrollmentSession.getActiveSession();
      TextView postProcessing = (TextView)findViewById( R.id.downloadInstructions );
      
      errorManager = ErrorManager.getInstance( this );
      
      String alias = null;
      
      // getAliases() throws if nothing is enrolled, and that exception is not caught by the try
      // below.
      while( session.getAliases().iterator().hasNext() )
      {
         alias = session.getAliases().iterator().next();
         if( alias != null )
         {
            break;
         }
      }
      
      /*
       * If there are post-processing instructions, display the download
       * instructions link
       */
      try
      {
         // The URL is read only when a link is needed, so a missing URL throws inside the try and
         // just hides the link.
         if( session.hasPostProcessingInstructions( alias ) )
         {
            // Derive the URL host
            String urlHost = session.getURL();

            // Only the first "pki" in the URL, treated as a regex, becomes "pki-ra".
            urlHost = urlHost.replaceFirst( "pki", "pki-ra" );

            postProcessingUrl = new StringBuffer();
            postProcessingUrl.append( urlHost );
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

            // The anchor is rendered by Html.fromHtml and made clickable through
            // LinkMovementMethod.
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
      Button homeButton = (Button)findViewById( R.id.home );
      homeButton.setOnClickListener( new View.OnClickListener()
      {
         
         @Override
         public void onClick( View v )
         {
            Intent i = new Intent();
            i.setClass( v.getContext(), MainScreen.class );
            startActivityForResult( i, 0 );
            finish();
         }
      } );
      
   }
}
