// A small working replacement for the tip-mask library com.jock.lib.HighLight, which no package
// registry serves: written from the app's calls, with just the members it calls.
package com.jock.lib;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * show() dims the activity and lays each tip layout over it at the margins its callback sets from
 * the highlighted view's rectangle; a tap on the mask removes it.
 */
public class HighLight {
	public interface OnPosCallback {
		/**
		 * @param rightMargin  space between the view's right edge and the window's
		 * @param bottomMargin space between the view's bottom edge and the window's
		 * @param rectF        the view's rectangle in the window
		 * @param marginInfo   where the tip goes: set its margins
		 */
		void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
	}

	public static class MarginInfo {
		public float leftMargin;
		public float topMargin;
	}

	private static class Tip {
		int viewId, layoutId;
		OnPosCallback callback;
	}

	private final Activity activity;
	private final List<Tip> tips = new ArrayList<Tip>();
	private View mask;

	public HighLight(Activity activity) {
		this.activity = activity;
	}

	public HighLight addHighLight(int viewId, int layoutId, OnPosCallback callback) {
		Tip tip = new Tip();
		tip.viewId = viewId;
		tip.layoutId = layoutId;
		tip.callback = callback;
		tips.add(tip);
		return this;
	}

	public void show() {
		final ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
		if (mask != null) {
			root.removeView(mask);
		}
		FrameLayout layer = new FrameLayout(activity);
		layer.setBackgroundColor(0xB0000000);
		int[] rootPos = new int[2], pos = new int[2];
		root.getLocationInWindow(rootPos);
		for (Tip tip : tips) {
			View view = activity.findViewById(tip.viewId);
			view.getLocationInWindow(pos);
			float left = pos[0] - rootPos[0], top = pos[1] - rootPos[1];
			RectF rectF = new RectF(left, top, left + view.getWidth(), top + view.getHeight());
			MarginInfo marginInfo = new MarginInfo();
			tip.callback.getPos(root.getWidth() - rectF.right, root.getHeight() - rectF.bottom,
					rectF, marginInfo);
			View tipView = activity.getLayoutInflater().inflate(tip.layoutId, layer, false);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tipView.getLayoutParams();
			params.leftMargin = (int) marginInfo.leftMargin;
			params.topMargin = (int) marginInfo.topMargin;
			layer.addView(tipView, params);
		}
		layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.removeView(v);
			}
		});
		root.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mask = layer;
	}
}
