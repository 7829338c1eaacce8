/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which exists only on devices.
 * Just the members that the app calls: no tiles; overlays are drawn over a plain background.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
