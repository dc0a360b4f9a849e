// Stand-in for the AMap SDK's map view (its native OpenGL renderer cannot run here): a plain class
// with just the members the app calls.
package com.amap.api.maps;

import android.location.Location;

/** The map activates its location source when the location layer is enabled. */
public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
