/*
 * Adapter that feeds two-level menu data to an ExpandableListView. groupData holds one map per
 * group, read under the key "group", and childData holds, at the same index, that group's child
 * maps, read under the key "child". Counts and items come straight from these lists, and each row
 * view is inflated from expandlist_group or expandlist_child.
 */
package jaltetix.phone.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.R;

import java.util.List;
import java.util.Map;

/**
 * 展開型選單的 Adapter
 */
public class MenuExpandableAdapter extends BaseExpandableListAdapter {
	List<Map<String,String>> groupData;
	List<List<Map<String, String>>> childData;
	private Context context;
	/**
	 * The lists are stored as given, not copied, so later changes to them show once the list is
	 * refreshed.
	 */
	public MenuExpandableAdapter(Context context, List<Map<String,String>> data, List<List<Map<String,String>>> childs) {
		super();
		this.groupData = data;
		this.childData = childs;
		this.context = context;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childData must have an entry at groupPosition, and that entry must have one at
		// childPosition.
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, and hasStableIds reports false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChildren, View convertView, ViewGroup parent) {
		String tableName = (String) ((Map)getChild(groupPosition,childPosition)).get("child");
		LayoutInflater layoutInflaterChild = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call; convertView is not used.
		LinearLayout linearlayoutChild = (LinearLayout) layoutInflaterChild.inflate(R.layout.expandlist_child, null);
		final TextView textView = (TextView) linearlayoutChild.findViewById(R.id.child_tv);
		textView.setText(tableName);
		return linearlayoutChild;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		String tableName = (String)(groupData.get(groupPosition)).get("group");
		LayoutInflater layoutInflaterGroup = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Same pattern as getChildView, with the group layout and the "group" key.
		LinearLayout linearlayoutGroup = (LinearLayout) layoutInflaterGroup.inflate(R.layout.expandlist_group, null);
		final TextView textView = (TextView) linearlayoutGroup.findViewById(R.id.group_tv);
		textView.setText(tableName);
		return linearlayoutGroup;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

}
