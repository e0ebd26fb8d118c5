/*
 * Binds a list of Game entries to rows that show each game's node id and name, recycling rows
 * through a holder kept in the view tag.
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
import dcs.mPOS.class_folder.Game;

import java.util.ArrayList;

public class GamesAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Game> _lstGames = new ArrayList<Game>();

	public GamesAdapter(Context c, ArrayList<Game> lstGames) {
		mContext = c;
		_lstGames = lstGames;
	}

	/**
	 * The row count follows the given list's current size.
	 */
	public int getCount() {
		return _lstGames.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	static class RecordHolder {
		TextView lblNodeId;
		TextView lblName;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RecordHolder record = null;

		if (row == null) {
			record = new RecordHolder();
			// The context is cast to Activity to get its inflater, so the adapter must be built
			// with an Activity.
			LayoutInflater inflater = ((Activity) mContext) .getLayoutInflater();
			row = inflater.inflate(R.layout.view_game_item, parent, false);
			record.lblNodeId = (TextView) row.findViewById(R.id.lbl_game_nodeId);
			record.lblName = (TextView) row.findViewById(R.id.lbl_game_name);
			row.setTag(record);
		} else {
			record = (RecordHolder) row.getTag();
		}
		Game _game = _lstGames.get(position);
		// nodeId is turned into text with toString, so a null nodeId throws here.
		record.lblNodeId.setText(_game.nodeId.toString());
		record.lblName.setText(_game.name);
		return row;
	}
}
