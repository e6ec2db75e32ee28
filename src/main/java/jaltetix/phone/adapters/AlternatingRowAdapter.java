/*
 * Lets SimpleAdapter bind each row from its map data, then paints the row background with one of
 * two low-alpha colors chosen by position, so adjacent rows alternate.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class AlternatingRowAdapter extends SimpleAdapter {

	private int[] stripeColor = {0x30FF0000, 0x300000FF};     // 變換顏色的設定
 
 public AlternatingRowAdapter (Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
   super(context, data, resource, from, to);
 }
	 
 public View getView(int position, View convertView, ViewGroup parent) {
     View view = super.getView(position, convertView, parent);   // 用父類別的getView取得帶值的View
     // Position 0 uses index 0, position 1 uses index 1, and position 2 wraps back to 0; adding
     // colors to the array lengthens the cycle.
     int colorPos = position % stripeColor.length;       // 用 mod 方法取得對應的顏色索引，使其循環
     view.setBackgroundColor(stripeColor[colorPos]);     // 直接在 View 的 Setter 中設定 Background Color
     return view;
 }
 
}
