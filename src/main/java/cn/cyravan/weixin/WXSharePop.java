package cn.cyravan.weixin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.cyravan.R;
import cn.cyravan.utils.Constant;

/**
 * The share popup of the service panel: sends the app's page to WeChat friends or moments through
 * the WeChat open SDK. Without the WeChat app the SDK sends nothing and the popup says so.
 */
public class WXSharePop extends PopupWindow implements View.OnClickListener {
	/** The WeChat app id: a setting of the app, empty unless given. */
	private static final String APP_ID = System.getProperty("cyravan.wxappid", "");
	private Context mContext;
	private IWXAPI api;

	public WXSharePop(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.pop_wx_share, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		initView(context);
	}

	private void initView(Context context) {
		mContext = context;
		api = WXAPIFactory.createWXAPI(context, APP_ID);
		View v = getContentView();
		v.findViewById(R.id.tv_share_session).setOnClickListener(this);
		v.findViewById(R.id.tv_share_timeline).setOnClickListener(this);
		v.findViewById(R.id.tv_share_cancel).setOnClickListener(this);
		// A background lets a touch outside the popup close it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_share_session:
			share(SendMessageToWX.Req.WXSceneSession);
			break;
		case R.id.tv_share_timeline:
			share(SendMessageToWX.Req.WXSceneTimeline);
			break;
		}
		dismiss();
	}

	private void share(int scene) {
		if (!api.isWXAppInstalled()) {
			Toast.makeText(mContext, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		api.registerApp(APP_ID);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Constant.SERVER_URL;
		WXMediaMessage message = new WXMediaMessage(webpage);
		message.title = "学车平台";
		message.description = "找驾校、选教练、约练车、练题库";
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = message;
		req.scene = scene;
		if (!api.sendReq(req)) {
			Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
		}
	}
}
