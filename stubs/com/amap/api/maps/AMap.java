// Stand-in for the AMap SDK's map view (its native OpenGL renderer cannot run here): a plain class
// with just the members the app calls.
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the circles, markers, camera, location source, my-location style and settings it is given.
 * A test or the host simulates taps with performMapClick and performMarkerClick.
 */
public class AMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(null, 10);
	private MyLocationStyle myLocationStyle;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	/** Receives the fixes of the location source: keeps the last one and centres the camera on it. */
	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
					location.getLongitude()), cameraPosition.zoom));
		}
	};

	AMap() {
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public MyLocationStyle getMyLocationStyle() {
		return myLocationStyle;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public LocationSource getLocationSource() {
		return locationSource;
	}

	/** Enabling the location layer activates the location source, as the SDK does. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled && locationSource != null) {
			locationSource.activate(locationListener);
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : cameraPosition.target;
		cameraPosition = new CameraPosition(target, update.zoom);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
			onCameraChangeListener.onCameraChangeFinish(cameraPosition);
		}
	}

	/** Nothing is drawn, so the animation ends at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void clear() {
		circles.clear();
		markers.clear();
	}

	public void addCircle(CircleOptions options) {
		circles.add(options);
	}

	public List<CircleOptions> getCircles() {
		return circles;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/** A tap on the map at latLng: passed to the map click listener, if one is set. */
	public void performMapClick(LatLng latLng) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(latLng);
		}
	}

	/** A tap on a marker: passed to the marker click listener; false if none is set. */
	public boolean performMarkerClick(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}
}
