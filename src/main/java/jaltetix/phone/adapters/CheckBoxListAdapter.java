/*
 * Shows a list of item maps as text rows with checkboxes and keeps a running tally of the checked
 * ones. Each map's "text" fills the label, and a "checked" value of "1" ticks the box. A click
 * writes "1" or "0" back into that same map, recomputes the count and the joined "value" string,
 * then forwards the click to an optional listener. setItems must be called before the list asks
 * for getCount, and setSeparator before any box is clicked.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import jaltetix.phone.guide.AppResources;

import java.util.List;
import java.util.Map;

public class CheckBoxListAdapter extends BaseAdapter {

	private LayoutInflater inflater;	
	private List<Map<String, String>> items;
	private String separator;
	private int checkedCount = 0;
	private String checkedValues = "";
	private View.OnClickListener checkListener;
	
	public CheckBoxListAdapter(Context context)
	{
		inflater = LayoutInflater.from(context); 				
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {  		
		return getItemMap(position);
	}

	public Map<String, String> getItemMap(int position)
	{
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Map<String, String> item = getItemMap(position);
		View layout;		
		if (convertView == null)
		{					 		
			layout = inflater.inflate(AppResources.LayoutRes.lp_template_multi_choice, null);	 
		}
		else
			layout = convertView;
						
		TextView textView = (TextView)layout.findViewById(AppResources.IdRes.textView);
						
		textView.setText(item.get("text"));
		
		boolean bChkStatus = false;
		
		// Any value other than "1", including a missing key, leaves the box unchecked.
		if(item.get("checked") != null && (item.get("checked")).equals("1"))
			bChkStatus = true;			
	
	    final CheckBox checkBox = ((CheckBox)layout.findViewById(AppResources.IdRes.checkBox));
		 
	    checkBox.setChecked(bChkStatus);
	    // A new listener is attached on each bind, so a recycled checkbox always writes to the map
	    // of the row it currently shows.
	    checkBox.setOnClickListener(new View.OnClickListener() {
	    	
	    	//當按下CheckBox時判斷是否勾選 
			public void onClick(View arg0) {  
				
				if(checkBox.isChecked())
					item.put("checked", "1");
				else
					item.put("checked", "0");			
				
				updateCheckedState();
				
				if(checkListener != null)
					checkListener.onClick(arg0);
			}
	    }); 		
	    		
		return layout;
	}
	
	public void setItems(List<Map<String, String>> items)
	{
		this.items = items;		
	}
	
	/**
	 * Rebuilds both totals from scratch over all items. With values a and b checked and separator
	 * ",", the loop yields "a,b," and the trailing separator is cut to give "a,b". With nothing
	 * checked, the result is empty and the count is 0.
	 */
	public void updateCheckedState()
	{		
		setCheckedValues("");
		setCheckedCount(0);
		
		for(Map<String, String> item : items)
		{
			String checked = item.get("checked");
			if(checked != null && checked.equals("1"))
			{								
				setCheckedValues(getCheckedValues() + item.get("value") + separator);
				setCheckedCount(getCheckedCount() + 1);
			}
		}			
			
		//去掉最後多出的分隔字串
		if(checkedValues.indexOf(separator) > -1){			
			checkedValues = checkedValues.substring(0, checkedValues.length() - separator.length());						 
		}			
	}
	
	
	public void setSeparator(String separator)
	{
		this.separator = separator;
	}
	
	public int getCheckedCount()
	{
		return checkedCount;
	}

	public void setCheckedCount(int checkedCount)
	{
		this.checkedCount = checkedCount;
	}

	public String getCheckedValues()
	{
		return checkedValues;
	}

	public void setCheckedValues(String checkedValues)
	{
		this.checkedValues = checkedValues;
	}
	
	public void setCheckListener(View.OnClickListener listener)
	{
		this.checkListener = listener;
	}
};
