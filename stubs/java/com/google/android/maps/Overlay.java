/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which exists only on devices.
 * Just the members that the app calls: no tiles; overlays are drawn over a plain background.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map, which may answer taps.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
