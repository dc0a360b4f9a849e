// Stand-in for the AMap SDK's map view (its native OpenGL renderer cannot run here): a plain model
// class with just the members the app calls; it keeps what it is given.
package com.amap.api.maps.model;

public final class CameraPosition {
	/** null until the camera has been moved to a point. */
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
