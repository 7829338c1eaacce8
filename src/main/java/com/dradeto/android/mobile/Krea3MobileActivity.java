/*
 * Runs the main screen: it loads the cached site tree into the static XMLDOC and passes it to
 * listViewActivity when one of six buttons is tapped. On create, the tree loads from disk when the
 * cached copy is fresh or firstScreen is not "0". A stale tree asks the user first, and a missing
 * one starts DownloadFileAsync. The download shows the dialog built in onCreateDialog, writes a
 * .part file and renames it over the cached copy, then onPostExecute reloads the tree and lets
 * Globals clean the cache. The menu can wipe the whole cache and download again.
 */
package com.dradeto.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/***********************************************************************************
 ************************* MAIN SCREEN *********************************************
 ***********************************************************************************/

public class Krea3MobileActivity extends Activity {
	/**
	 * Static, so the address, the loaded tree and the cache time are shared by every instance of
	 * this screen and survive a recreated activity.
	 */
	private static String URLXML;
	/**
	 * Holds no tree until LoadXMLArborescence succeeds; a button tapped before that passes
	 * whatever is here to listViewActivity.
	 */
	private static String XMLDOC;
	private static Integer TIMECACHE;
	private static final String TAG = "Krea3MobileActivity";

	/**
	 * Starts at 0, becomes 1 when onPreExecute runs, then holds the last published percentage;
	 * onPause reads it to decide whether the dialog may be closed.
	 */
	protected int progressStatus = 0;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;

	// create buttons
	ImageButton imageButton1;
	ImageButton imageButton2;
	ImageButton imageButton3;
	ImageButton imageButton4;
	ImageButton imageButton5;
	ImageButton imageButton6;
	private String firstScreen;
	
	public ProgressDialog showMyDialog() {
		Log.v("TAG","Show Dialog Nettoyage");
        return ProgressDialog.show(this, "Nettoyage d'espace disque",
                "Patientez quelques instants");
     }
	
	// Create on onCreate function
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get the cache time for Arborescence
		TIMECACHE = ((Globals) getApplication()).getCacheArbo();
		URLXML = ((Globals) getApplication()).getWebsite()
				+ ((Globals) getApplication()).getArboPath();
		
		// read the firstScreen extra, "0" by default
		Intent thisIntent = getIntent();
		// Extras that are present but lack firstScreen leave it null. Since !"0".equals(null) is
		// true, such a launch also loads the cached tree without the staleness prompt.
		if( thisIntent.getExtras() != null ){
			firstScreen=thisIntent.getExtras().getString("firstScreen");
		}else{
			firstScreen="0";
		}
		// Apply contentView on superview
		Log.v(TAG, "onCreate/BeforeContentView");
		setContentView(R.layout.main);

		// check if document exist in cache then load and update if needed
		if (((Globals) getApplication()).isInCache("arborescence.xml", "file")) {
			// Document in cache Check if updated
			if (((Globals) getApplication()).isUpToDate("arborescence.xml",
					"file", TIMECACHE) || !"0".equals(firstScreen)) {

				// Document up to date in cache. load it
				try {
					LoadXMLArborescence();
				} catch (Exception e) {
					Toast.makeText(this, "Données indisponibles", Toast.LENGTH_LONG).show();
				}

			} else {
				// Document out of date ask for refresh
				Log.v(TAG, "Arborescence obsolete");
				// Yes downloads a fresh tree and No loads the stale copy. Cancelling with back
				// leaves XMLDOC as it was.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle("Données obsolètes. Mettre à jour maintenant?");
				builder.setInverseBackgroundForced(true);
				// OnClick Update Arborescence
				builder.setPositiveButton("Oui",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								UpdateXMLArborescence();

							}
						});
				// OnClick Load Existing (OUT OF DATE) Arborescence
				builder.setNegativeButton("Non",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									LoadXMLArborescence();
								} catch (Exception e) {
									Toast.makeText(Krea3MobileActivity.this, "Données indisponibles",
											Toast.LENGTH_LONG).show();
								}
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		} else {
			// Document doesn't exist in cache : download it
			Log.v(TAG, "Arborescence n'existe pas");
			// The download's onPostExecute loads the tree, so XMLDOC stays unset until it
			// finishes.
			UpdateXMLArborescence();
		}

		// Listeners are attached before any download ends; they read XMLDOC when tapped, not now.
		addListenerOnButton();

	}

	/**
	 * Throws IOException when the cached file is missing; callers turn that into a toast.
	 */
	private void LoadXMLArborescence() throws IOException {
		XMLDOC = ((Globals) getApplication()).getStringFile("arborescence.xml");

	}

	private void UpdateXMLArborescence() {
		Log.v(TAG, "Lancement mise a jour arborescence");

		// execute this when the downloader must be fired
		DownloadFileAsync download = new DownloadFileAsync();
		// Each AsyncTask instance can run only once, so every update makes a new one; execute must
		// be called from the UI thread.
		download.execute(URLXML);
	}

	// Load Imagebutton Listener
	public void addListenerOnButton() {
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
		imageButton4 = (ImageButton) findViewById(R.id.imageButton4);
		imageButton5 = (ImageButton) findViewById(R.id.imageButton5);
		imageButton6 = (ImageButton) findViewById(R.id.imageButton6);

		View.OnClickListener myListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Krea3MobileActivity.this,
						listViewActivity.class);
				// imageButton1, or any view not matched below, opens with "agenda-1".
				String xpathquery = "agenda-1";

				if (v == imageButton2)
					xpathquery = "hebergement-1";
				if (v == imageButton3)
					xpathquery = "restaurants-5";
				if (v == imageButton4)
					xpathquery = "page-41";
				if (v == imageButton5)
					xpathquery = "page-27";
				if (v == imageButton6)
					xpathquery = "rando-1";

				intent.putExtra("xpathquery", xpathquery);
				intent.putExtra("xmldoc", XMLDOC);

				startActivityForResult(intent, 1);

			}
		};
		imageButton1.setOnClickListener(myListener);
		imageButton2.setOnClickListener(myListener);
		imageButton3.setOnClickListener(myListener);
		imageButton4.setOnClickListener(myListener);
		imageButton5.setOnClickListener(myListener);
		imageButton6.setOnClickListener(myListener);
	}

	// ***********************************************************************************
	// ************************* After Activity launch
	// *********************************************
	// ***********************************************************************************

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity.showDialog calls this only the first time an id is shown and reuses the dialog
		// afterwards, so mProgressDialog is built once per activity and later showDialog calls
		// reshow the same one.
		Dialog dialog;
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Télécharge les dernieres infos...");
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		default:
			// Any other id closes the progress dialog; only DIALOG_DOWNLOAD_PROGRESS is shown by
			// this class.
			mProgressDialog.dismiss();
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onAttachedToWindow() {
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			Log.i("Krea3MobileActivity", "Power Button Pressed");
		}
		return super.onKeyDown(keyCode, event);
	}

	// METHODE pour le menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Clearing deletes the cache directory itself, and doInBackground recreates it with mkdirs
		// before writing the new tree. The showDialog here and the one in onPreExecute show the
		// same dialog.
		case R.id.icon:
			// Clear the cache and download the arborescence again
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
			((Globals) getApplication()).clearCacheDir(new File(
					((Globals) getApplication()).getAppCacheDir()));

			UpdateXMLArborescence();
			break;
		case R.id.icontext:
			Intent myIntent = new Intent(this, creditsActivity.class);
			this.startActivity(myIntent);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
    public void onPause() {
		// The dialog is kept across a pause while a download reports progress between 1 and 99. If
		// the server gives no length, progressStatus stays at 1 and the dialog is not dismissed
		// here.
		if (mProgressDialog != null){
		if( mProgressDialog.isShowing() &&
		   (progressStatus==100 || progressStatus==0)){
			mProgressDialog.dismiss();
		}
		}
        
        super.onPause();
    }
	
	
	
    
    
    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
	class DownloadFileAsync extends AsyncTask<String, String, String> {
    
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // showDialog must run before setProgress, because on first use it is what creates
        // mProgressDialog.
        showDialog(DIALOG_DOWNLOAD_PROGRESS);
        mProgressDialog.setProgress(0);
        progressStatus=1;
    }
    
    @Override
    protected String doInBackground(String... aurl) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try{
            Log.d("ANDRO_ASYNC","URL: " + aurl[0]);
            URL url = new URL(aurl[0]);
            URLConnection conexion = url.openConnection();
            conexion.connect();
 
            // getContentLength returns -1 when the server sends no length: no progress is shown then.
            int lenghtOfFile = conexion.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
 
            // openStream opens a second connection; the first one is used only to read the length.
            input = new BufferedInputStream(url.openStream());
            File dir = new File(((Globals) getApplication()).getAppCacheDir());
            boolean exist = dir.exists();
            if(!exist){
            	dir.mkdirs();
            }
            // The tree is written beside the cached copy, which it replaces only once complete.
            File part = new File(dir, "arborescence.xml.part");
            output = new FileOutputStream(part);
            
            byte data[] = new byte[1024];
            long total = 0;
 
            while ((count = input.read(data)) != -1) {
            	Log.v("ANDRO_ASYNC", "Total: " + total);
                total += count;
                // publishing the progress....
                if (lenghtOfFile > 0) {
                    // Example: 50000 of 200000 bytes gives (50000*100)/200000 = 25; the long total
                    // keeps the product from overflowing an int on large files.
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                }
                output.write(data, 0, count);
            }
            Log.d("ANDRO_ASYNC", "FIN: " + total);
            output.flush();
            output.close();
            // Reached only after the whole body is written, so a cut download leaves the previous
            // arborescence.xml in place.
            part.renameTo(new File(dir, "arborescence.xml"));
        } catch (Exception e) {
            // The cached copy stays as it was; onPostExecute tells the user and reloads it.
            return e.toString();
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
            }
        }
        // onPostExecute takes null as success; any exception returns its text instead.
        return null;
 
    }
    protected void onProgressUpdate(String... progress) {
        Log.d("ANDRO_ASYNC",progress[0]);
        // Runs on the UI thread; the value parsed is the percentage string published in
        // doInBackground.
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        progressStatus=Integer.parseInt(progress[0]);
    }
 
    
    
    @Override
    protected void onPostExecute(String error) {
    	Log.d("ANDRO_ASYNC", "Kill Dialog");
    	Log.v(TAG,"Update XMLDOC");
    	if (error != null) {
    		Log.e(TAG, error);
    		Toast.makeText(Krea3MobileActivity.this, "Téléchargement impossible, vérifiez votre connexion",
    				Toast.LENGTH_LONG).show();
    	}
    	//Check Memory usage and clear
        try {
			// The tree is reloaded even after a failure, so the previous cached copy is used; with
			// no copy at all this throws and the toast below appears.
			LoadXMLArborescence();
			// getAppCacheDir ran during the download and set the storageType that toClean needs.
			// Cleaning then runs on the UI thread under the small progress dialog.
			if(((Globals) getApplication()).toClean()){
				ProgressDialog dial = showMyDialog();
	            ((Globals) getApplication()).autoClean();
				dial.dismiss();
			}
		} catch (Exception e) {
			Toast.makeText(Krea3MobileActivity.this, "Données indisponibles", Toast.LENGTH_LONG).show();
		}
        // Closes the download dialog on every path, after loading and cleaning have finished.
        dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
    }
 }
}
