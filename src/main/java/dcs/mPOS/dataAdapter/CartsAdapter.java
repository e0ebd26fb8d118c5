/*
 * Presents shopping carts as an expandable list. Each group is one ShoppingCart from the CartList,
 * and each child is a Product in that cart's item list. A group header shows the cart's card
 * number, swaps in a localized label for the non-card cart, and colors the active cart green and
 * other carts sky blue. Drawing a header also expands its group, so item rows appear without a
 * tap. Child rows show quantity, name, unit price and line total, and any failure while binding is
 * logged and rethrown as a RuntimeException.
 */
package dcs.mPOS.dataAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.class_folder.ShoppingCart;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CartsAdapter extends BaseExpandableListAdapter {
	/**
	 * Holds the list returned by getAllCarts at construction, and group and child positions index
	 * straight into it.
	 */
	private ArrayList<ShoppingCart> _carts = new ArrayList<ShoppingCart>();
	private Context _context;
	private DecimalFormat qtyFormat;
	private DecimalFormat numFormat;
	/**
	 * Kept so each header draw can ask which cart index is active and which one holds non-card
	 * items.
	 */
	public CartList _lstCarts;
	public CartsAdapter(Context context,CartList lstCarts) {
        this._context = context;
        this. _carts = lstCarts.getAllCarts();
        _lstCarts = lstCarts;
        numFormat = PosConfig.MONEY_FORMAT;
        // Shows at most two decimals and drops trailing zeros, so a quantity of 3 prints as "3",
        // 1.5 as "1.5" and 0.333 as "0.33".
        qtyFormat = new DecimalFormat("##.##");
    }

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this._carts.get(groupPosition).getItems().get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false.
		return childPosition;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		try{
			// Any exception while binding is logged and rethrown.
			final Product prod = (Product) getChild(groupPosition, childPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.view_cart_item_items, null);
			}		
		
			TextView lblQty = (TextView) convertView
					.findViewById(R.id.lblQty);
			TextView lblName = (TextView) convertView
					.findViewById(R.id.lblName);
			TextView lblUPrice = (TextView) convertView
					.findViewById(R.id.lblUPrice);
			TextView lblPrice = (TextView) convertView
					.findViewById(R.id.lblPrice);

			lblQty.setText(qtyFormat.format(prod.qty));
			lblName.setText(prod.name.toString());
			lblUPrice.setText(numFormat.format(prod.price));
			// The line total is quantity times unit price in double arithmetic, then
			// money-formatted, so qty 2 at price 1.25 gives 2.5.
			lblPrice.setText(numFormat.format((prod.qty.doubleValue() * prod.price.doubleValue())));
		}
		catch(Exception e){
			Log.e("CartsAdapter", "Failed to bind cart item: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null cart slot reports no children instead of throwing.
		if(this._carts.get(groupPosition) != null){
			return this._carts.get(groupPosition).getItems().size();	
		}
		else{
			return 0;
		}
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(this._carts.get(groupPosition) != null){
			// The card number becomes the header title, and a null cart yields an empty string.
			return this._carts.get(groupPosition).getCardNumber();	
		}
		else{
			return "";
		}
	}

	@Override
	public int getGroupCount() {
		return this._carts.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		try{
			String headerTitle = getGroup(groupPosition).toString();
			// An empty title with no carts gets a bare header with no text, typeface or color set.
			if(headerTitle.isEmpty() && _carts.size()==0){
				if (convertView == null) {
					LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = infalInflater.inflate(R.layout.view_cart_item_header, null);
				}
			}
			else{
				if (convertView == null) {
					LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = infalInflater.inflate(R.layout.view_cart_item_header, null);
				}
				TextView lblListHeader = (TextView) convertView
						.findViewById(R.id.lblCardNumber);
				lblListHeader.setTypeface(null, Typeface.BOLD);
				// expanded the record
				ExpandableListView lview = (ExpandableListView) parent;
				lview.expandGroup(groupPosition);
				// label the non-card cart and change the color of the active cart
				if(_lstCarts.getNonCardCartIndex() == groupPosition){
					lblListHeader.setText(DcsSacoaUtils.getResourceString(
							"non_card_items", _context));
				}
				else{
					lblListHeader.setText(headerTitle);	
				}
				// Both color branches set a background because a recycled header view keeps the
				// color of whatever cart it showed last.
				if( _lstCarts.getActiveCartIndex()== groupPosition){
					lblListHeader.setBackgroundColor(Color.parseColor("#76FF03"));
				}
				else{
					lblListHeader.setBackgroundColor(Color.parseColor("#87CEEB"));
				}
			}
			
		}
		catch(Exception e){
			Log.e("CartsAdapter", "Failed to draw cart header: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
