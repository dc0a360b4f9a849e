// Stand-in for the AMap SDK's location client (it reads a device's position, and there is no device
// here): a plain class with just the members the app calls.
package com.amap.api.location;

/** Kept by the client; the stand-in reports its one fix in any mode. */
public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Hight_Accuracy
	}

	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		locationMode = mode;
		return this;
	}

	public AMapLocationMode getLocationMode() {
		return locationMode;
	}
}
