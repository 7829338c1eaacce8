/*
 * Shows one page of a guide. It reads the page id from the launching intent and finds the
 * neighbouring pages in the application-wide list, which wire the previous/next buttons and the
 * swipes. LoadJsonTask then downloads the page's JSON and, in onPostExecute, fills in the title,
 * the HTML content, the first image, the contact buttons and the map button. Links found in the
 * content fill three contact lists; a button opens its single target directly, or opens a context
 * menu whose chosen entry ExternalEvent turns into an intent. The image task sits in a shared
 * field so that onPause and onResume can cancel and restart it, and a call listener relaunches
 * this page once a phone call ends.
 */
package com.dradeto.android.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dradeto.android.mobile.GestureFilter.SimpleGestureListener;
import com.dradeto.android.mobile.HTMLLinkExtractor.HtmlLink;

public class PageActivity extends Activity implements OnClickListener, SimpleGestureListener  {
	protected ImageButton btnPhone;
	protected ImageButton btnEmail;
	protected ImageButton btnWebsites;
	public static String appName="Guide Touristique Exemple";
	/**
	 * Ids of the neighbouring pages, worked out in onCreate; an empty string means there is no
	 * other page to go to.
	 */
	private String Next="";
	private String Prec="";
	protected  DownloadImagesTask task;
	protected String idPage;
	protected String title;
	protected String lat;
	protected String lon;
	protected Activity activity;
	/**
	 * Filled from the links in the page content in onPostExecute, then read by setContact and
	 * onCreateContextMenu.
	 */
	private ArrayList<String> phoneNumbers=new ArrayList<String>();
	private ArrayList<String> emails=new ArrayList<String>();
	private ArrayList<String> websites=new ArrayList<String>();
	private TelephonyManager telephonyManager;
	private PhoneCallListener phoneListener;
	private GestureFilter detector;
	private LoadJsonTask loadJson;
	private static final String TAG = "PageActivity";

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector = new GestureFilter(this,this);
        activity=this;
        Intent thisIntent=getIntent();
        
        String id=thisIntent.getExtras().getString("ID");
        idPage=id;
        Log.v(TAG, "Intent onCreate"+id);
    
        // The listener keeps the page id and the launch intent so that it can reopen this same
        // page after a call.
        phoneListener = new PhoneCallListener(idPage,getIntent());
        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        
        /* Initialize Next and Prec button*/
    	List<HashMap<String,String>> liste=((Globals) this.getApplication()).getGlobalList();
    	String First="";
    	String Last="";
    	boolean found=false;
    	// Only entries without a "HaveChild" key count as pages. Prec ends up as the last page
    	// before the current id, Next as the first page after it, and First/Last as the first and
    	// last pages other than the current one. Example with pages A,B,C and current A: Next=B,
    	// Prec stays empty, Last=C.
    	for(int j=0; j<liste.size();j++){
			HashMap<String, String> table=liste.get(j);
			String idfound= table.get("ID");
			String haveChild=table.get("HaveChild");
			if(haveChild==null){
				Log.v(TAG, "PARCOURS "+idfound+" sans enfant");				
				if(idfound.equals(id)){
					found=true;
				}else{
					if(First.equals("")){
						First=new String(idfound);
					}
					if(found==false){
						Prec=new String(idfound);
					}
					if(found==true&&Next.equals("")){
						Next=new String(idfound);
					}
					Last=new String(idfound);
				}	
			}		
    	}
    	// Wrap around at the ends of the list, so in the A,B,C example Prec becomes C. If the
    	// current id is not in the list at all, Next falls back to First.
    	if(Next.equals("")){
    		Next=First;
    	}
    	if(Prec.equals("")){
    		Prec=Last;
    	}
        
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.page);
      LoadJsonTask task= new LoadJsonTask();
      loadJson=task;
      task.idPage=idPage;
      Log.v(TAG,"JSON FILE"+((Globals) this.getApplication()).getWebsite()+((Globals) this.getApplication()).getJsonDir()+idPage+".json");
      // The page JSON URL is the website, then the JSON directory, then the page id plus ".json".
      task.execute(((Globals) this.getApplication()).getWebsite()+((Globals) this.getApplication()).getJsonDir()+idPage+".json");
      
     
      // Both are empty only when no page other than the current one exists. If one is set, the
      // other is set too, because the wrap-around fills it.
      if(Next.equals("")&&Prec.equals("")){

      	ImageButton precButton=(ImageButton)findViewById(R.id.imageButton3);
      	ImageButton nextButton=(ImageButton)findViewById(R.id.imageButton4);
      	precButton.setVisibility(View.GONE);
      	nextButton.setVisibility(View.GONE);
      	
      }
      Log.v(TAG,"Next"+Next);
      Log.v(TAG,"Prec"+Prec);
      ImageButton nextButton=(ImageButton)findViewById(R.id.imageButton4);
      nextButton.setTag(Next);
      OnClickListener nextListener = new OnClickListener() {
    	  public void onClick(View v){
    		  // The launch intent is reused with its ID replaced, and the activity is restarted
    		  // with CLEAR_TOP. The call listener is switched off first so that this instance
    		  // stops reacting to calls.
    		  if(v.getTag()!=null&&!v.getTag().equals(idPage)){
    			  telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    			  thisIntent.putExtra("ID", (String)v.getTag());
    			  thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			  thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			  startActivityForResult(getIntent(), 2);
    			  overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    		  }
    		  
    	  }
       };
       nextButton.setOnClickListener(nextListener);
       
       ImageButton precButton=(ImageButton)findViewById(R.id.imageButton3);
       precButton.setTag(Prec);
       OnClickListener precListener = new OnClickListener() {
     	  public void onClick(View v){
     		 if(v.getTag()!=null&&!v.getTag().equals(idPage)){
     			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
     			  thisIntent.putExtra("ID", (String)v.getTag());
     			  thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     			  thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     			  startActivityForResult(getIntent(), 2);
     			  overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
     		  }
     	  }
        };
        precButton.setOnClickListener(precListener);
     	// Return simply closes this page.
     	ImageButton returnButton=(ImageButton)findViewById(R.id.imageButton2);
      	OnClickListener returnListener= new OnClickListener() {
    	  public void onClick(View v){
    		  finish();
    	  }
      };
      
   		returnButton.setOnClickListener(returnListener);
   		
   		
   		ImageButton imageButton1  = (ImageButton)findViewById(R.id.imageButton1);
     	OnClickListener homeListener= new OnClickListener() {
   	  public void onClick(View v){
   		  // Home starts the main activity with firstScreen set to "1".
   		  Intent intent= new Intent(PageActivity.this,Krea3MobileActivity.class);
   		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   		  intent.putExtra("firstScreen", "1");
   		  startActivity(intent);
   	  }
     };
  		imageButton1.setOnClickListener(homeListener);
        Log.v(TAG,"Fin on Create "+idPage);
        
		
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // A download still running leaves neither its dialog nor its result to a screen that is gone.
        loadJson.cancel(false);
        if(loadJson.dialog!=null){
        	loadJson.dialog.dismiss();
        }
        // Starting from the page root, drawable callbacks are detached and view groups are
        // emptied.
        unbindDrawables(findViewById(R.id.Page1));
        System.gc();
        Log.v(TAG,"DESTROY PAGE "+idPage);
       
    }

    /**
     * Recursive and depth-first: each child is processed before its parent group has its views
     * removed, and every background has its callback cleared.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view. getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for ( int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }
    }    
   
      @Override
      public boolean dispatchTouchEvent(MotionEvent me){
          // Call onTouchEvent of GestureFilter class
       this.detector.onTouchEvent(me);
          // The detector only watches the events; normal touch handling still runs and decides the
          // return value.
          return super.dispatchTouchEvent(me);
      }
      
      @Override
      public void onSwipe(int direction) {
      
    	  Intent thisIntent=getIntent();
    	  // Direction 3 moves to Next with the same slide as the next button, and direction 4
    	  // moves to Prec. The check skips the single-page case, where both are empty.
    	  switch (direction) {
          case 3 : 
                  if(!Next.equals("")&&!Prec.equals("")){
                	  telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                	  thisIntent.putExtra("ID",Next);
        			  thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			  thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			  startActivityForResult(getIntent(), 2);
        			  overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
              	  }
                  break ;
          case 4 : 
        	  if(!Next.equals("")&&!Prec.equals("")){
        		  telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
              	  thisIntent.putExtra("ID",Prec);
        		  thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		  thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		  startActivityForResult(getIntent(), 2);
        		  overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                     
              }
        	  break ;
          }
       }
      
      @Override
      public void onDoubleTap() {
      }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
       super.onCreateContextMenu(menu, v, menuInfo);
      
       // Only the three contact buttons are registered for a context menu (in setContact), so one
       // of these branches sets toShow.
       Object[] toShow=null;
       int type=0;
       if (v == this.btnPhone) {
         menu.setHeaderTitle("Appeler...");
         type=1;
         toShow=phoneNumbers.toArray();
       }
       if (v == this.btnEmail) {
           menu.setHeaderTitle("Envoyer un email...");
           type=2;
           toShow=emails.toArray();
       }
       if (v == this.btnWebsites) {
           menu.setHeaderTitle("Visiter le site internet...");
           type=3;
           toShow=websites.toArray();
       }
       int size=toShow.length;
       for(int i=0;i<size;i++){
    	   // Each entry's item id is the contact type (1 call, 2 email, 3 website), which is how
    	   // onContextItemSelected chooses the action.
    	   menu.add(0, type, 0, (String) toShow[i]);
       }
      
      
       // The "Fermer" entry has id 0, which onContextItemSelected ignores, so it only closes the
       // menu.
       menu.add(0, 0, 0, "Fermer");
    }
    
    /**
     * Builds the intent for a contact type. Type 1 is a call to a tel: URI, type 2 is a chooser
     * for sending an email with a preset subject, and type 3 views a URL. Any other type returns
     * an empty Intent.
     */
    public static Intent ExternalEvent(int type, String toDo){

    	Intent intent= new Intent();
    	if(type==1){
			intent = new Intent(Intent.ACTION_CALL);
		    intent.setData(Uri.parse("tel:"+toDo));
    	}
    	if(type==2){
    		 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
             String[] to={toDo,""};
             emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
             emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact depuis l'application "+appName);
             emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(""));
             emailIntent.setType("text/html");
             intent = Intent.createChooser(emailIntent, "Envoyer un email avec:");
    	}
    	if(type==3){
        	String url=toDo;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        }

		return intent;
    }
    
    @Override
  	public void onClick(View v) {
  		// Any view that uses the activity as its click listener opens its registered context menu.
  		this.openContextMenu(v);
  	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the contact type, and the title carries the number, address or URL.
    	int type=item.getItemId();
    	if(type!=0){
    		Intent i=ExternalEvent(type,(String) item.getTitle());
    		startActivity(i);
    	}    	
    	return true;
    }
    
   /**
    * Loads the page data off the UI thread, then fills the views. It also serves as the click
    * listener for the image, map and contact buttons it sets up.
    */
   private class LoadJsonTask extends AsyncTask<String,Void,String> implements View.OnClickListener{	   
   ProgressDialog dialog;
	JSONObject jsonObject;
	boolean inCache;
	String idPage;
		@Override
        protected void onPreExecute() {
			Log.v(TAG,"PreExecute JSON");
			// The cache check uses the page id plus ".xml". The same flag decides whether a
			// progress dialog is shown, is passed to the loader, and decides whether the dialog is
			// dismissed at the end.
			inCache=((Globals) getApplication()).isInCache(idPage+".xml", "file");
			if(inCache==false){
				dialog = ProgressDialog.show(PageActivity.this, "Telechargement...", "Patientez quelques instants");	
			}
			
        }

		@Override
	      protected String doInBackground(String... url) {

		    // The page data travels back in the jsonObject field rather than in the returned
		    // string.
		    jsonObject=((Globals) getApplication()).doBackgroundFiche(idPage, url[0],inCache);
		            
	       return "test";
	      }


		private void setTitle(String text){
			TextView t= (TextView)findViewById(R.id.textView1);
    		t.setText(text);
    		title=text;
    		// Titles longer than 25 characters are drawn at size 12.
    		if(title.length()>25){
    			t.setTextSize(12);
    		}
		}
		
		private void setContent(String text){
			WebView webview=(WebView)findViewById(R.id.webView1);
    		webview.getSettings().setJavaScriptEnabled(true);
    		// The content is wrapped in a page that loads styles.css and script.js. Both resolve
    		// against the app's asset folder through the base URL given to loadDataWithBaseURL.
    		String summary="<html><head><link href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\"/></head><body>"+text+
    		"<script type=\"text/javascript\" src=\"script.js\"></script></body></html>";
    		webview.loadDataWithBaseURL("file:///android_asset/", summary, "text/html", "utf-8", null);
		}
		
		private void setImage(String imagesrc,int imagenb){
			RelativeLayout rl=(RelativeLayout)findViewById(R.id.relativeLayout1);
    		rl.setVisibility(View.VISIBLE);        			
            ImageButton PhotoView=(ImageButton)findViewById(R.id.imageButton8);
            PhotoView.setTag(imagesrc);
            //Chargement asynchrone de l'image
            task= new DownloadImagesTask(activity,PhotoView,0,0,false);
            task.setToDelete((ProgressBar)findViewById(R.id.progressBar1));
            task.iv=PhotoView;
            task.execute(PhotoView);
            
            TextView t2= (TextView)findViewById(R.id.textView2);
            // The counter always starts at the first image, for example "1/4" for four images.
            t2.setText("1/"+imagenb);
            ImageButton imageClick=(ImageButton)findViewById(R.id.imageButton9);
    		ImageButton imageClick2=(ImageButton)findViewById(R.id.imageButton8);
    		imageClick.setOnClickListener(this);
    		imageClick2.setOnClickListener(this);
		}
		
		private void setContact(ImageButton btn, final ArrayList<String> list, final int type){
			// No entries hides the button, one entry acts on it directly, and more entries go
			// through a context menu opened by this task's onClick.
			if(list.size()==0){
				btn.setVisibility(View.GONE);
			}else if(list.size()==1){
    			OnClickListener contactListener = new OnClickListener() {
      		  public void onClick(View v){
      			Intent i=ExternalEvent(type,list.get(0));
      			startActivity(i);
      		  }
      		};
      		btn.setOnClickListener(contactListener);
    		}else{
    			Log.v(TAG,"Launch Context Menu for "+btn.toString());
    			btn.setOnClickListener(this);
    			registerForContextMenu(btn);
    		}
		}
		
		private void setCarto(String coordlat, String coordlon){
			// Saved so that the map button can pass them, with the title, to the map screen.
			lat=coordlat;
			lon=coordlon;
			ImageButton cartoButton=(ImageButton)findViewById(R.id.imageButton10);
    		cartoButton.setVisibility(View.VISIBLE);
    		cartoButton.setOnClickListener(this);
		}
		
		
		@Override
        protected void onPostExecute(String result) {
			try {
				// A missing "content" object or field ends in the catch, which shows a toast.
				// Views already filled before the failure stay as they are.
				JSONObject data = jsonObject.getJSONObject("content");
				if(jsonObject.has("images")){
	    			JSONArray images= jsonObject.getJSONArray("images");
	    			String imagesrc=images.getJSONObject(0).getString("src");
	    			int imagenb=(images.length());
	    			setImage(imagesrc,imagenb);		    			
	    		}
	    		setTitle(data.getString("title"));
	    		setContent(data.getString("content"));		 	
	    		//Extraction des tel/mel/site internet
	    		HTMLLinkExtractor linkExtractor= new HTMLLinkExtractor();
	    		Vector<HtmlLink> links=linkExtractor.grabHTMLLinks(data.getString("content"));
	    		for(int i=0;i<links.size();i++){
	    			HtmlLink link=links.get(i);
	    			// The link text is read as having one delimiter character at each end.
	    			// Characters 1 to 4 pick the kind; for "\"tel:123\"" the subset is "tel:" and
	    			// substring(5, length-1) gives "123". For mailto links, index 8 skips the
	    			// delimiter plus "mailto:". Anything else becomes a website with its first and
	    			// last characters dropped.
	    			String subset=link.link.substring(1, Math.min(5, link.link.length()));
	    			Log.v(TAG,"LINK"+subset);
	    			if(subset.equals("tel:")){
	    				phoneNumbers.add(link.link.substring(5,link.link.length()-1));
	    			}else if(subset.equals("mail")){
	    				emails.add(link.link.substring(8,link.link.length()-1));
	    			}else{
	    				websites.add(link.link.substring(1,link.link.length()-1));
	    			}
	    		}
	    		//Set buttons    		 
		 		btnPhone= (ImageButton)findViewById(R.id.imageButton5);
		 		btnEmail= (ImageButton)findViewById(R.id.imageButton6);
		 		btnWebsites= (ImageButton)findViewById(R.id.imageButton7);
		 		setContact(btnPhone,phoneNumbers,1);
		 		setContact(btnEmail,emails,2);
		 		setContact(btnWebsites,websites,3);
	         
				// Coordinates are optional; the map button appears only when they are present.
				if(jsonObject.has("coords")){
	    			JSONObject coords= jsonObject.getJSONObject("coords");
	    			setCarto(coords.getString("lat"), coords.getString("lon"));
	    		}
		     } catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(PageActivity.this, "Données indisponibles", Toast.LENGTH_LONG).show();
			 }
			// Dismissed only when onPreExecute created the dialog, meaning the page was not
			// cached.
			if(inCache==false){
		 		dialog.dismiss();
		 	}			
        }

		@Override
		public void onClick(View v) {
			Intent intent;
			// The image and thumbnail buttons open the gallery for this page. The map button opens
			// the map with the coordinates and title. The contact buttons open their context
			// menus.
			switch (v.getId()){
			case R.id.imageButton9:
			case R.id.imageButton8:
				//Open Gallery
				Log.v(TAG,"Launch Gallery");
    			intent= new Intent(PageActivity.this, GalleryActivity.class);
    			intent.putExtra("idPage", idPage);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivityForResult(intent, 1);
    			break;
			case R.id.imageButton10:
				// Open Cartographie
				intent= new Intent(PageActivity.this, cartoActivity.class);
    			intent.putExtra("lat", lat);
    			intent.putExtra("lon", lon);
    			intent.putExtra("title", title);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivityForResult(intent, 1);
    			break;
			case R.id.imageButton5:
				openContextMenu(v);
				break;
			case R.id.imageButton6:
				openContextMenu(v);
				break;
			case R.id.imageButton7:
				openContextMenu(v);
				break;
			}
		} 	   
    }
   
   @Override
	public void onResume() {
		super.onResume();
		if(task!=null){
			// A download that onPause cancelled starts again in a new task.
			if(task.isCancelled()){
				task=task.again();
				task.execute(task.iv);
			}else if(task.getStatus()!= AsyncTask.Status.FINISHED && task.getStatus()!=AsyncTask.Status.RUNNING){
				if(task.iv!=null){
					task.execute(task.iv);
				}
			
			}
		}		
				
	}
   
   
   @Override
   public void onPause() {
   	super.onPause();
   	if(task!=null){
   		// An unfinished image download is cancelled, and onResume later replaces it through
   		// again().
   		if (task.getStatus() != AsyncTask.Status.FINISHED) {
   			task.cancel(true);   		
      	}
   		task.running=false;
   	}
}
   
   /**
    * Waits for a phone call to end, then reopens the page it was created for.
    */
   private class PhoneCallListener extends PhoneStateListener {
	   private boolean isPhoneCalling = false;
	   String LOG_TAG = "LOGGING 123";
	   private String pageId;
	   private Intent thisIntent;

	   PhoneCallListener(String id,Intent intent){
		   Log.v(LOG_TAG,"Initialise Phone Caller pour fiche "+id);
		   pageId=id;
		   thisIntent=intent;
	   }
	   public void onCallStateChanged(int state, String incomingNumber) {

	      if (TelephonyManager.CALL_STATE_RINGING == state) {
	         // phone ringing
	         Log.v(LOG_TAG, "RINGING, number: " + incomingNumber);
	      }

	      if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
	         // active
	         Log.v(LOG_TAG, "OFFHOOK");

	         // Set only when a call becomes active, so that the IDLE state reported when listening
	         // starts does not trigger a relaunch.
	         isPhoneCalling = true;
	      }

	      if (TelephonyManager.CALL_STATE_IDLE == state) {
	         // run when class initial and phone call ended, 
	         // need detect flag from CALL_STATE_OFFHOOK
	         Log.v(LOG_TAG, "IDLE");

	         if (isPhoneCalling) {

	            Log.v(LOG_TAG,"reload app"+pageId);
	            // The stored launch intent is resent with the original page id, using CLEAR_TOP
	            // and NEW_TASK, so that the page is shown again after the call.
	            thisIntent.putExtra("ID",pageId);
  			 	thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			 	thisIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      			thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             startActivity(thisIntent);

	            // restart app

	            isPhoneCalling = false;
	         }

	      }
	   }
	}
    
}
