/*
 * Adapts string-keyed maps to title-only rows, recycling views through an ItemHolder kept as the
 * tag. Every bind rebuilds the row background from the cell colour and image read from the args
 * Bundle, and navigation events have no effect on the rows.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import java.util.List;
import java.util.Map;

/**
 * 文字清單, 無more icon
 * 
 */
public class TextListAdapter extends BundleAwareAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private Bundle args;
	private String cellColor;
	private String cellBackground;

	public TextListAdapter(Context context, List<Map<String, Object>> items, Bundle args) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.args = args;
		
		if(args != null){
			cellColor = args.getString(AppConfig.cellColorKey);
			cellBackground = args.getString(AppConfig.cellImageTag);
		}
	}
	
	@Override
	public void onNavigate(String highlightColor, int position, Bundle bundle) {
		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions and shift when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			// Children are looked up once per inflated row; recycled rows take them from the tag.
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template3, null);

			holder = new ItemHolder((LinearLayout) convertView.findViewById(AppResources.IdRes.listItem),
					(TextView) convertView.findViewById(AppResources.IdRes.title),
					(TextView) convertView.findViewById(AppResources.IdRes.subtitle));

			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		// Rebuilt on every bind, so each row gets its own selector instance.
		final StateListDrawable backgroundSelector = AppConfig.createTintedStateDrawable(context, cellBackground, cellColor);
		holder.container.setBackgroundDrawable(backgroundSelector);
		
		// Each item must have a "title" value: unlike the sibling adapters there is no catch here,
		// so a missing one ends getView with a NullPointerException.
		holder.title.setText(items.get(position).get("title").toString());

		return convertView;
		
	}

	/*
	 * 元件
	 */
	public class ItemHolder {
		LinearLayout container;
		TextView title;
		TextView subtitle;

		public ItemHolder(LinearLayout container, TextView title, TextView subtitle) {
			this.container = container;
			this.title = title;
			this.subtitle = subtitle;
		}
	}

}
