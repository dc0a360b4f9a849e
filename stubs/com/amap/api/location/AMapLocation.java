// Stand-in for the AMap SDK's location client (it reads a device's position, and there is no device
// here): a plain class with just the members the app calls.
package com.amap.api.location;

import android.location.Location;

/** A location fix: error code 0, latitude, longitude and city. */
public class AMapLocation extends Location {
	private final String city;

	AMapLocation(double latitude, double longitude, String city) {
		super("lbs");
		setLatitude(latitude);
		setLongitude(longitude);
		this.city = city;
	}

	/** The stand-in's fixes always succeed. */
	public int getErrorCode() {
		return 0;
	}

	public String getCity() {
		return city;
	}
}
