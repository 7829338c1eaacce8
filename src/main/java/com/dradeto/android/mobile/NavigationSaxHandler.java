/*
 * Builds a NavigationDataSet from SAX callbacks. Tags record which placemark and LineString are
 * open. characters fills the buffer only inside a LineString's coordinates. Closing that element
 * stores the cleaned text and makes its placemark the route, so a later LineString placemark
 * replaces an earlier one.
 */
package com.dradeto.android.mobile;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a KML file. The route is the placemark holding a LineString, and its coordinates are the
 * text of that LineString's <coordinates>, with every run of white space made one space.
 */
public class NavigationSaxHandler extends DefaultHandler {

	private NavigationDataSet navigationDataSet = new NavigationDataSet();
	private NavigationDataSet.Placemark currentPlacemark;
	private boolean inLineString = false;
	private StringBuilder buffer;

	public NavigationDataSet getParsedData() {
		return navigationDataSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) {
		String name = localName(qName);
		if (name.equals("Placemark")) {
			currentPlacemark = new NavigationDataSet.Placemark();
		} else if (name.equals("LineString")) {
			inLineString = true;
		} else if (name.equals("coordinates") && inLineString) {
			buffer = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (buffer != null) {
			// SAX may split one text run over several calls, so each chunk is appended.
			buffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName(qName);
		if (name.equals("coordinates") && buffer != null
				&& currentPlacemark != null) {
			// Trims the ends and collapses each run of white space, so
			// "\n\t0.1,49.1,0\n\t0.2,49.2,0  0.3,49.3,0\n" becomes "0.1,49.1,0 0.2,49.2,0
			// 0.3,49.3,0".
			currentPlacemark.setCoordinates(buffer.toString().trim()
					.replaceAll("\\s+", " "));
			navigationDataSet.setRoutePlacemark(currentPlacemark);
			buffer = null;
		} else if (name.equals("LineString")) {
			inLineString = false;
		} else if (name.equals("Placemark")) {
			currentPlacemark = null;
		}
	}

	private static String localName(String qName) {
		// With no colon, indexOf gives -1 and the whole name stays; "kml:LineString" gives
		// "LineString".
		return qName.substring(qName.indexOf(':') + 1);
	}
}
