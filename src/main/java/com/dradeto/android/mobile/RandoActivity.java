/*
 * Shows one hiking route on a Google map. The activity reads the title and ID from the launching
 * intent and places a fixed start marker. It parses the asset "<ID>.kml" into a NavigationDataSet
 * and draws its coordinates as RouteOverlay segments. When GPS is enabled it tracks the user with
 * one marker that is replaced on each fix, and it stores that fix's pixel position in X and Y for
 * the on-screen check in onWindowFocusChanged. Points of interest are read from a cached XML file
 * in a background task. The inner overlay class holds the markers and shows a tap bubble, using
 * the activity's map and controller.
 */
package com.dradeto.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RandoActivity extends MapActivity {

	/**
	 * title fills the header text view, and idPage names both the KML asset and the XML node
	 * holding the points of interest; all three are read from intent extras in onCreate.
	 */
	protected String title,idPage,xpathquery; 
	protected double lat,lon;
	protected MapView map = null;
	protected MapController mapController;
	protected ProgressDialog progressDialog;
	protected List<Overlay> mapOverlays;
	protected Activity act;
	
	private static final String TAG = "RandoActivity";

	protected LocationManager locationManager ;
	protected LocationListener locationListener;
	/**
	 * Holds the user's position marker; it is created in both GPS branches so the listener can
	 * always clear and re-add it, and it stays null when GPS is off.
	 */
	protected cartoItemizedOverlay MyitemizedoverlayMarker;
	protected OverlayItem Myoverlayitem;
	/**
	 * Pixel position of the last user fix under the map projection of that moment; it stays 0,0
	 * until a fix arrives.
	 */
	protected int X,Y;
	protected String bestProvider;
	protected GeoPoint userPoint;
	
	/**
	 * The inner overlay class declares its own fields with these same names and works on those.
	 */
	protected GeoPoint geo;
	protected OverlayItem item;
	protected ViewGroup parentBubble;
	protected View viewBubble; 
	
    /**
     * MapActivity requires this method; returning false reports that no route information is being
     * displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent thisIntent = getIntent();
		// The "lat" and "lon" extras must hold decimal text; a missing or non-numeric value throws
		// here and onCreate stops.
		lat = Double.parseDouble(thisIntent.getExtras().getString("lat"));
		lon = Double.parseDouble(thisIntent.getExtras().getString("lon"));
		title = thisIntent.getExtras().getString("title");
		idPage = thisIntent.getExtras().getString("ID");
		xpathquery = thisIntent.getExtras().getString("xpathquery");
		act=this;
		setContentView(R.layout.rando);	
		TextView t = (TextView) findViewById(R.id.textView1);  
		t.setText(title);
		// Titles longer than 25 characters get size 12 so they fit the header.
		int length = title.length();
		if (length >25 ){
			t.setTextSize(12);
		}
		
		////// CONFIGURATION DE LA CARTE


		map = (MapView) (findViewById(R.id.mapview));
		map.setBuiltInZoomControls(true);
		mapController = map.getController();
		mapOverlays = map.getOverlays();

		////// AJOUT DU DEPART DE LA RANDONNEE 

		cartoItemizedOverlay itemizedoverlayHome = new cartoItemizedOverlay(getResources().getDrawable(R.drawable.rangerstation),this);
		// point is only the initial camera centre, while point2 is where the start marker is
		// placed; the two coordinates differ.
		GeoPoint point = getPoint(49.42323, 0.23062);
		GeoPoint point2 = getPoint(49.41859, 0.23414);
		OverlayItem overlayitem2 = new OverlayItem(point2,"Départ", "Office de Tourisme");
		itemizedoverlayHome.addOverlay(overlayitem2);
		mapOverlays.add(itemizedoverlayHome);
		
		////// ZOOM ET POSITION INITIALE DE LA CARTE

		mapController.setZoom(17);		
		mapController.animateTo(point);		
		map.setSatellite(true);

		////// AFFICHAGE DU TRACE DE LA RANDONNEE 

		try {
			// load our KML file 
			// from assets  "<ID>.kml"
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();				

			// create a Handler instance
			NavigationSaxHandler navSaxHandler = new NavigationSaxHandler();
			// apply the handler to the XMLReader		
			xr.setContentHandler(navSaxHandler);
			// try parsing the file

			InputStream kml = getAssets().open(idPage + ".kml");
			InputSource is = new InputSource(kml);
			try {
				xr.parse(is);
			} finally {
				kml.close();
			}

			// retreive a reference to the parsed data
			NavigationDataSet ds = navSaxHandler.getParsedData();	


			// Any exception while loading, parsing or drawing is caught below and logged, so the
			// activity still opens, just without the track.
			drawPath(ds, Color.parseColor("#F30B0B"), map );

		}
		catch (Exception e) {
			Log.d("DirectionMap", "Exception parsing kml.");
			e.printStackTrace();
		}

		////// AFFICHAGE DE LA POSITION DE L'UTILISATEUR
		locationManager =(LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		// Si le GPS est actif
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			// Logs every enabled provider; this has no effect on which provider is chosen.
			Iterator<String> i = locationManager.getProviders(true).iterator();
			while(i.hasNext()){
				String p =i.next();
				LocationProvider info = locationManager.getProvider(p);
				Log.v(TAG, "Provider" + info.toString());
			}
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// Criterion=MEILLEUR PROVIDER (ici GPS)
			bestProvider = locationManager.getBestProvider(criteria, true);
			LocationProvider info = locationManager.getProvider(bestProvider);
			Log.v(TAG, "Best Provider" + info.toString());
			// Objet Location associe a lastknownlocation (derniere position chopee par le provider)
			Location location =locationManager.getLastKnownLocation(bestProvider);
			// Without a cached fix no marker is shown yet and X,Y stay 0,0; the empty overlay
			// created in the else branch lets the listener's clear and remove calls work on the
			// first update.
			if (location!=null){
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				Log.v(TAG,"LATITUDE ORIGINALE" + lat);
				Log.v(TAG,"LONGITUDE ORIGINALE"+ lng);
				// Degrees are scaled to integer microdegrees and truncated, e.g. 49.5 becomes
				// 49500000.
				userPoint = new GeoPoint(
						(int) (lat * 1E6), 
						(int) (lng * 1E6));
				// Obtention des coordonnees PIXEL de l'utilisateur sur ecran
				Point myPoint = new Point();
				// Converts the fix to map pixels with the current projection; onWindowFocusChanged
				// compares these values with the map rectangle.
				map.getProjection().toPixels(userPoint, myPoint);
				X = myPoint.x;
				Y = myPoint.y;
				Log.v(TAG, "PIXEL X:" + X);
				Log.v(TAG, "PIXEL Y:" + Y);
				// ICONE MARQUEUR GEOLOCALISATION 
				MyitemizedoverlayMarker = new cartoItemizedOverlay(getResources().getDrawable(R.drawable.gps),this);
				// BULLE GEOLOCALISATION
				Myoverlayitem = new OverlayItem(userPoint,"Vous êtes ici","Votre localisation par GPS");	
				// AJOUT DE LA BULLE
				MyitemizedoverlayMarker.addOverlay(Myoverlayitem);
				mapOverlays.add(MyitemizedoverlayMarker);				
			}
			else{
				MyitemizedoverlayMarker = new cartoItemizedOverlay(getResources().getDrawable(R.drawable.gps),this);
			}
			// LocationListener
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {	


					Log.v(TAG,"LOCATION CHANGED");
					// Effacement de l'ancien marqueur avant d'actualiser la position
					MyitemizedoverlayMarker.clear();
					mapOverlays.remove(MyitemizedoverlayMarker);
					map.invalidate();
					Log.v(TAG,"LATITUDE" + location.getLatitude() );
					Log.v(TAG,"LONGITUDE" + location.getLongitude());
					// On recupere les coordonnees de la nouvelle position
					userPoint = new GeoPoint(
							(int) (location.getLatitude() * 1E6), 
							(int) (location.getLongitude() * 1E6)
					);
					// Obtention des coordonnees PIXEL de l'utilisateur sur ecran
					Point _myPoint = new Point();
					map.getProjection().toPixels(userPoint, _myPoint);					
					X = _myPoint.x;
					Y = _myPoint.y;
					// BULLE GEOLOCALISATION
					Myoverlayitem = new OverlayItem(userPoint, "Vous êtes ici","Votre localisation par GPS");
					// AJOUT DE LA BULLE
					MyitemizedoverlayMarker.addOverlay(Myoverlayitem);
					mapOverlays.add(MyitemizedoverlayMarker);				
				}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				public void onProviderEnabled(String provider) {}
				public void onProviderDisabled(String provider) {}
			};	 
			// A minimum time and distance of 0 request every update the provider delivers.
			locationManager.requestLocationUpdates(bestProvider, 0, 0,  locationListener);
		}
		// si le GPS est inactif
		else{
			Log.v(TAG,"Aucune localisation disponible actuellement");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setCancelable(true);
			builder.setInverseBackgroundForced(true);
			// Location tracking is set up only in onCreate, so GPS enabled from the settings
			// screen takes effect the next time the activity is created.
			builder.setPositiveButton("Ouvrir les parametres", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setTitle("Erreur");
			builder.setMessage("Vous devez accepter la geolocalisation par GPS Satellite de votre smartphone." );
			builder.create().show();
		}

		// The point-of-interest load starts whether or not GPS is available.
		LoadPOI task = new LoadPOI();        	
		task.execute(); 

		////// BOUTON RETOUR 
		
		ImageButton imageButton2 = (ImageButton)findViewById(R.id.imageButton2);		
		
		OnClickListener returnListener  = new OnClickListener() {  			
			public void onClick(View v) {  
				finish();
			};
		};
		
		imageButton2.setOnClickListener(returnListener); 
	
		////// BOUTON "RETOUR A L'ACCUEIL" 
		
		ImageButton imageButton1 = (ImageButton)findViewById(R.id.imageButton1);								

		OnClickListener homeListener  = new OnClickListener() {  

			public void onClick(View v) {  			

				// Opens the home activity in a new task and passes "firstScreen" = "1".
				Intent intent = new Intent(RandoActivity.this, Krea3MobileActivity.class);  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("firstScreen", "1");
				startActivity(intent);
											
			};
		};
		
		imageButton1.setOnClickListener(homeListener); 
		

	}

	/**
	 * Runs each time the window regains focus. For example, a 480x600 map gives the rect
	 * 0,0,480,600, and X=500 fails contains() so the toast appears; with no fix, 0,0 lies inside
	 * such a rect and nothing is shown.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus){
			// On cree des coordonnees PIXELS associees au RECTANGLE CARTE
			Rect recf=new Rect();	
			// On recupere des coordonnees PIXELS de la CARTE et on associe un objet RECTANGLE
			// Ce rectangle represente donc uniquement la carte
			map.getDrawingRect(recf);
			Log.v(TAG,"MAP LEFT:" + recf.left);
			Log.v(TAG,"MAP RIGHT:" + recf.right);
			Log.v(TAG,"MAP TOP:" + recf.top);
			Log.v(TAG,"MAP BOTTOM:" + recf.bottom);			
			// On verifie que le PICTO GPS est en dehors ou inclus du RECTANGLE
			if (recf.contains(X,Y)){
				Log.v("TAG", "Picto GPS a l'ecran");
			}
			else{
				Log.v("TAG", "Picto GPS en dehors de l'ecran");
				// On informe l'utilisateur qu'il se trouve en dehors de la zone
				Toast.makeText(this, 
						"Vous vous trouvez en dehors de la carte", 
						Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	public void onResume(){
		super.onResume();
		// locationListener is null when GPS was off during onCreate; in that case nothing is
		// registered.
		if (locationListener!=null){
			locationManager.requestLocationUpdates(bestProvider, 0, 0,  locationListener);
		}
	}

	public void onPause(){
		super.onPause();
		// Stops updates while paused; onResume registers the same listener again.
		if (locationListener!=null){
			locationManager.removeUpdates(locationListener);
		}
	}


	/**
	 * Converts degrees to truncated microdegrees, the unit GeoPoint takes.
	 */
	private GeoPoint getPoint(double lat, double lon) {
		return (new GeoPoint( (int) (lat * 1E6), (int) (lon * 1E6) ));
	}

	/**
	 * Replaces any earlier route overlays with new ones built from the placemark coordinates: a
	 * start marker, one coloured segment per consecutive pair of accepted points, and an end
	 * marker.
	 */
	public void drawPath(NavigationDataSet navSet, int color, MapView mMapView01 ) {

		///////// CONFIGURATION DE CETTE FONCTION //////////
		
		Log.d("RandoActivity", "map color before: " + color);
		// Only the exact colour #add331 is swapped for the darker #6C8715; the red passed from
		// onCreate goes through unchanged.
		if (color == Color.parseColor("#add331")){
			color = Color.parseColor("#6C8715");
		}
		
		Log.d("RandoActivity", "map color after: " + color);
		
 
		// Keeps every overlay whose class name is not exactly RouteOverlay, in its original order,
		// then rebuilds the list. Markers therefore survive a redraw while old route pieces are
		// dropped.
		Collection<Object> overlaysToAddAgain = new ArrayList<Object>();
		Iterator<?> iter = mMapView01.getOverlays().iterator();
		
		// Remove routeOverlays to prevents duplicates.
		while(iter.hasNext()) {
			Object o = iter.next();
			Log.d("RandoActivity", "overlay type: " + o.getClass().getName());
			if(!RouteOverlay.class.getName().equals(o.getClass().getName())) {
				overlaysToAddAgain.add(o);
			}
		}
		mMapView01.getOverlays().clear();
		mMapView01.getOverlays().addAll(overlaysToAddAgain);
		
		//////// AJOUT DU PARCOURS KML ////////
		Log.v(TAG,"PATH:" +navSet.getRoutePlacemark().getCoordinates());
		String path = navSet.getRoutePlacemark().getCoordinates();
		Log.d(TAG, "path=" + path);

		if (path != null && path.trim().length() > 0) {
			// Coordinates are space-separated "lon,lat,alt" groups, e.g. "0.23,49.42,0
			// 0.24,49.41,0" gives two pairs.
			String[] pairs = path.trim().split(" ");
			Log.d(TAG, "pairs.length=" + pairs.length);

			String[] lngLat = pairs[0].split(",");
			Log.d(TAG, "lnglat =" + lngLat + ", length: " + lngLat.length);

			// When the first group has fewer than three parts, the start point is taken from the
			// second group, which must then exist.
			if(lngLat.length < 3) {
				// If first value is incomplete, start from the second one
				lngLat = pairs[1].split(",");
			}

			try {	  
				// Get first geopoint
				GeoPoint startGP = new GeoPoint((int) (Double
						.parseDouble(lngLat[1]) * 1E6), (int) (Double
								.parseDouble(lngLat[0]) * 1E6));
				// The start is added with mode 1 and the same point as both ends; segments use
				// mode 2 with the colour, and the end uses mode 3.
				mMapView01.getOverlays().add(
						new RouteOverlay(startGP, startGP, 1));
				GeoPoint gp1;
				GeoPoint gp2 = startGP;

				// The loop always starts at index 1, so when the start came from pairs[1] the
				// first segment has equal ends.
				for (int i = 1; i < pairs.length; i++) {
					lngLat = pairs[i].split(",");

					gp1 = gp2;

					// Watch out! For GeoPoint, first:latitude, second:longitude
					if(lngLat.length >= 2 && gp1.getLatitudeE6() != 0 && gp1.getLongitudeE6() != 0
							&& gp2.getLatitudeE6() != 0 && gp2.getLongitudeE6() != 0) {
						gp2 = new GeoPoint((int) (Double
								.parseDouble(lngLat[1]) * 1E6),
								(int) (Double.parseDouble(lngLat[0]) * 1E6));
						
						// A point whose latitude is exactly 22200000 still becomes gp2, but no
						// segment is drawn to it; the next segment starts from it.
						if (gp2.getLatitudeE6() != 22200000) {
							mMapView01.getOverlays().add(
									new RouteOverlay(gp1, gp2,2,color));
							Log.d("RandoActivity",
									"draw:" + gp1.getLatitudeE6() + "/" + gp1.getLongitudeE6() +
									" TO " + gp2.getLatitudeE6() + "/" + gp2.getLongitudeE6());
						}
					}
				}
				// The end marker sits at the last accepted point, which is the start point when no
				// later group was accepted.
				mMapView01.getOverlays().add(new RouteOverlay(gp2, gp2, 3));
			} catch (NumberFormatException e) {
				// Only number parsing errors are handled here; other exceptions reach the caller's
				// catch in onCreate.
				Log.e(TAG, "Cannot draw route.", e);
			}
		}

		mMapView01.setEnabled(true);

	}

	//// ASYNCTASK POUR CHARGER LES MARQUEURS
	private class LoadPOI extends AsyncTask<Void, Void, String> {

		Toast toast;
		boolean show = true;
		cartoItemizedOverlay poiItemizedOverlayMarker;

		protected void onPreExecute() {
			toast = Toast.makeText(getBaseContext(), "Recuperation des points d'interets...Patientez...", Toast.LENGTH_SHORT);
			toast.show();
			// The timer runs on the UI thread for 9 seconds and shows the toast again each second
			// while show is true, so the message stays up until onPostExecute clears show or the
			// timer ends.
			new CountDownTimer(9000, 1000) {
				public void onTick(long millisUntilFinished) {
					if (show){toast.show();
					}
				}

				public void onFinish() {
					if (show){
						toast.show();
					}
				}
			}.start();
		}

		/**
		 * Runs on the UI thread, where the overlay built in the background is attached; the flag
		 * and cancel end the repeated toast.
		 */
		protected void onPostExecute(String result) {
			Log.v(TAG,"POI Post-execute");
			map.invalidate();
			mapOverlays.add(poiItemizedOverlayMarker);
			show=false;
			toast.cancel();
		}

		protected String doInBackground(Void... arg0) {
			Log.v("TAG","XPATHQUERY:"+xpathquery);			

			try{							

				// The overlay is filled off the UI thread and only added to the map in
				// onPostExecute.
				poiItemizedOverlayMarker = new cartoItemizedOverlay(act.getResources().getDrawable(R.drawable.marker),act);
				/////////	PARSING XML/XPATH ////////
				XPathFactory factory=XPathFactory.newInstance();
				XPath xPath=factory.newXPath();
				// The XML file is read from the application's cache directory, which Globals
				// supplies.
				String file=((Globals) getApplication()).getAppCacheDir()+"/arborescence.xml"; //chemin du xml dans le telephone
				Log.v(TAG,"XML FILE " + file);
				FileReader reader = new FileReader(file);
				NodeList poiNodes;
				try {
					poiNodes=(NodeList) xPath.evaluate("//arborescence/"+"rando-1/"+idPage+"/poi/*", 
							new InputSource(reader), XPathConstants.NODESET);
				} finally {
					reader.close();
				}

				for(int i=0; i<poiNodes.getLength(); i++){ //itere a travers les differents elements de l'arbre XML
					Element poiElement=(Element)poiNodes.item(i);
					Log.v(TAG,"POI ELEMENT "+i);
					String POIname=xPath.evaluate("name", poiElement);
					// A lat or lon that is not numeric throws and ends the loop; points added
					// before it remain on the overlay.
					double POIlat=Double.parseDouble(xPath.evaluate("lat", poiElement));
					double POIlon=Double.parseDouble(xPath.evaluate("lon", poiElement));
					String POIinfos=xPath.evaluate("infos", poiElement);

					// Ajout du POI 				
					GeoPoint poi = new GeoPoint((int) (POIlat * 1E6), (int) (POIlon * 1E6));					
					OverlayItem poiOverlayItem = new OverlayItem(poi, POIname, POIinfos);
					poiItemizedOverlayMarker.addOverlay(poiOverlayItem);
				}
			}
			catch (Exception e){ //gere les exceptions levees lors du parsing XML
				e.printStackTrace();
			}



			return "test";
		}



	}
	//// CLASS APPELEE LORS DE LA CREATION DES MARQUEURS
	private class cartoItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private GeoPoint geo;
		private OverlayItem item;
		private ViewGroup parentBubble;
		private View viewBubble;
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		/**
		 * defaultMarker is anchored bottom-centre so the tip of the icon sits on the coordinate;
		 * context is not kept.
		 */
		public cartoItemizedOverlay(Drawable defaultMarker,Context context) {
			super(boundCenterBottom(defaultMarker));
		}

		/**
		 * Empties the list without calling populate; the listener calls addOverlay right after
		 * this, and addOverlay does call populate.
		 */
		public void clear(){
			mOverlays.clear();
		}
		//detecte tap sur la carte (pas le marqueur!)
		public boolean onTap(GeoPoint p, MapView mapView) {		
			dimissbubble();
			return super.onTap(p, mapView);
		}
		//detect tap sur le marqueur
		protected boolean onTap(int i){
			item =getItem(i);
			geo = item.getPoint();
			mapController.animateTo(geo);
			addBubble(geo);		
			return true;
		}

		/**
		 * populate() must follow every change so the base class reloads items through createItem
		 * and size.
		 */
		public void addOverlay(OverlayItem overlay) {mOverlays.add(overlay); populate();}
		protected OverlayItem createItem(int i) { return mOverlays.get(i); }
		public int size() { return mOverlays.size(); }

		/**
		 * Each overlay instance tracks only its own bubble, so a bubble opened from another
		 * overlay is not removed here.
		 */
		private void dimissbubble(){
			if(viewBubble!=null){
				map.removeView(viewBubble);			
				viewBubble = null;		
			}
		}
		//affiche infobulle
		private void addBubble(GeoPoint point){
			dimissbubble();
			if (viewBubble == null) {
				parentBubble = (ViewGroup) map.getParent();
				viewBubble = getLayoutInflater().inflate(R.layout.map_bubble,parentBubble, false);
				String titre=item.getTitle();
				String text=item.getSnippet();
				int offsetHeight;	
				// Snippets over 50 characters place the bubble 250 pixels above the point instead
				// of 100.
				if(text.length()>50){
					offsetHeight=-250;
				}
				else{
					offsetHeight=-100;
				}	
				// The bubble is anchored at the tapped item's point with a 150-pixel shift to the
				// left and the vertical offset chosen above.
				MapView.LayoutParams mvlp = new MapView.LayoutParams( //param qui gerent le layout de la bulle
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						geo,
						-150,
						offsetHeight,
						3);
				final LinearLayout f = (LinearLayout) viewBubble;
				TextView t = (TextView)f.findViewById(R.id.tag_title_textview);					
				if (titre.length()>25){t.setTextSize(12);}
				t.setText(titre);
				TextView t1 = (TextView)f.findViewById(R.id.tag_last_seen_textview);						
				t1.setText(text);
				t1.setTextSize(11);
				Button btn = (Button) f.findViewById(R.id.tag_disclsure_button);						
				// The disclosure button is hidden; tapping anywhere on the bubble removes it
				// instead.
				btn.setVisibility(View.GONE);
				viewBubble.setOnClickListener(new View.OnClickListener() 
				{ public void onClick(View v) {map.removeView(viewBubble); viewBubble = null; }});
				map.addView(viewBubble,mvlp);				
			}
		}
	}

}
