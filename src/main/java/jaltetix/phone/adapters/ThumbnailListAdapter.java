/*
 * Adapts string-keyed maps to thumbnail rows with a title, an optional image loaded from the
 * item's path and a trailing icon toggled by the item's target type. Views are recycled through an
 * ItemHolder held as the tag, so each bind resets the background, the title, the image visibility
 * and, when the target type is present, the icon. Colour and background image come from the args
 * Bundle at construction, and navigation events have no effect on the rows.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import java.util.List;
import java.util.Map;

/**
 * 縮圖清單
 * 
 */
public class ThumbnailListAdapter extends BundleAwareAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private Bundle args;
	private String cellColor;
	private String cellBackground;

	public ThumbnailListAdapter(Context context, List<Map<String, Object>> items, Bundle args) {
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
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// Child views are looked up only on inflation; recycled rows reuse the holder from the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template2, null);
			holder = new ItemHolder((LinearLayout) convertView.findViewById(AppResources.IdRes.listItem),
					               (ImageView) convertView.findViewById(AppResources.IdRes.image), 
					               (TextView) convertView.findViewById(AppResources.IdRes.title), 
					               (TextView) convertView.findViewById(AppResources.IdRes.subtitle),
					               (ImageView) convertView.findViewById(AppResources.IdRes.more_icon));
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		// Rebuilt on every bind, so every row gets its own selector instance.
		final StateListDrawable backgroundSelector = AppConfig.createTintedStateDrawable(context, cellBackground, cellColor);
		holder.container.setBackgroundDrawable(backgroundSelector);
		
		// The "title" value is required: it is read outside any try, so a missing one throws out
		// of getView.
		holder.title.setText(items.get(position).get("title").toString());

		Drawable d = null;
		try {
			// An empty path hides the thumbnail but keeps its space; a missing key or a failed
			// load collapses it. A loaded image is set VISIBLE again, which undoes either state
			// left on a recycled row.
			if (items.get(position).get("image").toString().equals("")) {
				holder.image.setVisibility(ImageView.INVISIBLE);
			} else {
				try {
					d = AppConfig.loadDrawable(context, items.get(position).get("image").toString());
					holder.image.setImageDrawable(d);
					holder.image.setVisibility(ImageView.VISIBLE);
				} catch (NullPointerException e) {
					holder.image.setVisibility(ImageView.GONE);
				}
			}
		} catch (NullPointerException e) {
			holder.image.setVisibility(ImageView.GONE);
		}
		
		// 檢查是否需要顯示more_icon
		try {
			// Same icon rule as the other lists: "" or "none" collapses it and other values show
			// it, while a missing key only logs and leaves the icon as the recycled row had it.
			String n = items.get(position).get(AppConfig.targetTypeKey)
					.toString();
			try {
				if (n.equals("") || n.equals("none")) {
					holder.moreIcon.setVisibility(ImageView.GONE);
				} else {
					holder.moreIcon.setVisibility(ImageView.VISIBLE);
				}
			} catch (NullPointerException e) {
				AppConfig.logIfEnabled("more_icon", "listItemsData無targetType資訊");
			}
		} catch (NullPointerException e) {
			AppConfig.logIfEnabled("more_icon", "targettype is null");
		}

		return convertView;
	}

	/*
	 * 元件
	 */
	public class ItemHolder {
		LinearLayout container;
		ImageView image;
		TextView title;
		TextView subtitle;
		ImageView moreIcon;

		public ItemHolder(LinearLayout container, ImageView image, TextView title,
				TextView subtitle, ImageView moreIcon) {
			this.container = container;
			this.image = image;
			this.title = title;
			this.subtitle = subtitle;
			this.moreIcon = moreIcon;
		}
	}

}
