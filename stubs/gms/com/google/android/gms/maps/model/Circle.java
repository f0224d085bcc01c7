/* Stand-in for the Google Maps API of Google Play services (stubs/gms): it draws nothing, it keeps what the app puts on the map. */
package com.google.android.gms.maps.model;

public class Circle {
	public final LatLng center;
	public final double radius;
	public boolean removed;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
	}

	public void remove() {
		removed = true;
	}
}
