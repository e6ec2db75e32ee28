/*
 * Binds a list of string-keyed maps to rows of the lp_template6 layout. It shows the title and
 * subtitle, a local drawable named by "image", and the more icon according to the target type.
 * Cell color and image come from the bundle and become a state-list background that is rebuilt on
 * every bind.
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

public class SimpleListAdapter2 extends BundleAwareAdapter {
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Taken from the bundle in the constructor and passed to AppConfig.createTintedStateDrawable
	 * for each row. Both stay null when no bundle is given.
	 */
	private String cellColor;
	private String cellImage;
	private Bundle bundle;

	public SimpleListAdapter2(Context context, List<Map<String, Object>> items, Bundle bundle) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		
		this.bundle = bundle;
		
		if (bundle != null) { 
			cellColor = bundle.getString(AppConfig.cellColorKey);
			cellImage = bundle.getString(AppConfig.cellImageTag);
	   	}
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleItemHolder itemHolder;

		// The first bind of a row inflates the layout and caches its views in the tag. Later binds
		// reuse them.
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template6, null);
			itemHolder = new SimpleItemHolder((LinearLayout) convertView.findViewById(AppResources.IdRes.listItem),
					   				(ImageView) convertView.findViewById(AppResources.IdRes.image),
					   				(TextView) convertView.findViewById(AppResources.IdRes.title),
					   				(TextView) convertView.findViewById(AppResources.IdRes.subtitle),
					   				(TextView) convertView.findViewById(AppResources.IdRes.description),
					   				(TextView) convertView.findViewById(AppResources.IdRes.subdescription),
					   				(ImageView) convertView.findViewById(AppResources.IdRes.more_icon));
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (SimpleItemHolder) convertView.getTag();
		}
		
		StateListDrawable stateListDrawable = AppConfig.createTintedStateDrawable(context, cellImage, cellColor);
		itemHolder.listItem.setBackgroundDrawable(stateListDrawable);
		
		// A missing "title" throws before the subtitle is set, so in that case both keep whatever
		// text the recycled view had.
		try{			
			itemHolder.title.setText(items.get(position).get("title").toString());
			itemHolder.subtitle.setText(items.get(position).get("subtitle").toString());
		}catch(NullPointerException e){
			AppConfig.logIfEnabled("more_icon", "listItems少了某些資訊");
		}
		// An "image" of "" hides the view but keeps its space (INVISIBLE). A missing key or a load
		// that throws NullPointerException removes it from the layout (GONE).
		try{
			if(items.get(position).get("image").toString().equals(""))
				itemHolder.image.setVisibility(View.INVISIBLE);
			else
			{
				try{
					Drawable drawable;
					drawable = AppConfig.loadDrawable(context,items.get(position).get("image").toString());
					itemHolder.image.setImageDrawable(drawable);
					itemHolder.image.setVisibility(View.VISIBLE);
				}
				catch(NullPointerException e){
					itemHolder.image.setVisibility(View.GONE);
				}
			}
		}catch(NullPointerException e){
			itemHolder.image.setVisibility(View.GONE);
		}
		try{
			// Only "" or "none" hides moreIcon. Any other value shows it, and a missing key leaves its
			// visibility as it was.
			String targetType = items.get(position).get(AppConfig.targetTypeKey).toString();
			try{
				if(targetType.equals(""))
					itemHolder.moreIcon.setVisibility(View.GONE);
				else if (targetType.equals("none"))
					itemHolder.moreIcon.setVisibility(View.GONE);
				else
					itemHolder.moreIcon.setVisibility(View.VISIBLE);
			}catch(NullPointerException e){
				AppConfig.logIfEnabled("more_icon", "listItemsData無targetType資訊");
			}
		}catch(NullPointerException e){
			AppConfig.logIfEnabled("more_icon", "targettype is null");
		}
		
		return convertView;
	}
	/**
	 * Views cached per inflated row. description and subdescription are looked up but not filled
	 * by getView.
	 */
	public class SimpleItemHolder {			
		TextView subtitle;
		TextView title;
		ImageView image;
		LinearLayout listItem;
		TextView description;
		TextView subdescription;
		ImageView moreIcon;
		
		public SimpleItemHolder(LinearLayout	listItem,
				ImageView		image,
				TextView		title,
				TextView 		subtitle,
				TextView		description,
				TextView		subdescription,
				ImageView       moreIcon ) {
			super();			
			this.listItem = listItem;
			this.image = image;
			this.title = title;
			this.subtitle = subtitle;
			this.description = description;
			this.subdescription = subdescription;
	        this.moreIcon = moreIcon;
		}
	}
}
