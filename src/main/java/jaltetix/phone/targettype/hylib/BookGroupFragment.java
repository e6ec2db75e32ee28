/*
 * Shows the rows of the local SpecifiedBook table in an expandable list, grouped by the column
 * named in the "type" argument: courseName, department or teacherName. onCreate reads the
 * arguments. onCreateView inflates the layout and calls loadData, which runs loadGroupData and
 * then setupListView. loadGroupData makes one DISTINCT query for the group names and one child
 * query per group. setupListView hands the filled lists to BookGroupAdapter, and tapping a child
 * opens a LibraryListFragment search by that row's scId. The cursors are fields so that onDestroy
 * can close any that are left open.
 */
package jaltetix.phone.targettype.hylib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookGroupFragment extends BasePageFragment {

    private String itemId, menuType, targetType, targetId, title;

    /** Holding the root view with all related view elements. */
    private View rootView = null;
    private Bundle extraArgs = new Bundle();
    Map<Integer, Object> extras = new HashMap<Integer, Object>();
    List<Map<String, String>> groups  = new ArrayList<Map<String, String>>();
    List<List<Map<String, String>>> children  = new ArrayList<List<Map<String, String>>>();
    String type, groupQuery, childQuery;
    
	private SpecifiedBookDbHelper mDbHelper;
	private SQLiteDatabase db;

	private Cursor groupCursor, childCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	AppConfig.logIfEnabled("TargetTypeHyLibGroup", "onCreate");
    	Bundle args = getArguments();
		itemId = args.getString(AppConfig.idKey);
		menuType = args.getString(AppConfig.menuTypeKey);
		targetType = args.getString(AppConfig.targetTypeKey);
		targetId = args.getString(AppConfig.targetIdKey);
		title = args.getString(AppConfig.textKey);
		// type is concatenated into the SQL as a column name, so it must name a SpecifiedBook
		// column. Only the three values tested below set a group icon and child title/subtitle.
		type = args.getString("type");
		AppConfig.logIfEnabled("type", type);
		
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	MainTabActivity.setTitleText(title);
    	AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
    	container.removeAllViews();
        rootView = inflater.inflate(R.layout.expandlist, container, false);
        loadData();
    	return rootView;
    }
    
    /** Loads the groups and their children from the local SpecifiedBook table.
     */
    private void loadGroupData() {
    	// The lists are replaced with new instances on each load before the adapter is built from
    	// them.
    	groups = new ArrayList<Map<String, String>>();
        children = new ArrayList<List<Map<String, String>>>();
        
	    mDbHelper = new SpecifiedBookDbHelper(getActivity());
	    db = mDbHelper.getWritableDatabase();

		// For example, type "department" gives "SELECT DISTINCT department FROM SpecifiedBook",
		// and each distinct value becomes one group.
		groupQuery = "SELECT DISTINCT " + type + " FROM SpecifiedBook";
		groupCursor = db.rawQuery(groupQuery, null);
		// On an empty table isAfterLast is already true, so no groups or children are added.
		groupCursor.moveToFirst();
		while (!groupCursor.isAfterLast()) {
			Map<String, String> groupItem = new HashMap<String, String>();
			AppConfig.logIfEnabled("groupName", groupCursor.getString(0) + "");
			String groupName = groupCursor.getString(0);
			groupItem.put("group", groupName);
			if (type.equals("courseName"))
				groupItem.put("image", "images/class.gif");
			else if (type.equals("department"))
				groupItem.put("image", "images/department.gif");
			else if (type.equals("teacherName"))
				groupItem.put("image", "images/teacher.gif");
			groups.add(groupItem);
			// Advancing the group cursor here is harmless because groupName has already been read.
			groupCursor.moveToNext();
			
			// the group name is bound as an argument instead of being quoted into the SQL
			childQuery = "SELECT * FROM SpecifiedBook WHERE " + type + "=?";
			AppConfig.logIfEnabled("childQuery", childQuery);
			// The group name is bound as an argument; a null name becomes the text "null" through
			// String.valueOf.
			childCursor = db.rawQuery(childQuery, new String[] { String.valueOf(groupName) });
			childCursor.moveToFirst();
			List<Map<String, String>> list22Child = new ArrayList<Map<String, String>>();
			while (!childCursor.isAfterLast()) {
				Map<String, String> childOfGroup = new HashMap<String, String>();
				AppConfig.logIfEnabled("childName", childCursor.getString(0) + "");
				String childGroup = childCursor.getString(1) + "," + childCursor.getString(2);
				
				// Index 0 is scId and index 4 is numOfBooks. Each type takes title and subtitle
				// from two of the columns at indices 1 to 3 and skips a different one.
				if (type.equals("courseName")) {
					childOfGroup.put("title", childCursor.getString(2));
					childOfGroup.put("subtitle", childCursor.getString(3));
				}
				else if (type.equals("department")) {
					childOfGroup.put("title", childCursor.getString(1));
					childOfGroup.put("subtitle", childCursor.getString(3));
				}
				else if (type.equals("teacherName")) {
					childOfGroup.put("title", childCursor.getString(1));
					childOfGroup.put("subtitle", childCursor.getString(2));
				}
				childOfGroup.put("scId", childCursor.getString(0));
				childOfGroup.put("numOfBooks", childCursor.getString(4));
				list22Child.add(childOfGroup);	
				childCursor.moveToNext();
			}
			
			// Adding the child list right after its group keeps list i aligned with group i.
			children.add(list22Child);
			childCursor.close();

		}

		groupCursor.close();
		// The database is closed after loading; the adapter uses only the in-memory maps.
		db.close();
    }

    public int dpToPx(float dp) {
    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics(); 
		// Adding 0.5f rounds to the nearest pixel; for example, 35 dp at density 2.0 gives 70.5,
		// which becomes 70.
		int px = (int)(dp * displayMetrics.density + 0.5f); 
		return px; 
	}
    
    // Set up our adapter (See BookGroupAdapter.java)
    private void setupListView() {
    	ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.mExpandableListView);
        BookGroupAdapter adapter = new BookGroupAdapter(getActivity(), groups, children);
        listView.setAdapter(adapter);
        
	     // 取得螢幕尺寸
	    DisplayMetrics metrics = new DisplayMetrics(); 
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;

        // The indicator sits in a strip between 35 dp and 5 dp from the right edge. At 1080 px
        // wide and density 3, that is 975 to 1065.
        listView.setIndicatorBounds(width - dpToPx(35), width - dpToPx(5));

        if (adapter.getGroupCount() > 0) {
        	// The loop runs once, so only the first group opens; the count check means an empty
        	// list expands nothing.
        	for (int i = 0; i < 1; i++) { // Number of groups you will need to expand by default 
				listView.expandGroup(i);
			}
        }
        
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

	         @Override
	         public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	        	 AppConfig.logIfEnabled("group", String.valueOf(children.get(groupPosition)) + "");
	        	 AppConfig.logIfEnabled("childs", String.valueOf(children.get(groupPosition).get(childPosition)) + "");
	        	 
	        	 FragmentManager manager = getActivity().getSupportFragmentManager();
	        	 FragmentTransaction transaction = manager.beginTransaction();
	 			 Bundle bundle = new Bundle();
	 			 // The search uses a fixed module and method with no login, and tmpParams built
	 			 // from scId; for example, scId "12" gives "&parameter=scId:12".
	 			 bundle.putString(AppConfig.needLoginKey, "false");
	 			 bundle.putString("method", "SClassBookSearchHoldResult");
	 			 bundle.putString("module", "BookSearchModel");	 			 
	 			 bundle.putString( "tmpParams", "&parameter=scId:" + children.get(groupPosition).get(childPosition).get("scId"));
	 			 bundle.putString("text", children.get(groupPosition).get(childPosition).get("title"));				
	 	         Fragment fragment = new LibraryListFragment();
	 	         if (fragment != null) {
	 		         fragment.setArguments(bundle);
	 		         transaction.replace(R.id.realtabcontent, fragment);
	 		         transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
	 		         transaction.addToBackStack(null);
	 		         transaction.commit();
	 	         }
	             // Returns false, so the click is reported as not handled even though the
	             // transaction is already committed.
	             return false;
	         }
	     });
    }
    
	@Override
	protected void loadData() {
		loadGroupData();
        setupListView();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }
	
	@Override
	public void onDestroy() {
		// After a normal load both cursors are already closed, so these checks act only when
		// loading stopped before its close calls.
		if (childCursor != null && !childCursor.isClosed()) {
			childCursor.close();
		}
		if (groupCursor != null && !groupCursor.isClosed()) {
			groupCursor.close();
		}
		super.onDestroy();
	}
}
