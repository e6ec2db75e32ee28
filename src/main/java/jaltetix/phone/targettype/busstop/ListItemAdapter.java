/*
 * Binds list rows from maps of strings to a row layout with a number, title, subtitle, distance,
 * two footers, a leading image and a "more" icon. The constructor reads the cell colour and image
 * from the extras. getView builds or recycles a row through ItemViewHolder, sets a tinted
 * background, and fills each text field through bindField and applyField. It then picks the front
 * image from "image" or "imageId" and shows the more icon only for a real target type. Missing
 * data is caught row by row, so it hides views rather than failing the list.
 */
package jaltetix.phone.targettype.busstop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jaltetix.phone.adapters.BundleAwareAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

public class ListItemAdapter extends BundleAwareAdapter {
	private List<Map<String, Object>> items;
	private Context context;
	private LayoutInflater inflater;
	private Map<String, Map<String, String>> textStyles;

	private final String itemIdKey = "itemId";
	private final String titleKey = "title";
	private final String subtitleKey = "subtitle";
	private final String distanceKey = "distance";
	private final String rightFooterKey = "rightFooter";
	private final String leftFooterKey = "leftFooter";

	private String cellColor;
	private String cellImage;

	/**
	 * Caches the row's views from one findViewById pass and is stored as the row's tag for
	 * recycling.
	 */
	public class ItemViewHolder {
		RelativeLayout rowLayout;
		TextView numberView;
		ImageView frontImage;
		TextView titleView;
		TextView subtitleView;
		TextView distanceView;
		TextView leftFooterView;
		TextView rightFooterView;
		ImageView moreIcon;

		public ItemViewHolder(RelativeLayout listItem, TextView numberTextView,
				ImageView frontTitleImg, TextView title, TextView subtitle,
				TextView distance, TextView leftFooterTextView,
				TextView rightFooterTextView, ImageView more_icon) {
			super();
			rowLayout = listItem;
			numberView = numberTextView;
			frontImage = frontTitleImg;
			titleView = title;
			subtitleView = subtitle;
			distanceView = distance;
			leftFooterView = leftFooterTextView;
			rightFooterView = rightFooterTextView;
			moreIcon = more_icon;
		}
	}

	@SuppressWarnings("unchecked")
	public ListItemAdapter(Context context, List<Map<String, Object>> values,
			Bundle extras) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		items = values;

		// Without extras, the cell colour and image stay null.
		if (extras != null) {
			cellColor = extras.getString(AppConfig.cellColorKey);
			cellImage = extras.getString(AppConfig.cellImageTag);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View vi, ViewGroup parent) {
		ItemViewHolder holder;

		if (vi == null) {
			vi = inflater
					.inflate(AppResources.LayoutRes.kaohsiung_foods, null);

			holder = new ItemViewHolder(
					(RelativeLayout) vi
							.findViewById(AppResources.IdRes.listItem),
					(TextView) vi.findViewById(AppResources.IdRes.numberTextView),
					(ImageView) vi.findViewById(AppResources.IdRes.frontTitleImg),
					(TextView) vi.findViewById(AppResources.IdRes.title),
					(TextView) vi.findViewById(AppResources.IdRes.subtitle),
					(TextView) vi.findViewById(AppResources.IdRes.distance),
					(TextView) vi.findViewById(AppResources.IdRes.leftFooterTextView),
					(TextView) vi.findViewById(AppResources.IdRes.rightFooterTextView),
					(ImageView) vi.findViewById(AppResources.IdRes.more_icon));
			vi.setTag(holder);
		} else { // 有儲存快取，直接從holder設置到畫面上
			holder = (ItemViewHolder) vi.getTag();
		}

		// The background is rebuilt on every bind from the cell image and colour. Both are null
		// when the adapter was built without extras.
		StateListDrawable bg = AppConfig.createTintedStateDrawable(
				context, cellImage, cellColor);
		holder.rowLayout.setBackgroundDrawable(bg);

		Map<String, Object> cellData = items.get(pos);

		// bindField handles a missing key itself. A NullPointerException here stops the remaining
		// fields for this row, and those fields keep what the recycled view showed before. The
		// exception is only logged.
		try {
			bindField(holder.numberView, itemIdKey, cellData);
			bindField(holder.titleView, titleKey, cellData);
			bindField(holder.subtitleView, subtitleKey, cellData);
			bindField(holder.distanceView, distanceKey, cellData);
			bindField(holder.leftFooterView, leftFooterKey, cellData);
			bindField(holder.rightFooterView, rightFooterKey, cellData);
		} catch (NullPointerException e) {
			AppConfig.logIfEnabled("more_icon", "listItems少了某些資訊");
		}


		try {
			// 如果找不到主要圖片的欄位，則將影像隱藏
			// 如果有圖片欄位，才顯示
 			if (cellData.get("image") == null
					|| (cellData.get("image") != null && cellData.get("image")
							.toString().equals(""))) {
				holder.frontImage.setVisibility(View.GONE);
 			} else {
 				Drawable dr;
 				try {
					dr = AppConfig.loadDrawable(context, cellData.get("image").toString());
					holder.frontImage.setImageDrawable(dr);
					holder.frontImage.setVisibility(View.VISIBLE);
				} catch (NullPointerException e) {
					holder.frontImage.setVisibility(View.GONE);
 				}
			}

			// When "imageId" is present it is applied after "image", so it replaces any drawable
			// set above. A failed lookup leaves the image as it was.
			if (cellData.get("imageId") != null) {
				Drawable dr;
				try {
					dr = AppConfig.getDrawableById(context,
							(Integer)cellData.get("imageId"));
					holder.frontImage.setImageDrawable(dr);
					holder.frontImage.setVisibility(View.VISIBLE);
				} catch (NullPointerException e) {
					 
				}
			}

		} catch (NullPointerException e) {
			holder.frontImage.setVisibility(View.GONE);

		}

		try {
			// A missing target type throws here, and the outer catch hides the icon. An empty
			// value or "none" also hides it, and any other value shows it.
			final String targetType = cellData.get(AppConfig.targetTypeKey)
					.toString();

			try {
				if (targetType.equals("") || targetType.equals("none")) {
					holder.moreIcon.setVisibility(View.GONE);
				} else {
					holder.moreIcon.setVisibility(View.VISIBLE);
				}
			} catch (NullPointerException e) {
				AppConfig.logIfEnabled("more_icon", "listItemsData無targetType資訊");
			}

		} catch (NullPointerException e) {
			holder.moreIcon.setVisibility(View.GONE);
			AppConfig.logIfEnabled("more_icon", "targettype is null");
		}

		return vi;
	}

	/**
	 * The field is cleared and hidden first. This matters because applyField appends to the view's
	 * current text, so a recycled row would otherwise keep its old value. Null or empty values
	 * leave the view hidden.
	 */
	private void bindField(TextView view, String field,
			Map<String, Object> dataItem) {
		Object value = dataItem.get(field);
		view.setText("");
		view.setVisibility(View.GONE);
		if (value != null) {
			String rawText = value.toString();
			if (!rawText.equals("")) {
				applyField(field, view, rawText);
			}
		}
	}

	/**
	 * When a style exists for the field, its colour is applied and its prefix replaces the text
	 * before the raw value is appended. For example, prefix "$" and raw "120" give "$120". Without
	 * a style, the raw text is appended to the empty text set by bindField.
	 */
	private void applyField(String field, TextView view,
			String rawText) {
		if (textStyles != null && textStyles.get(field) != null) {
			Map<String, String> attrData = textStyles.get(field);
			String textColor = attrData.get("textcolor");
			String prefix = attrData.get("prefix");

			if (textColor != null && textColor.length() > 0) {
				view.setTextColor(Color.parseColor(textColor));
			}

			if (prefix != null && prefix.length() > 0) {
				view.setText(prefix);
			}
		}
		view.setText(view.getText() + rawText);

		view.setVisibility(View.VISIBLE);
	}

}
