/*
 * Shows a page's images in a swipeable pager with left and right arrows. onCreate starts
 * LoadJsonTask on the page's JSON URL. When that task ends, it collects each "src" from the
 * "images" array into urls and installs ViewPagerAdapter, the arrows and MyPageChangeListener.
 * Each page the adapter builds starts its own DownloadImagesTask, recorded in lauchedTasks;
 * onPause cancels those tasks and onResume runs them again, replacing the cancelled ones. prec and
 * next, updated on each page change, are the pages the arrow buttons jump to.
 */
package com.dradeto.android.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Gallery activity for displaying greater images
 */
public class GalleryActivity extends Activity {
	protected Activity activity;
	protected ViewPager pager;
	private static final String TAG = "GalleryActivity";
	/**
	 * Filled once by LoadJsonTask; the adapter's count and each page's image URL are read from
	 * here by position.
	 */
	protected ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Only grows: instantiateItem appends a task for every page it builds, and destroyItem leaves
	 * that task in place, so a page built twice has two entries.
	 */
	protected List<DownloadImagesTask> lauchedTasks;
	
	/**
	 * These start at the values for page 0, so the right arrow works before any page change.
	 */
	protected int next = 1;
	protected int prec = 0;
	private LoadJsonTask loadJson;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gallery);
               
        this.lauchedTasks = new LinkedList<DownloadImagesTask>();
        ProgressBar pb = (ProgressBar)this.findViewById(R.id.loading);
		
		pb.setVisibility(View.GONE); 
        this.activity=this;
        
        Intent thisIntent = getIntent();
		// The intent must carry an "idPage" extra, and that id names both the JSON file and the
		// cache entry.
		String idPage = thisIntent.getExtras().getString("idPage");
		
		LoadJsonTask task = new LoadJsonTask();
		loadJson = task;
		task.idPage = idPage;
		// The URL is the website, then the JSON directory, then idPage plus ".json", all taken
		// from the application object.
		task.execute(((Globals)getApplication()).getWebsite()+((Globals)getApplication()).getJsonDir()+idPage+".json");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        for (int i=0;i<this.lauchedTasks.size();i++) {	 
        	DownloadImagesTask task = this.lauchedTasks.get(i);
            // An AsyncTask can execute only once, so only tasks that have not yet started are run
            // here, and a download that onPause cancelled starts again in a new task.
            if (task!=null && task.isCancelled()) {
            	task = task.again();
            	this.lauchedTasks.set(i, task);
            	task.execute(task.iv);
            } else if (task!=null && task.getStatus()!=AsyncTask.Status.FINISHED && task.getStatus()!=AsyncTask.Status.RUNNING && task.iv!=null) {
            	task.execute(task.iv);
            } 
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        for (int i=0;i<this.lauchedTasks.size();i++) {
        	DownloadImagesTask task = this.lauchedTasks.get(i);
            
            // cancel(true) may interrupt the worker, and clearing running also stops the copy loop
            // at its next chunk; finished tasks only get the flag cleared.
            if (task.getStatus()!=AsyncTask.Status.FINISHED) {
            	task.cancel(true);
            }
            task.running=false;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A download still running leaves neither its dialog nor its result to a screen that is gone.
        loadJson.cancel(false);
        if (loadJson.dialog!=null) {
        	loadJson.dialog.dismiss();
        }
    }
    
    private class LoadJsonTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		JSONObject jsonObject;
		/**
		 * Decides both whether the progress dialog is shown and whether doBackgroundFiche reuses
		 * the cached copy; onPostExecute relies on it to dismiss only a dialog that exists.
		 */
		boolean inCache;
		String idPage;
		
		@Override
		protected void onPreExecute(){
			// The cache is checked under idPage plus ".xml" in "file", not under the JSON URL.
			this.inCache = ((Globals)getApplication()).isInCache(this.idPage+".xml", "file");
			if (!this.inCache) {
				dialog = ProgressDialog.show(GalleryActivity.this, "Telechargement...", "Patientez quelques instants");
			}		
		}

		@Override
		protected String doInBackground(String... url) {
			
			this.jsonObject = ((Globals)getApplication()).doBackgroundFiche(idPage, url[0], this.inCache);
			// The return value is not used; the parsed result travels in jsonObject.
			return "test";
		}

		protected void onPostExecute(String result){
			try {
				// If jsonObject is null or lacks the expected fields, the exception is printed and
				// the pager is not set up, but the dialog below is still dismissed.
				if (jsonObject.has("images")) {
					JSONArray images = jsonObject.getJSONArray("images");
					for (int i=0;i<images.length();i++) {
						String src = images.getJSONObject(i).getString("src");
						Log.v(TAG, "Ajoute "+src+" pour "+i);
						urls.add(src);
					} 
					Log.v(TAG, "Lance le viewPager");
					ViewPagerAdapter adapter = new ViewPagerAdapter(getBaseContext());
					pager = (ViewPager)findViewById(R.id.viewpager);
					pager.setAdapter(adapter);
					
					ImageButton FlecheLeft = (ImageButton)findViewById(R.id.GalleryLeft);
					ImageButton FlecheRight = (ImageButton)findViewById(R.id.GalleryRight);
					// The pager starts at page 0, so there is no left arrow; with one image there
					// is no right arrow either.
					FlecheLeft.setVisibility(View.GONE);
					if (urls.size()==1) {
						FlecheRight.setVisibility(View.GONE);
					}
					
					pager.setOnPageChangeListener(new MyPageChangeListener());
					
					View.OnClickListener GoLeft = new View.OnClickListener() {
					      public void onClick(View v) {
					    	  // prec and next are read at click time, so each click follows the
					    	  // latest page change.
					    	  pager.setCurrentItem(prec);
					      }
					    };
					FlecheLeft.setOnClickListener(GoLeft);
					
					
					View.OnClickListener GoRight = new View.OnClickListener() {
					      public void onClick(View v) {
					    	  pager.setCurrentItem(next);
					      }
					    };
					FlecheRight.setOnClickListener(GoRight);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!this.inCache)
				dialog.dismiss();
		}
		
    }
    
    private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        	
        	ImageButton FlecheLeft = (ImageButton)findViewById(R.id.GalleryLeft);
        	if (position==0) {
        		FlecheLeft.setVisibility(View.GONE);
        		Log.v(TAG, "Supprime fleche gauche de "+position);
        	} else {
        		FlecheLeft.setVisibility(View.VISIBLE);
        		Log.v(TAG, "Montre fleche gauche de "+position);
        	}
        	ImageButton FlecheRight = (ImageButton)findViewById(R.id.GalleryRight);
        	// For example, with 5 images, position 4 hides the right arrow and sets prec=3 and
        	// next=5; that next can't be clicked because its arrow is hidden.
        	if (position==urls.size()-1 || urls.size()==1) {
        		FlecheRight.setVisibility(View.GONE);
        		
        	} else {
        		FlecheRight.setVisibility(View.VISIBLE);
        	}
        	Log.v(TAG, "PAGE "+position);
        	prec =position-1;
        	next = position+1;
        	
        }

    }
    
    public class ViewPagerAdapter extends PagerAdapter {
   
       
		private final Context context;

        public ViewPagerAdapter(Context context) {
            this.context = context;
        }
       
        @Override
        public int getCount() {
           
        	return urls.size();
        }
       
        @Override
        public Object instantiateItem(View pager, int position){
        	// The page layout and its ImageView share this fill-parent size, while the spinner is
        	// centred in the page until the download task hides it.
        	RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.FILL_PARENT,
        			RelativeLayout.LayoutParams.FILL_PARENT
        	);     	
        	RelativeLayout rl = new RelativeLayout(context);
        	rl.setLayoutParams(para);
        	
        	ProgressBar spinner = new ProgressBar(context);
        	spinner.setVisibility(View.VISIBLE);
        	RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(
        			RelativeLayout.LayoutParams.WRAP_CONTENT,
        			RelativeLayout.LayoutParams.WRAP_CONTENT
        	);     	
        	rlParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        	rlParam.addRule(RelativeLayout.CENTER_VERTICAL);
        	spinner.setLayoutParams(rlParam);
        	rl.addView(spinner);
        	
        	ImageView v = new ImageView(context);
        	v.setLayoutParams(para);
        	rl.addView(v);
        	v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	Log.v(TAG, "Load Image "+urls.get(position)+ " POS:"+position);
        	v.setTag(urls.get(position));
        	// With a 400x200 target and rotate set, portrait images are turned to landscape and
        	// sampled against that size.
        	DownloadImagesTask task = new DownloadImagesTask(activity,v,400,200,true);
        	task.setToDelete(spinner);
        	task.iv=v;
        	// The task starts at once, so onResume runs it again only after onPause has cancelled
        	// it.
        	task.execute(v);
        	lauchedTasks.add(task);
        	
        	
        	Log.v(TAG, "Add Image View to Pager");
        	((ViewPager)pager).addView(rl, 0);
        	// The page layout itself is the key object, which isViewFromObject matches by equals.
        	return rl;
        	
        }
       
        @Override
        public void destroyItem(View pager, int position, Object view) {
        	((ViewPager)pager).removeView((View)view);
        }
       
        @Override
        public boolean isViewFromObject(View view, Object object){
           return view.equals(object);
        }

		@Override
		public void finishUpdate(View view) {
			
			
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
			
		}

		@Override
		public Parcelable saveState() {
			
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}

		@Override
		public void startUpdate(View view) {
			
			
		}
       
        
    }
}
