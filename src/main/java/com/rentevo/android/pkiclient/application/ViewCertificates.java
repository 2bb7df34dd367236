/*
 * Shows the enrolled certificates from the app data store as a read-only list, one row per
 * certificate with its profile name, a validity line and a valid or expired icon. onCreate fills
 * the data vector with RowData entries whose mId is the index into the certs array, and
 * CustomAdapter later uses that index to find the certificate again for its icon. When the store
 * has no certificates, a placeholder text is shown instead. The header buttons open MainScreen or
 * Help and close this screen, and a license link is shown as a tappable HTML anchor.
 */
package com.rentevo.android.pkiclient.application;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.android.common.Logger;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public final class ViewCertificates extends ListActivity {
    
    /**
     * The Logger.
     */
    private static final Logger logger = Logger.getInstance(ViewCertificates.class);
    
    /**
     * Holds the license link URL read from resources in onCreate; being static, it is shared by
     * every instance.
     */
    private static String link = new String();
    
    private IAppDataStore store;  //Application data store
    
    private LayoutInflater mInflater;
    
    /**
     * Row order matches certs order, because rows are added while walking the array from index 0.
     */
    private final Vector<RowData> data = new Vector<RowData>();
    
    /**
     * Stays null until onCreate reads the store; getView indexes it by RowData.mId.
     */
    private ICertInfo [] certs = null;
    
    /**
     * Returns the profile name of the certificate as specified in
     * the ICertInfo parameter.
     * 
     * @param cert Contains information about the certificate
     * 
     * @return The certificate profile name.
     */
    private String getCertTitle(ICertInfo cert) {
        return cert.getProfileName();
    }
    
    /**
     * Returns the valid or expired X509 icon, depending on certificate validity.
     * 
     * @param cert Contains information about the certificate
     * 
     * @return the certvalid or certexpired R.drawable value
     */
    private Integer getImageID(ICertInfo cert) {
        X509Certificate xCert = cert.getCertificate();
        
        Date now = new Date();
        // A certificate whose notBefore is still in the future gets the same expired icon as one
        // past notAfter; only a certificate inside its validity window gets certvalid.
        if(now.before(xCert.getNotBefore())) return R.drawable.certexpired;
        if(now.after(xCert.getNotAfter())) return R.drawable.certexpired;

        return R.drawable.certvalid;
    }
    
    /**
     * Picks one of three cases: not yet valid shows the validOn text with notBefore, past notAfter
     * shows expiredOn with notAfter, and otherwise shows expiresOn with notAfter, each date in the
     * default date-time format.
     */
    private String getCertDetail(ICertInfo cert) {
        String ret;
        
        DateFormat df = DateFormat.getDateTimeInstance();
        X509Certificate xCert = cert.getCertificate();
        Date now = new Date();
        if(now.before(xCert.getNotBefore())) {
            ret = getString(R.string.validOn) + " " + df.format(xCert.getNotBefore());
        } else if(now.after(xCert.getNotAfter())) {
            ret = getString(R.string.expiredOn) + " " + df.format(xCert.getNotAfter());
        } else {
            ret = getString(R.string.expiresOn) + " " +  df.format(xCert.getNotAfter());
        }

        return ret;
    }
    
    /**
     * Go to the help screen
     */
    public void gotoHelp(View view) {
        Intent intent = new Intent();
        intent.setClass(view.getContext(), Help.class);
        // Finishing right after starting help removes this screen from the back stack.
        startActivityForResult(intent, 0);
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.view_certificates);
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        data.clear();
        
        // ArrayAdapter wraps the data vector itself, so the rows added further down in onCreate
        // appear in the list.
        setListAdapter(new CustomAdapter(this, R.layout.list, R.id.title, data));
        getListView().setTextFilterEnabled(true);
        
        //Get data store
        store = AppDataManager.getDataStore(getApplicationContext());
        logger.trace("App ID eliminated");
        
        //Get certs from store
        certs = store.getEnrolledCerts();
        

        // Null and empty are treated alike: the placeholder becomes visible and the list stays
        // empty.
        if(null == certs || 0 == certs.length) {
            TextView noCert =  (TextView) findViewById(R.id.noCertificates);
            noCert.setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < certs.length; i++) {
                // The loop index is stored as the row id so getView can reach certs[i] again;
                // three certificates give rows with ids 0, 1 and 2.
                RowData rd = new RowData(i, getCertTitle(certs[i]), getCertDetail(certs[i]));
                data.add(rd);
            }
        }
        
        View homeButton = findViewById(R.id.homeLogo);
        View.OnClickListener ml = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), MainScreen.class);
                startActivityForResult(intent, 0);
                finish();
            }
        };
        homeButton.setOnClickListener(ml);
        
        ImageView helpButton = (ImageView) findViewById(R.id.helpButton);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), Help.class);
                ViewCertificates.this.startActivityForResult(intent, 0);
                ViewCertificates.this.finish();
            }
        };
        helpButton.setOnClickListener(listener);
        link = getString(R.string.licenseLink);
        String text = getString(R.string.license);
        TextView tv = (TextView) findViewById(R.id.licenseLink);
        // The license text is wrapped in an anchor pointing at the link, e.g. link L and text T
        // give <a href = "L">T</a>, and LinkMovementMethod makes it tappable.
        text = "<a href = \"" + link + "\">" + text + "</a>";
        tv.setText(Html.fromHtml(text));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private final class RowData {
        protected int mId;
        protected String mTitle;
        protected String mDetail;
        
        RowData(int id, String title, String detail) {
            this.mId = id;
            this.mTitle = title;
            this.mDetail = detail;
        }
        
        @Override
        public String toString(){
            return mId + " " + mTitle + " " + mDetail;
        }
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id){
        // A click only disables the list and the clicked row and opens nothing; the adapter also
        // reports every row as disabled.
        parent.setEnabled(false);
        v.setEnabled(false);
    }
    
    private final class CustomAdapter extends ArrayAdapter<RowData>{
        
        public CustomAdapter(Context context, int resource, int textViewResourceId,
                List<RowData> objects){
            super (context, resource, textViewResourceId, objects);
        }
        
        /**
         * A new row is inflated only when no convertView is offered. Its ViewHolder is stored as
         * the view's tag so that later calls skip the child lookups.
         */
        public View getView(final int position, View convertView, ViewGroup parent){
            final RowData rowData = getItem(position);
            ViewHolder holder = null;
            
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.list, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            holder.getTitle().setText(rowData.mTitle);
            holder.getDetail().setText(rowData.mDetail);

            ImageView i = holder.getImage();
            // The icon is worked out from certs at draw time rather than stored in RowData, so it
            // reflects the clock when the row is drawn.
            i.setImageResource(getImageID(certs[rowData.mId]));
            
            return convertView;
        }
        
        @Override
        public boolean isEnabled(int position){
            return false;
        }
        
        @Override
        public boolean areAllItemsEnabled(){
            return false;
        }
        
        /**
         * Caches the three child views of one row and finds each one by id only on first use.
         */
        private final class ViewHolder{
            private TextView title = null;
            private TextView detail = null;
            private ImageView image = null;
            private View mRow = null;
            
            public ViewHolder(View row) {
                mRow = row;
            }
            
            public TextView getTitle(){
                if ( null == title ){
                    title = (TextView) mRow.findViewById(R.id.title);
                }
                return title;
            }
            
            public TextView getDetail(){
                if ( null == detail ){
                    detail = (TextView) mRow.findViewById(R.id.detail);
                }
                return detail;
            }
            
            public ImageView getImage() {
                if (null == image) {
                    image = (ImageView) mRow.findViewById(R.id.img);
                }
                return image;
            }
        }
    }
    
}
