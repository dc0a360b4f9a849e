package cn.cyravan.ui;

/**
 * The light coin page that MyWallet opens.
 */
public class MyLightCoin extends InfoActivity {
	public MyLightCoin() {
		super("亮币", "亮币是学车平台的积分。");
	}
}
