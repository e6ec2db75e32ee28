/*
 * Adapts string-keyed maps to text rows with a title, a subtitle and a trailing icon shown or
 * hidden by the row's target type. Views are recycled through an ItemHolder stored as the tag, and
 * the tinted background is set only when a row is first inflated. The args Bundle supplies the
 * cell colour, and navigation events have no effect on the rows.
 */
package jaltetix.phone.adapters;

import android.content.Context;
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

public class SimpleListAdapter extends BundleAwareAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private Bundle args;
	private String cellColor;
	private String cellBackground;

	public SimpleListAdapter(Context context, List<Map<String, Object>> items, Bundle args) {
		this.context = (Context) context;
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
		// The background depends only on cellColor, which is fixed once the adapter is built, so
		// it is set once at inflation and recycled rows keep it.
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template4 , null);
			holder = new ItemHolder((LinearLayout) convertView.findViewById(AppResources.IdRes.listItem),
					(TextView) convertView.findViewById(AppResources.IdRes.title),
					(TextView) convertView.findViewById(AppResources.IdRes.subtitle),
					(ImageView) convertView.findViewById(AppResources.IdRes.more_icon));
			convertView.setTag(holder);
			
			final StateListDrawable backgroundSelector = AppConfig.createTintedStateDrawable(context, null, cellColor);
			holder.container.setBackgroundDrawable(backgroundSelector);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		try {
			// A missing title or subtitle makes toString throw; the catch only logs, so a missing
			// title also skips the subtitle and a recycled row keeps its old text.
			holder.title.setText(items.get(position).get("title").toString());
			holder.subtitle.setText(items.get(position).get("subtitle").toString());
		} catch(NullPointerException e) {
			AppConfig.logIfEnabled("more_icon","listItems少了某些資訊");
		}
		
		// 檢查是否需要顯示more_icon
		try{
			// Icon rule: "" or "none" collapses it and anything else shows it; a missing key
			// throws into the outer catch, which logs and leaves the icon as the recycled row had
			// it.
			String n = items.get(position).get(AppConfig.targetTypeKey).toString();
			try{
				if(n.equals("") || n.equals("none")){
					holder.moreIcon.setVisibility(ImageView.GONE);
				} else {
					holder.moreIcon.setVisibility(ImageView.VISIBLE);
				}
			} catch(NullPointerException e){
				AppConfig.logIfEnabled("more_icon", "listItemsData無targetType資訊");
			}
		} catch(NullPointerException e){
			AppConfig.logIfEnabled("more_icon", "targettype is null");
		}
		
		return convertView;
	}

	/*
	 * 元件
	 */
	public class ItemHolder {
		LinearLayout container;
		TextView title;
		TextView subtitle;
		ImageView moreIcon;

		public ItemHolder(LinearLayout container, TextView title, TextView subtitle, ImageView moreIcon) {
			this.container = container;
			this.title = title;
			this.subtitle = subtitle;
			this.moreIcon = moreIcon;
		}
	}

}
