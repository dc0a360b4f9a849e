// Stand-in for the AMap SDK's map view (its native OpenGL renderer cannot run here): a plain model
// class with just the members the app calls; it keeps what it is given.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** A marker or location icon: a bitmap, or a drawable resource id (0 if none). */
public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getResourceId() {
		return resourceId;
	}
}
