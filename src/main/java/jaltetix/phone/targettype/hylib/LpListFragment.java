/*
 * Shows a single list of articles fetched from the inherited action plus tmpParams. loadData
 * starts a NewsSyncTask, and its callback stores the HomeHandler result and rows before filling
 * the ListView. An empty result shows a dialog whose confirm button pops the back stack. Tapping a
 * row forwards that row's fields to AppConfig.navigateToTarget, and list-type targets are
 * rewritten into syncable list pages keyed by node id.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapters.BundleAwareAdapter;
import jaltetix.phone.adapters.RichListAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.guide.AppResources.StringRes;
import jaltetix.phone.parser.HomeHandler;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.task.NewsSyncTask;

import java.util.ArrayList;
import java.util.Map;

public class LpListFragment extends LibraryListFragment {

    private ArrayList<Map<String, Object>> items;
    private NewsSyncTask loader;
    private HomeHandler result;
    private int imageId; 
    
    @Override
    public void onCreate(Bundle bundle){
    	super.onCreate(bundle);
    	// getArguments must not be null. getInt returns 0 when "image" is absent, and 0 means no
    	// image is added to the rows.
    	imageId = getArguments().getInt("image");
    }
    
    @Override
    protected void loadData() {
        Log.e("de","TargetTypeHyLibLpForCommonLp toLoadData");
        String tmp = tmpParams, action = this.action;
        
        Log.d("EResource", "action = " + action + ", tmp = " + tmp);
        // The request string is a plain concatenation, so tmpParams must carry its own separator,
        // as in the "&parameter=nodeID:" value built by the click handler.
        loader = new NewsSyncTask(getActivity(), null, action + tmp);
    	loader.addListener(new LoadCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onLoaded() {
				result = (HomeHandler)loader.getHandler();
	            items = result.getArticles();
				// The list is still set up after this dialog, because refreshOptionsMenu runs
				// either way.
				if (items.size() == 0){
					new AlertDialog.Builder(getActivity()).setTitle(
                            title).setMessage(
                            StringRes.hylib_lp_no_data).setPositiveButton(
                            StringRes.common_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                	getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }).show();
				}
	            refreshOptionsMenu();
			}
		});  
        loader.execute();   	
    }
    
    private void refreshOptionsMenu() {
    	FragmentActivity activity = getActivity();
    	// getActivity returns null once the fragment is detached, so view setup is skipped for
    	// late results.
    	if(activity != null){
	    	// Each row is tagged with the image argument so the template can show it.
	    	if (imageId != 0)
	    		for (Map<String, Object> item : items)
	    			item.put("imageId", imageId);
	        ListView l = (ListView)contentView.findViewById(IdRes.listView);
	        BundleAwareAdapter adapter = AppConfig.createTemplate(getActivity(), "t8", items, null);
	        // Field styles from the result are applied only when the template is a
	        // RichListAdapter.
	        if (adapter instanceof RichListAdapter)
	            ((RichListAdapter)adapter).setFieldStyles(result.getFieldMap());
	        l.setAdapter(adapter);
	        // This reuses the base paging listener for forward and backward swipes.
	        l.setOnTouchListener(pagingTouchListener);
	        l.setOnItemClickListener(
	        		new AdapterView.OnItemClickListener() {
	        			@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// position indexes both getArticleList and getArticles, so the two
							// lists must line up row for row.
							if (!result.getArticleList().isEmpty()) {		
								AppConfig.logIfEnabled("onItemClick!!!", "onItemClick");
								Bundle b = new Bundle();
								Map<String, String> m = result.getArticleList().get(position);
								for (String key : m.keySet())
									b.putString(key, (String)m.get(key));
								String title = result.getArticles().get(position).get("title").toString();
								// When the row title is non-empty, it overrides any "text" value
								// copied from the article map.
								if(title!=null && title.length()>0)
									b.putString("text", title);
								// Every row must carry the target-type key, because equals is
								// called on its value.
								if(b.getString(AppConfig.targetTypeKey).equals(AppConfig.lpType)){ // open list pages as syncable pages by node id
									b.putString(AppConfig.targetTypeKey,AppConfig.syncableLpType);
									b.putString("action", action);
									// For example, a targetId of "42" gives the tmpParams
									// "&parameter=nodeID:42".
									b.putString("tmpParams", "&parameter=nodeID:"+((String)m.get("targetId")).toString());
								}
								AppConfig.navigateToTarget(getActivity(), b, position);
								
							}
						}
	        	
	        		}
	        	
	        	);
    	}
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// no options menu for this list
    }
}
