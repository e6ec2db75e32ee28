/*
 * Shows the details of one catalog record and the actions the server offers for it, or, in borrow
 * mode, a barcode panel that sends a borrow request. onCreate reads the target action from the
 * fragment arguments, and onCreateView inflates the layout and calls loadData. loadData runs a
 * HistorySyncTask whose callback passes the reply to bindRows, then usually to bindActionButtons.
 * bindRows stores itemActions, and the option menu, the action lookups, getMarcId and borrowBook
 * all read it. So none of them can act until the first load has succeeded.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.branch.LibraryMapFragment;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.parser.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads every input from its arguments and the shared UserSession. It uses the base page
 * fragment's contentView, pageIndex, pageSize and showLoginDialog.
 */
public class BookDetailFragment extends BasePageFragment {

	private static final String TAG = BookDetailFragment.class.getSimpleName();
	/**
	 * title is used for the action bar and the dialog titles. onCreateOptionsMenu and loadData
	 * compare method against "GetBookDetail".
	 */
	protected String title, method;
	/**
	 * actionName is the request string sent by loadData, in the form "module:method" followed by
	 * optional parameters.
	 */
	private String nodeId, module, needLogin, actionName;
	/**
	 * Only the first row is rendered, read by the keys in dispTags.
	 */
	protected List<Map<String, Object>> rows;
	protected List<Map<String, String>> rowExtras;
	protected List<String> dispNames;
	protected List<String> dispTags;
	protected List<String> displayTypes;
	/**
	 * Element 0 is a list of action maps. Each map holds an "itemAction" map (name, method, module
	 * and the optional needLogin, disabled and disabledMessage) and a "param" list of name/value
	 * maps. It stays null until bindRows runs on a non-empty reply.
	 */
	protected ArrayList<Object> itemActions;
	protected UserSession session;
	/**
	 * Each request stores a new task here, and each callback reads this field rather than a local,
	 * so a callback sees whichever task was stored last.
	 */
	protected HistorySyncTask task;
	private int count = 0;
	private Context context;
	/**
	 * Set from the "forBorrowDIY" argument. It switches the layout to the borrow confirmation
	 * panel and hides the LBS menu item.
	 */
	private boolean forBorrow;
	private LinearLayout panelBorrowConfirm, panelBorrowResult;
	/**
	 * Holds the last reply from either loadData or borrowBook.
	 */
	private ApiResponse queryResult;
	private String barcode;
	private TextView txtBarcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("TargetTypeHyLibGetBookDetail", " onCreate");
		// The activity is kept for building views, loading resources, checking packages and
		// showing dialogs.
		context = this.getActivity();

		Bundle args = getArguments();
		nodeId = args.getString(AppConfig.idKey);
		title = args.getString(AppConfig.textKey);
		module = args.getString(AppConfig.moduleAttr);
		method = args.getString(AppConfig.methodKey);
		needLogin = args.getString(AppConfig.needLoginKey);
		actionName = args.getString(AppConfig.actionKey);
		// The barcode is only read in borrow mode and stays null otherwise.
		forBorrow = args.getBoolean("forBorrowDIY", false);
		if (forBorrow)
			barcode = args.getString("barcode");

		// A null or empty action falls back to module and method joined by a colon, so module "M"
		// and method "X" give "M:X".
		if ((actionName == null) || (actionName.length() == 0))
			actionName = module + ":" + method;

		AppConfig.logIfEnabled("de", "node2Id=" + nodeId);
		AppConfig.logIfEnabled("de oncreate", "action=" + actionName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig.logIfEnabled("TargetTypeHyLibGetBookDetail", "onCreateView");
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);

		// Clears the container before inflating. attachToRoot is false, so the fragment system
		// attaches the returned view.
		container.removeAllViews();
		contentView = inflater.inflate(AppResources.LayoutRes.hylib_get_book_detail, container, false);
		panelBorrowConfirm = (LinearLayout) contentView.findViewById(AppResources.IdRes.panel_borrow_conform);
		panelBorrowResult = (LinearLayout) contentView.findViewById(AppResources.IdRes.panel_borrow_result);
		txtBarcode = (TextView) contentView.findViewById(AppResources.IdRes.txt_barcode);

		session = UserSession.getInstance();

		// Borrow mode hides the search action zone and shows the barcode and the confirm button.
		// The result panel stays hidden until a borrow succeeds.
		if (forBorrow) {
			LinearLayout l = (LinearLayout) contentView.findViewById(AppResources.IdRes.linear_book_search_action_zone);
			l.setVisibility(View.GONE);
			Button b = (Button) contentView.findViewById(AppResources.IdRes.btn_send_borrow_query);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					borrowBook();
				}
			});
			txtBarcode.setText(barcode);
			panelBorrowResult.setVisibility(View.GONE);
		}
		else {
			// Outside borrow mode, neither borrow panel is shown.
			panelBorrowConfirm.setVisibility(View.GONE);
			panelBorrowResult.setVisibility(View.GONE);
		}
		// Runs on every onCreateView, so returning to this fragment from the back stack requests
		// the record again.
		loadData();
		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppConfig.logIfEnabled("onCreateOptionsMenu!!!", "onCreateOptionsMenu");
		AppConfig.logIfEnabled("itemActions", itemActions + "");
		if (!forBorrow) {
			// The LBS item needs all three conditions: not in borrow mode, the isOpenLBS string
			// resource is exactly "true", and the method is GetBookDetail. Its id 300 is matched
			// in onOptionsItemSelected.
			if (this.getString(AppResources.StringRes.isOpenLBS).equals("true")) {
				if (method != null && method.equals("GetBookDetail")) {
					MenuItem mi = menu.add(Menu.NONE, 300, 0, "LBS");
					mi.setIcon(AppResources.DrawableRes.ic_menu_lbs);
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logIfEnabled(TAG, "onOptionsItemSelected item.getItemId():" + item.getItemId());
		// The first action list only gates the map screen, so a tap before the first load finishes
		// does nothing.
		ArrayList<Map<String, Object>> l = null;
		if (itemActions != null) {
			l = (ArrayList<Map<String, Object>>) itemActions.get(0);
			AppConfig.logIfEnabled(TAG, l + "");
		}

		if (item.getItemId() == 300) {
			// lbs
			if (l != null) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The map fragment gets the first "id" or "marcId" parameter found among the
				// actions, or null.
				String nextActionId = getMarcId();

				Bundle bundle = new Bundle();
				bundle.putString("marcId", nextActionId);

				Fragment fragment = new LibraryMapFragment();
				fragment.setArguments(bundle);
				ft.replace(AppResources.IdRes.realtabcontent, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
		// Always returns the superclass result, including after opening the map.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each block below looks up one server action, copies its name to a label, makes the label
	 * visible and attaches a click handler. A label with no matching action keeps its layout
	 * visibility. Most handlers check the action's needLogin flag first and continue only when
	 * login is not needed or a session exists.
	 */
	private void bindActionButtons() {
		TextView text_favorite = (TextView) contentView.findViewById(AppResources.IdRes.text_detail_favorite);
		TextView text_branch_borrow = (TextView) contentView.findViewById(AppResources.IdRes.text_detail_branch_borrow);
		TextView text_reserve = (TextView) contentView.findViewById(AppResources.IdRes.text_detail_reserve);
		TextView text_share = (TextView) contentView.findViewById(AppResources.IdRes.text_detail_share);

		TextView text_collections_title = (TextView) contentView.findViewById(AppResources.IdRes.text_detail_collections_title);
		TextView text_collections_dynamic = (TextView) contentView.findViewById(AppResources.IdRes.text_detail_collections_dynamic);

		// Matched case-insensitively on the action's method, taking the first match in itemActions
		// element 0.
		final Map<String, Object> findItem1 = findItemByMethod("MyCollectionQueryItems");

		if (findItem1 != null) { // 如果有收藏夾
			Map<String, Object> itemAction = (Map<String, Object>) findItem1.get("itemAction");
			String name = itemAction.get("name").toString();
			String method = itemAction.get("method").toString();
			String module = itemAction.get("module").toString();

			// The URL is built once, here, from the action's params, and is reused on every tap.
			final String actionUrl = buildActionUrl(findItem1, method, module);

			text_favorite.setText(name);
			text_favorite.setVisibility(View.VISIBLE);
			text_favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					boolean noNeedLogin = !needsLogin("MyCollectionQueryItems");
					// The || short-circuits, so ensureLoggedIn, and its login dialog, only run
					// when the action needs login.
					if (noNeedLogin || ensureLoggedIn())
						openAddToCollection(name, actionUrl);
				}
			});
		}

		// An action whose module is LaunchAnotherApp takes the branch-borrow label. Only when none
		// exists does the GetIllHoldByMarcId action get that label.
		final Map<String, Object> findItem2 = findItemByModule("LaunchAnotherApp");
		if (findItem2 != null) {
			Map<String, Object> itemAction = (Map<String, Object>) findItem2.get("itemAction");
			String name = itemAction.get("name").toString();
			String method = itemAction.get("method").toString();
			String module = itemAction.get("module").toString();
			final String appMethod = method;

			text_branch_borrow.setText(name);
			text_branch_borrow.setVisibility(View.VISIBLE);
			text_branch_borrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppConfig.logIfEnabled(TAG, "launchAnotherApp");
					String scheme = "", androidPackage = "", url = "";
					// The params are scanned in order, and a later "scheme" or
					// "androidPackageName" overwrites an earlier one. The package name also builds
					// the store page URL.
					List<Map<String, String>> params = (ArrayList<Map<String, String>>) findItem2.get("param");
					for (int i = 0; i < params.size(); i++) {
						String p = (String) params.get(i).get("name");
						if (p.equals("scheme"))
							scheme = (String) params.get(i).get("value");
						else if (p.equals("androidPackageName")) {
							androidPackage = (String) params.get(i).get("value");
							url = "https://play.google.com/store/apps/details?id=" + androidPackage + "&hl=zh_TW";
						}
					}

					// With no androidPackageName param a tap does nothing. If the package is
					// installed, the scheme value is opened as a URI; otherwise the user is asked
					// whether to open the store page.
					if (androidPackage.length() > 0) {
						if (isPackageInstalled(androidPackage)) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
							startActivity(browserIntent);

						}
						else {
							final String url1 = url;
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// Yes button clicked
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
											startActivity(browserIntent);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											// No button clicked
											break;
									}
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							// The action's method string is shown to the user as the app name in
							// the prompt.
							builder.setMessage("您需安裝「" + appMethod + "」來使用此功能。是否要至Google Play下載？")
									.setPositiveButton("是", dialogClickListener)
									.setNegativeButton("否", dialogClickListener).show();
						}

					}
				}
			});
		}
		else {
			// Opens a LibraryListFragment with the action's name, URL, method and module, and the
			// "zero" flag set to true.
			final Map<String, Object> findItem2_1 = findItemByMethod("GetIllHoldByMarcId");
			if (findItem2_1 != null){
				Map<String, Object> itemAction = (Map<String, Object>) findItem2_1.get("itemAction");
				String name = itemAction.get("name").toString();
				String method = itemAction.get("method").toString();
				String module = itemAction.get("module").toString();

				final String actionUrl = buildActionUrl(findItem2_1, method, module);
				text_branch_borrow.setText(name);
				text_branch_borrow.setVisibility(View.VISIBLE);
				text_branch_borrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean noNeedLogin = !needsLogin("GetIllHoldByMarcId");
						if (noNeedLogin || ensureLoggedIn()) {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							Bundle bundle = new Bundle();
							bundle.putString("text", name);
							bundle.putString("action", actionUrl);
							bundle.putString("method", method);
							bundle.putString("module", module);
							bundle.putBoolean("zero", true);

							Fragment fragment = new LibraryListFragment();
							fragment.setArguments(bundle);
							ft.replace(AppResources.IdRes.realtabcontent, fragment);
							ft.setTransition(FragmentTransaction.TRANSIT_NONE);
							ft.addToBackStack(null);
							ft.commit();
						}
					}
				});
		}
		}

		// The reserve action also checks its disabled flag and shows the server's message instead
		// of opening the list.
		final Map<String, Object> findItem2a = findItemByMethod("GetReserveHoldByMarcId");
		if (findItem2a != null) {
			Map<String, Object> itemAction = (Map<String, Object>) findItem2a.get("itemAction");
			final String name = itemAction.get("name").toString();
			String method = itemAction.get("method").toString();
			String module = itemAction.get("module").toString();

			final String actionUrl = buildActionUrl(findItem2a, method, module);
			text_reserve.setText(name);
			text_reserve.setVisibility(View.VISIBLE);

			text_reserve.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean noNeedLogin = !needsLogin("GetReserveHoldByMarcId");
					if (noNeedLogin || ensureLoggedIn()) {
						String message = (String) getDisabledMessage("GetReserveHoldByMarcId");
						// getDisabledMessage returns "" both when the action is not disabled and
						// when it is disabled with no message. In either case the list opens.
						if (message.equals("")) {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();
							Bundle bundle = new Bundle();
							bundle.putString("text", name);
							bundle.putString("action", actionUrl);
							bundle.putBoolean("zero", true);

							Fragment fragment = new LibraryListFragment();
							fragment.setArguments(bundle);
							ft.replace(AppResources.IdRes.realtabcontent, fragment);
							ft.setTransition(FragmentTransaction.TRANSIT_NONE);
							ft.addToBackStack(null);
							ft.commit();
						}
						else {// 功能已被停用時 dialog說明
							new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(message)
									.setPositiveButton(AppResources.StringRes.common_confirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
														}
													}).show();
						}
					}
				}
			});
		}

		// Sharing uses only the first param. Its name becomes targetType and its value becomes
		// targetUrl for AppConfig.navigateToTarget.
		final Map<String, Object> findItem3 = findItemByMethod("share");

		if (findItem3 != null) {
			Map<String, Object> itemAction = (Map<String, Object>) findItem3.get("itemAction");
			String name = itemAction.get("name").toString();
			String method = itemAction.get("method").toString();
			String module = itemAction.get("module").toString();

			final String actionUrl = buildActionUrl(findItem3, method, module);

			final List<Map<String, String>> params = (ArrayList<Map<String, String>>) findItem3.get("param");
			text_share.setText(name);
			text_share.setVisibility(View.VISIBLE);
			text_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action needs at least one param, or this get fails on tap.
					Map<String, String> param = params.get(0);
					String targetType = param.get("name").toString();
					String targetUrl = param.get("value").toString();
					Bundle bundle = new Bundle();
					bundle.putString("targetType", targetType);
					bundle.putString("targetUrl", targetUrl);
					AppConfig.navigateToTarget(getActivity(), bundle, 0);
				}
			});
		}

		// The holdings action fills a clickable row with a title and a count taken from its name.
		final Map<String, Object> findItem4 = findItemByMethod("GetHoldByBid");
		if (findItem4 != null) {
			Log.d(TAG, "查看館藏");
			Map<String, Object> itemAction = (Map<String, Object>) findItem4.get("itemAction");
			final String name = itemAction.get("name").toString();
			String method = itemAction.get("method").toString();
			String module = itemAction.get("module").toString();
			final String actionUrl = buildActionUrl(findItem4, method, module);
			RelativeLayout l = (RelativeLayout) contentView.findViewById(AppResources.IdRes.rlt_detail_collections);
			l.setVisibility(View.VISIBLE);

			// The title is the text before the first "(", e.g. "Holdings (3)" gives "Holdings ",
			// or the whole name when it has no "(".
			text_collections_title.setText(name.indexOf("(") >= 0 ? name.subSequence(0, name.indexOf("(")) : name);
			text_collections_title.setVisibility(View.VISIBLE);
			// The text between the first "(" and the first ")" becomes the count, so "Holdings
			// (3)" shows "3". A name beginning with "(" sets no count text.
			if (name.indexOf("(") > 0 && name.indexOf(")") > 0) {
				text_collections_dynamic.setText(name.subSequence(name.indexOf("(") + 1, name.indexOf(")")));
			}
			text_collections_dynamic.setVisibility(View.VISIBLE);
			l.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean noNeedLogin = !needsLogin("GetHoldByBid");
					// This only logs; the login check is on the next line.
					if (!noNeedLogin)
						Log.d(TAG,String.valueOf(needsLogin("GetHoldByBid")));
					if (noNeedLogin || ensureLoggedIn()) {
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString("text", name);
						bundle.putString("action", actionUrl);
						bundle.putString("method",method);
						bundle.putString("module",module);
						bundle.putBoolean("zero", true);
						Log.d(TAG,"name:"+name+",actionUrl:"+actionUrl+",method:"+method+",module:"+module);
						Fragment fragment = new LibraryListFragment();
						fragment.setArguments(bundle);
						ft.replace(AppResources.IdRes.realtabcontent, fragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			});
		}
	}

	/**
	 * Returns the first action in itemActions element 0 whose module equals str ignoring case.
	 * Returns null when itemActions or str is null, or when nothing matches.
	 */
	private Map<String, Object> findItemByModule(String str) {
		if (itemActions != null)
			if (str != null) {
				ArrayList<Map<String, Object>> l = (ArrayList<Map<String, Object>>) itemActions.get(0);
				for (int i = 0; i < l.size(); i++) {
					Map<String, Object> data = l.get(i);
					Map<String, Object> itemAction = (Map<String, Object>) data.get("itemAction");
					if (itemAction.get("module").toString().toLowerCase().equals(str.toLowerCase())) {
						return data;
					}
				}
			}
		return null;
	}

	/**
	 * Same search as findItemByModule but on the method field. Every entry must have an
	 * "itemAction" map with a method.
	 */
	private Map<String, Object> findItemByMethod(String str) {
		if (itemActions != null)
			if (str != null) {
				ArrayList<Map<String, Object>> l = (ArrayList<Map<String, Object>>) itemActions.get(0);
				for (int i = 0; i < l.size(); i++) {
					Map<String, Object> data = l.get(i);
					Map<String, Object> itemAction = (Map<String, Object>) data.get("itemAction");
					if (itemAction.get("method").toString().toLowerCase().equals(str.toLowerCase())) {
						return data;
					}
				}
			}
		return null;
	}

	/**
	 * Every param is appended as "&parameter=name:value" with no encoding. Module "M", method "X"
	 * and one param id=12 give "M:X&parameter=id:12".
	 */
	private String buildActionUrl(Map<String, Object> finditem, String method, String module) {
		List<Map<String, String>> par = (ArrayList<Map<String, String>>) finditem.get("param");
		// An empty param list leaves just "M:X". A missing "param" list fails on size().
		String para = "";
		for (int i = 0; i < par.size(); i++) {
			String name = (String) par.get(i).get("name");
			String value = (String) par.get(i).get("value");
			para += "&parameter=" + name + ":" + value;
		}
		String actionUrl = module + ":" + method + para;
		AppConfig.logIfEnabled(TAG, "actionUrl=" + actionUrl);
		return actionUrl;
	}

	/**
	 * Get needsLogin property.
	 */
	private boolean needsLogin(String str) {
		// Callers only use this from click handlers built after the same method was found, so
		// findItem1 is not null there.
		Map<String, Object> findItem1 = findItemByMethod(str);
		Map<String, Object> itemAction = (Map<String, Object>) findItem1.get("itemAction");
		String needslogin;
		// Only the exact string "true" counts; a missing or any other value means no login is
		// needed.
		needslogin = itemAction.get("needLogin") == null ? "false" : itemAction.get("needLogin").toString();
		return needslogin.equals("true");
	}

	/**
	 * Get the disabled message.
	 */
	private String getDisabledMessage(String str) {
		Map<String, Object> findItem = findItemByMethod(str);
		Map<String, Object> itemAction = (Map<String, Object>) findItem.get("itemAction");

		// Only the exact string "true" marks the action as disabled.
		String disabled = itemAction.get("disabled") == null ? "false" : itemAction.get("disabled").toString();
		if (!disabled.equals("true"))
			return "";

		String message = itemAction.get("disabledMessage") == null ? "" : itemAction.get("disabledMessage").toString();
		return message;
	}

	private boolean ensureLoggedIn() {
		// A session with no user id or no password opens the login dialog and returns false. The
		// user must tap the action again after logging in.
		if (session == null || session.getUserId() == null || session.getPassword() == null) {
			showLoginDialog(false, true, null);
			return false;
		}
		return true;
	}

	/**
	 * Requests the collection action and, on success, opens TargetTypeHyLibForm to fill in the
	 * entry. Nothing happens when the task fails or has no handler.
	 */
	protected void openAddToCollection(final String title, final String actionUrl) {
		AppConfig.logIfEnabled(TAG, "excuteAddMyCollection actionUrl=" + actionUrl);
		task = new HistorySyncTask(getActivity(), session, actionUrl);
		task.addListener(new LoadCallback() {
			@Override
			public void onLoaded() {
				if (task.getHandler() != null && task.isSucceeded()) {
					AppConfig.logIfEnabled("de", "got rows => " + ((ApiResponse) task.getHandler()).getRows().size());
					AppConfig.logIfEnabled("((SAXReaderInfoXmlHandler) tsk.getHandler()).getInsertAction()",
							((ApiResponse) task.getHandler()).getInsertActions() + "");

					// Only the first insert-action list and the first insert-action attributes are
					// used. The form's action becomes "submitModule:submitMethod".
					ArrayList<ArrayList<Map<String, Object>>> l = ((ApiResponse) task.getHandler()).getInsertActions();
					Map<String, Object> action = (Map) ((ApiResponse) task.getHandler()).getInsertActionAttributes()
							.get(0);
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					bundle.putString("action",
							((String) action.get("submitModule")).toString() + ":" + ((String) action.get("submitMethod")).toString());
					bundle.putString("name", ((String) action.get("name")).toString());
					bundle.putSerializable("data", l.get(0));

					// The bundle was just created and nothing set submitType, so this check finds
					// null and submitType is set to "insert".
					if (((String) bundle.getString("submitType")) == null) {
						bundle.putString("submitType", "insert");
					}

					Fragment fragment = new TargetTypeHyLibForm();
					fragment.setArguments(bundle);
					ft.replace(AppResources.IdRes.realtabcontent, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});
		task.execute();
	}

	/**
	 * Renders column i of the first row using three lists indexed in step: dispTags gives the row
	 * key, dispNames the label, and displayTypes the style. A null or empty reply shows a no-data
	 * dialog whose confirm pops the back stack.
	 */
	protected void bindRows(ApiResponse apiResponse) {
		AppConfig.logIfEnabled("TargetTypeHyLibGetBookDetail", "setCustomView");
		rows = apiResponse.getRows();
		if (rows != null && rows.size() > 0) {
			AppConfig.logIfEnabled("rows", rows + "");
			rowExtras = apiResponse.getRowsAttributes();
			dispNames = apiResponse.getColumnLabels();
			dispTags = apiResponse.getColumnKeys();
			displayTypes = apiResponse.getDisplayTypes();
			itemActions = apiResponse.getItemActions();
			AppConfig.logIfEnabled("itemActions!!", itemActions + "");
			// getActivity() is null once detached, and the resulting NullPointerException is
			// swallowed so rendering goes on.
			try {
				getActivity().invalidateOptionsMenu();
			}
			catch (NullPointerException e) {
			}
			LinearLayout l = (LinearLayout) contentView.findViewById(AppResources.IdRes.text);
			// Clearing the list first keeps a reload from adding the same lines twice.
			l.removeAllViews();
			String dispName = "";
			for (int i = 0; i < dispTags.size(); i++) {
				AppConfig.logIfEnabled("for dispTags", dispTags.get(i).toString());
				String tag = dispTags.get(i).toString();
				AppConfig.logIfEnabled("dispNames!!!", (String) dispNames.get(i));
				// A non-empty label gets a colon, so label "Author" and value "X" show "Author:X".
				// An empty label shows only the value.
				if (((String) dispNames.get(i)).length() > 0)
					dispName = (String) dispNames.get(i) + ":";
				else
					dispName = "";
				String text;

				try {
					// A key missing from the row gives null, toString throws, and that column is
					// skipped.
					text = rows.get(0).get(tag).toString();
				}
				catch (NullPointerException e) {
					continue;
				}

				/**** determine display type *****/

				if (displayTypes.get(i) == null) {
					TextView tv1 = new TextView(context);
					tv1.setText(dispName + text);
					tv1.setTextColor(Color.parseColor("#000000"));
					tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							context.getResources().getInteger(AppResources.DimenRes.lib_list_normal));
					l.addView(tv1);
				}
				else {
					if (displayTypes.get(i).equals("title")) {
						String text1 = dispName + AppConfig.unescapeXml(text);
						TextView tv = new TextView(context);
						tv.setText(text1);
						tv.setTextColor(Color.parseColor("#000000"));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								context.getResources().getInteger(AppResources.DimenRes.lib_list_title));
						l.addView(tv);
					}
					else if (displayTypes.get(i).equals("normal")) {
						TextView tv1 = new TextView(context);
						tv1.setText(dispName + text);
						tv1.setTextColor(Color.parseColor("#000000"));
						tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								context.getResources().getInteger(AppResources.DimenRes.lib_list_normal));
						l.addView(tv1);
					}
					else if (displayTypes.get(i).equals("notice")) {
						TextView tv2 = new TextView(context);
						tv2.setText(dispName + text);
						tv2.setTextColor(Color.parseColor("#228b22"));
						tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								context.getResources().getInteger(AppResources.DimenRes.lib_list_notice));
						l.addView(tv2);
					}
					else if (displayTypes.get(i).equals("warning")) {
						TextView tv3 = new TextView(context);
						tv3.setText(dispName + text);
						tv3.setTextColor(Color.parseColor("#dc143c"));
						tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								context.getResources().getInteger(AppResources.DimenRes.lib_list_warning));
						l.addView(tv3);
					}
					else if (displayTypes.get(i).equals("image")) {

						ImageView iv = null;
						AppConfig.logIfEnabled("url", text);
						iv = (ImageView) contentView.findViewById(AppResources.IdRes.image);
						iv.setVisibility(View.VISIBLE);

						// A value containing "http" is loaded as a remote image with the progress
						// bar shown. Any other value is loaded as a drawable through
						// AppConfig.loadDrawable.
						if (text.contains("http")) {
							ProgressBar pg = (ProgressBar) contentView.findViewById(AppResources.IdRes.progress_bar);
							pg.setVisibility(View.VISIBLE);
							AppConfig.loadImage(getActivity(), text, iv, pg);
						}
						else
							iv.setImageDrawable(AppConfig.loadDrawable(context, text));
					}
				}
			}
			((LinearLayout) contentView.findViewById(AppResources.IdRes.main)).setVisibility(View.VISIBLE);
		}
		else
			new AlertDialog.Builder(getActivity()).setTitle(title).setMessage("無資料")
					.setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					}).show();
	}

	@Override
	protected void loadData() {
		session = UserSession.getInstance();
		AppConfig.logIfEnabled("toLoadData", "toLoadData");
		// Paging is appended to the action, e.g. "M:X", page 1 and size 10 give
		// "M:X&parameter=nowpage:1&parameter=pagesize:10".
		String actionUrl = actionName + "&parameter=nowpage:" + this.pageIndex + "&parameter=pagesize:"
				+ this.pageSize;

		task = new HistorySyncTask(getActivity(), session, actionUrl);
		task.addListener(new LoadCallback() {
			@Override
			public void onLoaded() {
				if (task.getHandler() != null && task.isSucceeded()) {
					AppConfig.logIfEnabled("de", "got rows => " + ((ApiResponse) task.getHandler()).getRows().size());
					queryResult = ((ApiResponse) task.getHandler());
					bindRows(queryResult);
					// GetBookDetail with the "tpml" assets folder skips the action buttons and
					// only logs.
					if ((method.equals("GetBookDetail")) && (AppConfig.assetsFolder.equals("tpml"))) {
						Log.d(TAG, "GetBookDetail for TPML ok");
					} else {
						bindActionButtons();
					}
				}
			}
		});
		task.execute();
	}

	/**
	 * Sends the first action of itemActions element 0 with the barcode appended, e.g. "M:X" and
	 * barcode 123 give "M:X&parameter=barcode:123". It does nothing if the record has not loaded
	 * yet.
	 */
	private void borrowBook() {
		session = UserSession.getInstance();
		if (itemActions != null && (itemActions.size() > 0)) {
			AppConfig.logIfEnabled("name", itemActions.get(0).toString());
			ArrayList<Map<String, Object>> l = (ArrayList<Map<String, Object>>) itemActions.get(0);
			if (l.size() > 0) {
				Map<String, Object> data = (Map<String, Object>) l.get(0);
				AppConfig.logIfEnabled("data", data.get("itemAction").toString());
				Map<String, Object> itemAction = (Map<String, Object>) data.get("itemAction");
				String module = itemAction.get("module").toString();
				String method = itemAction.get("method").toString();
				String actionUrl = module + ":" + method + "&parameter=barcode:" + barcode;

				task = new HistorySyncTask(getActivity(), session, actionUrl);
				task.addListener(new LoadCallback() {
					@Override
					public void onLoaded() {
						if (task.getHandler() != null && task.isSucceeded()) {
							AppConfig.logIfEnabled("de", "got rows => " + ((ApiResponse) task.getHandler()).getRows().size());
							queryResult = ((ApiResponse) task.getHandler());
							String holdId = queryResult.getHoldId();
							String msg = queryResult.getMessage();

							AppConfig.logIfEnabled("borrow", "holdId = " + holdId);
							// A hold id that is present and not "-1" counts as success. Any other
							// case, including a null id, shows the server message.
							if (holdId != null && !holdId.equals("-1")) {
								String barcodeTmp = queryResult.getBarcode();
								String returnDate = queryResult.getReturnDate();
								AppConfig.logIfEnabled("borrow", "barcode = " + barcodeTmp);
								AppConfig.logIfEnabled("borrow", "returnDate = " + returnDate);
								panelBorrowConfirm.setVisibility(View.GONE);
								panelBorrowResult.setVisibility(View.VISIBLE);
								TextView v = (TextView) contentView.findViewById(AppResources.IdRes.txt_borrow_result);
								// The text shows the barcode that was sent; the barcode in the
								// reply is only logged.
								v.setText("館藏條碼：" + barcode + "\n" + "借閱結果：借閱成功" + "\n" + "應還日期：" + returnDate + "\n" + "系統訊息：如需要確認借閱紀錄，請到讀者專區進行查詢");
								Button b = (Button) contentView.findViewById(AppResources.IdRes.btn_borrow_finished);
								b.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										getActivity().getSupportFragmentManager().popBackStack();
									}
								});
							}
							else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("借閱失敗").setMessage(msg)
										.setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												getActivity().getSupportFragmentManager().popBackStack();
											}
										});
								// The failure dialog cannot be dismissed without its button, which
								// pops this fragment off the back stack.
								builder.setCancelable(false);
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					}
				});
				task.execute();
			}
		}
	}

	private boolean isPackageInstalled(String packagename) {
		// getPackageInfo throws NameNotFoundException for an absent package, and that exception is
		// the not-installed result.
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private String getMarcId() { // the marc id param is named either "id" or "marcId"
		// Scans every action's params in order and returns the value of the first one named "id"
		// or "marcId". Each action must carry a "param" list.
		if (itemActions != null) {
			ArrayList<Map<String, Object>> l = (ArrayList<Map<String, Object>>) itemActions.get(0);
			for (int i = 0; i < l.size(); i++) {
				Map<String, Object> itemAction = l.get(i);
				List<Map<String, String>> params = (ArrayList<Map<String, String>>) itemAction.get("param");
				for (int j = 0; j < params.size(); j++) {
					if (((String) params.get(j).get("name")).equals("id") || ((String) params.get(j).get("name")).equals("marcId")) {
						return (String) params.get(j).get("value");
					}
				}
			}
		}
		return null;
	}

}
