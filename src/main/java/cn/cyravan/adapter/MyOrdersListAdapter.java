/*
 * Shows a list of orders from a list of maps, one row per order, with order time, state, service
 * type and price. For each row, getView picks the state colour and which of four buttons to show
 * from the service type and the state, both read as Chinese text. Each button gets a listener that
 * holds the row position and reads the same map again when clicked. Pay, details and comment
 * clicks open other screens with extras from that map. Cancel first shows a confirm dialog, then
 * posts the request on a worker thread and reports the outcome through the handler passed in.
 */
package cn.cyravan.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.ui.CommentCoachActivity;
import cn.cyravan.ui.OrderDetailsAcitivity;
import cn.cyravan.ui.PaylogAcitivity;
import cn.cyravan.ui.WXPayActivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.HttpUtils;
import cn.cyravan.utils.custom.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends SimpleAdapter but overrides getCount, getItem, getItemId and getView, so rows come from
 * mData and count instead of the superclass copy of the data.
 */
public class MyOrdersListAdapter extends SimpleAdapter {

	ArrayList<Map<String, Object>> mData;   							//我的约车列表的数据源
	Context context;      												//上下文
	LayoutInflater inflater;
	/**
	 * Value returned by getCount. The constructor sets it to the list size, setData and
	 * clearDeviceList keep it in step with mData, and setCount sets it directly with no check
	 * against mData.
	 */
	public int count = 3;
	/**
	 * Receives a Message whose what is 2 after a successful cancel and -1 otherwise.
	 */
	Handler handler;
	private SharedPreferences sp;   									//存取配置信息
	/**
	 * The list is copied with ArrayList.clone, a shallow copy: adding, removing or clearing items
	 * in either list leaves the other list as it was, but both lists share the same map objects.
	 */
	@SuppressWarnings("unchecked")
	public MyOrdersListAdapter(Context context, ArrayList<Map<String, Object>> data, Handler handler,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.handler = handler;
		sp = context.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		//利用克隆，数据源独立存放到mData中
		mData = data;
		if (data != null) {
			mData = (ArrayList<Map<String, Object>>) data.clone();
			notifyDataSetChanged();
		}
		// Reads data.size(), so data must not be null here even though the clone above checks for
		// null.
		count = data.size();
	}

	/**
	 * Returns the adapter's own list, so the caller's changes to it change what the rows show.
	 */
	public List<Map<String, Object>> getData() {
		return mData;
	}

	/**
	 * Copies the new list and updates count but does not call notifyDataSetChanged, so the caller
	 * must call it to redraw. A null list is ignored.
	 */
	@SuppressWarnings("unchecked")
	public void setData(ArrayList<Map<String, Object>> data) {
		if (data != null) {
			mData = (ArrayList<Map<String, Object>>) data.clone();
			count = mData.size();
		}
	}

	/**
	 * 清空列表
	 */
	public void clearDeviceList() {
		if (mData != null)
			mData.clear();
		// count is reset as well as the list, because getCount returns count rather than
		// mData.size().
		count = 0;
		notifyDataSetChanged();
	}

	public void setCount(int count) {
		this.count = count;

	}
	
	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Returns the position itself, not the order map; callers must look the map up in getData().
	 */
	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Rows are inflated only when there is no view to reuse. Every bind sets new listeners, and
	 * these replace the ones a reused view held for an earlier position.
	 */
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = inflater.inflate(R.layout.ac_my_orders_list_item,
					null);

		// When count is larger than mData, for example after setCount, positions past the end come
		// back inflated but with no text or listeners set.
		if(mData.size()>pos){
			TextView tv_order_datetime = (TextView)convertView.findViewById(R.id.tv_order_datetime);
			TextView tv_order_state = (TextView)convertView.findViewById(R.id.tv_order_state);
			TextView tv_service_type = (TextView)convertView.findViewById(R.id.tv_service_type);
			TextView tv_price = (TextView)convertView.findViewById(R.id.tv_price);
			
			// Each row map must hold non-null values under these four keys, or toString throws.
			tv_order_datetime.setText(mData.get(pos).get("tv_order_datetime").toString().trim());
			tv_order_state.setText(mData.get(pos).get("tv_order_state").toString().trim());
			tv_service_type.setText(mData.get(pos).get("tv_service_type").toString().trim());
			tv_price.setText(mData.get(pos).get("tv_price").toString().trim());
			
			//评论教练
			Button bt_comment_coach = (Button)convertView.findViewById(R.id.bt_comment_coach);
			//继续支付
			Button bt_continue_pay = (Button)convertView.findViewById(R.id.bt_continue_pay);
			bt_continue_pay.setOnClickListener(new ContinuePayClickListener(pos));
			//取消订单
			Button bt_cancle_order = (Button)convertView.findViewById(R.id.bt_cancle_order);
			bt_cancle_order.setOnClickListener(new OrderCancleClickListener(pos));
			//订单详情
			Button bt_order_details = (Button)convertView.findViewById(R.id.bt_order_details);
			bt_order_details.setOnClickListener(new OrderDetailsClickListener(pos,tv_order_state));
			
			//根据订单类型、订单状态显示不同的按钮选项,服务类型和订单状态都是汉语的
			String service_type = tv_service_type.getText().toString();
			String order_state = tv_order_state.getText().toString();
			if (service_type.equals("练车预约")) {
				if (order_state.equals("超时取消")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.black38_text));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("未支付")){
					tv_order_state.setTextColor(context.getResources().getColor(R.color.red));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.VISIBLE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已取消")){
					tv_order_state.setTextColor(context.getResources().getColor(R.color.orange));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已支付")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.deepskyblue));
					// For a paid practice booking, the comment button shows when iscomment is
					// missing or false. Its listener is only attached in those cases.
					if(mData.get(pos).containsKey("iscomment")){
						boolean isComment = (Boolean)(mData.get(pos).get("iscomment"));
						if (isComment){
							bt_comment_coach.setVisibility(View.GONE);
						}else{
							bt_comment_coach.setVisibility(View.VISIBLE);
							bt_comment_coach.setOnClickListener(new commentClickListener(pos));
						}	
					}else{
						bt_comment_coach.setVisibility(View.VISIBLE);
						bt_comment_coach.setOnClickListener(new commentClickListener(pos));
					}
					bt_continue_pay.setVisibility(View.GONE);
					// Cancel is offered only for a paid practice booking. The other service types
					// never show it.
					bt_cancle_order.setVisibility(View.VISIBLE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已退款")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.orange));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}
			}else if (service_type.equals("驾校报名")) {
				if (order_state.equals("超时取消")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.black38_text));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("未支付")){
					tv_order_state.setTextColor(context.getResources().getColor(R.color.red));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.VISIBLE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已取消")){
					tv_order_state.setTextColor(context.getResources().getColor(R.color.orange));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已支付")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.deepskyblue));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已退款")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.orange));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}
			}else if (service_type.equals("购买学时")) {
				if (order_state.equals("超时取消")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.black38_text));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("未支付")){
					tv_order_state.setTextColor(context.getResources().getColor(R.color.red));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.VISIBLE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已取消")){
					tv_order_state.setTextColor(context.getResources().getColor(R.color.orange));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已支付")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.deepskyblue));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}else if (order_state.equals("已退款")) {
					tv_order_state.setTextColor(context.getResources().getColor(R.color.orange));
					bt_comment_coach.setVisibility(View.GONE);
					bt_continue_pay.setVisibility(View.GONE);
					bt_cancle_order.setVisibility(View.GONE);
					bt_order_details.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	

	// 继续支付
	class ContinuePayClickListener implements View.OnClickListener{
		
		int pos;
		
		ContinuePayClickListener(int position){
			this.pos = position;
		}
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(context, WXPayActivity.class);
			String out_trade_no = mData.get(pos).get("out_trade_no").toString().trim();
			// The price text must parse as a number, for example "120.00" gives 120.0, or
			// parseDouble throws NumberFormatException.
			Double fee = Double.parseDouble(mData.get(pos).get("tv_price").toString().trim());
			String body = mData.get(pos).get("tv_service_type").toString().trim();
			// Needs out_trade_no and detail in the row map besides the fields already shown.
			String detail = mData.get(pos).get("detail").toString().trim();
			
			intent.putExtra("out_trade_no",out_trade_no);
			intent.putExtra("fee", fee);
			intent.putExtra("body", body);
			intent.putExtra("detail", detail);
			context.startActivity(intent);
		}
	}
	

	// 取消订单
	class OrderCancleClickListener implements View.OnClickListener {

		int pos;
		
		OrderCancleClickListener(int position){
			this.pos = position;
		}
		
		@Override
		public void onClick(View v) {
			showAlertDialog();
			
		}
		
		/**
		 * Builds the cancel request before the dialog opens. uid, jftype, jfstatus and remove_fee
		 * come from preferences, with defaults 0, 2, 0 and 0.2. The row map must hold an Integer
		 * id and a numeric consume_course.
		 */
		private void showAlertDialog(){
			
			//拼接参数
			final int uid = sp.getInt("id", 0);					//id
			final int pid = (Integer)mData.get(pos).get("id");				//pid
			final int jftype = sp.getInt("jftype", 2);			//接教练类型
			final int jfstatus = sp.getInt("jfstatus", 0);
			final float remove_fee = sp.getFloat("remove_fee", 0.2f);  //扣除比例
			final float consume_course = Float.parseFloat(mData.get(pos).get("consume_course").toString()); 	//预约的课时
			// Example: consume_course 2 and remove_fee 0.2 give reback_course "1.6". A fee of 100
			// gives reback_fee "80.0".
			String reback_course = (1-remove_fee)*consume_course+"";			//返还的课时
			final Float fee = Float.parseFloat(mData.get(pos).get("tv_price").toString().trim());   			//支付订单金额
			String reback_fee = fee*(1-remove_fee)+"";
			
			final Map<String,Object> params = new HashMap<String,Object>();
			params.put("uid", uid);
			params.put("pid", pid);
			params.put("jftype", jftype);
			params.put("jfstatus", jfstatus);
			params.put("reback_course", reback_course);
			params.put("reback_fee", reback_fee);
			CustomDialog.Builder builder = new CustomDialog.Builder(context);
			// When jftype and jfstatus are both 1, the warning names course hours lost (2 hours
			// gives 0.4). Otherwise it names the fee charged (100 gives 20.0). Both refund values
			// are sent in either case.
			if (jftype==1&&jfstatus==1) {
				builder.setMessage("取消预约后将扣除"+(consume_course*remove_fee)+"课时，确定取消？");
			}else{
				builder.setMessage("取消预约后将扣除"+(fee*remove_fee)+"元手续费，确定取消？");
			}
			builder.setTitle("提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					
					// The HTTP call runs off the main thread, because Android does not allow
					// network access on the UI thread. The result reaches the UI only through
					// handler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							int what = cancleResumeOrder(pos,params);
							Message msg = new Message();
							msg.what = what;
							handler.sendMessage(msg);
						}
					}).start();
					
					// The dialog closes at once, without waiting for the request, so the caller
					// learns the result only from the handler message.
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	

	// 订单详情
	class OrderDetailsClickListener implements View.OnClickListener {
		TextView tv_order_state;
		int pos;

		OrderDetailsClickListener(int position,TextView tv_order_state) {
			this.pos = position;
			this.tv_order_state = tv_order_state;
		}

		@Override
		public void onClick(View v) {

			String service_type = mData.get(pos).get("tv_service_type").toString().trim();
			if (service_type.equals("驾校报名")||service_type.equals("购买学时")) {
				// The state text comes from the row's TextView captured at bind time.
				String order_state = tv_order_state.getText().toString();
				Intent intent = new Intent(context, PaylogAcitivity.class);
				// "取消" matches both cancelled states. Because "未支付" does not contain "已支付", unpaid
				// orders reach the continue_pay branch. A state that matches neither branch sends
				// no display_type.
				if (order_state.contains("取消")||order_state.contains("已支付")||order_state.contains("已退款")) {
					intent.putExtra("display_type", "no_pay");
				}else if (order_state.contains("未支付")) {
					intent.putExtra("display_type", "continue_pay");
				}
				intent.putExtra("id", (Integer)mData.get(pos).get("id"));
				context.startActivity(intent);
			}else if (service_type.equals("练车预约")){
				String order_state = tv_order_state.getText().toString();
				// A paid practice booking opens the order details screen. Inside this branch the
				// state contains "已支付", so display_type is always "no_pay". Every other practice
				// state goes to the payment log screen.
				if (order_state.contains("已支付")) {
					Intent intent = new Intent(context, OrderDetailsAcitivity.class);
					if (order_state.contains("取消")||order_state.contains("已支付")||order_state.contains("已退款")) {
						intent.putExtra("display_type", "no_pay");
					}else if (order_state.contains("未支付")) {
						intent.putExtra("display_type", "continue_pay");
					}
					intent.putExtra("id", (Integer)mData.get(pos).get("id"));
					context.startActivity(intent);
				}else{
					Intent intent = new Intent(context, PaylogAcitivity.class);
					if (order_state.contains("取消")||order_state.contains("已支付")||order_state.contains("已退款")) {
						intent.putExtra("display_type", "no_pay");
					}else if (order_state.contains("未支付")) {
						intent.putExtra("display_type", "continue_pay");
					}
					intent.putExtra("id", (Integer)mData.get(pos).get("id"));
					context.startActivity(intent);
				}
			}
		}
	}

	class commentClickListener implements View.OnClickListener {
		int pos;
		
		commentClickListener(int position) {
			this.pos = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, CommentCoachActivity.class);
			Boolean isComment = (Boolean)mData.get(pos).get("iscomment");
			// Opens the comment screen only if iscomment is absent or false. It needs Integer
			// values under tid and id.
			if (isComment == null || !isComment) {
				int tid = (Integer)mData.get(pos).get("tid");
				intent.putExtra("tid", tid);
				intent.putExtra("pid", (Integer)mData.get(pos).get("id"));
				context.startActivity(intent);
			}
		}
	}

	/**
	 * 通过提交方式交互，解析结果状态（服务端直接传回一个字段）
	 */
	private int cancleResumeOrder(int pos,Map<String, Object> params){
		int what = -1;//失败
		String  url_path = Constant.URL_SERVLET_TEACHER_SERVLET;
		String  method_name = "cancleResumeOrder";
		
		try {
			String response = HttpUtils.submitSendHttpPost(url_path, method_name, params, "gbk");
			if(response!=null){
				JSONObject jsonObject = new JSONObject(response);
				boolean result = jsonObject.getBoolean("result");
				if (result) what = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return what;
	}
}
