/*
 * Feeds the cart list view with one row per Product, showing quantity, name, line total and unit
 * price. Money values use the shared PosConfig money format, and row views are reused through a
 * tag holder.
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
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CartAdapter extends BaseAdapter 
{
	private Context mContext;
	/**
	 * This initial empty list is replaced by the list passed to the constructor.
	 */
	private ArrayList<Product> _lstProducts = new ArrayList<Product>();
	private DecimalFormat numFormat, qtyFormat;
	
	public CartAdapter(Context c, ArrayList<Product> lst_Products, DecimalFormat numerFormat)
	{
		this.mContext = c;
		this._lstProducts = lst_Products;
		
		// The numerFormat argument is not used; money always uses PosConfig.MONEY_FORMAT.
		this.numFormat = PosConfig.MONEY_FORMAT;
		// Shows up to two decimals and drops trailing zeros, so 2.5 shows "2.5" and 3.0 shows "3".
		this.qtyFormat = new DecimalFormat("##.##");
	}
	
	@Override
	public int getCount() 
	{
		return (_lstProducts.size());  
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		RecordHolder record = null;
		
		if(row == null)
		{
			record = new RecordHolder();
			// Requires an Activity context for the cast to get an inflater.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.view_cart_item, parent, false);
			
			record.lblQty	= (TextView) row.findViewById(R.id.lblQty);
			record.lblName	= (TextView) row.findViewById(R.id.lblName);
			record.lblPrice	= (TextView) row.findViewById(R.id.lblPrice);
			record.lblUPrice = (TextView) row.findViewById(R.id.lblUPrice);
			
			row.setTag(record);
		}
		else
		{
			record = (RecordHolder) row.getTag();
		}
		
		Product _prod = _lstProducts.get(position);
		
		record.lblQty.setText(qtyFormat.format(_prod.qty));
		
		record.lblName.setText(_prod.name);
		
		// The line total is price times quantity, for example 1.20 × 3 gives 3.6 before money
		// formatting.
		record.lblPrice.setText(this.numFormat.format(_prod.price*_prod.qty));
		record.lblUPrice.setText(this.numFormat.format(_prod.price));
		 
		return row;
	}
	
	static class RecordHolder
	{
		TextView lblQty;
		TextView lblName;
		TextView lblPrice, lblUPrice;
	}
}
