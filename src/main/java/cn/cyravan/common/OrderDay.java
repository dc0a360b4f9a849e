/*
 * Builds one day's 4x4 grid of bookable training slots on the coach details screen and lets the
 * user choose a training mode for a free slot. The constructor stores the lists and maps it is
 * given and then calls initView, which finds each cell's views by building R.id field names and
 * reading them through reflection. initView greys out and labels cells that are past, outside
 * working hours, booked by this user or others, or marked as coach rest. onClick maps the clicked
 * view back to its cell and shows a dialog of modes built from trainingFees. The chosen mode
 * updates the cell, the shared subcribedMap and, in hour-based billing, the remaining hours saved
 * in SharedPreferences, and the Handler is then sent message 0, 1 or 14.
 */
package cn.cyravan.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyravan.R;
import cn.cyravan.ui.CoachDetailsActivity;
import cn.cyravan.utils.Constant;
import cn.cyravan.utils.Utils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OrderDay implements View.OnClickListener{
	CoachDetailsActivity activity;
	/**
	 * Cell views indexed [row][col]; cell (i,j) is the slot at offset i*4+j from 06:00, as
	 * computed by Utils.getExpectedDateTime.
	 */
	LinearLayout[][] ll_order_day_rows = new LinearLayout[4][4];
	TextView[][] tv_order_day_row = new TextView[4][4];
	TextView[][] tv_order_day_row_drive_type = new TextView[4][4];
	ImageView[][] iv_order_day_row = new ImageView[4][4];
	/**
	 * Dialog item labels, rebuilt on every click; the last entry is always the cancel item.
	 */
	String[] driveTypes;
	/**
	 * Selections keyed by "order_day"+day+"_row"+(row+1)+"_"+row+col, for example day 2, row 1,
	 * col 3 gives "order_day2_row2_13"; the map is shared with whoever passed it in.
	 */
	Map<String,OrderGood> subcribedMap;
	Handler handler;
	int day;
	Map<String,String> trainingFees;
	/**
	 * Checked with contains() against slot start strings, so entries must match the format
	 * Utils.getExpectedDateTime produces.
	 */
	List<String> datetimes_self;
	String work_start_time;
	String work_end_time;
	SharedPreferences prefs;
	/**
	 * Overwritten from prefs at the start of each click, so the constructor value matters only
	 * until the first click.
	 */
	float remaining_course;
	/**
	 * Hours consumed per mode, indexed by mode minus one; it is allocated only when hour-based
	 * billing applies, and once non-null it switches the dialog handler into hour accounting for
	 * the rest of this object's life.
	 */
	float[] consumeCourse = null;
	List<String> relaxDatetimes;
	List<String> datetimes_else;
	
	public OrderDay(CoachDetailsActivity activity,int day,Handler handler,Map<String,OrderGood> subcribedMap,
			List<String> datetimes_self,String work_start_time,String work_end_time,Map<String,String> trainingFees,
			List<String> relaxDatetimes,List<String> datetimes_else,float remaining_course) {
		this.activity = activity;
		prefs = activity.getSharedPreferences(Constant.SHAREPREFERENCE_CYRAVAN, Context.MODE_PRIVATE);
		this.subcribedMap = subcribedMap;
		this.handler = handler;
		this.datetimes_self = datetimes_self;
		this.work_start_time = work_start_time;
		this.work_end_time = work_end_time;
		this.trainingFees = trainingFees;
		this.relaxDatetimes = relaxDatetimes;
		this.datetimes_else = datetimes_else;
		this.remaining_course = remaining_course;
		// Runs last so every list and map it reads is already assigned.
		initView(day);
	}

	@SuppressLint("ResourceAsColor")
	public void initView(int day) {
		Date date = new Date() ;
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
		// Grid date is today shifted by day - 1.
		String currentDate = sdf_date.format(date);
		// day counts from 1, so day=1 is today and day=2 is tomorrow.
		currentDate = Utils.getExpectedDate(currentDate, day - 1);// 加x天的日期
		
		String currentDatetime = Utils.getCurrentDatetime();
		this.day = day;
		// First pass: fetch each cell's container, attach the click listener and disable
		// unavailable slots.
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++){
				try {
					// ll_order_day_row
					String ll_order_day_row_index = "ll_order_day" + day + "_row"
							+ (i + 1) + "_" + i + j;
					// Example id name: day 3, i=2, j=1 gives "ll_order_day3_row3_21"; if no such
					// field exists, the NoSuchFieldException is caught below and that cell's entry
					// stays null.
					Field ll_order_day_row_field = R.id.class
							.getDeclaredField(ll_order_day_row_index);
					try {
						// R.id fields are static, so no instance is passed.
						int ll_order_day_row_id = ll_order_day_row_field
								.getInt(null);
						LinearLayout ll_order_day_row_ij = (LinearLayout) activity
								.findViewById(ll_order_day_row_id);
						ll_order_day_rows[i][j] = ll_order_day_row_ij;
						ll_order_day_rows[i][j].setOnClickListener(this);
						String datetime_ij = Utils.getExpectedDateTime(currentDate + " 06:00:00", i * 4 + j, 0);
						// Slots starting at or before the current moment are disabled.
						if(Utils.compareDataTime(datetime_ij, currentDatetime) <= 0){
							ll_order_day_rows[i][j].setEnabled(false);
							ll_order_day_rows[i][j].setBackgroundColor(activity.getResources().getColor(R.color.lightgrey));
						}else if(Utils.compareDataTime(datetime_ij, Utils.getCurrentDate() + " " + work_start_time) < 0){
							ll_order_day_rows[i][j].setEnabled(false);
							ll_order_day_rows[i][j].setBackgroundColor(activity.getResources().getColor(R.color.lightgrey));
						}else{
							// Working hours use only the time of day; the end is exclusive, so a
							// slot starting exactly at work_end_time is disabled.
							String time_ij = Utils.getExpectedTime("06:00:00", i * 4 + j, 0);
							if(Utils.compareTime(time_ij, work_start_time) < 0 || Utils.compareTime(time_ij, work_end_time) >= 0){
								ll_order_day_rows[i][j].setEnabled(false);
								ll_order_day_rows[i][j].setBackgroundColor(activity.getResources().getColor(R.color.lightgrey));
							}else if(datetimes_self.contains(datetime_ij)){
								ll_order_day_rows[i][j].setEnabled(false);
								ll_order_day_rows[i][j].setBackgroundColor(activity.getResources().getColor(R.color.lightgrey));
							}else if(datetimes_else.contains(datetime_ij)){
								ll_order_day_rows[i][j].setEnabled(false);
								ll_order_day_rows[i][j].setBackgroundColor(activity.getResources().getColor(R.color.lightgrey));
							}else if(relaxDatetimes.contains(datetime_ij)){
								ll_order_day_rows[i][j].setEnabled(false);
								ll_order_day_rows[i][j].setBackgroundColor(activity.getResources().getColor(R.color.lightgrey));
							}
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		}

		// Second pass only caches the main text view of each cell.
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++){
				try {
					// tv_order_day_row
					String tv_order_day_row_index = "tv_order_day" + day + "_row"
							+ (i + 1) + "_" + i + j;
					Field tv_order_day_row_field = R.id.class
							.getDeclaredField(tv_order_day_row_index);
					try {
						int tv_order_day_row_id = tv_order_day_row_field
								.getInt(null);
						TextView tv_order_day_row_ij = (TextView) activity
								.findViewById(tv_order_day_row_id);
						tv_order_day_row[i][j] = tv_order_day_row_ij;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Third pass sets each cell's status label; free slots get no new text here.
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++){
				try {
					// tv_order_day_drive_type
					String tv_order_day_drive_type_row_index = "tv_order_day" + day + "_row"
							+ (i + 1) + "_drive_type_" + i + j;
					Field tv_order_day_row_drive_type_field = R.id.class
							.getDeclaredField(tv_order_day_drive_type_row_index);
					try {
						int tv_order_day_row_drive_type_id = tv_order_day_row_drive_type_field
								.getInt(null);
						TextView tv_order_day_row_drive_type_ij = (TextView) activity
								.findViewById(tv_order_day_row_drive_type_id);
						tv_order_day_row_drive_type[i][j] = tv_order_day_row_drive_type_ij;
						String datetime_ij = Utils.getExpectedDateTime(currentDate + " 06:00:00", i * 4 + j, 0);
						if(Utils.compareDataTime(datetime_ij, currentDatetime) <= 0){
							tv_order_day_row_drive_type[i][j].setText("不可预约");
						}else if(Utils.compareDataTime(datetime_ij, Utils.getCurrentDate() + " " + work_start_time) < 0){
							tv_order_day_row_drive_type[i][j].setText("不可预约");
						}else{
							String time_ij = Utils.getExpectedTime("06:00:00", i * 4 + j, 0);
							if(Utils.compareTime(time_ij, work_start_time) < 0 || Utils.compareTime(time_ij, work_end_time) >= 0){
								tv_order_day_row_drive_type[i][j].setText("不可预约");
							}else if(datetimes_self.contains(datetime_ij)){
								tv_order_day_row_drive_type[i][j].setText("已预约");
							}else if(datetimes_else.contains(datetime_ij)){
								tv_order_day_row_drive_type[i][j].setText("他人预约");
							}else if(relaxDatetimes.contains(datetime_ij)){
								tv_order_day_row_drive_type[i][j].setText("教练休息");
							}
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Fourth pass caches the selection icon of each cell.
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++){
				try {
					// iv_order_day_row
					String iv_order_day_row_index = "iv_order_day" + day + "_row"
							+ (i + 1) + "_" + i + j;
					Field iv_order_day_row_field = R.id.class
							.getDeclaredField(iv_order_day_row_index);
					try {
						int iv_order_day_row_id = iv_order_day_row_field
								.getInt(null);
						ImageView iv_order_day_row_ij = (ImageView) activity
								.findViewById(iv_order_day_row_id);
						iv_order_day_row[i][j] = iv_order_day_row_ij;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		// All 16 cells have their ids rebuilt, and a cell matches if any of its four view ids
		// equals the clicked id; the break below leaves only the inner loop.
		int vid = v.getId();
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++){
				try {
					String ll_order_day_row_index = "ll_order_day" + day + "_row" + (i+1) + "_" + i + j;
					String tv_order_day_row_index = "tv_order_day" + day + "_row" + (i+1) + "_" + i + j;
					String tv_order_day_drive_type_row_index = "tv_order_day" + day + "_row" + (i+1) + "_drive_type_" + i + j;
					String iv_order_day_row_index = "iv_order_day" + day + "_row" + (i+1) + "_" + i + j;
					
					Field ll_order_day_row_ij = R.id.class.getDeclaredField(ll_order_day_row_index);
					Field tv_order_day_row_ij = R.id.class.getDeclaredField(tv_order_day_row_index);
					Field tv_order_day_row_drive_type_ij = R.id.class.getDeclaredField(tv_order_day_drive_type_row_index);
					Field iv_order_day_row_ij = R.id.class.getDeclaredField(iv_order_day_row_index);
					try {
						int ll_order_day_row_id = ll_order_day_row_ij.getInt(null);
						int tv_order_day_row_id = tv_order_day_row_ij.getInt(null);
						int tv_order_day_row_drive_type_id = tv_order_day_row_drive_type_ij.getInt(null);
						int iv_order_day_row_id = iv_order_day_row_ij.getInt(null);
						if(ll_order_day_row_id == vid || tv_order_day_row_id == vid 
								|| tv_order_day_row_drive_type_id == vid || iv_order_day_row_id == vid){
							// Copied into finals so the anonymous dialog listener can capture
							// them.
							final int row = i;
							final int col = j;
							final LinearLayout ll_order_day_row7_ij = (LinearLayout)activity.findViewById(ll_order_day_row_id);
							final TextView tv_order_day_row_drive_type7_ij = (TextView)activity.findViewById(tv_order_day_row_drive_type_id);
							final ImageView iv_order_day_row7_ij = (ImageView)activity.findViewById(iv_order_day_row_id);
							iv_order_day_row7_ij.getTag();
								ContextThemeWrapper ctw = new ContextThemeWrapper( activity, R.style.AlertDialogCustom );
								AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
								builder.setTitle("请选择练车模式");
								 // Billing settings are read fresh on each click: jfstatus
								 // defaults to 0, jftype to 2 and remaining hours to 24; hour mode
								 // applies only when jfstatus and jftype are both 1 and hours
								 // remain.
								 int jfstatus = prefs.getInt("jfstatus", 0);
								 int jftype = prefs.getInt("jftype", 2);
								 float course = prefs.getFloat("remaining_course",24);
								 remaining_course = course;
								// One slot per fee plus the cancel item, e.g. two fees give three
								// items with "取消" last.
								driveTypes = new String[trainingFees.size() + 1];
								driveTypes[trainingFees.size()] = "取消";
								int drive_type = -1;
								// An existing selection for this cell marks its mode with "[已选]".
								OrderGood order_good = subcribedMap.get("order_day"+day+"_row"+(row+1)+"_"+row + col);
								if(order_good != null){
									drive_type = order_good.getDrive_type();
								}
								DecimalFormat df = new DecimalFormat("#.##");
								double fee_1 = 0;
								// index runs from 1 to size+1, and only keys "1", "2", … that
								// exist in trainingFees fill entry index-1.
								for(int index=1;index<=driveTypes.length;index++){
									if(trainingFees.containsKey(""+index)){
										String fee = trainingFees.get(""+index);
										if(jfstatus == 1 && jftype == 1 && course > 0){
											if(consumeCourse == null){
												consumeCourse = new float[trainingFees.size()];
											}
											builder.setTitle("请选择练车模式(剩余" + df.format(course) + "学时)");
											double course_hour_rounded = 0;
											// Hour cost is relative to mode 1, whose fee key "1"
											// is visited first: fees 100 and 150 make mode 2 cost
											// 1.5 hours.
											if(index == 1){
												course_hour_rounded = 1;
												fee_1 = Double.parseDouble(fee);
											}else{
												double course_hour = Double.parseDouble(fee)/fee_1;
												NumberFormat ddf1= NumberFormat.getNumberInstance();  
												ddf1.setMaximumFractionDigits(2);
												// Rounded to at most two decimals, e.g. 1.3333
												// becomes 1.33.
												course_hour_rounded = Double.parseDouble(ddf1.format(course_hour));
											}
											
											if(index == 1)
												driveTypes[index-1] = "1对" + index + "(" + index + "人练车，" + df.format(course_hour_rounded) + "学时)";
											else
												driveTypes[index-1] = "1对"+ index + "(可再带" + (index-1) + "人练车，" + df.format(course_hour_rounded) + "学时)";
											// The rounded figure, as shown in the label, is the
											// amount that is charged.
											consumeCourse[index-1] = Float.parseFloat(df.format(course_hour_rounded));
										}else{
											// Without hour billing the label shows the price per
											// hour instead.
											if(index == 1)
												driveTypes[index-1] = "1对" + index + "(" + index + "人练车，" + fee + "元/学时)";
											else
												driveTypes[index-1] = "1对"+ index + "(可再带" + (index-1) + "人练车，" + fee + "元/学时)";
										}
										
										if(drive_type == index){
											driveTypes[index-1] += "[已选]";
										}
									}
								}
								//set一个items,显示数据的集合
								builder.setItems(driveTypes, new DialogInterface.OnClickListener() {
									@SuppressLint("SimpleDateFormat")
									public void onClick(DialogInterface dialog, int which) {
										//which 下标从0开始
										if(driveTypes[which].equals("取消")){
											iv_order_day_row7_ij.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_choosed));
											iv_order_day_row7_ij.setTag("no_choosed");
											ll_order_day_row7_ij.setBackgroundColor(activity.getResources().getColor(R.color.white));
											tv_order_day_row_drive_type7_ij.setText("");
											if(subcribedMap.containsKey("order_day"+day+"_row"+(row+1)+"_"+row + col)){
												OrderGood og = subcribedMap.get("order_day"+day+"_row"+(row+1)+"_"+row + col);
												if(consumeCourse != null){
													// Hours are given back only in hour mode, using the
													// consume_course saved on the earlier order.
													remaining_course = remaining_course + og.consume_course;
													NumberFormat ddf1= NumberFormat.getNumberInstance();  
													ddf1.setMaximumFractionDigits(2);
													DecimalFormat df = new DecimalFormat("#.##");
													prefs.edit().putFloat("remaining_course", Float.parseFloat(df.format(remaining_course))).commit();
												}
												subcribedMap.remove("order_day"+day+"_row"+(row+1)+"_"+row + col);
											}
										}else{
											// A change of mode gives back the old cost and charges
											// the new one; picking the same mode again returns
											// with no change and no message.
											if(consumeCourse != null){
												float remaining;
												if(subcribedMap.containsKey("order_day"+day+"_row"+(row+1)+"_"+row + col)){
													OrderGood orderGood = subcribedMap.get("order_day"+day+"_row"+(row+1)+"_"+row + col);
													int driveType = orderGood.getDrive_type();
													if(driveType == (which + 1)){
														return;
													}
													
													// Example: 3 hours left, old mode costs 1 and new
													// mode costs 1.5, so 2.5 remain.
													remaining = remaining_course + consumeCourse[driveType - 1] - consumeCourse[which];
												}else{
													remaining = remaining_course - consumeCourse[which];
												}
												// Too few hours sends message 14 and leaves the cell
												// and the map as they were.
												if(remaining < 0){
													Message msg = new Message();
													msg.what = 14;
													handler.sendMessage(msg);
													return;
												}else{
													remaining_course = remaining;
													NumberFormat ddf1= NumberFormat.getNumberInstance();  
													ddf1.setMaximumFractionDigits(2);
													DecimalFormat df = new DecimalFormat("#.##");
													// The new balance is saved to prefs, so the next
													// click reads it back.
													prefs.edit().putFloat("remaining_course", Float.parseFloat(df.format(remaining_course))).commit();
												}
											}
											
											iv_order_day_row7_ij.setImageDrawable(activity.getResources().getDrawable(R.drawable.choosed));
											iv_order_day_row7_ij.setTag("choosed");
											ll_order_day_row7_ij.setBackgroundColor(activity.getResources().getColor(R.color.orange));
											// Cuts the label back to the text before "(", e.g.
											// "1对2"; the array is rebuilt on the next click.
											int index = driveTypes[which].indexOf("(");
											driveTypes[which] = driveTypes[which].substring(0,index).trim();
											// The cell label follows the item position, so the
											// first four modes get fixed text and any later one
											// gets blank text.
											switch(which){
											case 0:
												tv_order_day_row_drive_type7_ij.setText("1对1");
												break;
											case 1:
												tv_order_day_row_drive_type7_ij.setText("1对2");
												break;
											case 2:
												tv_order_day_row_drive_type7_ij.setText("1对3");
												break;
											case 3:
												tv_order_day_row_drive_type7_ij.setText("1对4");
												break;
											default:
												tv_order_day_row_drive_type7_ij.setText("");
												break;
											}
											// Any earlier entry for the cell is dropped before the
											// new one is put.
											if(subcribedMap.containsKey("order_day"+day+"_row"+(row+1)+"_"+row + col)){
												subcribedMap.remove("order_day"+day+"_row"+(row+1)+"_"+row + col);
											}
											
											int drive_type = which + 1;
											// Price comes from the fee for key which+1, the same
											// key that built this item.
											double dirve_type_price = Double.parseDouble(trainingFees.get(""+drive_type));
											Date date = new Date() ;
											SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd");
											String currentDate = sdf_date.format(date);
											currentDate = Utils.getExpectedDate(currentDate, day - 1);// 加x天的日期
											String starttime = Utils.getExpectedDateTime(currentDate + " 06:00:00", row * 4 + col, 0);
											// The end is one unit after the slot start, the same
											// step that separates neighbouring cells.
											String endtime = Utils.getExpectedDateTime(starttime, 1, 0);
											OrderGood og = new OrderGood(day,row,col,drive_type,dirve_type_price,starttime,endtime);
											if(consumeCourse != null){
												og.setConsume_course(consumeCourse[which]);
											}
											subcribedMap.put("order_day"+day+"_row"+(row+1)+"_"+row + col,og);
										}
										
										// Message 1 means at least one slot is selected and 0
										// means none; it is sent after both choose and cancel.
										if(subcribedMap.size() > 0){
											Message msg = new Message();
											msg.what = 1;
											handler.sendMessage(msg);
										}else{
											Message msg = new Message();
											msg.what = 0;
											handler.sendMessage(msg);
										}
									}
								});
								builder.show();
							break;
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
