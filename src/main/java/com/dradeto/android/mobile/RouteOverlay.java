package com.dradeto.android.mobile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * One piece of a route drawn on the map. Mode 1 marks the first point (gp1), mode 2 draws the
 * segment from gp1 to gp2 in the color, mode 3 marks the last point (gp2).
 */
public class RouteOverlay extends Overlay {

	private GeoPoint gp1;
	private GeoPoint gp2;
	private int mode;
	private int color;

	public RouteOverlay(GeoPoint gp1, GeoPoint gp2, int mode) {
		this(gp1, gp2, mode, Color.RED);
	}

	public RouteOverlay(GeoPoint gp1, GeoPoint gp2, int mode, int color) {
		this.gp1 = gp1;
		this.gp2 = gp2;
		this.mode = mode;
		this.color = color;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Point point = projection.toPixels(gp1, null);
		Point point2 = projection.toPixels(gp2, null);
		if (mode == 1) {
			// start: a green dot
			paint.setColor(Color.GREEN);
			canvas.drawCircle(point.x, point.y, 8, paint);
		} else if (mode == 2) {
			paint.setColor(color);
			paint.setStrokeWidth(5);
			canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
		} else if (mode == 3) {
			// end: a blue dot
			paint.setColor(Color.BLUE);
			canvas.drawCircle(point2.x, point2.y, 8, paint);
		}
	}
}
