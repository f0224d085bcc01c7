/* Stand-in for the Google Maps API of Google Play services (stubs/gms): it draws nothing, it keeps what the app puts on the map. */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private final String snippet;
	public boolean removed;
	/** The info window's view while it is shown, else null. */
	public View infoWindow;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void remove() {
		removed = true;
		infoWindow = null;
	}

	/** Asks the map's info window adapter for the window, then for its contents. */
	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
		if (adapter == null)
			return;
		View window = adapter.getInfoWindow(this);
		infoWindow = window != null ? window : adapter.getInfoContents(this);
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}
}
