/* Stand-in for the Google Maps API of Google Play services (stubs/gms): it draws nothing, it keeps what the app puts on the map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}
}
