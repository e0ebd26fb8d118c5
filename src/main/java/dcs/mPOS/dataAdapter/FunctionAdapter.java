/*
 * Supplies button cells for a list of Function entries, each showing the function's name and an
 * image looked up by name among the app's drawables. A holder in the view tag keeps the image and
 * text views of each inflated row for reuse.
 */
package dcs.mPOS.dataAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.Function;

import java.util.ArrayList;

public class FunctionAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Function> lstFunctions;

	public FunctionAdapter(Context c, ArrayList<Function> lst_Functions) {
		// This empty list is replaced on the next line by the caller's list, which is then held by
		// reference.
		lstFunctions = new ArrayList<Function>();
		mContext = c;
		lstFunctions = lst_Functions;
	}

	public int getCount() {
		return lstFunctions.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	static class RecordHolder {
		ImageView img;
		TextView txtName;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Integer resourceID;
		RecordHolder record = null;

		if (row == null) {
			record = new RecordHolder();
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			row = inflater
					.inflate(R.layout.view_button, parent, false);

			record.img = (ImageView) row.findViewById(R.id.item_image);
			record.txtName = (TextView) row.findViewById(R.id.item_text);

			row.setTag(record);
		} else {
			record = (RecordHolder) row.getTag();
		}
		record.txtName.setText(lstFunctions.get(position).name);

		// getIdentifier returns 0 when no drawable has that name, so an unknown thumbImg falls
		// back to the launcher icon.
		resourceID = mContext.getResources().getIdentifier(
				"drawable/" + lstFunctions.get(position).thumbImg,
				null, mContext.getPackageName());

		if (resourceID > 0) {
			record.img.setImageResource(resourceID);
		} else {
			record.img.setImageResource(R.drawable.ic_launcher);
		}

		return row;
	}
}
