/*
 * Downloads one image, whose URL is held in an ImageView's tag, into the app cache directory and
 * shows it in that view. The constructor rewrites the tag with the URL's last segment
 * percent-encoded. doInBackground reads that tag, reuses the cached file "<sanitized url>.jpg" or
 * fills it, and returns its path or null. onPostExecute decodes the file, scaled toward width and
 * height and optionally turned to landscape, shows it only if the tag still matches, and then
 * hides the spinner. The public running flag, cleared by onCancelled or by the owner, stops the
 * copy between 1 KB chunks.
 */
package com.dradeto.android.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class used to download images
 *
 */
public class DownloadImagesTask extends AsyncTask<ImageView, Void, String> {
	
	private static final String TAG = "DownloadImage";
	private ImageView imageView = null;
	private ProgressBar spinner = null;
	private View toAdd = null;
	/**
	 * Read by the copy loop on the worker thread; clearing it makes doInBackground delete the
	 * partial file and return null.
	 */
	public boolean running = true;
	private int width;
	private int height;
	private boolean rotate;
	public ImageView iv;
	public Activity activity;
	
	public static String unusable = "*+~|<> !?./:";
	private String path;
	
	public DownloadImagesTask(Activity act, ImageView imv, int widthT, int heightT, boolean rot) {
		Log.v(TAG, "START "+imv.getTag().toString());
		this.imageView = imv;
		this.width = widthT;
		this.height = heightT;
		this.rotate = rot;
		this.activity = act;
		String url=imv.getTag().toString();
		int pos = url.lastIndexOf("/");
		
		String s = url.substring(pos+1);
		// Spaces become %20 and escapes already in the name stay as they are.
		String newS = Uri.encode(s, "%");
	 
		this.path=url.substring(0,pos+1)+newS;
		// The tag now holds the encoded URL, which doInBackground downloads and onPostExecute
		// compares against the view's current tag.
		this.imageView.setTag(this.path);
	}
	
	/**
	 * A task runs only once: this gives a new one for the same view, so that a download cancelled
	 * in onPause can start again in onResume.
	 */
	public DownloadImagesTask again() {
		DownloadImagesTask task = new DownloadImagesTask(activity, imageView, width, height, rotate);
		task.spinner = spinner;
		task.toAdd = toAdd;
		task.iv = iv;
		return task;
	}

	public void setToAdd(View v) {
		this.toAdd = v;
	}
	
	public void setToDelete(ProgressBar v) {
		this.spinner = v;
	}

	@Override
	protected void onCancelled() {
		this.running = false;
		Log.v("DL IMAGE", "CANCELLED");
	}

	@Override
	protected String doInBackground(ImageView... imageViews) {
		File file;
		Log.v(TAG, "DoInBackGround");
		// An empty argument array throws here, and the task returns null without downloading.
		try {
			imageView = imageViews[0];
		} catch (Exception e) {
			for (int i=0;i<imageViews.length;i++) {
				Log.v(TAG, "PARSE ERROR"+i);
			}
			Log.v(TAG, "PARSE ERROR"+imageViews.length);
			Log.v(TAG, "PARSE ERROR"+this.path);
			return null;
		}
		Log.v(TAG, "AVANT DOWNLOAD");
		String aurl = (String)this.imageView.getTag();
		String path;
		
		try {
			URL url = new URL(aurl);
			
			String filename = ((Globals)activity.getApplication()).sanitizeUrl(aurl);
			
			file = new File(((Globals)activity.getApplication()).getAppCacheDir()+"/"+filename+".jpg");
			
			// A file of 0 or 1 byte is taken as not cached and is downloaded again.
			if (!file.exists() || file.length()<2) {
				Log.v("DL IMAGE", "Open Connection");
				URLConnection conexion = url.openConnection();
				Log.v("DL IMAGE", "Connect");
				conexion.connect();
				Log.v("DL IMAGE", "Read");
				InputStream input = new BufferedInputStream(url.openStream());
				Log.v("DL IMAGE", "Buffer opened");
				OutputStream output = null;
				boolean copied = false;
				try {
					output = new FileOutputStream(file);
					byte data[] = new byte[1024];

			        int count;
			        // The flag is checked before and after each write, so cancelling stops within
			        // one 1 KB chunk. A loop that ends early still marks the copy as done, and the
			        // check below then deletes the file.
			        while ((count = input.read(data)) != -1 && this.running) {
			        	output.write(data, 0, count);
			        	Log.v("DL IMAGE", "Read data " + this.running);
			        	if (!this.running) {
			        		break;
			        	}
			        }

			        output.flush();
			        copied = true;
				} finally {
					if (output != null) {
						output.close();
					}
					input.close();
					// A copy cut short by an error is not kept, or later runs would take it as cached.
					if (!copied) {
						file.delete();
					}
				}
			}
	        path = ((Globals)activity.getApplication()).getAppCacheDir()+"/"+filename+".jpg";
	        File f = new File(path);
	        // Only a non-empty file from a run that was not cancelled is returned. Any exception
	        // above, including a malformed URL, also yields null.
	        if (!running || f.length()<=0) {
	        	f.delete();
	        	path=null;
	        } else {
	        	 ((Globals)activity.getApplication()).autoClean();
	        }
	       
		}
		catch (Exception e) {
			path= null;
		}
				
		return path;
	}

	protected void onPostExecute(String result) {
		Log.v(TAG, "POST EXECUTE "+this.path);
		if (result!=null) {
			// The view may have been given another URL since the task started, so the image is set
			// only when the tag still equals this task's encoded URL.
			if (this.imageView.getTag().toString().equals(path) && result!=null) {
				this.imageView.setImageBitmap(decodeSampledBitmapFromFile(result, this.width, this.height));
			}
			if (spinner!=null) {
				spinner.setVisibility(View.GONE);
				Log.v(TAG, "Supprime le spinner");
			}
			// toAdd must be a ViewPager; the image view goes in at index 0.
			if (toAdd!=null) {
				((ViewPager) toAdd).addView(imageView, 0);
			}
		}
		
	}
	public int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // For example, an 800x600 image with a 400x200 request: 600>200 and width>height, so
	    // round(600/200)=3 and the decode keeps every third pixel. An image within both limits
	    // keeps 1.
	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = Math.round((float)height / reqHeight);
	        } else {
	            inSampleSize = Math.round((float)width / reqWidth);
	        }
	    }
	    return inSampleSize;
	}
	public Bitmap decodeSampledBitmapFromFile(String path,
	        int reqWidth, int reqHeight) {
		Log.v(TAG, "Bitmap Decode");
		Bitmap bm;
		// A task made with width 0 decodes the full image and never rotates.
		if (this.width==0) {
			bm = BitmapFactory.decodeFile(path);
		} else {

		   // First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(path, options);
		
		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    bm = BitmapFactory.decodeFile(path, options);
		    
		    Matrix matrix = new Matrix();
		    final int height = options.outHeight;
		    // After the sampled decode these hold the decoded size. So a 600x800 portrait file
		    // with rotate set is turned -90 degrees into a landscape bitmap, and the unrotated
		    // bitmap is recycled.
		    final int width = options.outWidth;
		    
		    if (this.rotate && width<height) {
		    	matrix.postRotate(-90);
				Bitmap bmr = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				bm.recycle();
				bm = bmr;
		    }
		}
	    return bm;
	}
}
