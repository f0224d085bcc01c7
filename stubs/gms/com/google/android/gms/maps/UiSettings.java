/* Stand-in for the Google Maps API of Google Play services (stubs/gms): it draws nothing, it keeps what the app puts on the map. */
package com.google.android.gms.maps;

public class UiSettings {
	public boolean zoomControls, scrollGestures, allGestures;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
	}
}
