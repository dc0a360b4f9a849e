// Stand-in for the AMap SDK's map view (its native OpenGL renderer cannot run here): a plain model
// class with just the members the app calls; it keeps what it is given.
package com.amap.api.maps.model;

/** A marker added to the map; it reads its options. */
public class Marker {
	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	public boolean isVisible() {
		return options.isVisible();
	}
}
