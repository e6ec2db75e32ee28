/*
 * Adapts string-keyed maps to menu rows whose title, colours, background picture, footer text and
 * trailing icon are chosen per row from the map values and from an optional per-position Bundle.
 * onNavigate records the highlight colour and selected position, copies the row's read flag into
 * its map and asks the list to redraw; getView then reads those shared fields back. Unlike the
 * sibling adapters, getView inflates a new row on every call, so each bind starts from the
 * layout's initial state. Rows whose Bundle names the AccountManager module get a login-state
 * button added.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.session.UserSession;

import java.util.List;
import java.util.Map;

/**
 * 一般選單
 * 
 */
public class MenuListAdapter extends BundleAwareAdapter{

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private Bundle args = null;
	private String cellColor = null;
	private String cellBackground = null;
	private String highlightColor = "#000000";
	private String dimColor = "#999999";
	private int selectedPosition = 0;
	private Bundle itemBundle = null;
	/**
	 * Per-position Bundles keyed by Integer position, taken from the args' serializable
	 * "bundleItem" entry; null when there are no args.
	 */
	private Map<Integer, Object> itemBundles;
	private UserSession accountSession;

	public MenuListAdapter(Context context, List<Map<String, Object>> items, Bundle args) {
		this.context = (Context) context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.args = args;
		
		if(args != null){
			Log.d("water", "use background bundle");
			cellColor = args.getString(AppConfig.cellColorKey);
			cellBackground = args.getString(AppConfig.cellImageTag);
			itemBundles = (Map<Integer, Object>) args.getSerializable("bundleItem");
			Log.d("water", "background_cellColor = " + cellColor);
		}
	}

	@Override
	public void onNavigate(String color, int position, Bundle bundle) {
		String is_read = null;
		highlightColor = color;
		selectedPosition = position;
		// The bundle must be non-null; its "is_read" string, which may itself be null, is written
		// into the row's map so the next getView sees the read state.
		is_read = bundle.getString("is_read");
		items.get(position).put("is_read", is_read);
		// Redraws every row so the previously and newly selected rows are both rebound with the
		// new colour and read flag.
		notifyDataSetChanged();
		
		super.onNavigate(color, position, bundle);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		String module = null;
		// When a bundle map exists it needs a Bundle for every position, because the module name
		// is read without a null check; itemBundle only ever holds the current row's Bundle.
		if(itemBundles != null){
			itemBundle = (Bundle) itemBundles.get(position);
			module = itemBundle.getString("module");
		}
		
			// A new row is inflated on each call and convertView is ignored, so views added
			// further down, such as the login button, never pile up on a reused row.
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template1 , null);
			ItemHolder holder = new ItemHolder((LinearLayout) convertView.findViewById(AppResources.IdRes.listItem),
											   (ImageView) convertView.findViewById(AppResources.IdRes.image), 
									           (TextView) convertView.findViewById(AppResources.IdRes.title),
									           (ImageView) convertView.findViewById(AppResources.IdRes.more_icon),
									           (TextView) convertView.findViewById(AppResources.IdRes.right_footer));
			convertView.setTag(holder);
		
		TextView title = (TextView) convertView.findViewById(AppResources.IdRes.title);
		TextView subtitle = (TextView) convertView.findViewById(AppResources.IdRes.subtitle);
		title.setTextColor(context.getResources().getColor(AppResources.ColorRes.mp_text_color));
		title.setShadowLayer(5, 3, 3, context.getResources().getColor(AppResources.ColorRes.mp_text_shadow_color));
		
		if(cellColor != null){
			StateListDrawable backgroundSelector = AppConfig.createTintedStateDrawable(context, null, cellColor);
			holder.container.setBackgroundDrawable(backgroundSelector);
		}
		
		boolean isBGImg = false;
		ImageView bgImage = (ImageView) convertView.findViewById(AppResources.IdRes.itemBGImg);
		// A non-empty cell image path is loaded and cast to BitmapDrawable, so it must resolve to
		// a bitmap; a null value or empty path collapses the background picture.
		if(items.get(position).get(AppConfig.cellImageKey) != null){
			AppConfig.logIfEnabled("mydebug", "item bg = " + items.get(position).get(AppConfig.cellImageKey).toString());
			String path = items.get(position).get(AppConfig.cellImageKey).toString();
			if(path != null && path.length() > 0){
				Drawable picture = (Drawable) AppConfig.loadDrawable(context, path);
				Bitmap b = ((BitmapDrawable) picture).getBitmap();
				Log.d("mydebug", "bitmap width = " + b.getWidth());
				bgImage.setImageBitmap(b);
				isBGImg = true;
				bgImage.setVisibility(ImageView.VISIBLE);
			}
		}
		if(!isBGImg){
			bgImage.setVisibility(ImageView.GONE);
		}
		
		// ▶處理帳號設定所建立的選單
		if(module != null && module.equals("AccountManager")){
			// The button is made non-focusable and non-clickable so taps on the row still reach
			// the list item rather than being taken by the button.
			accountSession = UserSession.getInstance();
			Button login = new Button(context);
			login.setFocusable(false);
			login.setClickable(false);
			LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			btnParam.gravity = Gravity.CENTER_VERTICAL;
			login.setLayoutParams(btnParam);
			// With a reader name the title shows it, otherwise a fixed account title is used; each
			// case gets its own button label and makes the trailing icon invisible.
			if(accountSession.getReaderName() != null){
				holder.title.setText(accountSession.getReaderName());
				login.setText("登出");
				holder.moreIcon.setVisibility(ImageView.INVISIBLE);
			} else {
				holder.title.setText("使用者帳號");
				login.setText("登入");
				holder.moreIcon.setVisibility(ImageView.INVISIBLE);
			}
			holder.container.addView(login);
		} else if(isBGImg == false){
			// Rows without a background picture need a "title" value, read without a null check;
			// rows with a picture blank the title so the picture stands alone.
			holder.title.setText(items.get(position).get("title").toString());
		} else { // 去除標題的文字
			holder.title.setText("");
		}
		
		Object itemIsRead = items.get(position).get("is_read");
		if(itemIsRead != null){
			if(selectedPosition == position){
				holder.title.setTextColor(Color.parseColor(highlightColor));
			}
			// Only the exact string "true" counts as read: "false", "TRUE" or "1" all get the
			// unread colour, and rows with no is_read entry keep the text colour set earlier.
			if(itemIsRead.toString().equals("true")){
				holder.title.setTextColor(context.getResources().getColor(AppResources.ColorRes.rss_read_title_color));
			} else {
				holder.title.setTextColor(context.getResources().getColor(AppResources.ColorRes.rss_title_color));
			}
		}
		
		Object rf = items.get(position).get("right_footer");
		if (rf != null) {
			String date = (String) rf;
			holder.rightFooter.setVisibility(TextView.VISIBLE);
			holder.rightFooter.setTextColor(context.getResources().getColor(AppResources.ColorRes.rss_date_color));
			holder.rightFooter.setText(date);
		} else {
			holder.rightFooter.setVisibility(TextView.GONE);
		}
		
		// The icon is shown unless this String value equals "false" ignoring case, e.g. "FALSE"
		// hides it while "no" or a missing key shows it. This runs after the account branch, so it
		// also decides the icon on account rows.
		Object o = items.get(position).get("display_next_page_indicator");
		boolean moreIconVisible = true;
		if (o != null && ((String)o).equalsIgnoreCase("false")) {
			moreIconVisible = false;
		}
		if (moreIconVisible == true) {
			holder.moreIcon.setVisibility(ImageView.VISIBLE);
		} else {
			holder.moreIcon.setVisibility(ImageView.GONE);
		}
		
		// Because the row is freshly inflated, a loaded image keeps its inflated visibility; an
		// empty path, a missing key or a failed load collapses it.
		Object image = null;
		Drawable d = null;
		try {
			image = items.get(position).get("image");
			if (image.toString().equals("")) {
				holder.image.setVisibility(ImageView.GONE);
				AppConfig.logIfEnabled("1", "1");
			} else {
				try {
					d = AppConfig.loadDrawable(context, items.get(position).get("image").toString());
					holder.image.setImageDrawable(d);
					AppConfig.logIfEnabled("1", "2");
				} catch (NullPointerException e) {
					holder.image.setVisibility(ImageView.GONE);
					AppConfig.logIfEnabled("1", "3");
				}
			}
		} catch (NullPointerException e) {
			AppConfig.logIfEnabled("1", "4");
			holder.image.setVisibility(ImageView.GONE);
		}
		// 檢查是否需要顯示more_icon
		try {
			// Both values are required: if either key is missing, toString throws into the outer
			// catch, which only logs. The icon is collapsed only when both are "" or "none", e.g.
			// targetType "none" with menuType "list" keeps the earlier choice, and this block
			// never makes the icon visible.
			String targetType = items.get(position).get(AppConfig.targetTypeKey).toString();
			String menuType = items.get(position).get(AppConfig.menuTypeKey).toString();
			try{
				if((targetType.equals("") || targetType.equals("none") )
						&& (menuType.equals("") || menuType.equals("none"))){
					holder.moreIcon.setVisibility(ImageView.GONE);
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
		ImageView image;
		TextView title;
		ImageView moreIcon;
		TextView rightFooter;

		public ItemHolder(LinearLayout container, ImageView image, TextView title, ImageView moreIcon, TextView rightFooter) {
			this.container = container;
			this.image = image;
			this.title = title;
			this.moreIcon = moreIcon;
			this.rightFooter = rightFooter;
		}
	}

}
