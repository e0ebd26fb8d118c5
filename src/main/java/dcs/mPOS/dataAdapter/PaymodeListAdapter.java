/*
 * Shows each PayModeList entry as a row with its name, the configured currency symbol and its
 * amount. Row views are inflated once, and their labels are cached in a holder on the view tag for
 * later reuse.
 */
package dcs.mPOS.dataAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PayModeList;
import dcs.mPOS.class_folder.PosConfig;

import java.util.ArrayList;

public class PaymodeListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<PayModeList> _lstPaymodes;	
	
	/**
	 * The caller's list is kept by reference, and the count and rows read it directly.
	 */
	public PaymodeListAdapter(Context c, ArrayList<PayModeList> lst_Paymodes){
		mContext = c;
		_lstPaymodes = lst_Paymodes;
	}
    
    public int getCount() {
        return _lstPaymodes.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    static class paymodeRecordHolder
    {
    	TextView lblName;
    	TextView lblSimbol;
    	TextView lblAmt;
    }
 
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		paymodeRecordHolder record = null;
		
		if(row == null)
		{
			record = new paymodeRecordHolder();
			// Needs an Activity context, which is cast here to obtain its layout inflater.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.view_paymode_line, parent, false);		
			record.lblName = (TextView)row.findViewById(R.id.paymodeName);
			record.lblAmt = (TextView)row.findViewById(R.id.paymodeAmt);
			record.lblSimbol = (TextView)row.findViewById(R.id.paymodeSimbol);
		    row.setTag(record);
		}
		else
		{
			record = (paymodeRecordHolder)row.getTag();
		}		
		PayModeList pm = (PayModeList) _lstPaymodes.get(position);
		
		record.lblName.setText(pm.name);		
		record.lblSimbol.setText(PosConfig.CURRENCY_SYMBOL);		
		// The amount is shown with toString rather than PosConfig.MONEY_FORMAT, so its text
		// follows the amount type's own formatting.
		record.lblAmt.setText(pm.amount.toString());
		return row;
	}
}
