/*
 * Shows an AMap with the user's position and one nearby driving school, and sends taps on to the
 * coach-list and school-filter screens. Building the view turns on the map's location layer, which
 * makes the map call activate() and start a high-accuracy location client. The first good fix
 * dismisses the loading dialog, saves the coordinates to SharedPreferences and posts message 2,
 * whose handler starts getSchools() on a new thread. That request, a "display_school_location"
 * broadcast or a tap on the school panel fills the shared school fields, then posts message 1 to
 * draw the school or -1 to report failure.
 */
package cn.cyravan.buttom;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyravan.R;
import cn.cyravan.ui.Coach_ListActivity;
import cn.cyravan.ui.FilterSchoolListActivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.utils.Utils;
import cn.cyravan.view.CustomProgressDialog;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.jock.lib.HighLight;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home_Map extends Fragment implements LocationSource,
		CompoundButton.OnCheckedChangeListener, AMapLocationListener,
		AMap.OnMarkerClickListener, AMap.OnMapClickListener, View.OnClickListener, AMap.OnCameraChangeListener {
	private ImageView map_filter;
	private ImageView map_list;
	private MapView mapView;
	private AMap aMap;
	View v;
	/**
	 * Bubble view built in initView and kept hidden; message 1 renders it into a bitmap that
	 * becomes the school marker's icon.
	 */
	static View popView;
	private TextView tv_school, tv_go_to_drive;
	/**
	 * Serves both as the radius of the circle drawn around the school and as the threshold
	 * onMapClick compares its scaled distance against.
	 */
	private double radius = 5;
	private LocationSource.OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	/**
	 * False until the first good fix is handled; after that, later fixes only update the city
	 * label and re-register the click listeners.
	 */
	boolean isFirstLocation = false;
	private TextView tv_local_city;

	private TextView tv_school_name, tv_school_address, tv_distance,
			tv_more_school;
	/**
	 * School position shared by the receiver, the worker thread and the handler; negative values
	 * (the broadcast default is -1) mean no valid position, and 0 means none loaded yet.
	 */
	protected double school_location_latitude = 0, school_location_longitude = 0;
	/**
	 * User position from the first fix; it stays 0 until then, so a filter opened earlier gets
	 * "0.0" for both.
	 */
	protected double latitude = 0, longitude = 0;
	protected String school_name, school_address, distance;
	/**
	 * School id passed as the "sid" extra; set from the broadcast (default 0) or from the "id" of
	 * the first server result.
	 */
	protected int sid;
	private LinearLayout ll_school_body;
	private ImageView iv_more_shcool;
	private CustomProgressDialog dialog;
	SharedPreferences sp;
	private Marker currentMarker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 v= inflater.inflate(R.layout.fragment_map, container, false);
		mapView = (MapView) v.findViewById(R.id.fr_map); // 获取地图控件引用
		// The map view gets the lifecycle call before initView asks it for its AMap.
		mapView.onCreate(savedInstanceState); // 此方法必须重写

		initView(v);
		registerBoradcastReceiver();
		return v;
	}

	/**
	 * 初始化页面加载控件
	 * 
	 * @param v
	 */
	private void initView(View v) {
		sp = getActivity().getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN,
				Context.MODE_PRIVATE);
		map_list = (ImageView) v.findViewById(R.id.fr_map_list_img);
		map_filter = (ImageView) v.findViewById(R.id.fr_map_home_filter_img);
		// 设置地图属性
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
			//显示自定义的进度条
			dialog=new CustomProgressDialog(getActivity(), "", R.anim.car_frame);
			dialog.show();
		}
		map_filter.setOnClickListener(this);
		map_list.setOnClickListener(this);
		tv_local_city = (TextView) v.findViewById(R.id.tv_local_city);
		tv_more_school = (TextView) v.findViewById(R.id.tv_more_school);
		iv_more_shcool = (ImageView) v.findViewById(R.id.iv_more_school);
		tv_more_school.setOnClickListener(this);
		iv_more_shcool.setOnClickListener(this);
		ll_school_body = (LinearLayout) v.findViewById(R.id.ll_school_body);
		ll_school_body.setOnClickListener(this);
		tv_school_name = (TextView) v.findViewById(R.id.tv_school_name);
		tv_school_address = (TextView) v.findViewById(R.id.tv_school_address);
		tv_distance = (TextView) v.findViewById(R.id.tv_distance);

		// 地图上的气泡
		popView = getActivity().getLayoutInflater().inflate(R.layout.popview,
				null);
		tv_go_to_drive = (TextView) popView.findViewById(R.id.tv_go_to_drive);
		tv_go_to_drive.setOnClickListener(this);
		tv_school = (TextView) popView.findViewById(R.id.tv_school);
		// The bubble is only ever drawn into the marker bitmap, never shown as a view, so it is
		// added to the map view and hidden at once.
		mapView.addView(popView); 
		popView.setVisibility(View.GONE);
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_location));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		// Setting this fragment as location source before enabling the location layer lets the map
		// hand activate() the listener that moves the blue dot.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		// Start at zoom 14; message 1 later zooms in to 17 on the school.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(14));// 设置缩放级别
		aMap.getUiSettings().setCompassEnabled(true);// 设置指南针是否显示
		aMap.getUiSettings().setScaleControlsEnabled(true);// 设置比例尺是否显示
		aMap.setOnCameraChangeListener(this);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// deactivate stops and destroys the location client so no fix arrives after the map is
		// gone.
		deactivate();
		getActivity().unregisterReceiver(mBroadcastReceiver);
		// Drops the draws and the tip still queued, and the loading dialog if no fix came.
		handler.removeCallbacksAndMessages(null);
		dialog.dismiss();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// The go-to-drive text and the list icon open the coach list for the current sid, like a
		// marker tap; the filter icon and both "more school" views open the filter screen.
		switch (v.getId()) {
		case R.id.tv_go_to_drive:
			Intent intent = new Intent();
			intent.putExtra("sid", sid);
			intent.setClass(getActivity(), Coach_ListActivity.class);
			startActivity(intent);
			break;
		case R.id.fr_map_home_filter_img:// 筛选
			filterView();
			break;
		case R.id.tv_more_school:
			filterView();
			break;
		case R.id.iv_more_school:
			filterView();
			break;
		case R.id.fr_map_list_img:
			intent = new Intent();
			intent.putExtra("sid", sid);
			intent.setClass(getActivity(), Coach_ListActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_school_body:
			// A zero or negative school position is replaced by this fixed pair, so a panel tap
			// always has a point to centre on.
			if (school_location_latitude <= 0 || school_location_longitude <= 0) {
				school_location_latitude = 36.713384;
				school_location_longitude = 119.185692;
			}
			// Copies the panel text back into the fields that message 1 writes to the views and
			// into the marker.
			school_name = tv_school_name.getText().toString();
			school_address = tv_school_address.getText().toString();
			distance = tv_distance.getText().toString();
			if (school_location_latitude < 0 || school_location_longitude < 0) {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			} else {

				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onMapClick(LatLng arg0) {
		// 如果距离小于半径 回到中心点
		double length = Utils.getDistance(school_location_longitude,
				school_location_latitude, arg0.longitude, arg0.latitude) * 1000;
		if (length < radius) {
			LatLng latLng = new LatLng(school_location_latitude,
					school_location_longitude);
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, aMap
					.getCameraPosition().zoom));
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// 点击标记Mark跳转到分校教练列表界面
		Intent intent = new Intent();
		intent.putExtra("sid", sid);
		intent.setClass(getActivity(), Coach_ListActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Fixes that arrive after deactivate() (mListener null) or with a nonzero error code are
		// ignored.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null && amapLocation.getErrorCode() == 0) {
				String city = amapLocation.getCity();
				if (!isFirstLocation) {
					/**
					 * 将图片移动到地图的中心位置
					 */
					mListener.onLocationChanged(amapLocation);
					/**
					 * 加载服务器端的驾校信息数据
					 */
					dialog.dismiss();
					latitude = amapLocation.getLatitude();
					longitude = amapLocation.getLongitude();
					// Both coordinates are stored as strings built with "" +, for example 30.5
					// becomes "30.5", each with its own synchronous commit.
					sp.edit().putString("latitude", "" + latitude).commit();
					sp.edit().putString("longitude", "" + longitude).commit();
					isFirstLocation=true;
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
				// Map and marker taps stay unhandled until the first good fix registers these
				// listeners; each later fix registers them again.
				aMap.setOnMarkerClickListener(this);
				aMap.setOnMapClickListener(this);
				if (city != null && !city.equals("")) {
					tv_local_city.setText(city);
				}

			}
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

	}

	/**
	 * 定位激活时激活
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(v.getContext());
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			// 启动定位
			mlocationClient.startLocation();
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	/**
	 * 筛选页面
	 */
	private void filterView() {
		// Coordinates go as strings; before the first fix both are "0.0".
		Intent intent = new Intent(getActivity(),
				FilterSchoolListActivity.class);
		intent.putExtra("latitude", "" + latitude);
		intent.putExtra("longitude", "" + longitude);
		startActivity(intent);
	}

	/**
	 * The worker thread and the receiver only post messages, and all drawing happens here: 1 draws
	 * the current school, -1 shows a failure toast and clears the map, 2 starts the server query.
	 */
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {// 匿名内部类
			// A query answered after the fragment was detached has nothing left to draw on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {// 判断发送的消息
			case 1:
				LatLng latLng = new LatLng(school_location_latitude, school_location_longitude);
				tv_school_name.setText(school_name);
				tv_school_address.setText(school_address);
				tv_distance.setText(distance);
				// The bubble's text must be set before it is converted to a bitmap below, or the
				// marker shows the previous name.
				tv_school.setText(school_name);
				
				// Clearing first leaves only one circle and one marker on the map at a time.
				aMap.clear();
				CircleOptions circleOptions=new CircleOptions();
				circleOptions.center(latLng);
				circleOptions.radius(radius);
				circleOptions.strokeColor(Color.BLUE);
				circleOptions.strokeWidth(1);
				circleOptions.fillColor(getResources().getColor(R.color.my_app_blue));
				aMap.addCircle(circleOptions);
								
				Bitmap bitmap = Utils.convertViewToBitmap(popView);
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
						.fromBitmap(bitmap);
				MarkerOptions option = new MarkerOptions().position(latLng).icon(
						bitmapDescriptor);
				option.visible(true);
				option.title(school_name);
				option.draggable(true);
				aMap.addMarker(option);
				
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
				break;
			case -1:
				Toast.makeText(getActivity(), "驾校定位失败", Toast.LENGTH_SHORT)
						.show();
				aMap.clear();
				break;
			// 调用服务器端
			case 2:
				// The HTTP request runs on its own thread; its result comes back through this
				// handler.
				new Thread(getSchoolsRunnable).start();
				break;
			}
		};
	};


	/**
	 * 注册监听广播的开启
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("display_school_location");
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * 定义内部类实现广播监听接收
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("display_school_location")) {
				// 取出数据
				school_location_latitude = intent.getDoubleExtra(
						"school_location_latitude", -1);
				school_location_longitude = intent.getDoubleExtra(
						"school_location_longitude", -1);
				school_name = intent.getStringExtra("school_name");
				school_address = intent.getStringExtra("school_address");
				distance = intent.getStringExtra("distance");
				sid = intent.getIntExtra("sid", 0);
				// 验证经纬度是否有效
				if (school_location_latitude < 0
						|| school_location_longitude < 0) {
					Message msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					// The guide mask is posted 500 ms after message 1 is queued, so the school is
					// drawn before the tip appears.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showTipMask();
						}
					}, 500);

				}

			}
		}

	};

	@Override
	public void onCameraChange(CameraPosition arg0) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
	}
	
	private HighLight mHightLight;
	/**
	 * 显示提示信息
	 */
	private void showTipMask() {
		if (null != mHightLight){
			mHightLight.show();
		}else{
			mHightLight = new HighLight(getActivity())
            .addHighLight(R.id.fr_map, R.layout.info_guide_to_drive, new HighLight.OnPosCallback() {
                @Override
                public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                	System.out.println("rectF.right"+rectF.right);
                	System.out.println("rectF.width()"+rectF.width());
                	System.out.println("rectF.bottom"+rectF.bottom);
                	System.out.println("--------------------------------------------------------------------");
                	// 提示view 放在高亮区域的左下方
                	marginInfo.leftMargin = rectF.left;
                    marginInfo.topMargin=rectF.bottom;
                }
            });
		mHightLight.show();
		}
	}
	
	 
	/**
	 * 加载网络数据方法
	 */
	Runnable getSchoolsRunnable=new Runnable() {
		@Override
		public void run() {
			getSchools();
		}
	};

	/**
	 * 加载服务器端数据的方法
	 */
	protected void getSchools() {
		String urlPath = Constant.URL_SERVLET_SCHOOL_SERVLET;
		String method = "getSchools";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		try {
			// 发送GET请求返回String对象
			String message = HttpUtils.getContentBySendHttpGet(urlPath, method,
					params, "gbk");
			JSONArray array;
			try {
				array = new JSONArray(message);
				if (null != array && array.length() > 0 ) {
					// 取第一个
					JSONObject obj = array.getJSONObject(0);
					// Each field is overwritten only when present and non-null, so a missing key
					// keeps the value from an earlier broadcast or query.
					if (!obj.isNull("latitude")) {
						school_location_latitude = Double.parseDouble(obj
								.getString("latitude"));
					}
					if (!obj.isNull("longitude")) {
						school_location_longitude = Double.parseDouble(obj
								.getString("longitude"));
					}
					if (!obj.isNull("name")) {
						school_name = obj.getString("name");
					}
					if (!obj.isNull("address")) {
						school_address = obj.getString("address");
					}
					if (!obj.isNull("distance")) {
						distance = "" + obj.getDouble("distance");
					}
					if (!obj.isNull("id")) {
						sid = obj.getInt("id");
					}

					// Only a negative coordinate counts as failure here; a school with no latitude
					// or longitude keeps whatever value was there before.
					if (school_location_latitude < 0
							|| school_location_longitude < 0) {
						Message msg = new Message();
						msg.what = -1;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);

					}

				}else{
					Message msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);
				}

			} catch (JSONException e) {
				// Parse and request failures report failure like an empty answer. The loading
				// dialog has already been dismissed.
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
		}

}
