/*
 * Offers static helpers for dates and times kept as formatted strings, great-circle distance, and
 * drawing a view into a bitmap. The date and time helpers all go through parse, which turns a bad
 * string into an IllegalArgumentException, and through add, which shifts a Calendar and formats
 * back with the same pattern.
 */
package cn.cyravan.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具（日期 yyyy-MM-dd，时间 HH:mm:ss，日期时间 yyyy-MM-dd HH:mm:ss）、两点距离、View转Bitmap。
 */
public class Utils {
	private static final String DATE = "yyyy-MM-dd";
	private static final String TIME = "HH:mm:ss";
	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";
	private static final String[] WEEK_DAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	/** 地球平均半径(km) */
	private static final double EARTH_RADIUS = 6371.0;

	/** 当前日期 yyyy-MM-dd */
	public static String getCurrentDate() {
		return new SimpleDateFormat(DATE).format(new Date());
	}

	/** 当前日期时间 yyyy-MM-dd HH:mm:ss */
	public static String getCurrentDatetime() {
		return new SimpleDateFormat(DATETIME).format(new Date());
	}

	/** 日期date(yyyy-MM-dd)加days天 */
	public static String getExpectedDate(String date, int days) {
		return add(DATE, date, Calendar.DAY_OF_MONTH, days, 0);
	}

	/** 日期时间datetime(yyyy-MM-dd HH:mm:ss)加hours小时minutes分钟 */
	public static String getExpectedDateTime(String datetime, int hours, int minutes) {
		return add(DATETIME, datetime, Calendar.HOUR_OF_DAY, hours, minutes);
	}

	/** 时间time(HH:mm:ss)加hours小时minutes分钟 */
	public static String getExpectedTime(String time, int hours, int minutes) {
		return add(TIME, time, Calendar.HOUR_OF_DAY, hours, minutes);
	}

	/** 比较两个时间(HH:mm:ss)：小于0表示t1早于t2，0相等，大于0晚于 */
	public static int compareTime(String t1, String t2) {
		// Both times parse onto the same day, so only the clock time is compared.
		return parse(TIME, t1).compareTo(parse(TIME, t2));
	}

	/** 比较两个日期时间(yyyy-MM-dd HH:mm:ss)：小于0表示dt1早于dt2，0相等，大于0晚于 */
	public static int compareDataTime(String dt1, String dt2) {
		return parse(DATETIME, dt1).compareTo(parse(DATETIME, dt2));
	}

	/** 日期(yyyy-MM-dd)是星期几，如"周一" */
	public static String getWeekOfDate(String date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parse(DATE, date));
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes WEEK_DAYS
		// from its first entry.
		return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** 两点间球面距离(km)，参数顺序：经度1,纬度1,经度2,纬度2 */
	public static double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
		double lat1 = Math.toRadians(latitude1);
		double lat2 = Math.toRadians(latitude2);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// This is the haversine formula; min(1, ...) keeps asin in range when rounding pushes the
		// root past 1. Example: one degree of latitude along a meridian gives about 111.19 km.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** 把(未显示的)View按其自身大小画成Bitmap */
	public static Bitmap convertViewToBitmap(View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		// Bitmap.createBitmap refuses a zero width or height, so an empty view still gets a 1x1
		// bitmap.
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static String add(String pattern, String value, int field, int amount, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parse(pattern, value));
		cal.add(field, amount);
		// minutes is added after the main field, and getExpectedDate passes 0. With a time-only
		// pattern the day is dropped on output, so 23:30:00 plus 1 hour gives 00:30:00.
		cal.add(Calendar.MINUTE, minutes);
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	private static Date parse(String pattern, String value) {
		try {
			return new SimpleDateFormat(pattern).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(value, e);
		}
	}
}
