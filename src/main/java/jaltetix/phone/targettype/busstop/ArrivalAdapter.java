/*
 * Shows bus arrival rows in a list, one row per map, with the estimated time, stop name and car
 * id. getView inflates the row layout only when the list has no view to recycle, and caches the
 * three TextViews in an ArrivalViewHolder kept as the view's tag. Recycled views reuse that
 * holder, so only the texts change.
 */
package jaltetix.phone.targettype.busstop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.guide.AppResources;

public class ArrivalAdapter  extends BaseAdapter {
	
	private List<Map<String, Object>> items;
	private Context context;
	private LayoutInflater inflater;
	private Bundle extras = null;
	private String titleText = null;
	private String subtitleText = null;
	private String defaultTextColor = "#000000";
	private String grayTextColor = "#999999";
	private int selectedIndex = 0;
	private Bundle arguments;

	public ArrivalAdapter(Context context, List<Map<String, Object>> values,
			Bundle extras) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = values;
		this.arguments = extras; 
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Every map must hold non-null "comeTime", "StopName" and "carId" values, because toString is
	 * called on each one. A missing key throws a NullPointerException.
	 */
	public View getView(int pos, View vi, ViewGroup parent) {
		ArrivalViewHolder holder;

		if (vi == null) {

			vi = inflater.inflate(AppResources.LayoutRes.kaohsiungbus_list_adapter, null);
			holder = new ArrivalViewHolder();
			
			holder.estimateTimeView=(TextView) vi.findViewById(AppResources.IdRes.ksbus_estimatetime);
			holder.stopNameView=(TextView) vi.findViewById(AppResources.IdRes.ksbus_stopname); 
			holder.carIdView=(TextView) vi.findViewById(AppResources.IdRes.ksbus_carid);

			vi.setTag(holder);
		} else {

			holder = (ArrivalViewHolder) vi.getTag();
			 
		}
	 
		
		 holder.estimateTimeView.setText(items.get(pos).get("comeTime").toString());
 		 holder.stopNameView.setText(items.get(pos).get("StopName").toString());
 		 holder.carIdView.setText(items.get(pos).get("carId").toString());
	  
		return vi;
	}

	/**
	 * Holds the row's three TextViews, so findViewById runs once per inflated row and not on each
	 * bind.
	 */
	private class ArrivalViewHolder  {
		TextView estimateTimeView;
		TextView stopNameView;
		TextView carIdView;
	}	
}
