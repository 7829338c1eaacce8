package com.dradeto.android.mobile;

/**
 * What NavigationSaxHandler reads from a KML file: the placemark that holds the route.
 */
public class NavigationDataSet {

	private Placemark routePlacemark;

	public Placemark getRoutePlacemark() {
		return routePlacemark;
	}

	void setRoutePlacemark(Placemark routePlacemark) {
		this.routePlacemark = routePlacemark;
	}

	public static class Placemark {
		/**
		 * "lon,lat,alt" tuples separated by single spaces.
		 */
		private String coordinates;

		public String getCoordinates() {
			return coordinates;
		}

		void setCoordinates(String coordinates) {
			this.coordinates = coordinates;
		}
	}
}
