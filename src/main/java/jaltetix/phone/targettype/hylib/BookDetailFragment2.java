/*
 * Builds a book-detail screen whose bottom bar can show four actions: a hold count, a reservation,
 * a share and an add-to-collection. Each action appears only when the response has an item whose
 * itemAction "method" matches that action's constant. onCreateView inflates the layout, calls the
 * inherited loadData and styles the action bar. bindRows first runs the parent's row binding and
 * then wires each action that is present. Click handlers look their item up through
 * findItemByMethod, which reads only the first list of the inherited itemActions. They build
 * "module:method&parameter=name:value" target strings and, for hold and a successful reservation,
 * push a new fragment into realtabcontent on the back stack.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookDetailFragment2 extends BookDetailFragment {
	/**
	 * These four method names are matched without regard to case against each item's itemAction
	 * "method", and they also key needsLogin and getDisabledMessage.
	 */
	private final String holdAction 	= "GetHoldByBid";
	private final String reserveAction  = "BookReservedAdd";
	private final String shareAction  	= "share";
	private final String favoriteAction = "MyCollectionQueryItems";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
    	// Removes whatever the container already shows before this screen's layout is inflated
    	// into it.
    	container.removeAllViews();
        contentView = inflater.inflate(R.layout.hylib_get_book_detail_for_tpml, container, false);
        // contentView and session are assigned before loadData, because bindRows looks up its
        // buttons in contentView and the reserve task needs session.
        session = UserSession.getInstance();
        
        loadData();
		bindActionButtons();
    	return contentView;
	}
	
	// sets the action bar icon from the bundled header image
	private void bindActionButtons() {
		// Decodes the asset into a Drawable and applies it as the action bar background. The inner
		// finally closes the stream even if decoding or applying throws, and an IOException from
		// open or close is only logged, so the default background stays.
		try {
            InputStream headerStream = this.getActivity().getAssets().open("tpml/images/header.png");
            try {
                Drawable topFrameImage = Drawable.createFromStream(headerStream, null);

			    AppConfig.setActionBarBackground(this.getActivity(), topFrameImage);
            } finally {
                headerStream.close();
            }
        }
        catch (IOException e) {
        	Log.e("de", e.toString() + "");
        }
	}
	
	@Override
	protected void bindRows(ApiResponse apiResponse) {
		// The parent binds its rows first. Each of the four actions is then bound only when its
		// item exists, so the views of missing actions keep the visibility the layout gives them.
		super.bindRows(apiResponse);
	    
		// bottom action buttons
	    // hold
		Map<String, Object> hold = findItemByMethod(holdAction);
		if(hold != null) {
			// bind hold count
			RelativeLayout layout = (RelativeLayout) contentView.findViewById(R.id.holdCountLayout);
			layout.setVisibility(View.VISIBLE);
			// get itemAction
		    Map<String, Object> holdItemAction = (Map<String, Object>)hold.get("itemAction");
			String name = holdItemAction.get("name").toString();
			TextView updateCount = (TextView) contentView.findViewById(R.id.holdCountTextView);
			// A name such as "Holds(3)" puts "3" in holdCountTextView and "Holds" in holdCountBg.
			// A name without both parentheses, or with "(" at index 0, leaves the count text
			// unchanged. The label falls back to the full name when there is no "(".
			if (name.indexOf("(") > 0 && name.indexOf(")") > 0) {
				updateCount.setText(name.subSequence(name.indexOf("(")+1, name.indexOf(")")));
			}
			
			TextView updateCountBg = (TextView) contentView.findViewById(R.id.holdCountBg);
			updateCountBg.setText(name.indexOf("(") >= 0 ? name.subSequence(0, name.indexOf("(")) : name);
			
			layout.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Short-circuits: login is checked only when the item's needLogin is "true".
					// ensureLoggedIn then shows the login dialog and returns false, and the click
					// does nothing more.
					if (!needsLogin(holdAction) || ensureLoggedIn()) {
						// the item of the hold action
						Map<String, Object> allHoldItemsMap = findItemByMethod(holdAction);
						Map<String, Object> holdItemAction2 = (Map<String, Object>)allHoldItemsMap.get("itemAction");
						String holdMethod = holdItemAction2.get("method").toString();
					    String holdModule = holdItemAction2.get("module").toString();
					    String holdText = holdItemAction2.get("name").toString();
					    
					    List<Map<String, Object>> holdParam = (ArrayList<Map<String, Object>>) allHoldItemsMap.get("param");
					    String tmpHoldParams = "";
					    // Each param appends "&parameter=name:value". For example, module "M",
					    // method "X" and one param a=1 give "M:X&parameter=a:1". An empty list
					    // leaves just "module:method".
					    for (int ii=0; ii < holdParam.size(); ii++) {
					    	tmpHoldParams += "&parameter=" + (String) holdParam.get(ii).get("name")
					    			+ ":"  + (String) holdParam.get(ii).get("value");
					    }
					    String holdTarget = holdModule + ":" + holdMethod + tmpHoldParams;
					    
			            // LibraryListFragment gets the display name, the composed target under
			            // "action", the method and module separately, and "zero" set to true.
			            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			            Bundle bundle = new Bundle();
			            bundle.putString("text", holdText);
			            bundle.putString("action", holdTarget);
			            bundle.putString("method", holdMethod);
			            bundle.putString("module", holdModule);
			            bundle.putBoolean("zero", true);
			            
	                    Fragment fragment = new LibraryListFragment();
	                    fragment.setArguments(bundle);
	                    // replace plus addToBackStack lets Back return to this detail screen.
	                    transaction.replace(R.id.realtabcontent, fragment);
	                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
	                    transaction.addToBackStack(null);
	                    transaction.commit();
					}
				}
			});
			
		}
		
		// reservation
		final Map<String, Object> reserveItemsMap = findItemByMethod(reserveAction);
	    // Unlike hold, the reserve target is built once at bind time and captured as the final
	    // "action", so the click uses the params read here.
	    if(reserveItemsMap != null) {
			Map<String, Object> reserveItemAction = (Map<String, Object>)reserveItemsMap.get("itemAction");
			String reserveText = reserveItemAction.get("name").toString();
			String reserveMethod = reserveItemAction.get("method").toString();
			String reserveModule = reserveItemAction.get("module").toString();
		    List<Map<String, Object>> reserveParam = (ArrayList<Map<String, Object>>)reserveItemsMap.get("param");
		    String tmpParams = "";
		    for (int ii=0; ii < reserveParam.size(); ii++) {
		    	tmpParams += "&parameter=" + (String) reserveParam.get(ii).get("name") + ":" 
		    			+ (String) reserveParam.get(ii).get("value");
		    }
		    final String action = reserveModule + ":" + reserveMethod + tmpParams;
		    
		    final TextView reserveText2 = (TextView) contentView.findViewById(R.id.detial_reserve_textview);
		    reserveText2.setVisibility(View.VISIBLE);
		    reserveText2.setText(reserveText);
			reserveText2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// After the login gate, a non-empty disabled message is shown in a dialog
					// whose confirm button only dismisses it, and no request is sent.
					if (!needsLogin(reserveAction) || ensureLoggedIn()) {
						String canReserve = getDisabledMessage(reserveAction);
						if (!canReserve.equals("")) {
							new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(canReserve)
							.setPositiveButton(R.string.common_confirm, 
									new DialogInterface.OnClickListener() {
										
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
							}).show();
						}
						else {
							// The task is created with the session and the composed target. The
							// listener is registered before execute() starts the task.
							final HistorySyncTask task = new HistorySyncTask(getActivity(), session, action);
							task.addListener(new LoadCallback() {
								
								@Override
								public void onLoaded() {
		    						// Results are acted on only when the task has a handler and
		    						// reports success; other outcomes show nothing. A result text
		    						// of "fail" opens a retry dialog whose positive button calls
		    						// performClick on the reserve view, which reruns this whole
		    						// handler, including the login and disabled checks.
		    						if (task.getHandler() != null && task.isSucceeded()) {
			    						if (task.getResultText() != null &&
			    								task.getResultText().equals("fail")) {
											new AlertDialog.Builder(getActivity())
											.setTitle(R.string.hylib_reserve_btn1)
											.setMessage(R.string.hylib_reserve_system_busy)
											.setPositiveButton(R.string.hylib_reserve_btn1, 
													new DialogInterface.OnClickListener() {
														
													@Override
													public void onClick(DialogInterface dialog, int which) {
														reserveText2.performClick();
													}
											})
											.setNegativeButton(R.string.hylib_login_cancel, null)
											.show();
			    						}
			    						else {    		
					    					// On success the handler is read as an ApiResponse.
					    					// The first attribute map supplies the title and a
					    					// "submitModule:submitMethod" action; for example
					    					// "Book" and "Add" give "Book:Add".
					    					ArrayList<ArrayList<Map<String, Object>>> fragmentData = 
					    							((ApiResponse) task.getHandler()).getInsertActions();
						    		    	Map<String, Object> firstItemActionAndParam = 
						    		    			(Map) ((ApiResponse) task.getHandler()).getInsertActionAttributes().get(0);
						    		    	String operationHint = ((ApiResponse) task.getHandler()).getOperationHint();
						    				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						    	            Bundle bundle = new Bundle();
						    	    		bundle.putString("title", ((String) firstItemActionAndParam.get("name")).toString());
						    	    		bundle.putString("action", ((String) firstItemActionAndParam.get("submitModule")).toString() 
						    	    				+ ":" + ((String) firstItemActionAndParam.get("submitMethod")).toString());
						    	    		bundle.putString("name", ((String) firstItemActionAndParam.get("name")).toString());
						    	    		bundle.putString("operationHint", operationHint);
						    	    		
						    		    	// Only the first insert-action list is passed to
						    		    	// ReserveBookFragment, as a Serializable.
						    		    	bundle.putSerializable("data", fragmentData.get(0));
						    		    	
				                            Fragment fragment = new ReserveBookFragment();
				                            fragment.setArguments(bundle);
				                            transaction.replace(R.id.realtabcontent, fragment);
				                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				                            transaction.addToBackStack(null);
				                            transaction.commit();
			    						}
			    					}
								}
							});
							task.execute();
						}
					}
				}
			});
		    
		}
		
		// share
		Map<String, Object> shareItemsMap = findItemByMethod(shareAction);
	    // Share binds only a label here. The click finds the item again and uses only its first
	    // param: its name becomes targetType and its value becomes targetUrl for
	    // AppConfig.navigateToTarget. There is no login gate.
	    if(shareItemsMap != null) {
			Map<String, Object> sharedItemAction = (Map<String, Object>)shareItemsMap.get("itemAction");
			String sharedText = sharedItemAction.get("name").toString();
			final TextView shareBtn = (TextView) contentView.findViewById(R.id.detial_share_textview);
			shareBtn.setVisibility(View.VISIBLE);
			shareBtn.setText(sharedText);
			shareBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Map<String, Object> shareItemsMap2 = findItemByMethod(shareAction);
					if (shareItemsMap2 != null) {
						List<Map<String, Object>> sharedParam = (ArrayList<Map<String, Object>>)shareItemsMap2.get("param");

						Map<String, Object> target = sharedParam.get(0);
						Bundle targetBundle = new Bundle();
						targetBundle.putString("targetType", (String) target.get("name"));
						targetBundle.putString("targetUrl", (String) target.get("value"));
						AppConfig.navigateToTarget(getActivity(), targetBundle, 0);
					}
				}
			});
			
		}
		
		// favorite
		Map<String, Object> favoriteItemsMap = findItemByMethod(favoriteAction);
	    if(favoriteItemsMap != null) {
			Map<String, Object> favoriteItemAction = (Map<String, Object>)favoriteItemsMap.get("itemAction");
			String favoriteText = favoriteItemAction.get("name").toString();
			// The favorite label comes from the item's itemAction name; the target is built only
			// when the button is clicked.
			TextView favoriteBtn = (TextView) contentView.findViewById(R.id.detial_favorite_textview);
			favoriteBtn.setVisibility(View.VISIBLE);
			favoriteBtn.setText(favoriteText);
			favoriteBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Uses the same login gate as hold. The collection entry gets the same
					// "module:method&parameter=..." string.
					if (!needsLogin(favoriteAction) || ensureLoggedIn()) {
						Map<String, Object> favoriteItemsMap2 = findItemByMethod(favoriteAction);
						Map<String, Object> favoriteItemAction2 = (Map<String, Object>)favoriteItemsMap2.get("itemAction");
						String favoriteMethod = favoriteItemAction2.get("method").toString();
					    String favoriteModule = favoriteItemAction2.get("module").toString();
					    String favoriteText = favoriteItemAction2.get("name").toString();
					    
					    List<Map<String, Object>> favoriteParam = (ArrayList<Map<String, Object>>)favoriteItemsMap2.get("param");
					    String tmpFavoriteParam = "";
					    for (int ii=0; ii < favoriteParam.size(); ii++) {
					    	tmpFavoriteParam += "&parameter=" + (String)favoriteParam.get(ii).get("name")
					    			+ ":"  + (String)favoriteParam.get(ii).get("value");
					    }
					    String action = favoriteModule + ":" + favoriteMethod + tmpFavoriteParam;
					    // openAddToCollection is inherited and receives the display name and the
					    // composed target string.
					    openAddToCollection(
					    		favoriteText, action);
					}
				}
			});
		    
		}
	}
    
    /**
     * Matches itemAction's "method", ignoring case, and searches
     * only the first list in itemActions. Returns the first match, or null when itemActions or the
     * argument is null or nothing matches.
     */
    private Map<String, Object> findItemByMethod(String method) {
    	if (itemActions != null && method != null) {
			ArrayList<Map<String, Object>> actionsList = (ArrayList<Map<String, Object>>) itemActions.get(0);
	    	for(int i=0 ; i < actionsList.size() ; i++){
	    		Map<String, Object> thisAction = (Map<String, Object>) actionsList.get(i);
	    		Map<String, Object> thisActionAction = (Map<String, Object>)thisAction.get("itemAction");
	    		String thisMethod = thisActionAction.get("method").toString().toLowerCase();
	    		// Both sides are lowercased, so "share" matches an item whose method is "Share".
	    		if (thisMethod.equals(method.toLowerCase())) {
    				return thisAction;
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * Returns true only when session, user id and password are all non-null. Otherwise it opens
     * the login dialog through showLoginDialog and returns false, so the calling click stops
     * there.
     */
    private boolean ensureLoggedIn() {
    	boolean canDo = true;
		if (session == null || session.getUserId() == null || session.getPassword() == null) {
			showLoginDialog(false, true, null);
			canDo = false;
		}
		
		return canDo;
    }

	/**
	 * Only the exact text "true" in needLogin turns the gate on. An absent value, or one such as
	 * "TRUE" or "1", means no login is needed. toString lets a Boolean true match as well.
	 */
	private boolean needsLogin(String method) {
		boolean returnValue = false;
		Map<String, Object> thisItem = findItemByMethod(method);
		Map<String, Object> thisItemAction = (Map<String, Object>)thisItem.get("itemAction");
		String needLogin = thisItemAction.get("needLogin") != null ? 
				thisItemAction.get("needLogin").toString() : "false";
		if (needLogin.equals("true")) {
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Returns disabledMessage only when "disabled" is exactly "true" and a message exists. An item
	 * that is disabled but has no message returns "", so the reserve click goes on to send the
	 * request.
	 */
	private String getDisabledMessage(String method) {
		Map<String, Object> thisItem = findItemByMethod(method);
		Map<String, Object> thisItemAction = (Map<String, Object>)thisItem.get("itemAction");
		String isDisabled = (thisItemAction.get("disabled") != null && thisItemAction.get("disabled").toString().equals("true")) ? "true" : "";
		String dissabledMsg = "";
		if (isDisabled.equals("true")) {
			dissabledMsg = (thisItemAction.get("disabledMessage") == null) ? 
					"" : thisItemAction.get("disabledMessage").toString();
		}
		return dissabledMsg;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the LBS item (id 300) only when the isOpenLBS string resource is "true" and the
		// inherited method equals "GetBookDetail". super is not called here.
		if(getString(R.string.isOpenLBS).equals("true") && 
				method!=null && method.equals("GetBookDetail"))
		{
			MenuItem item = menu.add(0, 300, 0, "LBS");
			item.setIcon(R.drawable.ic_menu_lbs).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
    }
}
