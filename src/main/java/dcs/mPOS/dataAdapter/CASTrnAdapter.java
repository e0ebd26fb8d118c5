/*
 * Feeds a list view with one row per CASTransaction, showing game name, time in, time out, extra
 * minutes and a total price. Each row is coloured blue when the transaction has no error and red
 * when it has one. Row views are reused through a tag holder so lookups run only when a row is
 * first inflated.
 */
package dcs.mPOS.dataAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CASTransaction;

import java.util.ArrayList;

public class CASTrnAdapter extends BaseAdapter 
{
	private Context mContext;
	private ArrayList<CASTransaction> _lstTrn;
	
	public CASTrnAdapter(Context c, ArrayList<CASTransaction> lst_CASTrn)
	{
		this.mContext = c;
		this._lstTrn = lst_CASTrn;
	}
	
	@Override
	public int getCount() {
		return (_lstTrn.size());  
	}

	@Override
	public Object getItem(int position) {
		// Returns no item and a zero id; click handlers must index the list themselves.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		hpRecordHolder record = null;
		
		if(row == null)
		{
			record = new hpRecordHolder();
			// Requires an Activity context for the cast to get an inflater.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.view_cas_transaction, parent, false);
			
			record.name			= (TextView) row.findViewById(R.id.lblCASgame);
			record.timeInit		= (TextView) row.findViewById(R.id.lblCAStimeIn);
			record.timeOut		= (TextView) row.findViewById(R.id.lblCAStimeOut);
			record.extraMin		= (TextView) row.findViewById(R.id.lblCASminutesExtra);
			record.price		= (TextView) row.findViewById(R.id.lblCASprice);
			record.money_symbol		= (TextView) row.findViewById(R.id.lblcas_money_symbol3);
			record.cas_trn_layout 	= (LinearLayout) row.findViewById(R.id.cas_trn_layout);
		
			row.setTag(record);
		}
		else
		{
			record = (hpRecordHolder) row.getTag();
		}
		
		CASTransaction _trn = _lstTrn.get(position);
		 
		// Each field is converted with toString(), so a null field in the transaction throws while
		// the row is drawn.
		record.name.setText(_trn.gameName.toString());
		record.timeInit.setText(_trn.timeIn.toString());
	    record.timeOut.setText(_trn.timeOut.toString());
	    record.extraMin.setText(_trn.minExtra.toString());
	    // Total is productPrice times units, written by Double.toString: 2.5 × 3 shows "7.5", and
	    // 2.0 × 1 shows "2.0".
	    record.price.setText(Double .toString( _trn.productPrice*_trn.units));
	    try {
			   // Any exception from setting the colour is swallowed, so the row keeps whatever
			   // background it had before.
			   if (_trn.error==null){
					   record.cas_trn_layout.setBackgroundColor(Color.parseColor("#4CA9FF"));
				   }else
				   {
					  record.cas_trn_layout.setBackgroundColor(Color.parseColor("#FF4040"));
				   }
		} catch (Exception e) {
			}
			
		return row;
	}

	static class hpRecordHolder
	{
		LinearLayout cas_trn_layout;
		TextView name,timeInit,timeOut,extraMin, price,money_symbol;
	}
}
