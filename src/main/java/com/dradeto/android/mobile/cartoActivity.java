/*
 * Shows one location on a Google map and offers ways to leave the screen. onCreate reads the
 * "lat", "lon" and "title" string extras and puts the title in the header. It then centers the map
 * on the point at zoom 15 and adds one marker through the inner overlay. Tapping the marker opens
 * a bubble view pinned to the map, and tapping anywhere else on the map removes it. The bubble and
 * the navigation button both launch a google.navigation intent for the same coordinates, while the
 * other two buttons finish the screen or jump to the home activity.
 */
package com.dradeto.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class cartoActivity extends MapActivity {
	protected GeoPoint geo;
	protected OverlayItem item;
	protected double lat;
	protected double lon;
	protected ViewGroup parentBubble;
	protected String title;
	protected View viewBubble;
	protected MapView map = null;

	@Override
	protected boolean isRouteDisplayed() {

		// MapActivity requires this answer; false reports that no route is drawn.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent thisIntent = getIntent(); 
		// Each extra must be present and parse as a double; a missing bundle or key, or text such
		// as "abc", throws here and onCreate stops.
		lat = Double.parseDouble(thisIntent.getExtras().getString("lat"));
		lon = Double.parseDouble(thisIntent.getExtras().getString("lon"));
		title = thisIntent.getExtras().getString("title");
		
		setContentView(R.layout.map);
		TextView t = (TextView)findViewById(R.id.textView1);
		t.setText(title);
		// Titles over 25 characters drop to size 12, so a 30-character title shrinks and a
		// 25-character one keeps the layout's size.
		int length = title.length();
		if(length > 25)
			t.setTextSize(12);
		
		map = (MapView)findViewById(R.id.mapview);
		map.setBuiltInZoomControls(true);

		MapController mapController = map.getController(); 
		List<Overlay> mapOverlays = map.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.marker);
		cartoItemizedOverlay itemizedoverlay = new cartoItemizedOverlay(drawable, this);
		GeoPoint point = getPoint(lat,lon);
		mapController.setZoom(15);
		mapController.animateTo(point); 
		// The bubble built in addBubble shows the activity's title, not this item's two strings.
		OverlayItem overlayitem = new OverlayItem(point, "Hola, Mundo!", "I'm in Mexico City!");
		
		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
		
	    ImageButton returnButton = (ImageButton) findViewById(R.id.imageButton10);
	    View.OnClickListener returnListener = new View.OnClickListener() {
	        public void onClick(View v) {
	
				finish();
	        }
	    };
	    returnButton.setOnClickListener(returnListener);
	    
	    ImageButton navButton = (ImageButton) findViewById(R.id.imageButton2);
	    View.OnClickListener navListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	Intent i = new Intent(android.content.Intent.ACTION_VIEW,
    	                Uri.parse("google.navigation:q="+lat+","+lon));
    	        startActivity(i);
	        }
	    };
	    
	    navButton.setOnClickListener(navListener);
	    ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
 	    View.OnClickListener homeListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	    		// The "firstScreen" extra is passed for the home activity to read, and the
	    		// new-task flag is set on the intent that is started.
	    		Intent intent = new Intent(cartoActivity.this, Krea3MobileActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("firstScreen","1");
				cartoActivity.this.startActivity(intent);
	        }
	    };
	    
	    imageButton1.setOnClickListener(homeListener);
	}
	
	/**
	 * Converts degrees to the integer microdegrees GeoPoint takes; the cast truncates toward zero,
	 * so 49.5 becomes 49500000 and -0.1234567 becomes -123456.
	 */
	private GeoPoint getPoint(double lat, double lon) {
		return(new GeoPoint((int)(lat*1000000.0), (int)(lon*1000000.0)));
	}
	
	
	/**
	 * Holds the markers in mOverlays and manages at most one bubble view, added as a child of the
	 * map.
	 */
	private class cartoItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		/**
		 * These bubble fields hide the activity's fields of the same names, so the bubble state
		 * read and written below belongs to this overlay.
		 */
		private View viewBubble;
		private GeoPoint geo;
		private OverlayItem item;
		private ViewGroup parentBubble;
		
		public cartoItemizedOverlay(Drawable defaultMarker, Context context) {
		  // boundCenterBottom puts the marker image's bottom center on the point, so the tip of
		  // the image marks the location.
		  super(boundCenterBottom(defaultMarker));
		  		
		}
		
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			 // Runs for every tap on the map before the superclass checks for a marker hit, so an
			 // open bubble closes first; a hit then reaches onTap(int), which opens a new one.
			 dimissbubble();
			 return super.onTap(p, mapView);
		}
		
		@Override
		protected boolean onTap(int i) {
		 // Stores the tapped item's point in geo, which addBubble uses as the bubble's anchor.
		 item = getItem(i);
		 geo = item.getPoint();
		 addBubble(geo);
		 
		 return true;
		}
		
		
		
		public void addOverlay(OverlayItem overlay) {
		    mOverlays.add(overlay);
		    // populate() must follow each add so the overlay re-reads size() and createItem();
		    // without it the new marker is not drawn or hit-tested.
		    populate();
		}
		
		@Override
		protected OverlayItem createItem(int i) {
		  return mOverlays.get(i);
		}
		
		@Override
		public int size() {
		  return mOverlays.size();
		}
		
		private void dimissbubble() {
	    	   // The null check makes repeated calls harmless, and clearing the field lets
	    	   // addBubble inflate a new view.
	    	   if(viewBubble != null){    		   
	    		   map.removeView(viewBubble);
	    		   viewBubble = null;
	    	   }
	      }
		
		private void addBubble(GeoPoint point) {
			// Because of this call viewBubble is always null below, so each tap builds a fresh
			// bubble.
			dimissbubble();

			if(viewBubble == null)
			{
				parentBubble = ((ViewGroup)map.getParent());
			      
				// The parent is passed so the layout's root parameters resolve; attachToRoot false
				// keeps the view out of that parent, since it is added to the map below.
				viewBubble = getLayoutInflater().inflate(R.layout.map_bubble, parentBubble, false);
				// Anchors the bubble at geo, the tapped point, shifted by -128 and -150 pixels
				// from it.
				MapView.LayoutParams mvlp = new MapView.LayoutParams (MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, geo, -128, -150, 3);
		        LinearLayout f = (LinearLayout)viewBubble;
		        TextView t = (TextView)f.findViewById(R.id.tag_title_textview);
		        int length = title.length();
				if(length > 25)
					t.setTextSize(12);
				t.setText(title);
				TextView tlast = (TextView)f.findViewById(R.id.tag_last_seen_textview);
				tlast.setText("S'y rendre - Parcours GPS");
		        viewBubble.setOnClickListener(new View.OnClickListener() {
		      	  public void onClick(View arg0) {
		      		Intent i = new Intent(android.content.Intent.ACTION_VIEW,
		    	                Uri.parse("google.navigation:q="+lat+","+lon));
		    	        startActivity(i);
		   
			      	  // Removing the bubble after starting navigation means a return to this
			      	  // screen shows the bare marker.
			      	  map.removeView(viewBubble);
					  viewBubble = null;
		      	  }
		       });

		        map.addView(viewBubble, mvlp);
			}
		}
	}
}
