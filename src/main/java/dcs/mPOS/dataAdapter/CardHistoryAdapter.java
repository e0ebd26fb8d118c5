/*
 * Feeds a list view with card history rows showing date and time, entity, description, counter and
 * amount. Rows alternate between two background shades by position, and row views are reused
 * through a tag holder.
 */
package dcs.mPOS.dataAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CardHistoryRow;

import java.util.ArrayList;

public class CardHistoryAdapter extends BaseAdapter 
{
	private Context mContext;
	private ArrayList<CardHistoryRow> _lstRows;
	
	/**
	 * Returns the same list the adapter displays, so changes made through it show after
	 * notifyDataSetChanged.
	 */
	public ArrayList<CardHistoryRow> getList(){
		return this._lstRows;
	}
	
	public CardHistoryAdapter(Context c, ArrayList<CardHistoryRow> lst_HyperPassports)
	{
		this.mContext = c;
		this._lstRows = lst_HyperPassports;
	}
	
	@Override
	public int getCount() 
	{
		return (_lstRows.size());  
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns no item and a zero id; callers use getList() with the position instead.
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
		HistoryRecordHolder record = null;
		
		if(row == null)
		{
			record = new HistoryRecordHolder();
			
			// Requires an Activity context for the cast to get an inflater.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.view_history_row, parent, false);
			
			record.lblDateTime	= (TextView) row.findViewById(R.id.txthistoryDateTime);
			record.lblEntity	= (TextView) row.findViewById(R.id.txthistoryEntity);
			record.lblDesc		= (TextView) row.findViewById(R.id.txthistoryDesc);
			record.lblCounter	= (TextView) row.findViewById(R.id.txthistoryCounter);
			record.lblAmount	= (TextView) row.findViewById(R.id.txthistoryAmount);
			
			row.setTag(record);
		}
		else
		{
			record = (HistoryRecordHolder) row.getTag();
		}
		
		CardHistoryRow hRow = _lstRows.get(position);
		
		record.lblDateTime.setText(hRow.dateTime);
		record.lblEntity.	setText(hRow.entity);
		record.lblDesc.setText(hRow.description);
		
		// A counter holding the literal text "null" is shown blank, and any other value, including
		// an empty string, is shown as is.
		if(!"null".equals(hRow.counter))
			record.lblCounter.setText(hRow.counter);	
		else
			record.lblCounter.setText("");
		
		record.lblAmount.setText(hRow.amount);
		
		// Even positions 0, 2, 4… get #708090 and odd positions get #54728f. Both branches set the
		// colour on every label, so a reused row never keeps its previous shade.
		if(position%2 == 0)
		{
			record.lblDateTime.	setBackgroundColor(Color.parseColor("#708090"));
			record.lblEntity.	setBackgroundColor(Color.parseColor("#708090"));
			record.lblDesc.		setBackgroundColor(Color.parseColor("#708090"));
			record.lblCounter.	setBackgroundColor(Color.parseColor("#708090"));
			record.lblAmount.	setBackgroundColor(Color.parseColor("#708090"));
		}
		else
		{
			record.lblDateTime.	setBackgroundColor(Color.parseColor("#54728f"));
			record.lblEntity.	setBackgroundColor(Color.parseColor("#54728f"));
			record.lblDesc.		setBackgroundColor(Color.parseColor("#54728f"));
			record.lblCounter.	setBackgroundColor(Color.parseColor("#54728f"));
			record.lblAmount.	setBackgroundColor(Color.parseColor("#54728f"));
		}
			
		return row;
	}
	
	static class HistoryRecordHolder
	{
		TextView lblDateTime;
		TextView lblEntity;
		TextView lblDesc;
	    TextView lblCounter;
		TextView lblAmount;
	}
}
