/*
 * Feeds a list of stations to a list view. Each row shows the station name on one line, cut off
 * with an ellipsis, and shows a channel icon only for the two rotation station types.
 */
package fm.rockola.rockolafm.activity.tab;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fm.rockola.R;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.view.NovecentoTextView;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Station> data;
	/**
	 * Static, so all adapters share one inflater, and each new adapter replaces it with one from
	 * its own activity.
	 */
	private static LayoutInflater inflater=null;

	public SearchAdapter(Activity a, ArrayList<Station> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null list is treated as empty and gives zero rows.
		if (data != null)
			return data.size();
		else
			return 0;
	}

	/**
	 * Returns the position itself, not the Station at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, and convertView is not used.
		View vi = inflater.inflate(R.layout.search_item, null);

		// The type id is stored as a string; Integer.parseInt throws NumberFormatException if it
		// is not numeric.
		int typeId = Integer.parseInt(data.get(position).getStationTypeId());

        ImageView channel = (ImageView) vi.findViewById(R.id.typeStation);

        // Station types 2 and 3 show the channel icon
        if(typeId == Station.STATION_TYPE_MANUAL_ROTATION || typeId == Station.STATION_TYPE_AUTOMATIC_ROTATION)
            channel.setImageResource(R.drawable.canal_icon);
        else
            channel.setVisibility(View.GONE);

        NovecentoTextView textView = (NovecentoTextView) vi.findViewById(R.id.text);
        textView.setText(data.get(position).getName());
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
		
		return vi;
	}
}
