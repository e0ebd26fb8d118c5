/*
 * Fills a list with one row per ProductDiscount, showing its name, money-formatted amount and
 * currency symbol. Each row also has a checkbox and background color that reflect the discount's
 * selected flag. Rows are recycled through a holder stored in the view tag, so child views are
 * looked up once per inflated row.
 */
package dcs.mPOS.dataAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.ProductDiscount;

import java.util.ArrayList;

public class DiscountsAdapter extends BaseAdapter {
    private Context mContext;
	private ArrayList<ProductDiscount> _lstDiscounts;	
	
	public DiscountsAdapter(Context c,ArrayList<ProductDiscount> lst_Discounts) 
    {
		mContext = c;
		_lstDiscounts = lst_Discounts;
    }
    
    public int getCount() {
        return _lstDiscounts.size();
    }

    /**
     * Always returns null, and getItemId always returns 0, so rows are addressed only by position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Caches the row's child views so a recycled row can skip findViewById.
     */
    static class hpRecordHolder
    {
    	LinearLayout mainLayout;
    	TextView lblName;
    	TextView lblAmount;
    	CheckBox selected;
    	TextView currencySimbol;
    }
 
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		hpRecordHolder record = null;
		
		if(row == null)
		{
			record = new hpRecordHolder();
			// The context must be an Activity, because it is cast to one to get its inflater; any
			// other Context throws ClassCastException.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.view_discount_item, parent, false);		
			record.lblName = (TextView)row.findViewById(R.id.discountName);
			record.lblAmount = (TextView)row.findViewById(R.id.discountAmount);
			record.selected =  (CheckBox) row.findViewById(R.id.discountSelected);
			record.mainLayout = ((LinearLayout)row.findViewById(R.id.mainLayout));
			record.currencySimbol = (TextView)row.findViewById(R.id.discount_currency_symbol);
		    row.setTag(record);
		}
		else
		{
			record = (hpRecordHolder)row.getTag();
		}		
		
		ProductDiscount discount = (ProductDiscount) _lstDiscounts.get(position);
		record.lblName.setText(discount.name);
		record.lblAmount.setText(PosConfig.MONEY_FORMAT.format(discount.amountToDiscount));
		record.currencySimbol.setText(PosConfig.CURRENCY_SYMBOL);
		// Both branches set the checkbox and the background, because a recycled row would
		// otherwise keep the previous discount's look. A selected discount is checked and sea
		// green, and an unselected one is unchecked and white.
		if(discount.selected)
		{
			record.selected.setChecked(true);
			record.mainLayout.setBackgroundColor(Color.parseColor("#2E8B57"));
		}
		else{
			record.selected.setChecked(false);
			record.mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
		return row;
	}
}
