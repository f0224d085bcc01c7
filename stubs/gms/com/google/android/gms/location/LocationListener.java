/* Stand-in for Google Play services, compiled with the app (stubs/gms): only the members the app calls. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
