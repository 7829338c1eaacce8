/*
 * Robolectric tests of the two map screens and the KML route. Tests open cartoActivity from a
 * page, or RandoActivity from a hike row or a built intent. They tap markers to raise their
 * bubbles, check buttons and intents, and feed positions through the shadow LocationManager. They
 * also parse inline KML with NavigationSaxHandler to check how drawPath turns it into
 * RouteOverlays.
 */
package com.dradeto.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends GuideHost {

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Idles so that work posted during startup has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the map just above the point, where its marker stands. */
	private static void tap(MapView map, GeoPoint point) {
		Point pixel = map.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart on one pixel make a single tap.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixel.x, pixel.y - 5, 0));
		// Idles so the tap's effects are in place before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(View view, int id) {
		return text(view.findViewById(id));
	}

	private static List<ItemizedOverlay<?>> markers(MapView map) {
		// Keeps the map's overlay order, which the tests index into: in the hike test 0 is the
		// start, 1 the position and 2 the points.
		List<ItemizedOverlay<?>> markers = new ArrayList<ItemizedOverlay<?>>();
		for (Object overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				markers.add((ItemizedOverlay<?>) overlay);
			}
		}
		return markers;
	}

	private static int routes(MapView map) {
		int routes = 0;
		for (Object overlay : map.getOverlays()) {
			routes += overlay instanceof RouteOverlay ? 1 : 0;
		}
		return routes;
	}

	@Test
	public void placeMapFromAPageShowsTheMarkerItsBubbleAndNavigation() {
		PageActivity page = open(PageActivity.class, new Intent().putExtra("ID", "bistrot-0001"));
		// imageButton10 on the page opens the map screen for that place.
		page.findViewById(R.id.imageButton10).performClick();
		cartoActivity carto = open(cartoActivity.class, shadowOf(page).getNextStartedActivity());
		assertEquals("Le Bistrot du Quai", text(carto.findViewById(R.id.textView1)));
		MapView map = (MapView) carto.findViewById(R.id.mapview);
		GeoPoint place = markers(map).get(0).getItem(0).getPoint();
		// Latitude is in millionths of a degree: 49419200 is 49.4192.
		assertEquals(49419200, place.getLatitudeE6());

		tap(map, place);
		// The tap adds the bubble as the map's first child.
		View bubble = map.getChildAt(0);
		assertEquals("Le Bistrot du Quai", text(bubble, R.id.tag_title_textview));
		assertEquals("S'y rendre - Parcours GPS", text(bubble, R.id.tag_last_seen_textview));
		// Clicking the bubble starts navigation to the place's lat,lon and removes the bubble, so
		// the map then has no children.
		bubble.performClick();
		assertEquals("google.navigation:q=49.4192,0.2335", shadowOf(carto).getNextStartedActivity().getData().toString());
		assertEquals(0, map.getChildCount());
		carto.findViewById(R.id.imageButton2).performClick();
		assertEquals("google.navigation:q=49.4192,0.2335", shadowOf(carto).getNextStartedActivity().getData().toString());
		carto.findViewById(R.id.imageButton1).performClick();
		assertEquals("1", shadowOf(carto).getNextStartedActivity().getStringExtra("firstScreen"));
		// On the map screen, imageButton10 closes the screen.
		carto.findViewById(R.id.imageButton10).performClick();
		assertTrue(carto.isFinishing());
	}

	private static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Stamped with the current time, like a live fix.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void hikeMapFromACircuitRowShowsRoutePointsAndPosition() throws IOException {
		// The tree is cached with age 0, so it counts as fresh.
		cache("arborescence.xml", siteFile("arborescence.xml"), 0);
		LocationManager locations = globals.getSystemService(LocationManager.class);
		// The first position is far from the circuit, which leads to the out-of-map toast below.
		shadowOf(locations).simulateLocation(location(48.8566, 2.3522));
		listViewActivity list = open(listViewActivity.class, new Intent().putExtra("xpathquery", "rando-1")
				.putExtra("xmldoc", siteFile("arborescence.xml")));
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		RandoActivity hike = open(RandoActivity.class, shadowOf(list).getNextStartedActivity());

		assertEquals("Circuit des peintres", text(hike.findViewById(R.id.textView1)));
		MapView map = (MapView) hike.findViewById(R.id.mapview);
		// A start dot, seven segments and an end dot, matching RouteOverlay modes 1, 2 and 3.
		assertEquals(1 + 7 + 1, routes(map));
		List<ItemizedOverlay<?>> markers = markers(map);
		assertEquals("Départ", markers.get(0).getItem(0).getTitle());
		assertEquals("Vous êtes ici", markers.get(1).getItem(0).getTitle());
		ItemizedOverlay<?> points = markers.get(2);
		assertEquals(3, points.size());
		// Point markers keep the circuit's order, and the second point is tapped below.
		assertEquals("La Lieutenance", points.getItem(1).getTitle());

		tap(map, points.getItem(1).getPoint());
		View bubble = map.getChildAt(0);
		assertEquals("La Lieutenance", text(bubble, R.id.tag_title_textview));
		assertEquals("Vestige des anciennes fortifications.", text(bubble, R.id.tag_last_seen_textview));

		// Once focus is gained, the toast for the off-map position has been shown.
		hike.onWindowFocusChanged(true);
		assertTrue(ShadowToast.showedToast("Vous vous trouvez en dehors de la carte"));
		shadowOf(locations).simulateLocation(location(49.4200, 0.2330));
		shadowOf(Looper.getMainLooper()).idle();
		markers = markers(map);
		// The last marker follows the new fix: 49.42 gives 49420000.
		assertEquals(49420000, markers.get(markers.size() - 1).getItem(0).getPoint().getLatitudeE6());

		hike.findViewById(R.id.imageButton1).performClick();
		assertEquals("1", shadowOf(hike).getNextStartedActivity().getStringExtra("firstScreen"));
		hike.findViewById(R.id.imageButton2).performClick();
		assertTrue(hike.isFinishing());
	}

	/**
	 * Builds the extras a hike row hands on, with fixed coordinates and title.
	 */
	private static Intent circuit(String id) {
		return new Intent().putExtra("ID", id).putExtra("lat", "49").putExtra("lon", "0")
				.putExtra("xpathquery", "rando-1/" + id).putExtra("title", "Circuit");
	}

	@Test
	public void gpsOffOffersTheLocationSettings() {
		// With GPS off the hike screen asks, and its positive button opens the location settings.
		shadowOf(globals.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		RandoActivity hike = open(RandoActivity.class, circuit("circuit-0001"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(hike).getNextStartedActivity().getAction());
	}

	@Test
	public void circuitWithoutKmlOpensWithNoRoute() {
		// circuit-0002 has no route file, yet the screen opens, draws no route and stays open.
		RandoActivity hike = open(RandoActivity.class, circuit("circuit-0002"));
		assertEquals(0, routes((MapView) hike.findViewById(R.id.mapview)));
		assertFalse(hike.isFinishing());
	}

	private static NavigationDataSet kml(String coordinates) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		NavigationSaxHandler handler = new NavigationSaxHandler();
		reader.setContentHandler(handler);
		// A Point placemark comes first, so the route can only come from the LineString placemark.
		reader.parse(new InputSource(new ByteArrayInputStream(("<kml><Placemark><Point><coordinates>1,1,0</coordinates>"
				+ "</Point></Placemark><Placemark><LineString><coordinates>" + coordinates
				+ "</coordinates></LineString></Placemark></kml>").getBytes("UTF-8"))));
		return handler.getParsedData();
	}

	@Test
	public void kmlAndDrawPath() throws Exception {
		NavigationDataSet route = kml("\n\t0.1,49.1,0\n\t0.2,49.2,0  0.3,49.3,0\n");
		// Line breaks, tabs and double spaces all become single spaces.
		assertEquals("0.1,49.1,0 0.2,49.2,0 0.3,49.3,0", route.getRoutePlacemark().getCoordinates());
		RandoActivity hike = open(RandoActivity.class, circuit("circuit-0002"));
		MapView map = (MapView) hike.findViewById(R.id.mapview);
		// Counts the overlays already on the map, so the final total can show the old route was
		// replaced.
		int others = map.getOverlays().size();
		hike.drawPath(route, Color.RED, map);
		// Three points give two segments between the start and end dots.
		assertEquals(1 + 2 + 1, routes(map));
		// drawn again: the route replaces the old one; a short first tuple gives way to the second
		hike.drawPath(kml("0.1,49.1 0.2,49.2,0 0.3,49.3,0 0.4,49.4,0"), Color.RED, map);
		assertEquals(1 + 3 + 1, routes(map));
		// Only five route overlays are added over the starting count, so the first drawing's four
		// are gone.
		assertEquals(others + 5, map.getOverlays().size());
	}
}
