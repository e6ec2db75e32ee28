/*
 * Base for paged list screens: subclasses supply loadData, and the shared touch listener moves
 * pageIndex forward or back on long vertical swipes before calling it, with loadingBefore
 * recording which direction was taken. onCreate reads pageSize from a string resource. The forward
 * check only loads when totalCount exceeds the number of records reached so far. doAction runs a
 * server action and shows its result in a dialog. Both doAction and showLoginDialog reload the
 * current page through loadData once the user is done.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources.StringRes;
import jaltetix.phone.parser.MessageHandler;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.task.PatronSyncTask;

public abstract class BasePageFragment extends Fragment {
	
	public int pendingLoads = 0;
	
	/**
	 * Pages are 1-based, so a backward swipe stops at page 1.
	 */
	protected int pageIndex = 1;		// current page index
	
	protected int totalCount, pageSize;	// total records on the server, records per page
	
	/**
	 * True after a backward swipe and false after a forward one, so loadData can tell which way
	 * the user paged.
	 */
	protected boolean loadingBefore = false;
	
	protected abstract void loadData();
	
	protected View contentView;
	
	/**
	 * The listener must be set on a ListView, because v is cast to one. Every branch returns
	 * false, so the ListView still scrolls normally under the same touches.
	 */
	protected View.OnTouchListener pagingTouchListener = 
	        new View.OnTouchListener() {

	            // This is the Y of the last ACTION_DOWN. A gesture counts as a swipe only when
	            // ACTION_UP lands more than 200 px away from it.
	            private float startY = 0;
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
                	// Touches are ignored while a load is running, so one gesture cannot start
                	// overlapping page loads.
                	if (AppConfig.isLoading)
                		return false;
                    ListView l = (ListView)v;
	            	// The finger moved up by more than 200 px, for example down at 900 and up at
	            	// 650.
	            	if(event.getAction() == MotionEvent.ACTION_UP && event.getY() < startY - 200){
	            		// The next page is requested only when the last adapter row is on screen.
	            		if (l.getAdapter().getCount() == l.getLastVisiblePosition() + 1){
			                // Records reached so far, assuming the adapter holds only the current
			                // page: on page 3 with size 20 and 20 rows this gives 60. A totalCount
			                // of 75 then loads page 4, while a totalCount of 60 only logs that no
			                // more data exists.
			                int now = (pageIndex - 1) * pageSize + l.getAdapter().getCount();
                            if(totalCount > now){
                                AppConfig.logIfEnabled("de","need to load next data");
                                pageIndex++;
                                loadingBefore = false;
                                loadData();
                            }else if(totalCount == now){
                                AppConfig.logIfEnabled("de", "no next data");
                            }
			        	}
		        	}else if(event.getAction() == MotionEvent.ACTION_UP && event.getY() - 200 > startY){
		        		// A downward swipe goes back only when the top row is visible and the list
		        		// is past page 1.
		        		if (l.getFirstVisiblePosition() == 0 && pageIndex > 1){
		        			AppConfig.logIfEnabled("de", "need to load before data");
		        			pageIndex--;
		        			loadingBefore = true;
		                	loadData();
		        		}
		        	}else if(event.getAction() == MotionEvent.ACTION_DOWN){
		        		startY = event.getY();
		        	}
	            	return false;
	            }
	    };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		AppConfig.loadTabSettings(getActivity());
		// parseInt throws NumberFormatException if the resource text is not an integer.
		pageSize = Integer.parseInt(getString(StringRes.pagesize));
	}
	
	
	public void doAction(String actionUrl, final String title) {
    	// A null or empty URL does nothing and shows no dialog.
    	if(actionUrl != null && actionUrl.length() != 0){
    		AppConfig.logIfEnabled("de", "DO ACTION, actionUrl = " + actionUrl);
	        final PatronSyncTask task = new PatronSyncTask(getActivity(), UserSession.getInstance(), actionUrl, title);
	        task.addListener(new LoadCallback() {
	            @Override
	            public void onLoaded() {
	            	// The generic failure text and the "normal" type are kept unless the server
	            	// answer qualifies below.
	            	String msg = getResources().getText(StringRes.common_faild).toString();
	            	String mType = "normal";
	                // Only a finished task whose handler reports "success" or "fail" supplies its
	                // own message and type. Any other status keeps the default failure text.
	                if(task.isSucceeded() && task.getHandler()!=null && 
	                        (((MessageHandler)task.getHandler()).getStatus().equals("success") ||((MessageHandler)task.getHandler()).getStatus().equals("fail"))) {
	                    msg = ((MessageHandler)task.getHandler()).getMessage();
	                    mType = ((MessageHandler)task.getHandler()).messageType;
	                }
	                // An "error" type shows the message in red through an HTML font tag, and any
	                // other type shows it plain. In both cases, confirming reloads the page.
	                if (mType.equalsIgnoreCase("error")) {
	                    new AlertDialog.Builder(getActivity()).setTitle(
	                            title).setMessage(
	                            Html.fromHtml("<font color='#FF0000'>"+msg+"</font>")).setPositiveButton(
	                            StringRes.common_confirm, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog,
	                                        int which) {
	                                    loadData();
	                                }
	                            }).show();
	                } else {
	                    new AlertDialog.Builder(getActivity()).setTitle(
	                            title).setMessage(msg).setPositiveButton(
	                            StringRes.common_confirm, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog,
	                                        int which) {
	                                    loadData();
	                                }
	                            }).show();
	                }
	            }
	        });
	        task.execute();
    	}
        
	}
	
	public void showLoginDialog(boolean fromMenu, boolean needLogin, MenuItem menuItem) {
		// A completed login reloads the page so it reflects the new session.
		AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {

			@Override
			public void onComplete() {
	            Log.d("TargetTypeHyLibPage", "toShowLoginDialog");
				loadData();
			}
			
		}, fromMenu, needLogin, menuItem);
	}


}
