/*
 * Shows one row per school map with its name, address and distance text. Tapping the row's
 * location icon broadcasts that row's coordinates, name, address, distance and sid, then closes
 * the hosting screen. As in the comment adapter, the constructor and setData keep a shallow copy
 * in mData and set count, which getCount returns.
 */
package cn.cyravan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.cyravan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterSchoolListAdapter extends SimpleAdapter {

	public int count = 3;
	private SharedPreferences sp;
	
	LayoutInflater inflater;
	ArrayList<Map<String, Object>> mData;
	Context context;
	
	/**
	 * Stores a shallow clone of data in mData and sets count from its size. Rows are drawn from
	 * that clone only, not from the list given to SimpleAdapter.
	 */
	public FilterSchoolListAdapter(Context context,ArrayList<Map<String, Object>> data,int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
		this.context=context;
		mData = data;
		if(data != null){
			mData = (ArrayList<Map<String, Object>>)data.clone();	
			this.notifyDataSetChanged();
		}
		count = data.size();
	}

	public List<Map<String, Object>> getData(){
		return mData;
	}
	
	/**
	 * A null argument is ignored. No notification is sent, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void setData(ArrayList<Map<String, Object>> mData){
		if(mData != null){
			this.mData = (ArrayList<Map<String, Object>>)mData.clone();
			count = this.mData.size();
		}
	}
	
	public void clearDeviceList() {
		if (mData != null) {
			mData.clear();
		}
		count = 0;
		this.notifyDataSetChanged();
	}
	
	public void setCount(int count){
		this.count = count;
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
	
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_filter_school_list_item, null);
		}		
		
		// Rows past mData's size, reachable when setCount raises count above it, are returned
		// without any fields set.
		if(mData.size() > pos){
			
			TextView tv_school_name = ((TextView) convertView.findViewById(R.id.tv_school_name));			
			TextView tv_schoo_address = ((TextView) convertView.findViewById(R.id.tv_school_address));
			TextView tv_distance = ((TextView) convertView.findViewById(R.id.tv_distance));
			
			ImageView iv_school_location = ((ImageView) convertView.findViewById(R.id.iv_school_location));	
			
			tv_school_name.setText(mData.get(pos).get("tv_school_name").toString().trim());			
			tv_schoo_address.setText(mData.get(pos).get("tv_school_address").toString().trim());
			tv_distance.setText(mData.get(pos).get("tv_distance").toString().trim());
						
			// The coordinates must be stored as Double and "sid" as Integer, or these casts throw
			// ClassCastException.
			final double school_location_latitude = (Double)mData.get(pos).get("school_location_latitude");
			final double school_location_longitude =(Double) mData.get(pos).get("school_location_longitude");
			
			// Copied into final locals so the listener sends the values of the row bound now. The
			// listener is replaced on every bind, so a recycled view always sends its current row.
			final String school_name=mData.get(pos).get("tv_school_name").toString().trim();
			final String school_address=mData.get(pos).get("tv_school_address").toString().trim();
			final String distance=mData.get(pos).get("tv_distance").toString().trim();
			final int sid= (Integer)mData.get(pos).get("sid");	
			
			iv_school_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View arg0) {
					
					Intent intent=new Intent();
					// Receivers registered for the action "display_school_location" get the
					// coordinates, name, address, distance and sid as extras.
					intent.setAction("display_school_location");
					
					intent.putExtra("school_location_latitude", school_location_latitude);
					intent.putExtra("school_location_longitude", school_location_longitude);
					
					intent.putExtra("school_name", school_name);
					intent.putExtra("school_address", school_address);
					intent.putExtra("distance", distance);
					
					intent.putExtra("sid", sid);
					
					context.sendBroadcast(intent);
					
					// The context given to the constructor must be an Activity for this cast. The
					// broadcast is sent first, then that screen is closed.
					Activity activity=(Activity)context;
					activity.finish();	
				}			
			});		
		}
		return convertView;
	}
}
