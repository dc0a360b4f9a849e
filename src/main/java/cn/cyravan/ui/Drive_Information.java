/*
 * Full-screen form whose make-time row opens a full-screen date-picker popup and writes the chosen
 * date back into a text field. onClick sends the back icon to finish and the row to
 * showBirthdayPop, which builds a fresh AcBirthPopuWindow each time and keeps it in mybirthPop.
 * The picker's change listener stores the picked date in the outer calendar and format fields and
 * makes the OK button visible. The OK listener, mybirthdayListener, formats calendar into
 * et_maketime and dismisses mybirthPop. calendar and format are assigned only in onDateChanged, so
 * the OK handler depends on a date change having happened first.
 */
package cn.cyravan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cyravan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Drive_Information extends Activity implements OnClickListener
{

	private RelativeLayout Making_time;
	private ImageView back;
	private TextView commit,et_maketime;
	/**
	 * Holds the popup from the latest showBirthdayPop call; the OK listener dismisses whichever
	 * instance is stored here.
	 */
	private AcBirthPopuWindow mybirthPop;
	private DatePicker pop_birth_dpicker;
	private Calendar calendar;                    // 日历
	private SimpleDateFormat format;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window changes come before setContentView, because Android rejects feature requests
		// once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ac_drive_information);
		initView();

	}

	private void initView()
	{
		back = (ImageView) findViewById(R.id.ac_top_drive_back);
		commit = (TextView) findViewById(R.id.ac_drive_tv_commit);
		Making_time =(RelativeLayout) findViewById(R.id.ac_rl_drive_Making_time);
		et_maketime =(TextView) findViewById(R.id.ac_drive_et_make_time);
		// Both registered clicks arrive in onClick below, which tells them apart by view id.
		Making_time.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ac_top_drive_back:
				finish();
				break;
			case R.id.ac_rl_drive_Making_time:
				//给出年月日的时间选择框
				showBirthdayPop(v);
				break;
			default:
				break;
		
		}
		
	}
	/**
	 * 时间框
	 * @param v 
	 */
	private void showBirthdayPop(View v) {
		// A new popup with a new DatePicker is built on every tap, so the picker always starts
		// again at its initial date rather than the last choice.
		mybirthPop = new AcBirthPopuWindow(this, mybirthdayListener);
		// 显示窗口
		mybirthPop.showAtLocation((View) findViewById(R.id.ac_rl_drive_Making_time), Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置

	}
	public class AcBirthPopuWindow extends PopupWindow {
		
		private Button pop_birthday_btn_ok;
		private View view;
		private Context mContext;

		/**
		 * Inflates pop_birthday, stores its picker in the outer pop_birth_dpicker field and routes
		 * the OK button's click to itemsOnClick.
		 */
		public AcBirthPopuWindow(Context mContext, OnClickListener itemsOnClick) {
			super();
			this.mContext = mContext;
			view = LayoutInflater.from(mContext).inflate(R.layout.pop_birthday, null);
			pop_birth_dpicker = (DatePicker) view.findViewById(R.id.pop_dpPicker);
			pop_birthday_btn_ok = (Button) view.findViewById(R.id.pop_birthday_btn_ok);
			//设置获取时间按钮的监听器
			pop_birthday_btn_ok.setOnClickListener(itemsOnClick);
			// DatePicker months are zero-based, so month 4 opens the picker on 20 May 2016.
			// Calendar.set uses the same zero-based month, so that date becomes 2016年05月20日
			// through the yyyy年MM月dd日 pattern.
			pop_birth_dpicker.init(2016, 4, 20, new OnDateChangedListener() {
						@Override
						@SuppressLint("SimpleDateFormat") 
						public void onDateChanged(DatePicker view,
								int year, int monthOfYear, int dayOfMonth) {
							/* 获取Calendar对象 */
							calendar = Calendar.getInstance();
							/* 将Calendar设置为所选的年月日 */
							calendar.set(year,monthOfYear, dayOfMonth);
							format = new SimpleDateFormat("yyyy年MM月dd日");
							pop_birthday_btn_ok.setVisibility(View.VISIBLE);
						}
					});
			this.dismiss();

			this.setOutsideTouchable(true);

			// 触摸抬起时按位置关闭窗口
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// The dimmed area is what lies above the picker's box.
					int height = ((View) pop_birthday_btn_ok.getParent()).getTop();
					// event.getY is measured in the root view's coordinates, and getTop in the
					// coordinates of the container's own parent.
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						
						if (y < height) {
							AcBirthPopuWindow.this.dismiss();
						}
					}
					// Returning true claims the gesture, so the ACTION_UP that follows the down
					// reaches this listener.
					return true;
				}
			});

			this.setContentView(view);// 设置View
			// Because the window fills the screen, the dimmed area is part of this window, and
			// taps there come through the touch listener above.
			this.setHeight(LayoutParams.MATCH_PARENT);// 设置窗口高
			this.setWidth(LayoutParams.MATCH_PARENT);// 设置窗口宽
			this.setFocusable(true);// 获取焦点

			// ARGB value with alpha 0xb0 (176 of 255), a translucent black.
			ColorDrawable dw = new ColorDrawable(0xb0000000);// 设置背景
			this.setBackgroundDrawable(dw);
			this.setAnimationStyle(R.style.take_city_anim);// 设置动画
		}
	}
	/**
	 * 选择时间按钮的监听器
	 */
	private
	android.view.View.OnClickListener mybirthdayListener = new  android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the popup's OK id is handled, so clicks from any other view do nothing.
			switch (v.getId()) {

			case R.id.pop_birthday_btn_ok:// 显示选择的日期
				//输入框显示选择的时间
				String str = format.format(calendar.getTime());
				et_maketime.setText(str);
				mybirthPop.dismiss();
				break;
			}

		}

	};

}
