/*
 * Binds customer comments to list rows, each showing a masked phone number, the comment text, its
 * time and a five-icon star rating. The constructor and setData keep a shallow copy of the given
 * list in mData, so adding or removing items in the caller's list does not reach the rows. count,
 * which getCount reports, is set from that copy's size, but setCount can change it independently
 * of the data. getView fills a row only when its position exists in mData. After setData or
 * setCount the caller has to call notifyDataSetChanged for the list to redraw.
 */
package cn.cyravan.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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

public class CoachCommentsListAdapter extends SimpleAdapter {

	/**
	 * Number of rows reported by getCount. The constructor, setData, clearDeviceList and setCount
	 * each overwrite it, so it can differ from mData's size.
	 */
	public int count = 3;
	private SharedPreferences sp;
	
	LayoutInflater inflater;
	ArrayList<Map<String, Object>> mData;
	Context context;
	
	/**
	 * data is also handed to SimpleAdapter, but every row here is drawn from mData, the clone
	 * taken below.
	 */
	public CoachCommentsListAdapter(Context context,ArrayList<Map<String, Object>> data,int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
		this.context=context;
		mData = data;
		if(data != null){
			// ArrayList.clone copies only the list, so the row maps themselves are still shared
			// with the caller.
			mData = (ArrayList<Map<String, Object>>)data.clone();	
			this.notifyDataSetChanged();
		}
		count = data.size();
	}

	public List<Map<String, Object>> getData(){
		return mData;
	}
	
	/**
	 * Replaces the rows with a copy of the given list and resets count to its size. A null
	 * argument leaves both unchanged. It does not notify the view, so a caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setData(ArrayList<Map<String, Object>> mData){
		if(mData != null){
			this.mData = (ArrayList<Map<String, Object>>)mData.clone();
			count = this.mData.size();
		}
	}
	
	/**
	 * Empties only the adapter's own copy, sets count to zero and redraws, leaving the caller's
	 * original list intact.
	 */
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

	/**
	 * Returns the position itself, not the row map; getData gives access to the maps.
	 */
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
			convertView = inflater.inflate(R.layout.ac_coach_comments_list_item, null);
		}		
		
		// Positions at or past mData's size, reachable when count exceeds it, get the view back
		// without any fields set.
		if(mData.size() > pos){
			
			TextView tv_customer_name = ((TextView) convertView.findViewById(R.id.tv_customer_name));			
			TextView tv_comment = ((TextView) convertView.findViewById(R.id.tv_comment));
			TextView tv_comment_datetime = ((TextView) convertView.findViewById(R.id.tv_comment_datetime));
			ImageView iv_customer_star0 = ((ImageView) convertView.findViewById(R.id.iv_customer_star0));
			ImageView iv_customer_star1 = ((ImageView) convertView.findViewById(R.id.iv_customer_star1));
			ImageView iv_customer_star2 = ((ImageView) convertView.findViewById(R.id.iv_customer_star2));
			ImageView iv_customer_star3 = ((ImageView) convertView.findViewById(R.id.iv_customer_star3));
			ImageView iv_customer_star4 = ((ImageView) convertView.findViewById(R.id.iv_customer_star4));
			
			// Each row map must hold "telphone", "details" and "date" values whose toString gives
			// the text, and an Integer under "star", or the cast below throws.
			String telphone = mData.get(pos).get("telphone").toString().trim();			
			// Only an 11-character value is masked, keeping characters 0 to 2 and 7 onward:
			// "13812345678" becomes "138****5678". Values of other lengths are shown unchanged.
			if(telphone != null && !telphone.equals("") && telphone.length() == 11){
				// mask the middle four digits of the phone number
				telphone = telphone.substring(0, 3) + "****" + telphone.substring(7);	
			}
			tv_customer_name.setText(telphone);	
			tv_comment.setText(mData.get(pos).get("details").toString().trim());
			tv_comment_datetime.setText(mData.get(pos).get("date").toString().trim());
			
			// The _v drawable goes on the first icons up to the rating and the plain one on the
			// rest.
			Drawable saturn__topic_detail_toolbar_favor_icon=context.getResources().getDrawable(R.drawable.saturn__topic_detail_toolbar_favor_icon);
			Drawable saturn__topic_detail_toolbar_favor_icon_v=context.getResources().getDrawable(R.drawable.saturn__topic_detail_toolbar_favor_icon_v);
			
			// star picks how many of the five icons, from the left, get the _v drawable. Values 0
			// to 4 set exactly that many, so 3 gives three _v icons then two plain ones. Any other
			// value, 5 or more or negative, sets all five to _v.
			int star=(Integer)mData.get(pos).get("star");
			
			if(star==0){
				iv_customer_star0.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star1.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star2.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star3.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star4.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				
			}else if(star==1){
				iv_customer_star0.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star1.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star2.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star3.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star4.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
			}else if(star==2){
				iv_customer_star0.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star1.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star2.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star3.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star4.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
			}else if(star==3){
				iv_customer_star0.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star1.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star2.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star3.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				iv_customer_star4.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
			}else if(star==4){
				iv_customer_star0.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star1.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star2.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star3.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star4.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
			}else{
				iv_customer_star0.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star1.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star2.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star3.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				iv_customer_star4.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
			}
		}
		return convertView;
	}
}
