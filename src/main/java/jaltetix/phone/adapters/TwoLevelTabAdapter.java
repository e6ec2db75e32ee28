/*
 * Shows Article rows as text cells inside a container, one cell per FieldSpec header, each filled
 * from the article's value under that header's name. The cells are created when a row is first
 * inflated and kept in a TabViewHolder tag, so recycled rows only reset their text. This relies on
 * the header list staying the same for the adapter's lifetime.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppResources;
import jaltetix.phone.targettype.busstop.ListPageDao.Article;
import jaltetix.phone.targettype.busstop.ListPageDao.FieldSpec;

import java.util.ArrayList;
import java.util.List;

public class TwoLevelTabAdapter extends BaseAdapter {

	private Context context;
	private List<FieldSpec> headers;
	private List<Article> rows;
	private LayoutInflater inflater;
	
	public TwoLevelTabAdapter(Context context,List<FieldSpec> headers,List<Article> rows){
		this.context = context;
		this.headers = headers;
		this.rows = rows;
		inflater = LayoutInflater.from(context);
	}
	
	
	/**
	 * The list held so far is emptied before the new one is adopted, which also clears it for any
	 * other holder of that list.
	 */
	public void setRows(List<Article> rows){
		if(this.rows != null){
			this.rows.clear();
		}
		this.rows = rows;
  }
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TabViewHolder tabViewHolder;
		Article article = rows.get(position);
		
		View v;		
		if(convertView==null){
			tabViewHolder = new TabViewHolder();
			v = inflater.inflate(AppResources.LayoutRes.two_level_lp_tab_style_item, null);
			tabViewHolder.container = (LinearLayout)v.findViewById(AppResources.IdRes.text_views_conainer);
			
			tabViewHolder.cells = new ArrayList<TextView>();
			for(int i=0;i<headers.size();i++){
				FieldSpec fieldSpec = headers.get(i);
				TextView tv = new TextView(context);
				// A header named title, in any letter case, gets 18 sp bold text; all other
				// headers get 15 sp.
				if(fieldSpec.name.equalsIgnoreCase("title"))
				{
					tv.setTextSize(18);
					tv.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					tv.setTextSize(15);						
				}
				// textColor must parse with Color.parseColor, or building the row throws
				// IllegalArgumentException.
				tv.setTextColor(Color.parseColor(fieldSpec.textColor));				
				tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				tabViewHolder.cells.add(tv);
				tabViewHolder.container.addView(tv);
			}
			v.setTag(tabViewHolder);
		}else{
			v = convertView;
			tabViewHolder = (TabViewHolder)v.getTag();
		}
		for(int i=0;i<headers.size();i++){
			FieldSpec fieldSpec = headers.get(i);
			// Cells are matched to headers by index, in the same order used when they were
			// created.
			TextView field = tabViewHolder.cells.get(i);
			if(fieldSpec.name.equalsIgnoreCase("title"))
			{
				
			}
			String value = article.values.get(fieldSpec.name);
			field.setText(value);
		}

		return v;
	}

	public class TabViewHolder{
		public LinearLayout container;
		public List<TextView> cells;		
	}
	
}
