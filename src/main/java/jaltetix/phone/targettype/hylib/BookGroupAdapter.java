/*
 * Feeds an ExpandableListView in which each group is a header with an icon and a name, and each
 * child row shows a title, a subtitle and a rounded count bubble. groups and children are parallel
 * lists: child list i belongs to group i. Each child map is read for "title", "subtitle" and a
 * numeric "numOfBooks" string. Both kinds of view are inflated fresh on every call without using
 * convertView, and IDs are plain positions.
 */
package jaltetix.phone.targettype.hylib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.R;

import java.util.List;
import java.util.Map;

public class BookGroupAdapter extends BaseExpandableListAdapter {
	
    /**
     * Each group map is read for "group" (the header text) and "image" (the asset path); children
     * is indexed by group position.
     */
    List<Map<String, String>>groups;
	List<List<Map<String, String>>> children;
    private Context context;

    public BookGroupAdapter(Context context, List<Map<String,String>> groups, List<List<Map<String,String>>>children){
    	this.groups = groups;
    	this.children = children;
    	this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
    }

    // Index of the child view
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    // Child view
    @Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		String child = (String) ((Map<String, Object>) getChild(groupPosition, childPosition)).get("child");
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new layout is inflated with no parent on every call, so scrolling always builds new
		// views.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lp_hylib_expandlist_child, null);

		LinearLayout dataLayout = (LinearLayout) layout.findViewById(R.id.dataLayout);
		String title = (String) ((Map<String, Object>) getChild(groupPosition, childPosition)).get("title");
        AppConfig.logIfEnabled("title", ((Map<String, Object>) getChild(groupPosition, childPosition)).toString());
		// Title and subtitle TextViews are created in code and appended to dataLayout in that
		// order, in black at the lib_list_normal size in sp.
		TextView childTitleTv = new TextView(context);
    	childTitleTv.setText(title);
    	childTitleTv.setTextColor(Color.parseColor("#000000"));
    	childTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
    	dataLayout.addView(childTitleTv);
	    
    	TextView titleTv = new TextView(context);
    	titleTv.setText( (String)  ((Map<String, Object>) getChild(groupPosition, childPosition)).get("subtitle"));
    	titleTv.setTextColor(Color.parseColor("#000000"));
    	titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
    	dataLayout.addView(titleTv);
    	        	    	        
    	// numOfBooks is parsed as an int. For example, "3" shows the more icon, while "0" leaves
    	// the icon as the layout defines it. A missing or non-numeric value throws
    	// NumberFormatException.
    	if (Integer.parseInt((String)  ((Map<String, Object>) getChild(groupPosition, childPosition)).get("numOfBooks")) > 0) {
    		ImageView imgIcon = (ImageView)layout.findViewById( R.id.more_icon );
            imgIcon.setVisibility( View.VISIBLE );
        }
    	    	
    	TextView content = (TextView) layout.findViewById(R.id.bubble);
    	// The count is padded with spaces, as in " 3 ", inside the bubble.
    	content.setText(" " + (String) ((Map<String, Object>) getChild(groupPosition, childPosition)).get("numOfBooks") + " ");
    	content.setGravity(Gravity.CENTER);
    	content.setVisibility(View.VISIBLE);
    	content.setTextColor(Color.WHITE);
    	content.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_count));
    	

    	// The bubble starts gray with white text and a 10 px corner radius.
    	GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10);
        int color = Color.GRAY;
        gd.setColor(color);

        // A count above zero turns the bubble yellow and switches its text to black; for example,
        // "0" stays gray and white.
        if (Integer.parseInt((String) ((Map<String, Object>) getChild(groupPosition, childPosition)).get("numOfBooks")) > 0) {
	        color = Color.YELLOW;
	        gd.setColor(color);
	        content.setTextColor(Color.BLACK);
        }
        content.setBackgroundDrawable(gd);
        
		return layout;
    }

    // The number of child views of this group view
    @Override
    public int getChildrenCount(int groupPosition) {
    	return children.get(groupPosition).size();
    }

    // Group view content
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    // Number of groups
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    // Index of the group view
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    // Group view
    @Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

    	String groupName = groups.get(groupPosition).get("group");
    	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.lp_hylib_expandlist_group, null);

		// The header background is a state drawable from AppConfig.createTintedStateDrawable,
		// called with null arguments.
		Drawable stateListDrawable = AppConfig.createTintedStateDrawable(context, null, null);
		layout.setBackgroundDrawable(stateListDrawable);

    	TextView titleTv = (TextView) layout.findViewById(R.id.group_tv);
    	titleTv.setText(groupName);
    	titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_title));
    	
    	String clipUrl = groups.get(groupPosition).get("image");
     	//建立底層圖片
   		ImageView coverImage = (ImageView)layout.findViewById(R.id.image);
		// When loadDrawable returns null, the cover keeps the visibility the layout gives it.
		Drawable drawable = AppConfig.loadDrawable(context, clipUrl);
		if (drawable != null) {
			coverImage.setImageDrawable(drawable);
			coverImage.setVisibility(View.VISIBLE);
		}

		return layout;
    }

    // IDs are not stable
    @Override
    public boolean hasStableIds() {
        // IDs are positions, so they change whenever the lists change.
        return false; 
    }
    
    // Whether to select a child View
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    } 

}
