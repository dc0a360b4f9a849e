// Stand-in for the AMap SDK's map view (its native OpenGL renderer cannot run here): a plain model
// class with just the members the app calls; it keeps what it is given.
package com.amap.api.maps.model;

public class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private boolean visible = true, draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
