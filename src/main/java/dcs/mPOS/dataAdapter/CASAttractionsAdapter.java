/*
 * Feeds a list view with one row per CASAttraction that shows its description, reusing row views
 * through a tag holder.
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
import dcs.mPOS.class_folder.CASAttraction;

import java.util.ArrayList;

public class CASAttractionsAdapter extends BaseAdapter 
{
	private Context mContext;
	private ArrayList<CASAttraction> _lstTrn;
	
	public CASAttractionsAdapter(Context c, ArrayList<CASAttraction> lst_CASTrn)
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
		// Returns no item and a zero id, so callers must read the attraction from their own list
		// by position.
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
			// The context is cast to Activity to get an inflater, so the adapter must be built
			// with an Activity.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.view_cas_attraction, parent, false);
			
			record.name	= (TextView) row.findViewById(R.id.lblCASgame);
		
			row.setTag(record);
		}
		else
		{
			record = (hpRecordHolder) row.getTag();
		}
		
		CASAttraction _trn = _lstTrn.get(position);
		
		// Calls description.toString(), so a null description throws here.
		record.name.setText(_trn.description.toString());
		 
		return row;
	}

	static class hpRecordHolder
	{
		TextView name;
	}
}
