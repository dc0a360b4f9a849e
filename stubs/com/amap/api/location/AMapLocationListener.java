// Stand-in for the AMap SDK's location client (it reads a device's position, and there is no device
// here): a plain class with just the members the app calls.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
