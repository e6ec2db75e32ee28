/*
 * Builds a query form from server-side settings. onCreate sends a HistorySyncTask request named
 * "module:method" from the arguments. When the request succeeds, the first insert-action entry,
 * the tab list and the tab attributes are packed into a Bundle. That Bundle goes to the inherited
 * readArguments, and buildForm then runs, so the form exists only after the response arrives. The
 * options menu adds one confirm item.
 */
package jaltetix.phone.targettype.hylib;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewBookFragment extends TargetTypeHyLibForm  {

	private String module, method;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        module = b.getString(AppConfig.moduleAttr);
        method = b.getString(AppConfig.methodKey);
        Log.d("NewBookItem", "onCreate");
        // The request key joins the module and method arguments with a colon.
        final HistorySyncTask task = new HistorySyncTask(getActivity(), null, module+":"+method);
        task.addListener(new LoadCallback() {
            @Override
            public void onLoaded() {
                if(task.getHandler()!= null && task.isSucceeded()){
                	ArrayList<Map<String, Object>> tabList = ((ApiResponse) task.getHandler()).getTabList();
                    Map<String, Object> tabListAttributes = ((ApiResponse) task.getHandler()).getTabListAttributes();
                    List<Map<String, String>> list = ((ApiResponse) task.getHandler()).getInsertActionAttributes();
                    // Only the first insert-action entry is used. An empty list leaves the form
                    // unbuilt.
                    if(list != null && (list == null || list.size() != 0 )){
                    	Map<String, String> item = list.get(0);
                        Bundle b = new Bundle();
                        // The fixed title is used when the entry name is "NewBookQueryItem";
                        // otherwise the entry name itself becomes the title.
                        b.putString("title", item.get("name").toString().equals("NewBookQueryItem")?"新到圖書":item.get("name").toString());
                        // The submit target keeps the same "module:method" shape as the request
                        // key.
                        b.putString("action", item.get("submitModule").toString() + ":" + item.get("submitMethod").toString());
                        b.putString("name", item.get("name").toString());
                        b.putString("submitType", item.get("submitType").toString());
                        b.putSerializable("tabList", tabList);
                        b.putSerializable("tabListAttributes", (Serializable) tabListAttributes);
                        // readArguments must run before buildForm so the form is built from this
                        // Bundle.
                        readArguments(b);
                        AppConfig.setActionBarTitlesAndRefresh(getActivity(), "新到圖書", null);
                        buildForm();
                    }
                }
            }
        });
        task.execute();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds a single item with id 1, shown in the action bar with its text when there is room.
        menu.add(Menu.NONE, 1, Menu.NONE, "確定")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
	
	
}
