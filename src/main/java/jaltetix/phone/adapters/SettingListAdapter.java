/*
 * Lists the entries of SettingsHelper.settingItems followed by extra nodes from two string-array
 * resources, all in one setting row layout. getItem returns the SelectField for the first
 * positions and, past them, builds a map of nodeId and text. getView shows a value beside
 * SelectField names only and hides it for the extra nodes.
 */
package jaltetix.phone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.phone.form.SelectField;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.utils.SettingsHelper;

import java.util.HashMap;

public class SettingListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	
	private String[] nodeIds;
	private String[] nodeTexts;
	
	public SettingListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		
		// The two arrays are paired by index, so setting_additional_node_text needs at least as
		// many entries as setting_additional_node_id.
		nodeIds = context.getResources().getStringArray(AppResources.ArrayRes.setting_additional_node_id);
		nodeTexts = context.getResources().getStringArray(AppResources.ArrayRes.setting_additional_node_text);
	}
	
	@Override
	public int getCount() {
		// Read live from the static list on each call, so the count follows any change to
		// settingItems.
		return SettingsHelper.settingItems.size() + nodeIds.length;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
	
		if(position < SettingsHelper.settingItems.size()){
			SelectField sf = SettingsHelper.settingItems.get(position);
			item = sf;
		}else{
			// A fresh map is built on every call. With 3 setting items, position 4 reads index 1
			// of both arrays.
			HashMap<String,String> node = new HashMap<String,String>();
			String id=nodeIds[position - SettingsHelper.settingItems.size()];
			String text=nodeTexts[position - SettingsHelper.settingItems.size()];
			node.put("nodeId", id);
			node.put("text", text);
			item = node;
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View layout;
        SettingViewHolder settingViewHolder;
		// Inflation and lookups run only for a new row; a recycled row brings its holder back
		// through the tag.
		if (convertView == null){
	        layout=inflater.inflate(AppResources.LayoutRes.setting_list_item, null);
            
            settingViewHolder = new SettingViewHolder(
            	 (TextView)layout.findViewById(AppResources.IdRes.txt_item_name),
                 (TextView)layout.findViewById(AppResources.IdRes.txt_item_value)
                 );
            
            layout.setTag(settingViewHolder);             //傳回物件所使用的變數控制代碼
        }else{
               layout=convertView;                        //將選取項目的LAYOUT放入VIEW,後來當作傳回值
               //把原instance的物件SettingViewHolder記錄下來, 在重新設定Item(參數)會用到
               settingViewHolder = (SettingViewHolder) layout.getTag();
        }
        
        
		// Chooses the row kind by the same boundary as getItem, so the casts below match what
		// getItem returns.
		if(position < SettingsHelper.settingItems.size()){
			SelectField sf = (SelectField)getItem(position);
			settingViewHolder.nameView.setText(sf.getText());
			settingViewHolder.valueView.setText(sf.getValueText2());
			settingViewHolder.valueView.setVisibility(View.VISIBLE);
		}else if(position < SettingsHelper.settingItems.size() + nodeIds.length){
			HashMap<String,String> item=(HashMap<String,String>)getItem(position);
			settingViewHolder.nameView.setText(item.get( "text" ));
			settingViewHolder.valueView.setVisibility(View.GONE);
		}
		return layout;
	}
	
	public class SettingViewHolder{
		
	    public TextView nameView;
        public TextView valueView;
        
        public SettingViewHolder(TextView nv, TextView tv){
        this.nameView = nv;
        this.valueView = tv;      
        }
}

}
