/*
 * Binds coach maps to list rows showing a head image loaded from the server, the "sname", "name",
 * "gender", "introduction", "driver_age", "car" and "kemu" values, two counters and a five-icon
 * rating. The adapter keeps a reference to the caller's list rather than a copy, so getCount,
 * getItem and getView read its current contents. The caller must call notifyDataSetChanged after
 * changing that list. The rating is the truncated quotient of star_num over service_num, with a
 * zero service count handled separately.
 */
package cn.cyravan.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.utils.CircleImageView;
import cn.cyravan.utils.Constant;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class MapListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater layoutInflater;
	/**
	 * The caller's own list, not a copy. Its size drives getCount, and each map supplies one row.
	 */
	private List<Map<String, Object>> data;
	class ViewHolder {
		ImageView iv_head;
		TextView tv_coash;
		TextView tv_introduction;
		TextView tv_number;
		ImageView iv_saturn;
	}
	/**
	 * listdata must not be null, since getCount calls size on it.
	 */
	public MapListAdapter(Context context, List<Map<String, Object>> listdata) {
		mContext = context;
		data = listdata;
		layoutInflater = LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view keeps its previous content, and only the fields written below are
		// overwritten.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.ac_coach_list_item,
					null);
		}
		if (data.size() > position) {
			// The view with this id in the layout must be a CircleImageView for this cast to
			// succeed.
			CircleImageView iv_head = ((CircleImageView) convertView
					.findViewById(R.id.map_list_coach_item_head));
			TextView map_list_coach_item_tv_drive_school = ((TextView) convertView
					.findViewById(R.id.map_list_coach_item_tv_drive_school));
			TextView tv_coash = ((TextView) convertView
					.findViewById(R.id.map_list_coach_item_tv_Partner));
			TextView tv_coach_sex = ((TextView) convertView
					.findViewById(R.id.tv_coach_sex));
			TextView tv_introduction = ((TextView) convertView
					.findViewById(R.id.map_list_coast_item_brief_introduction));
			ImageView iv_saturn = ((ImageView) convertView
					.findViewById(R.id.map_list_coash_item_saturn));
			TextView tv_number = ((TextView) convertView
					.findViewById(R.id.map_list_coast_item_number));
			TextView tv_drive_age = ((TextView) convertView
					.findViewById(R.id.map_list_coach_item_tv_drive_age));
			TextView map_list_coach_item_tv_drive_type = ((TextView) convertView
					.findViewById(R.id.map_list_coach_item_tv_drive_type));
			TextView tv_reputation = ((TextView) convertView
					.findViewById(R.id.map_list_coach_item_tv_good_comments_times));
			TextView tv_popularity = ((TextView) convertView
					.findViewById(R.id.map_list_coach_item_tv_coaching_times));
			TextView map_list_coach_item_tv_coach_type = ((TextView) convertView
					.findViewById(R.id.map_list_coach_item_tv_coach_type));
			// The image address is Constant.SERVER_IMAGE_URL_PATH followed by the row's "pic_url",
			// and ImageLoader displays the result in the head view.
			String pic_url = (String) data.get(position).get("pic_url");
			// 设置头像
			ImageLoader.getInstance().displayImage(
					Constant.SERVER_IMAGE_URL_PATH + pic_url, iv_head);
			// "sname", "name", "car" and "kemu" are written only when non-null, so a null value
			// leaves whatever text the reused view already shows.
			String sname = (String) data.get(position).get("sname");
			if (sname != null) {
				map_list_coach_item_tv_drive_school.setText(sname);
			}
			String name = (String) data.get(position).get("name");
			if (name != null) {
				tv_coash.setText(name);
			}
			// "gender" and "introduction" must be Strings for these casts.
			tv_coach_sex.setText((String) data.get(position).get("gender"));
			tv_introduction.setText((String) data.get(position)
					.get("introduction"));
			// Appending "" turns any stored type into text, so an Integer 3 becomes "3".
			tv_drive_age.setText(data.get(position).get("driver_age") + "");
			String car = (String) data.get(position).get("car");
			if (car != null) {
				map_list_coach_item_tv_drive_type.setText(car);
			}
			String kemu = (String) data.get(position).get("kemu");
			if (kemu != null) {
				map_list_coach_item_tv_coach_type.setText(kemu);
			}
			ImageView map_list_coash_item_saturn = (ImageView) convertView
					.findViewById(R.id.map_list_coash_item_saturn);
			ImageView map_list_coash_item_saturn1 = (ImageView) convertView
					.findViewById(R.id.map_list_coash_item_saturn1);
			ImageView map_list_coash_item_saturn2 = (ImageView) convertView
					.findViewById(R.id.map_list_coash_item_saturn2);
			ImageView map_list_coash_item_saturn3 = (ImageView) convertView
					.findViewById(R.id.map_list_coash_item_saturn3);
			ImageView map_list_coash_item_saturn4 = (ImageView) convertView
					.findViewById(R.id.map_list_coash_item_saturn4);

			// Both counts must be stored as Integer. tv_reputation shows the raw star total and
			// tv_popularity the raw service count, not the average.
			int star_num = (Integer) data.get(position).get("star_num");
			int service_num = (Integer) data.get(position).get("service_num");

			tv_reputation.setText(star_num + "");
			tv_popularity.setText(service_num + "");

			// The _v drawable goes on the first icons up to the rating and the plain one on the
			// remaining icons.
			Drawable saturn__topic_detail_toolbar_favor_icon = mContext
					.getResources().getDrawable(
							R.drawable.saturn__topic_detail_toolbar_favor_icon);

			Drawable saturn__topic_detail_toolbar_favor_icon_v = mContext
					.getResources().getDrawable(
							R.drawable.saturn__topic_detail_toolbar_favor_icon_v);

			// 设置星星

			if (service_num == 0) {
				// With zero services the division below would throw ArithmeticException, so all
				// five icons get the plain drawable instead.
				map_list_coash_item_saturn
						.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				map_list_coash_item_saturn1
						.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				map_list_coash_item_saturn2
						.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				map_list_coash_item_saturn3
						.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				map_list_coash_item_saturn4
						.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);

			} else {

				// Integer division truncates. For example, 23 over 5 gives 4 (four _v icons, one
				// plain), 29 over 5 gives 5, and 9 over 10 gives 0.
				int star_show = star_num / service_num;

				// Quotients 0 to 4 set exactly that many _v icons from the left. Any other
				// quotient falls through to the last branch.
				if (star_show == 0) {
					map_list_coash_item_saturn
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn1
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn2
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn3
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn4
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);

				} else if (star_show == 1) {
					map_list_coash_item_saturn
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn1
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn2
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn3
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn4
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				} else if (star_show == 2) {
					map_list_coash_item_saturn
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn1
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn2
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn3
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn4
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				} else if (star_show == 3) {
					map_list_coash_item_saturn
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn1
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn2
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn3
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
					map_list_coash_item_saturn4
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				} else if (star_show == 4) {
					map_list_coash_item_saturn
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn1
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn2
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn3
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn4
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon);
				} else {
					// Reached for quotients of 5 or more and for negative ones, filling all five
					// icons with the _v drawable.
					map_list_coash_item_saturn
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn1
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn2
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn3
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
					map_list_coash_item_saturn4
							.setImageDrawable(saturn__topic_detail_toolbar_favor_icon_v);
				}
			}

		}
		return convertView;
	}
}
