/*
 * Binds a list of string-keyed maps to rows of the lp_template8 layout. Each bind resets and fills
 * the itemId, title, subtitle and footer text through bindField and applyStyle, using any
 * per-field styles from setFieldStyles. It then chooses an image: an "http" value in "image" is
 * loaded by Glide into a separate image view with a progress bar, any other non-empty value
 * becomes a local drawable in frontImage, and "imageId" can replace it. Finally it shows or hides
 * the more icon from the target type. Cell color and image come from the bundle, and a theme
 * background in the bundle forces a transparent cell color.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import java.util.List;
import java.util.Map;

public class RichListAdapter extends BundleAwareAdapter {
	/**
	 * Row data by position. Each map is read by the key constants below and by "image", "imageId"
	 * and AppConfig.targetTypeKey.
	 */
	private List<Map<String, Object>> items;
	private LayoutInflater inflater;
	private Context context;
	
	private String cellColor;
	private String cellImage;	
	/**
	 * Optional per-field styles keyed by field name, read in applyStyle. When null, text is shown
	 * unstyled.
	 */
	private Map<String, Map<String, String>> fieldStyles;
	
	/**
	 * Map keys read by bindField, one for each text view in the holder.
	 */
	final private String keyItemId = "itemId";
	final private String keyTitle = "title";
	final private String keySubtitle = "subtitle";
	final private String keyRightFooter = "rightFooter";
	final private String keyLeftFooter = "leftFooter";

	public RichListAdapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		
		if (bundle != null) {
			cellColor = bundle.getString(AppConfig.cellColorKey);
			cellImage = bundle.getString(AppConfig.cellImageTag); 
			Log.d("ListPageAdapter8", "background_cellColor = "+ cellColor + ", background_cellImage = " + cellImage);
			
			Log.d("ListPageAdpater8", "themeBG in bound is "+ bundle.getString(AppConfig.themeBackgroundKey));
			// A theme background means the screen already has a backdrop, so the cell color
			// becomes fully transparent ARGB "#00000000" and lets it show through.
			if (bundle.getString(AppConfig.themeBackgroundKey) != null){
				cellColor = "#00000000";
			}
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
		RichItemHolder itemHolder;
		if (convertView == null) {
			convertView = inflater.inflate(AppResources.LayoutRes.lp_template8, null);
			itemHolder = new RichItemHolder(
						    (RelativeLayout) convertView.findViewById(AppResources.IdRes.listItem),
							(TextView) convertView.findViewById(AppResources.IdRes.numberTextView),
							(ImageView) convertView.findViewById(AppResources.IdRes.frontTitleImg),
							(TextView) convertView.findViewById(AppResources.IdRes.title),
							(TextView) convertView.findViewById(AppResources.IdRes.subtitle),
							(TextView) convertView.findViewById(AppResources.IdRes.leftFooterTextView),
							(TextView) convertView.findViewById(AppResources.IdRes.rightFooterTextView),
							(ImageView) convertView.findViewById(AppResources.IdRes.more_icon));
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (RichItemHolder) convertView.getTag();
		}
		
		// The background drawable is rebuilt on every bind from the cell image and color, so a
		// recycled row gets the state-list background again.
		StateListDrawable stateListDrawable = AppConfig.createTintedStateDrawable(context, cellImage, cellColor);
		itemHolder.listItem.setBackgroundDrawable(stateListDrawable);
		
		Map<String, Object> itemDataMap = this.items.get(position);
		

		// If the layout has no view for one of these fields, the NullPointerException skips the
		// rest of this block, including the text colors below.
		try{
			bindField(itemHolder.itemIdView, keyItemId, itemDataMap);				
			bindField(itemHolder.title, keyTitle, itemDataMap);	
			
			bindField(itemHolder.subtitle, keySubtitle, itemDataMap);

			bindField(itemHolder.leftFooter, keyLeftFooter, itemDataMap);	
			bindField(itemHolder.rightFooter, keyRightFooter, itemDataMap);	
			
			// These resource colors are applied after bindField, so on title and subtitle they
			// take the place of any "textcolor" style applyStyle set.
			TextView title = (TextView) convertView.findViewById(AppResources.IdRes.title);
			TextView subtitle = (TextView) convertView.findViewById(AppResources.IdRes.subtitle);
			//設定字型顏色與陰影
			title.setTextColor(this.context.getResources().getColor(AppResources.ColorRes.lp_title_text_color));
		    title.setShadowLayer(5, 3, 3, this.context.getResources().getColor(AppResources.ColorRes.lp_text_shadow_color));
		    subtitle.setTextColor(this.context.getResources().getColor(AppResources.ColorRes.lp_subtitle_text_color));
		    subtitle.setShadowLayer(5, 3, 3, this.context.getResources().getColor(AppResources.ColorRes.lp_text_shadow_color));
		}catch(NullPointerException e){
			AppConfig.logIfEnabled("more_icon", "listItems少了某些資訊");
		}
		try{
			Log.d("mydebug", "try to find image");
			Log.d("mydebug", "itemDataMap.get('image') = " + itemDataMap.get("image"));
			// Resets the shared image view on a recycled row by cancelling its pending Glide
			// request, clearing the picture and hiding it and its progress bar. Without this the
			// previous row's image could appear here.
			ImageView oldImage = (ImageView) convertView.findViewById(AppResources.IdRes.image);
			if (oldImage != null) {
				Glide.with(context).clear(oldImage);
				oldImage.setImageDrawable(null);
				oldImage.setVisibility(View.GONE);
				View oldProgress = convertView.findViewById(AppResources.IdRes.progress_bar);
				if (oldProgress != null) oldProgress.setVisibility(View.GONE);
			}
			// Only a non-null, non-empty "image" value gets a picture. Anything else hides
			// frontImage.
			if (itemDataMap.get("image") != null && 
					(itemDataMap.get("image") != null && !itemDataMap.get("image").toString().equals(""))) {
				Log.d("mydebug", "image is a URL:" + itemDataMap.get("image"));
				//網址
				if(itemDataMap.get("image").toString().startsWith("http")){
					// Remote images go into the separate `image` view, not frontImage. frontImage
					// is hidden only once the download succeeds.
					String iURL = itemDataMap.get("image").toString();
					if (convertView.findViewById(AppResources.IdRes.image) != null){
						final ImageView image = (ImageView) convertView.findViewById(AppResources.IdRes.image);
						if(!iURL.contains("http")){
							image.setImageDrawable(AppConfig.loadDrawable(context, iURL));
							image.setVisibility(View.VISIBLE);
						}
						else{
							int finalheight;
							int finalwidth;
							int imageheight = context.getResources().getInteger(AppResources.DimenRes.lib_list_image_width);
							float density = context.getResources().getDisplayMetrics().density;
							finalheight = (int) (imageheight * density);
							finalwidth = (int) (context.getResources().getInteger(AppResources.DimenRes.lib_list_image_height) * density);
										
							//圖片載入時顯示 Progress Bar
							final ProgressBar progressBar = (ProgressBar) convertView.findViewById(AppResources.IdRes.progress_bar);
							// The progress bar stays visible until one of the Glide listener
							// callbacks below hides it.
							progressBar.setVisibility(View.VISIBLE);
							if (context != null) {
								final RichItemHolder holder = itemHolder;
								// Both callbacks return false, so Glide still places the drawable
								// into `image` itself. The listener only toggles visibility.
								Glide.with(context).load(iURL).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform()).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
								    @Override
								    public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
								        // Fail
								        progressBar.setVisibility(View.GONE);
								        Log.d("ListPageAdapter8", "Exception:"+e.toString());
								        return false;
								    }
								    // On success the remote image takes the place of the front
								    // image: the progress bar hides, `image` shows and frontImage
								    // hides.
								    @Override
								    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
								       	progressBar.setVisibility(View.GONE);
								       	image.setVisibility(View.VISIBLE);
								       	
								       	holder.frontImage.setVisibility(View.GONE);
								        return false;
								    }
								}).into(image);								
							}
						}
					}
				}
				else{
					// A non-http value is handed to AppConfig.loadDrawable as a local name. A
					// NullPointerException there hides frontImage instead of failing the row.
					try{						
						Drawable drawable;
						drawable = 	AppConfig.loadDrawable(context,itemDataMap.get("image").toString());
						itemHolder.frontImage.setImageDrawable(drawable);
						itemHolder.frontImage.setVisibility(View.VISIBLE);
					}
					catch(NullPointerException e){
						itemHolder.frontImage.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				itemHolder.frontImage.setVisibility(View.GONE);
			}
			
			Log.d("mydebug", "check 4");		
			// "imageId" is checked after "image", so when both are present the resource drawable
			// is what frontImage ends up showing.
			if (itemDataMap.get("imageId") != null){	
				try{
					Log.d("mydebug", "check 5");	
					Drawable drawable;
					drawable = AppConfig.getDrawableById(context,((Integer)itemDataMap.get("imageId")).intValue());
					itemHolder.frontImage.setImageDrawable(drawable);
					itemHolder.frontImage.setVisibility(View.VISIBLE);
				}
			    catch(NullPointerException e){
			    	// do nothing;
			    }
			}
		}
		
		//找不到image就不顯示
		catch(NullPointerException e){
			itemHolder.frontImage.setVisibility(View.GONE);			
		}

		//查看targetType是否為None
		try{
			// A missing targetType key hides moreIcon here. "" or "none" also hide it, and other
			// values show it.
			String targetType = itemDataMap.get(AppConfig.targetTypeKey).toString();				
			try{
				if(targetType.equals(""))
					itemHolder.moreIcon.setVisibility(View.GONE);
				else if (targetType.equals("none"))
					itemHolder.moreIcon.setVisibility(View.GONE);
				//其他類型顯示。
				else
					itemHolder.moreIcon.setVisibility(View.VISIBLE);
			}catch(NullPointerException e){
				AppConfig.logIfEnabled("more_icon", "listItemsData無targetType資訊");					
			}
			
		}catch(NullPointerException e){
			itemHolder.moreIcon.setVisibility(View.GONE);
			AppConfig.logIfEnabled("more_icon", "targettype is null");
		}
		
		return convertView;
	}
	
	/**
	 * field style: custom style. 
	 * key: field("title", "subtitle", "leftFooter", "rightFooter"), value: styles. (ex. <"title", {"textcolor":"#111111", "prefix":"Jp"}>)
	 * @param fieldStyles
	 */
	public void setFieldStyles(Map<String, Map<String, String>> fieldStyles) {
		// Stored only. Styles apply to rows bound by getView after this call.
		this.fieldStyles = fieldStyles;
	}
	
	
	/**
	 * Clears the text and hides the view before binding, so a recycled row never keeps the last
	 * row's value. Missing, null or "" content leaves the field hidden.
	 */
	private void bindField(TextView fieldView, String fieldkey, Map<String, Object> data) {
		Object content = data.get(fieldkey);		
		fieldView.setText("");
		fieldView.setVisibility(View.GONE);
		
		if (content != null) {
			String strContent = content.toString();
			if (!strContent.equals("")) { 
				applyStyle(fieldkey, fieldView, strContent);
			}
		}
	}
	
	/**
	 * Builds the text as optional prefix plus content. For example, style {"prefix":"Jp"} with
	 * content "123" shows "Jp123". Without a prefix the text starts from the "" set in bindField.
	 */
	private void applyStyle(String keyname, TextView textview, String content) {

		// A "textcolor" must be a format Color.parseColor accepts, or it throws
		// IllegalArgumentException. Once set, the color stays on the view for later rows bound to
		// it that have no style.
		if (fieldStyles != null && fieldStyles.get(keyname) != null) {
			Map<String, String> styles = fieldStyles.get(keyname);
			String textcolor = styles.get("textcolor");
			String prefix = styles.get("prefix");
			if (textcolor != null && textcolor.length() > 0) {
				textview.setTextColor(Color.parseColor(textcolor));
			}
			if (prefix != null && prefix.length() > 0) {
				textview.setText(prefix);
			}
		}
		textview.setText(textview.getText() + content);
		textview.setVisibility(View.VISIBLE);
	}
	/**
	 * Views looked up once per inflated row and kept in its tag. itemIdView is filled from
	 * "itemId" and moreIcon from the target type.
	 */
	public class RichItemHolder {			
		TextView rightFooter;
		TextView leftFooter;
		TextView subtitle;
		TextView title;
		ImageView frontImage;
		TextView itemIdView;
		RelativeLayout listItem;		
		ImageView moreIcon;
		
		public RichItemHolder(RelativeLayout	listItem,
							   TextView			itemIdView,
							   ImageView		frontImage,
							   TextView			title,
							   TextView 		subtitle,
							   TextView			leftFooter,
							   TextView			rightFooter,
							   ImageView        moreIcon ) {
			super();		
			this.listItem = listItem;
			this.itemIdView = itemIdView;
			this.frontImage = frontImage;
			this.title = title;
			this.subtitle = subtitle;
			this.leftFooter = leftFooter;
			this.rightFooter = rightFooter;
			this.moreIcon = moreIcon;
		}
	}

}
