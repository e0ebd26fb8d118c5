/*
 * Supplies button cells for a list of Product entries, each showing the product name and a
 * drawable whose name comes from the product's thumbUrl. Each inflated cell keeps its image and
 * text views in a holder on the view tag for reuse.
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
import dcs.mPOS.class_folder.Product;

import java.util.ArrayList;

public class ProductAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Product> lstProducts = new ArrayList<Product>();

	public ProductAdapter(Context c, ArrayList<Product> lst_Products) {
		mContext = c;
		lstProducts = lst_Products;
	}

	public int getCount() {
		return lstProducts.size();
	}

	/**
	 * Returns null, and getItemId returns 0 for every position, so only positions identify cells.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	static class RecordHolder {
		ImageView img;
		TextView txtName;
		int id;
		String pageName;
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
		record.txtName.setText(lstProducts.get(position).name);

		// The thumbUrl is used as a drawable resource name and is not fetched. getIdentifier gives
		// 0 when no drawable matches, and the cell then shows the launcher icon.
		resourceID = mContext.getResources().getIdentifier(
				"drawable/" + lstProducts.get(position).thumbUrl,
				null, mContext.getPackageName());

		if (resourceID > 0) {
			record.img.setImageResource(resourceID);
		} else {
			record.img.setImageResource(R.drawable.ic_launcher);
		}

		return row;
	}
}
