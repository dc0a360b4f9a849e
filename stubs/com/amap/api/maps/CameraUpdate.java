// Stand-in for the AMap SDK's map view (its native OpenGL renderer cannot run here): a plain class
// with just the members the app calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

/** A camera move: a new zoom and, if not null, a new target. */
public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
