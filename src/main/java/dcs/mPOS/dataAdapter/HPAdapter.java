/*
 * Lists HyperPassport entries, one row per entry showing its quantity and name. Each row's text
 * views are cached in a holder stored as the view tag.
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
import dcs.mPOS.class_folder.HyperPassport;

import java.util.ArrayList;

public class HPAdapter extends BaseAdapter {
    private Context mContext;
	private ArrayList<HyperPassport> _lstHP;	
	
	public HPAdapter(Context c, ArrayList<HyperPassport> lst_HyperPassports) 
    {
		mContext = c;
		_lstHP = lst_HyperPassports;
    }
    
    public int getCount() {
        return _lstHP.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Holds the two labels, which are found once per inflated row; recycled rows read the holder
     * back from getTag.
     */
    static class hpRecordHolder
    {
    	TextView lblName;
    	TextView lblQty;
    }
 
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		hpRecordHolder record = null;
		
		if(row == null)
		{
			record = new hpRecordHolder();
			// Requires an Activity context, because the inflater comes from this cast.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.view_hp_item, parent, false);		
			record.lblQty = (TextView)row.findViewById(R.id.hpListQty);
			record.lblName = (TextView)row.findViewById(R.id.hpListName);
		    row.setTag(record);
		}
		else
		{
			record = (hpRecordHolder)row.getTag();
		}		
		HyperPassport hp = (HyperPassport) _lstHP.get(position);
		// Quantity is shown through toString with no number format, and a null qty throws.
		record.lblQty.setText(hp.qty.toString() );		
		record.lblName.setText(hp.name);		
		return row;
	}
}
