// Stand-in for the AMap SDK's location client (it reads a device's position, and there is no device
// here): a plain class with just the members the app calls.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * After startLocation it reports one fix to its listener on the main thread, read from the setting
 * System.getProperty("cyravan.location") = "latitude,longitude,city" (default a point in Weifang, the seed's city).
 */
public class AMapLocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option;

	public AMapLocationClient(Context context) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		String[] fix = System.getProperty("cyravan.location", "36.7068,119.1618,潍坊市").split(",", 3);
		final AMapLocation location = new AMapLocation(Double.parseDouble(fix[0].trim()),
				Double.parseDouble(fix[1].trim()), fix[2].trim());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLocationChanged(location);
				}
			}
		});
	}

	/** A fix not yet delivered is dropped. */
	public void stopLocation() {
		handler.removeCallbacksAndMessages(null);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
