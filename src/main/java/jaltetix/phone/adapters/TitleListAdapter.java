/*
 * Shows RowItem entries as rows that carry only a title, each one seventh of the screen height
 * tall, in the lp_template2 layout. Callers supply entries through setEntries, and getCount,
 * getView and getEntry all read that list. The map list and bundle from the constructor only feed
 * getItem and the cell color, image and bundleItem fields.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.phone.branch.RowItem;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TitleListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	
	/**
	 * Rows to display. It starts empty, so the list shows nothing until setEntries is called.
	 */
	private List<RowItem> entries;
	private String cellColor;
	private String cellImage;
	
	/**
	 * Fixed row height in pixels, set once at construction. For example, a 1920 px tall screen
	 * gives 1920 / 7 = 274.
	 */
	private int rowHeight;
	
	private Map<Integer, Object> bundleItem;
	private Bundle bundle;
	
	public TitleListAdapter(final Context context, final List<Map<String, Object>> items, Bundle bundle) {
		this.context = context;
		this.items = items;
		this.bundle = bundle;
		inflater = LayoutInflater.from(context);
		if (bundle != null) {
			cellColor = bundle.getString(AppConfig.cellColorKey);
			cellImage = bundle.getString(AppConfig.cellImageTag); 
			bundleItem = (Map<Integer, Object>) bundle.getSerializable("bundleItem");
	   	}
		// Integer division drops the remainder, so seven rows can fall a few pixels short of the
		// full screen height.
		int height = context.getResources().getDisplayMetrics().heightPixels / 7;
		
		rowHeight = height;
		entries = new ArrayList<RowItem>();
	}
	/**
	 * The old list is cleared before being replaced, so any caller still holding that list sees it
	 * emptied.
	 */
	public void setEntries(List<RowItem> entries){
		if(this.entries!= null)
			this.entries.clear();
		this.entries = entries;
	}
	@Override
	public int getCount() {
		return entries.size();
	}

	/**
	 * Indexes the constructor's map list, not entries. Use getEntry for the RowItem shown at a
	 * position.
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public RowItem getEntry(int postion) {
		return entries.get(postion);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageTextHolder itemHolder;
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template2, null);
			itemHolder = new ImageTextHolder();
			itemHolder.image = (ImageView) convertView.findViewById(AppResources.IdRes.image);
			itemHolder.title = (TextView) convertView.findViewById(AppResources.IdRes.title);
			itemHolder.subtitle = (TextView) convertView.findViewById(AppResources.IdRes.subtitle);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ImageTextHolder) convertView.getTag();
		}
		RowItem entry = entries.get(position);
		//set the title
		itemHolder.title.setText(entry.getTitle());
		// Image and subtitle are hidden on every bind, so only the title from the entry is ever
		// visible.
		itemHolder.image.setVisibility(View.GONE);
		itemHolder.subtitle.setVisibility(View.GONE);
		
		// Applying the row height on each bind keeps recycled and new rows the same fixed height,
		// whatever the layout's own height is.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
		convertView.setLayoutParams(lp);

		return convertView;
	}
	
	/**
	 * Views cached in the tag of each inflated row so getView does not look them up again.
	 */
	private class ImageTextHolder {
		TextView subtitle;
		TextView title;
		ImageView image;
	}
}
