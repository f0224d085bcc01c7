/* Stand-in for the Google Maps API of Google Play services (stubs/gms): it draws nothing, it keeps what the app puts on the map. */
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
	public final List<LatLng> points;
	public final int color;

	public Polyline(PolylineOptions options) {
		points = options.points;
		color = options.color;
	}
}
