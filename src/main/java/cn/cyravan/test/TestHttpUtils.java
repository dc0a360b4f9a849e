/*
 * Sends four Chinese phrases through HttpUtils.doGet and logs each reply under "TAG". It asserts
 * nothing, so it only fails if a call throws.
 */
package cn.cyravan.test;

import android.test.AndroidTestCase;
import android.util.Log;

import cn.cyravan.utils.HttpUtils;

public class TestHttpUtils extends AndroidTestCase {
	public void testSendInfo() {
		String res = HttpUtils.doGet("给我讲个笑话");
		Log.e("TAG", res);

		res = HttpUtils.doGet("给我讲个鬼故事");
		Log.e("TAG", res);

		res = HttpUtils.doGet("你好");
		Log.e("TAG", res);

		res = HttpUtils.doGet("你真美");
		Log.e("TAG", res);
	}
}
