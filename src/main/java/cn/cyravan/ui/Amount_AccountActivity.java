package cn.cyravan.ui;

/**
 * The account balance page that MyWallet opens.
 */
public class Amount_AccountActivity extends InfoActivity {
	public Amount_AccountActivity() {
		super("账户余额", "账户余额用于支付驾校报名、购买学时和练车预约。目前各项费用通过微信支付直接付款。");
	}
}
