package dcs.mPOS.functions;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PosConfig;

/**
 * Treasury cash pull: the pay-out form (an amount per cash paymode and a reason) sent to the
 * CashPull endpoint with function id 5, then printed as a treasury receipt.
 */
public class CashPullActivity extends PayOutActivity
{
	public CashPullActivity()
	{
		layout = R.layout.func_cash_pull_layout;
		functionId = 5;
		endPoint = PosConfig.SET_TREASURY_CASHPULL;
	}
}
