/*
 * Shows one server-defined list page: it turns its fragment arguments into an action string, loads
 * rows with a HistorySyncTask and hands the parsed ApiResponse to setListView, which builds a
 * TextListPageAdapter and wires the row, long-press, logout and setting listeners. Paging,
 * location filtering and in-place sorting call loadData again with extra "&parameter=" suffixes.
 * Searches, sort-option changes and item forms instead push new fragments onto the back stack. For
 * BookQuery lists a second task fetches the searchable fields, and only after it succeeds are the
 * list and search box built. Arguments are read in onCreate before onCreateView starts the first
 * load, and lookups such as sortFieldNames, locationNames and searchFieldValues are filled from
 * the first successful response and then reused.
 */
package jaltetix.phone.targettype.hylib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.parser.MultiSectionHandler;
import jaltetix.phone.task.CatalogSyncTask;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.textlist.TextListPageAdapter;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static jaltetix.phone.guide.AppConfig.logIfEnabled;

public class LibraryListFragment extends BasePageFragment {

	private static final String TAG = LibraryListFragment.class.getSimpleName();
	
	/**
	 * Comes from the "zero" argument, which search() sets for every list it opens. When true, an
	 * empty result either pops this fragment at once (the stopped hold-action case in loadData) or
	 * shows a dialog whose button pops it.
	 */
	private boolean popOnEmptyResult = false;
	/**
	 * Set in onStop and never cleared in this class. loadData reads it so that an empty result for
	 * an action containing GetReserveHoldByMarcId or GetIllHoldByMarcId pops the back stack
	 * without a dialog once the fragment has been stopped.
	 */
	private boolean stopped = false;
	
	/**
	 * Page title taken from the arguments. It is used for the action bar, the empty-result dialogs
	 * and the "text" argument of lists opened by search().
	 */
	protected String title;
	
	/**
	 * Inserted between the action and the paging parameters in every request. A missing argument
	 * is turned into "" in onCreate, so the concatenation never contains the word "null".
	 */
	protected String tmpParams;
	protected UserSession accountManager;
	/**
	 * needLogin only counts as set when it equals the string "true". module and method are also
	 * sent with search() and compared against fixed names to pick menus and messages.
	 */
	protected String module, method, needLogin;
	/**
	 * action is the request base without paging parameters. baseAction keeps the raw argument
	 * before onCreate fills in a default, so it can be null or empty. sortParameter, when set, is
	 * appended to every request, and showSortDialog replaces it.
	 */
	protected String action, sortParameter, baseAction;
	/**
	 * keyword prefills the search box. searchField, orderField and order preselect the search
	 * field, sort field and sort direction. disabledMessage, once a response supplies it, stays
	 * set for later binds.
	 */
	private String listKey, keyword, searchField, orderField, order, submitType, searchBox, disabledMessage;		
	
	/**
	 * Set by setSearchView. It stays null for lists that never build the search box, which is why
	 * the sort-option dialog and the key listener check it before clearing.
	 */
	private EditText searchEdit;
	private LinearLayout searchZone;
	
	/**
	 * Holds the latest list request. loadData replaces it on every call and reads the previous
	 * task's resid for later pages. onStop and onDetach cancel it while it is still running.
	 */
	private HistorySyncTask loadDataTask;
	
	/**
	 * Rows of the last response. The same list is given to the adapter, and item clicks and
	 * showItemActionDialog read it by list position.
	 */
	private List<Map<String, Object>> rows;
	/**
	 * One entry per row, indexed by position. Each entry is a list of maps holding an "itemAction"
	 * map (name, module, method, type, confirmText) plus optional "param" and "field" lists.
	 */
	private ArrayList<Object> itemActions;
	/**
	 * sortableFields entries carry "name" and "paramName". locations entries carry "text" and
	 * "value". itemsList entries carry "value", "region" and "text".
	 */
	private ArrayList<Map<String, String>> sortableFields, locations, itemsList;
	/**
	 * Two pairs of parallel lists: searchFieldNames[i] labels searchFieldValues[i], and
	 * sortFieldNames[i] labels sortFieldParams[i]. The location spinner shows locationNames.
	 */
	private ArrayList<String> searchFieldNames, searchFieldValues, sortFieldNames, sortFieldParams, locationNames;
	/**
	 * Only its "parameterName" entry is read. That entry is forwarded to item-action forms
	 * together with the filtered location list.
	 */
	private Map<String, String> otherParams;
	private HashMap<String, String> locationAttributes;
	/**
	 * Parallel to insertActionList. Entry i backs the options menu item with id i + 1, and its
	 * "name", "submitModule" and "submitMethod" build the form opened for that item.
	 */
	private List<Map<String, String>> insertActionAttributesList;
	private BaseAdapter rowAdapter;
	/**
	 * Only onStop assigns this field, and it resets it to null straight after finishing the mode,
	 * so it is null whenever setListView hands it to a new adapter.
	 */
	private android.support.v7.view.ActionMode actionMode;
	private ListView listView;
	private ArrayList<ArrayList<Map<String, Object>>> insertActionList;
	/**
	 * Created in LogoutTask.onPreExecute and dismissed in onLogoutDone. Keeping it in the fragment
	 * lets the task's two callbacks share it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * The sort-options menu item for BookQuery and NewBookQuery is added only while this stays
	 * false.
	 */
	private boolean orderItemAdded = false;
	/**
	 * Overlay view that is hidden once the view is created and again after every bind.
	 */
	private View scrollCover;
	/**
	 * searchFieldIndex, sortIndex and orderIndex are the applied choices. The pending indices hold
	 * the spinner choices until a dialog's confirm button copies them over, so cancelling leaves
	 * the applied values unchanged.
	 */
	private int searchFieldIndex = 0, sortIndex = 0, pendingSortIndex = 0, orderIndex = 0, pendingOrderIndex = 0;
	/**
	 * orderLabels[i] is the spinner label for orderValues[i]. Index 0 sends "sorttype:0" and index
	 * 1 sends "sorttype:1".
	 */
	private String orderLabels[] = {"升", "降"};
	private String orderValues[] = {"0", "1"};
	/**
	 * The location spinner writes this index directly, so a choice made before cancelling stays as
	 * the preselected entry the next time the dialog opens.
	 */
	private int locationIndex = 0;
	/**
	 * Index into the setting options. It starts from the response's "defaultValue" and is replaced
	 * by a confirmed choice from the setting dialog.
	 */
	private int settingIndex;
	
	/**
	 * Location filter suffix "&parameter=ksCode:<value>", set by showLocationDialog and appended
	 * by loadData after the paging parameters.
	 */
	protected String extraParams;
	
	/**
	 * Fixed ids for the sort, location-filter and sort-option menu items. Insert actions use ids 1
	 * to n, so the ids stay distinct while there are fewer than 100 insert actions.
	 */
	private int sortMenuId = 100, locationMenuId = 101, sortOptionMenuId = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every list setting comes from getArguments, so the fragment must be created with an
		// arguments Bundle; otherwise the first getString call throws.
		logIfEnabled(TAG, "onCreate");
		
		// These shared flags carry the click-position scroll restore (restoreClickedRow, clickedRowPosition) and
		// the load-in-progress marker (isLoading). They start cleared for each new list.
		AppConfig.restoreClickedRow = false;
		AppConfig.isLoading = false;
		AppConfig.clickedRowPosition = 0;
		
		// Keys such as idKey, textKey and moduleAttr are constants in AppConfig, while the search
		// and sort keys are literal strings. They must match the keys written by search() and by
		// navigation code.
		final Bundle arguments = getArguments();

		listKey = arguments.getString(AppConfig.idKey);
		title = arguments.getString(AppConfig.textKey);
		module = arguments.getString(AppConfig.moduleAttr);
		method = arguments.getString(AppConfig.methodKey);
		needLogin = arguments.getString(AppConfig.needLoginKey);
		action = arguments.getString(AppConfig.actionKey);
		sortParameter = arguments.getString("sortParameter");
		baseAction = action;
		submitType = arguments.getString("submitType");
		searchBox = arguments.getString("searchBox");
		keyword = arguments.getString("keyword");
		searchField = arguments.getString("search_field");
		orderField = arguments.getString("order_field");
		order = arguments.getString("order");
		
		logIfEnabled("ok","-------");
		if (searchField != null) logIfEnabled("ok search_field",searchField);
		if (orderField != null) logIfEnabled("ok order_field",orderField);
		if (order != null) {
			logIfEnabled("ok order",order);
			// Turns the order string into an index. For example, order "1" matches orderValues[1],
			// so orderIndex becomes 1; a value matching neither entry leaves orderIndex at 0.
			for(int i = 0; i < orderValues.length; i++) {
				if (order != null && order.equals(orderValues[i])){
					orderIndex =i;
					break;
				}
			}
		}
		

		// Bundle.getBoolean returns false when "zero" is absent, so only lists opened with that
		// flag react to empty results.
		popOnEmptyResult = arguments.getBoolean("zero");
		tmpParams = arguments.getString("tmpParams");

		if (tmpParams == null) {
			tmpParams = "";
		}
		
		// Without an explicit action the request base becomes module:method; for example, module
		// "M" and method "X" give "M:X". baseAction still holds the original null or empty value.
		if (action == null || action.length() == 0) {
			action = module + ":" + method;
		}
		
		Log.d("TargetTypeHyLibLP","module = " + module + ", method = " + method);
		Log.d("TargetTypeHyLibLP","action = " + action);

		// The shared session is checked for stored credentials in onCreateView and passed to every
		// sync task.
		accountManager = UserSession.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
		// Clears whatever views the previous page left in the container before this page is
		// inflated. Inflating with attachToRoot false leaves attaching the returned view to the
		// fragment framework.
		container.removeAllViews();
		logIfEnabled(TAG, "onCreateView");
		logIfEnabled(TAG, "needLogin:" + needLogin);
		contentView = inflater.inflate(AppResources.LayoutRes.lp_hylib_list,
				container, false);
	
		searchZone = (LinearLayout) contentView.findViewById(AppResources.IdRes.searchZone);
		// The search zone is shown only for BookQuery lists whose searchBox argument is missing or
		// "true". search() passes "false" for NewBookQuery, so those lists stay without a box.
		if (method != null && method.equals("BookQuery") && (searchBox == null || searchBox.equals("true")))
			searchZone.setVisibility(View.VISIBLE);

		// When login is required, loading starts only if both a user id and a password are stored.
		// Otherwise showLoginDialog is called and no load is started here.
		if (needLogin != null && needLogin.equals("true")) {
			if (accountManager != null  && accountManager.getUserId() != null && accountManager.getPassword() != null) {
				logIfEnabled(TAG, "user login OK");
				loadData();
			} else {
				showLoginDialog(true, false, null);
			}
		} else {
			logIfEnabled(TAG, "no login");
			loadData();
		}
		// The cover is hidden before the view is returned, and setListView looks it up again if
		// this field is still null.
		scrollCover = contentView.findViewById(AppResources.IdRes.view_scroll_cover);
		scrollCover.setVisibility(View.GONE);
		
		return contentView;
	}
	
	/**
	 * Binds one parsed response and runs after every successful load, replacing the adapter each
	 * time. It moves a "Logout" entry into a header, stores the lookups that the menus and dialogs
	 * use, builds the TextListPageAdapter, and then attaches the click, long-press and setting
	 * listeners.
	 */
	protected void setListView(final ApiResponse handler) {
		boolean showCheckBox = false;
		boolean CheckBoxEnable = true;

		logIfEnabled(TAG,"setListView");
		
		if (scrollCover == null) {
			scrollCover = contentView.findViewById(AppResources.IdRes.view_scroll_cover);
		}
		
		final List<Map<String, String>> rowsAttributes = handler.getRowsAttributes();
		
		// Column labels, column keys and display types are parallel lists. dispTypes[t] tells
		// whether column dispTags[t] is the title column used for navigation.
		final List<String> valColumns = handler.getColumnLabels();
		
		final List<String> dispTags = handler.getColumnKeys();
		
		final List<String> dispTypes = handler.getDisplayTypes();
		
		ArrayList<Map<String, String>> batchNotes = handler.getBatchNotes();
		
		final ArrayList<ArrayList<Map<String, String>>> rowParams = handler.getRowParams();
		
		rows = handler.getRows();
		
		Boolean logout = false;
		//尋找是否有logout這個功能
		for (Map<String, String> rowsAttributeData : rowsAttributes) {
			Log.d("de","method: " + rowsAttributeData.get("method"));
			if (rowsAttributeData.get("method") != null && rowsAttributeData.get("method").equals("Logout")) {
				logout = true;
				rowsAttributes.remove(rowsAttributeData);
				break;
			}
		}
		
		if (logout) {
			//在rows把帳號登出移除
			for (Map<String,Object> row: rows) {
			    if (row.get("functionName") != null && row.get("functionName").equals("帳號登出")) {
			    	rows.remove(row);
			    	break;
			    }
			}
		}
		
		//取消帳號登出的項目，並顯示為Logout的功能，且有特殊的格式
		if (logout) {
			// The logout header shows the reader name from the session and a button. The button
			// runs LogoutTask, whose callback switches the main tabs to the first tab.
			contentView.findViewById(AppResources.IdRes.userInfoLayout).setVisibility(View.VISIBLE);

			((TextView) contentView.findViewById(AppResources.IdRes.userName)).setText("Hi~"+ UserSession.getInstance().getReaderName());
			((TextView) contentView.findViewById(AppResources.IdRes.userName)).setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(AppResources.DimenRes.lib_list_title));
			((Button) contentView.findViewById(AppResources.IdRes.logoutBtn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					LogoutTask logTask = new LogoutTask();
					logTask.addCallback(new LoadCallback() {
						@Override
						public void onLoaded() {
							// getActivity is null once the fragment is detached; the tab switch is
							// then skipped.
							if (getActivity() == null)
								return;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MainTabActivity.tabHost.setCurrentTab(0);
								}
							});
						}
					});
					logTask.execute(new Void[0]);
				}
			});

		}
		
		itemActions = handler.getItemActions();
		final List<Map<String, String>> notes = handler.getBatchNotes();
		insertActionList = handler.getInsertActions();
		insertActionAttributesList = handler.getInsertActionAttributes();
		final Map<String, String> batchActionsAttributes = handler.getBatchActionsAttributes();
		final ArrayList<Map<String, Object>> batchActions = handler.getBatchActions();
		sortableFields = handler.getSortableFields();
		locations = handler.getLocations();
		locationAttributes = handler.getLocationAttributes();
		
		itemsList = handler.getItemsList();
		otherParams = handler.getOtherParams();
		
		// Sort names and parameters are built only on the first bind, so later loads keep the
		// first response's fields. Every sortable field must have "name" and "paramName", because
		// toString is called on both.
		if (sortFieldNames == null) {
			sortFieldNames = new ArrayList<String>();
			sortFieldParams  = new ArrayList<String>();

			if (sortableFields != null && sortableFields.size() > 0) {
				
				logIfEnabled("sortableFieldsList", ""+sortableFields);
				for (int i = 0; i < sortableFields.size(); i++) {
					
					sortFieldNames.add(sortableFields.get(i).get("name").toString());
					sortFieldParams.add(sortableFields.get(i).get("paramName").toString());
				}
			}
		}
		
		// Matches the orderField argument to a sort parameter. For example, orderField "p" with
		// parameters ["q","p"] sets sortIndex to 1; with no match sortIndex keeps its value.
		for (int i = 0; i < sortFieldParams.size(); i++)
		{
			logIfEnabled("orderFieldValue!!",orderField+","+sortFieldParams.get(i));
			if ( orderField != null && orderField.equals(sortFieldParams.get(i))) {
				sortIndex = i;
				break;
			}
		}
		
		// Any batch-action attributes turn checkboxes on. "disabled" equal to "true" shows them
		// disabled, and a disabledMessage is shown in the info text view.
		if (batchActionsAttributes != null ) {
			logIfEnabled(TAG, "batchActionsAttributes:"  + batchActionsAttributes.toString());
			
			showCheckBox = true;
			
			if (batchActionsAttributes.get("disabled") != null && batchActionsAttributes.get("disabled").equals("true")) {
				CheckBoxEnable = false;
			}
			
			logIfEnabled(TAG, "CheckBoxEnable:" + CheckBoxEnable);
			
			if (batchActionsAttributes.get("disabledMessage") !=  null) {
				disabledMessage = batchActionsAttributes.get("disabledMessage");
			}
			
			if (disabledMessage != null) {
				TextView showInfo = (TextView) contentView.findViewById(AppResources.IdRes.show_info);
				showInfo.setVisibility(View.VISIBLE);
				showInfo.setText(disabledMessage);
			}
		}
		
		// Settings handed to the adapter. The Serializable casts are needed because the Bundle
		// stores the handler's lists as Serializable values.
		final Bundle data = new Bundle();
		data.putBoolean("showCheckBox", showCheckBox);
		data.putBoolean("CheckBoxEnable", CheckBoxEnable);
		data.putString("title", title);
		data.putString("method", method);
		data.putString("module", module);
		data.putSerializable("batchAction", batchActions);
		data.putSerializable("batchNote", (Serializable) batchNotes);
		data.putSerializable("rowsAttributes", (Serializable) rowsAttributes);
		data.putSerializable("itemActions", itemActions);
		
		listView = (ListView) contentView.findViewById(AppResources.IdRes.listView);
		// The adapter gets the same rows list and this fragment as its submitter, so
		// notifyDataSetChanged in LogoutTask redraws from these rows.
		rowAdapter = new TextListPageAdapter(getActivity(), rows, valColumns, dispTags, dispTypes, actionMode, data, listView);
		((TextListPageAdapter) rowAdapter).setNotes(notes);
		((TextListPageAdapter) rowAdapter).setSubmitter(LibraryListFragment.this);

		listView.setAdapter(rowAdapter);
		
		if (scrollCover != null) {
			scrollCover.setVisibility(View.GONE);
		}
		
		// The inherited paging touch listener is attached on every bind, because a new adapter
		// replaces the previous one.
		listView.setOnTouchListener(pagingTouchListener);
		
		// A long press opens the item-action dialog only when the adapter has no active action
		// mode and the row has no action named 續借. Returning false does not mark the long press as
		// consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
			                               int position, long id) {

				if ((((TextListPageAdapter) rowAdapter).getActionMode()==null) && !hasLoanAction(position)) {
					showItemActionDialog(position);
				}
				return false;
			}
		});
		// Positions index rowsAttributes, rows and rowParams in parallel, so these lists must line
		// up with the adapter's rows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				logIfEnabled("onItemClick position:", ""+ position);
				listView.requestFocus();
				logIfEnabled("rowsAttributes", rowsAttributes.get(position).toString());
				logIfEnabled("de", "onItemClick in TargetTypeHyLibLp list");
				Map<String, Object> row = rows.get(position);
				Bundle arguments;

				// While the adapter's action mode is active, a click passes null arguments to
				// navigateToTarget instead of opening a target.
				if (((TextListPageAdapter) rowAdapter).getActionMode() == null) {
					logIfEnabled("de1", "targetType = " + rowsAttributes.get(position).get("targetType"));
					if (rowsAttributes.get(position).get("targetType") != null) {
						arguments = new Bundle();
						logIfEnabled("method", method);

						// The first column whose display type is "title" supplies the unescaped
						// text and title of the next page. If no column has that type, both keys
						// stay unset.
						for (int t = 0; t < dispTags.size(); t++) {
							logIfEnabled("dispTags.get(t)", dispTags.get(t));
							if (dispTypes.get(t) != null && dispTypes.get(t).equals("title")) {
								String title = AppConfig.unescapeXml((String) rows.get(position).get(dispTags.get(t)));
								logIfEnabled("!!!!!!title", title);
								arguments.putString("text", title);
								arguments.putString("title", title);

								break;
							}
						}

						String rowModule = rowsAttributes.get(position).get("module");
						String rowMethod = rowsAttributes.get(position).get("method");
						arguments.putString("targetType", rowsAttributes.get(position).get("targetType"));
						arguments.putString("targetUrl", rowsAttributes.get(position).get("targetUrl"));
						arguments.putString("targetId", rowsAttributes.get(position).get("targetId"));
						arguments.putString("updateMode", rowsAttributes.get(position).get("updateMode"));
						arguments.putString("module", rowsAttributes.get(position).get("module"));
						arguments.putString("method", rowMethod);
						arguments.putString("needLogin", rowsAttributes.get(position).get("needLogin"));
						// The default action is the row's module:method. When rowParams is
						// non-empty, the entry for this position replaces it with a version that
						// carries the row's parameters.
						arguments.putString("action", rowModule + ":" + rowMethod);
						logIfEnabled("rowParams size", "" + rowParams.size());
						if (rowParams.size() > 0) {
							logIfEnabled("rowParams.get", rowParams.toString());
							logIfEnabled("rowParams.get(position)", position + "," + rowParams.get(position).toString());

							ArrayList<Map<String,String>> params = rowParams.get(position);

							String newActionParam = "";
							for (int o = 0; o < params.size(); o ++) {
								Map<String, String> paramData = params.get(o);
								// Each row parameter is appended as name:value. For example,
								// module "M", method "X" and params [{name:"id", value:"7"}] give
								// "M:X&parameter=id:7".
								newActionParam = newActionParam + "&parameter=" + paramData.get("name") + ":" + paramData.get("value");
							}

							arguments.putString("action", rowsAttributes.get(position).get("module").toString() + ":" + rowsAttributes.get(position).get("method").toString() + newActionParam);
							logIfEnabled(" on click action!!!", rowsAttributes.get(position).get("module").toString() + ":" + rowsAttributes.get(position).get("method").toString() + newActionParam);
						}
					} else {
						// Rows without a targetType open the item-action dialog instead, and
						// navigateToTarget then receives null arguments.
						if (rowsAttributes.get(position).get("targetType") == null || rowsAttributes.get(position).get("menuType") == null) {
							showItemActionDialog(position);
						}
						arguments = null;
					}
				} else {
					arguments = null;
				}

				// navigateToTarget is called on every click. The position is stored afterwards so
				// the next bind of a list can scroll back to it.
				AppConfig.navigateToTarget(getActivity(), arguments, 0);

				// remember the clicked row so the list scrolls back to it
				AppConfig.restoreClickedRow = true;
				AppConfig.clickedRowPosition = position;
			}
		});
		// A setting row appears only when settingAttributes has a non-empty "name". Its
		// "defaultValue" must parse as an int that indexes the option array.
		if (handler.getSettingAttributes() !=null){
				final String[] title = { handler.getSettingAttributes().get("name")};
                if(title[0] != null && !(title[0].equals(""))){
					final String[] manyitem;
					settingIndex = Integer.parseInt(handler.getSettingAttributes().get("defaultValue"));
					HashMap<String, String> value =handler.getSettingOptions();
					// Options map display text to an index string. For example,
					// {"off":"0","on":"1"} gives manyitem ["off","on"]. The indices must run from
					// 0 to n-1, or an entry stays null or the array index goes out of range.
					manyitem = new String[value.keySet().size()];
					for(String key : value.keySet()){
						manyitem[Integer.parseInt(value.get(key))] = key;
					}
					// Adds a two-character literal prefix to the title. Later substring(2,6) takes
					// characters 0 to 3 of the original name for doAction, so the name needs at
					// least four characters.
					title[0] = "設定" + title[0];
					final String  submitModule  = handler.getSettingAttributes().get("submitModule");
					final String  submitMethod = handler.getSettingAttributes().get("submitMethod");
					LinearLayout settingllbubble = (LinearLayout) contentView.findViewById(AppResources.IdRes.settingLL);
					// Views from an earlier bind are removed first so that repeated loads do not
					// stack setting rows.
					if(settingllbubble != null && settingllbubble.getChildCount()!=0){
						settingllbubble.removeAllViews();
					}
					View mSettingTV = View.inflate(getActivity(), AppResources.LayoutRes.lp_hylib_template, null);
					((LinearLayout)mSettingTV.findViewById(AppResources.IdRes.listItem)).setBackgroundColor(Color.parseColor("#E3E3E3"));
					mSettingTV.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					TextView titleTV = new TextView(getActivity());
					titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(AppResources.DimenRes.lib_list_title));
					titleTV.setTextColor(Color.parseColor("#000000"));
					titleTV.setText(title[0]);
					((LinearLayout)mSettingTV.findViewById(AppResources.IdRes.descript)).addView(titleTV);
					((TextView) mSettingTV.findViewById(AppResources.IdRes.bubble)).setText("(" + manyitem[settingIndex] + ")");
					((TextView) mSettingTV.findViewById(AppResources.IdRes.bubble)).setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity().getResources().getInteger(AppResources.DimenRes.lib_list_count));
					((TextView) mSettingTV.findViewById(AppResources.IdRes.bubble)).setVisibility(View.VISIBLE);
					mSettingTV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog opens on the current settingIndex. Only a confirmed
							// dismissal updates the index and submits it, and the bubble text
							// keeps its old value until the next bind.
							final NotificationSettingDialog notificationSettingDialog = new NotificationSettingDialog(getActivity(), manyitem, settingIndex);
							notificationSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (notificationSettingDialog.isConfirmed()) {
										settingIndex = notificationSettingDialog.getSelected();
										// For example, "M:S&parameter=value:1" submits option
										// index 1.
										String  submitAction  = submitModule + ":" +submitMethod + "&parameter="+"value" + ":"+ settingIndex;
										doAction(submitAction, title[0].substring(2,6));
									}
								}
							});
							notificationSettingDialog.show();
						}
					});
					settingllbubble.addView(mSettingTV);
					settingllbubble.setVisibility(View.VISIBLE);
                }
        }
	
		// When the inherited loadingBefore flag is set, the list jumps to its last position and
		// the flag is cleared. Otherwise a remembered click position is restored once.
		if (loadingBefore) {
			listView.setSelection(listView.getCount());
			loadingBefore = false;
		} else if (AppConfig.restoreClickedRow) {
			listView.setSelection(AppConfig.clickedRowPosition);
			AppConfig.restoreClickedRow = false;
		}
		// onCreateOptionsMenu reads the fields filled above (insert actions, sortable fields,
		// locations), so the menu is rebuilt after each bind.
		refreshOptionsMenu();

	}
	
	/**
	 * Wires the search box. On the path shown here it is called only after the BookQueryItems
	 * request has filled searchFieldNames and searchFieldValues, which the field chooser reads.
	 */
	protected void setSearchView() {
		logIfEnabled(TAG, "setSearchView");
		final EditText search_edit = (EditText) contentView.findViewById(AppResources.IdRes.search_edit);
		final ImageView deleteButton = (ImageView) contentView.findViewById(AppResources.IdRes.search_delete);
		final ImageView searchButton = (ImageView) contentView.findViewById(AppResources.IdRes.search_btn);
		ImageView ivBook = (ImageView) contentView.findViewById(AppResources.IdRes.search_icon);
		searchEdit = search_edit;
		// A keyword carried over from the previous search is put back into the box, and the delete
		// and search buttons are shown with it.
		if (keyword != null && keyword.length() > 0) {
			logIfEnabled("keyword", keyword);
			search_edit.setText(keyword);
			deleteButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
		}
		
		ivBook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				String[] searchItem = searchFieldNames.toArray(new String[searchFieldNames.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("搜尋欄位");
				// The field chooser preselects searchFieldIndex. Tapping an entry stores its index
				// and closes the dialog, and the cancel button keeps the old index.
				builder.setSingleChoiceItems(searchItem, searchFieldIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
									searchFieldIndex = which;
									dialog.dismiss();
							}
				});
			builder.setNegativeButton(AppResources.StringRes.common_cancel, null);
			AlertDialog dlgBox = builder.create();
			dlgBox.show();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_edit.setText("");
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// search() reads the text before it is cleared, so clearing does not change the
				// keyword passed to the new list. The soft keyboard is then hidden.
				search(search_edit);
				search_edit.setText(""); //清除搜尋

				InputMethodManager imm2 = (InputMethodManager)   getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(
						search_edit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});
		
		search_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@SuppressLint("NewApi")
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable s) {
				// The delete and search buttons are shown only while the box holds text.
				if(s.length() > 0){
					deleteButton.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);
				}else{
					deleteButton.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
				}
			}
		});
		search_edit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter and D-pad center act like the search button on key down and return true to
                // consume the key. Key-up events and other keys return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) 
                {
                    switch (keyCode) 
                    {
	                	case KeyEvent.KEYCODE_ENTER:
	                	case KeyEvent.KEYCODE_DPAD_CENTER:
	                		search(search_edit);
							 if(searchEdit != null){
						 		searchEdit.setText(""); //清除搜尋
							 }
	                		InputMethodManager imm2 = (InputMethodManager)   getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                		imm2.hideSoftInputFromWindow(
	                				search_edit.getWindowToken(),
	                				InputMethodManager.HIDE_NOT_ALWAYS);
			
	                		return true;

	                    default:
                    	break;
                    }
                }
                return false;
            }

			
		});
		
	}
	
	/**
	 * invalidateOptionsMenu rebuilds the menu through onCreateOptionsMenu. A null activity after
	 * detaching raises the NullPointerException that is caught here, and no refresh happens.
	 */
	private void refreshOptionsMenu() {
	    try {
	        getActivity().invalidateOptionsMenu();
	    } catch (NullPointerException e) {
	 
	    }
	}
	
	/**
	 * Opens a new LibraryListFragment for the search. It runs when there is no edit box, the text
	 * is non-empty, or the search zone is hidden, so sort-option changes work on lists without a
	 * visible box; otherwise a toast asks for input.
	 */
	protected void search(EditText edit) {
		Log.d("TargetTypeHyLibLP", "method = " + method);
		Log.d("TargetTypeHyLibLP", "search_edit = " + edit);
		Log.d("TargetTypeHyLibLP", "searchZone = " + searchZone);
		if (edit == null || edit.getText().length() > 0 || searchZone.getVisibility() == View.GONE) {

			String input = edit == null ? "" : edit.getText().toString();
			

			// For example, method "BookQuery", input "a b", field "f", sort param "sortfield:p" and
			// order index 1 give
			// "BookSearchModel:BookQuery&parameter=input:a+b&parameter=field:f&parameter=sortfield:p&parameter=sorttype:1".
			// sortFieldParams must be non-empty with sortIndex in range.
			String action = "BookSearchModel:" + method +  "&parameter=input:" + URLEncoder.encode(input);

			// The field parameter is added only after BookQueryItems has filled searchFieldValues.
			if (searchFieldValues != null)
			{
				action = action + "&parameter=field:" + searchFieldValues.get(searchFieldIndex);
			}

			action += "&parameter=" + sortFieldParams.get(sortIndex) + "&parameter=sorttype:" + orderValues[orderIndex];
			
			logIfEnabled(TAG,"checkInput action:"+action);
			
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Bundle arguments = null;
			
			arguments = new Bundle();
			arguments.putString("text", title);
			arguments.putString("module", "BookSearchModel");

			arguments.putString("text", title);
			arguments.putString("submitType", submitType);
			
			// For NewBookQuery the new list reuses baseAction with no search box and no input
			// parameter. The action string built above is used only in the other branch.
			if (method != null && method.equals("NewBookQuery")) {
				arguments.putString("method", "NewBookQuery");
				arguments.putString("searchBox", "false");
				arguments.putString("action", baseAction);
				arguments.putBoolean("zero", true);
				logIfEnabled("action", action);
			} else {
				arguments.putString("method", method);
				arguments.putString("action", action);
				arguments.putBoolean("zero", true);
				if (tmpParams != null) {
					arguments.putString("tmpParams", tmpParams);
				}
				// keyword and search_field let the new list prefill its box and preselect the same
				// field in loadData.
				arguments.putString("keyword", input);
				if (searchFieldValues != null)
				{
					arguments.putString("search_field", searchFieldValues.get(searchFieldIndex));
				}
			}
			
			// With sort param "p" and order "1" this is "&parameter=p&parameter=sorttype:1".
			// loadData appends it to every request of the new list.
			arguments.putString("sortParameter", "&parameter=" + sortFieldParams.get(sortIndex) + "&parameter=sorttype:" + orderValues[orderIndex]);
			
			// order_field and order let the new fragment find its sortIndex in setListView and its
			// orderIndex in onCreate.
			arguments.putString("order_field", sortFieldParams.get(sortIndex));
			arguments.putString("order", orderValues[orderIndex]);
			
			logIfEnabled("ok2 order_field",sortFieldParams.get(sortIndex));
			logIfEnabled("ok2 order",orderValues[orderIndex]);

			Fragment fragment = new LibraryListFragment();
			fragment.setArguments(arguments);

			// The new list replaces the current content and is added to the back stack, so Back
			// returns to this list.
			ft.replace(AppResources.IdRes.realtabcontent, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(null);
			ft.commit();
		} else {
			Toast.makeText(getActivity(), "請輸入搜尋文字", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void loadData() {
		// A NullPointerException anywhere in this setup, for example a null activity, is caught
		// and ends the call without starting a task.
		try {
			AppConfig.isLoading = true;
			logIfEnabled("toLoadData", "toLoadData");
			// Request layout, for example with action "M:X", empty tmpParams, pageIndex 2,
			// pageSize 20 and resid "r9":
			// "M:X&parameter=nowpage:2&parameter=pagesize:20&parameter=resid:r9". The location
			// filter and sort suffixes follow. resid is read from the previous page's task only
			// when pageIndex > 1, so loadDataTask is never dereferenced on the first page.
			String params = tmpParams + "&parameter=nowpage:" + pageIndex + "&parameter=pagesize:" + pageSize;
			
			if (pageIndex > 1 && ((ApiResponse) loadDataTask.getHandler()).getResId() != null) {
				params += "&parameter=resid:" + ((ApiResponse) loadDataTask.getHandler()).getResId();
			}

			if (extraParams != null) {
				params += extraParams;
			}

			if (sortParameter != null) {
				params += sortParameter;
			}
			Log.d("TargetTypeHyLibLP","toLoadData with:"+action+params);
			// A new task is created on every call. The listener below reads the loadDataTask
			// field, so it sees whichever task was assigned last.
			loadDataTask = new HistorySyncTask(getActivity(), accountManager, action + params);
			loadDataTask.addListener(new LoadCallback() {
				@Override
				public void onLoaded() {
					// Nothing happens when the handler is null or the request failed: no rows are
					// bound and no dialog is shown.
					if (loadDataTask.getHandler() != null) {
						if (loadDataTask.isSucceeded()) {
							// 解析資料：list選單
						
							logIfEnabled("de","got rows => " + ((ApiResponse) loadDataTask.getHandler()).getRows().size());
						
							final String	msg	 = ((ApiResponse) loadDataTask.getHandler()).getMessage();
							final int rowsSize = ((ApiResponse) loadDataTask.getHandler()).getRows().size();

							// totalCount is the inherited page total and is updated on every
							// successful load. The subtitle shows the count only when it is above
							// zero.
							totalCount	 = ((ApiResponse) loadDataTask.getHandler()).getTotalCount();
							
							if(((ApiResponse) loadDataTask.getHandler()).getTotalCount() > 0){
								AppConfig.setActionBarSubtitle(getActivity(), "共" + ((ApiResponse) loadDataTask.getHandler()).getTotalCount() + "筆");
							}
							
							if (popOnEmptyResult) { 
								logIfEnabled("action", action+".");
								
								// After onStop, an empty result for either hold action pops this
								// fragment without a dialog.
								if (stopped && rowsSize == 0 && action != null && (action.contains("GetReserveHoldByMarcId") || action.contains("GetIllHoldByMarcId"))) {
									
									getActivity().getSupportFragmentManager().popBackStack();
									
								} else if (rowsSize == 0) {
									// A message containing "http" is offered as a link: the
									// negative button opens it as a "url" target, and the positive
									// button pops this fragment.
									if (msg != null && msg.length() > 0 && msg.contains("http")) {
										new AlertDialog.Builder(getActivity())
												.setTitle(title)
												.setNegativeButton("圖書推薦系統",
														new AlertDialog.OnClickListener() {
															@Override
															public void onClick(DialogInterface arg0,
															                    int arg1) {
																Bundle arguments = new Bundle();
																arguments.putString("targetType", "url");
																arguments.putString("targetUrl", msg);
																AppConfig.navigateToTarget(getActivity(), arguments, 0);
															}
														})
												.setMessage(AppResources.StringRes.hylib_lp_search_no_data_tmpl)
												.setPositiveButton(AppResources.StringRes.common_cancel, new AlertDialog.OnClickListener()  {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														getActivity().getSupportFragmentManager().popBackStack();
														
													}
												})
												.show();
									} else {
										Log.d(TAG, "toLoadData msg:" + msg);
										
										String getMessage = "";

										// The empty-result text depends on the method. BookQuery
										// uses the no-book string, the two hold methods show the
										// server message, and all others use the no-reserve
										// string.
										if (method != null && method.equals("BookQuery")) {
											getMessage = getActivity().getResources().getString(AppResources.StringRes.hylib_lp_no_book_data);
										} else if (!TextUtils.isEmpty(method) &&  method.equals("GetIllHoldByMarcId")) {
											getMessage = msg;
									    } else if(!TextUtils.isEmpty(method) && method.equals("GetReserveHoldByMarcId")) {
											getMessage = msg;
										} else {
											getMessage = getActivity().getResources().getString(AppResources.StringRes.hylib_lp_search_no_reserve_data);
										}

										// After the dialog is shown, execution continues below and
										// still binds the empty result.
										new AlertDialog.Builder(getActivity())
												.setTitle(title)
												.setMessage(getMessage)
												.setPositiveButton(AppResources.StringRes.common_confirm, new AlertDialog.OnClickListener()  {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														getActivity().getSupportFragmentManager().popBackStack();

													}
												})
												.show();

									}
									
								}
							}
							
							// book queries also load the selectable search fields
							if (method != null && method.equals("BookQuery")) {
								

								logIfEnabled("toLoadData", "toLoadData");

								  // Book queries need a second request. The list and search box
								  // are built only inside its callback, so if that request fails
								  // nothing is bound and isLoading stays true.
								  final CatalogSyncTask  getBookQueryItemsTask = new CatalogSyncTask(getActivity(), accountManager, 
										  "BookSearchModel:BookQueryItems");
								  getBookQueryItemsTask.addListener(new LoadCallback() {

										@Override
										public void onLoaded() {
											if (getBookQueryItemsTask.getHandler() != null) {
												if (getBookQueryItemsTask.isSucceeded()) {
													searchFieldNames = new ArrayList<String>();
													searchFieldValues = new ArrayList<String>();
													
														// The response must have at least one section whose
														// "item" list holds maps with "text" and "value";
														// their order sets the field chooser's order.
														List<Map<String,Object>> sections = ((MultiSectionHandler) getBookQueryItemsTask.getHandler()).getSections();
														
														Map<String, Object> sectionsList = sections.get(0);
														
														final List<Map<String, String>> item = (List<Map<String, String>>) sectionsList.get("item");
														
														for(Map<String, String> data : item) {
															searchFieldNames.add(data.get("text").toString());
															searchFieldValues.add(data.get("value").toString());
														}
														
													// Matches the search_field argument to a field
													// value. For example, search_field "t" with values
													// ["a","t"] gives searchFieldIndex 1; with no match
													// the index keeps its value.
													for(int i =0 ; i < searchFieldValues.size(); i++) {
														if (searchField != null && searchField.equals(searchFieldValues.get(i))) {
															searchFieldIndex = i;
															break;
														}
													}
													
													// setListView runs before setSearchView, so
													// setSearchView sees the adapter and the lookups
													// that were just stored.
													setListView((ApiResponse) loadDataTask.getHandler());
													setSearchView();
													
												}
											}
											
										}
							    		});
								  getBookQueryItemsTask.execute(new Void[0]);
		 

							} else {
							
								setListView((ApiResponse) loadDataTask.getHandler());
							}
							
							// isLoading is cleared only on the success path. After a failed load it
							// stays true.
							AppConfig.isLoading = false;
						}
					}
				}
			});
			// The task runs in the background, and the listener above handles its result.
			loadDataTask.execute(new Void[0]);
		}catch (NullPointerException e) {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		if (method != null) {
			logIfEnabled(TAG,"onCreateOptionsMenu method:" + method);
		}
		// Insert items get ids i + 1 and titles from the parallel attribute list, so both lists
		// must have the same length.
		if (insertActionList != null) {
			for (int i = 0; i < insertActionList.size(); i++) {
				  MenuItem  tmpInsertMI = menu.add(0, i+1, 0, insertActionAttributesList.get(i).get("name").toString());
				  tmpInsertMI.setIcon(AppResources.DrawableRes.content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

		} else {
			menu.add(null);
		}	 
		// GetHoldByBid always gets the sort and location items. The four list methods get them
		// only when the show_sort_option_in_list_page string resource is "true".
		if ((method != null && (method.equals("GetHoldByBid"))) ||  (method != null && method.equals("LendBookList") && getActivity().getString(AppResources.StringRes.show_sort_option_in_list_page).equals("true")) ||
				(method != null && method.equals("UserReserveList") && getActivity().getString(AppResources.StringRes.show_sort_option_in_list_page).equals("true")) ||
				(method != null && method.equals("LendfileHistoryList") && getActivity().getString(AppResources.StringRes.show_sort_option_in_list_page).equals("true")) ||
				(method != null && method.equals("ReserveHistoryList") && getActivity().getString(AppResources.StringRes.show_sort_option_in_list_page).equals("true")))
				 {
			logIfEnabled("isOrderItemAdd", ""+orderItemAdded);
			logIfEnabled("!!!sortableFieldsList!!!", ""+sortableFields);

			// Each item appears only when the last response had entries for it, which is why
			// setListView refreshes the menu after binding.
			if (sortableFields != null && sortableFields.size() > 0) {

				MenuItem sortMI = menu.add(0, sortMenuId, 0, "排序");
				sortMI.setIcon(AppResources.DrawableRes.collections_sort_by_size)
				.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

			} 
			
			if (locations != null && locations.size() > 0) {
				  MenuItem locationMI = menu.add(0, locationMenuId, 0, "館藏地篩選");
				  locationMI.setIcon(AppResources.DrawableRes.location).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				  
					

			}
		} else if (method !=null && (method.equals("BookQuery") || method.equals("NewBookQuery")) && !orderItemAdded) {
			MenuItem sortOptionMI = menu.add(0, sortOptionMenuId, 0, "排序選項");
			sortOptionMI.setIcon(AppResources.DrawableRes.collections_sort_by_size)
			.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		logIfEnabled("onCreateOptionsMenu!!!", "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu, inflater);
	}


	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logIfEnabled("item.getItemId()", "" + item.getItemId());
		// Maps a menu id to an insert action. For example, item id 1 gives realIndex 0; the sort
		// ids 100 to 200 fall outside the list and are skipped.
		final int realIndex = item.getItemId() - 1;
		if (item.getItemId() != android.R.id.home) {
			logIfEnabled("item.getItemId()", "" + item.getItemId());
			if (insertActionAttributesList != null && insertActionAttributesList.size() > 0 && realIndex < insertActionAttributesList.size() && realIndex >= 0) {
				logIfEnabled("insertActionAttributesList", insertActionAttributesList.toString());
				logIfEnabled("insertActionList.get(position)", "" + insertActionList.get(realIndex));

				
				Map<String, String> data = insertActionAttributesList.get(realIndex);
				final String submitMethod = data.get("submitMethod").toString();
				final String submitModule  = data.get("submitModule").toString();
				
				
				
			// A form is opened only when the insert action has fields. The
			// submitModule:submitMethod pair becomes its action, and the field list is passed as
			// "data".
			if (insertActionList.get(realIndex).size() > 0) {
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
						
					Bundle arguments = new Bundle();
						
					arguments.putString("title", insertActionAttributesList.get(realIndex).get("name").toString());
					arguments.putString("action", data.get("submitModule").toString() + ":" + data.get("submitMethod").toString());
					arguments.putSerializable("data", insertActionList.get(realIndex));
						
					Fragment fragment = new TargetTypeHyLibForm();
					fragment.setArguments(arguments);
						
					ft.replace(AppResources.IdRes.realtabcontent, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
					
			}
			
		}
		
		// The location, sort and sort-option items are handled only while sortableFields is
		// non-null, which is also the case whenever those items were added.
		if (sortableFields != null) {
			if (item.getItemId() == locationMenuId) {
				showLocationDialog();
			} else if (item.getItemId() == sortMenuId) { //排序處理
				showSortDialog();
			} else if (item.getItemId() == sortOptionMenuId) { //排序處理
				showSearchFieldDialog();
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows sort-field and order spinners. On confirm, instead of reloading this list, it calls
	 * search() so a new list opens with the chosen order. It uses the same dialog layout as
	 * showSortDialog.
	 */
	private void showSearchFieldDialog() {
		
		if (sortableFields != null) {
			
			View container = LayoutInflater.from(
					getActivity()).inflate(AppResources.LayoutRes.cp_hylib_add_dialog, null);
			LinearLayout layout = (LinearLayout) container.findViewById(AppResources.IdRes.add_layout);
			final Spinner sortSpinner = new Spinner(getActivity());
			
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>
			(getActivity(),android.R.layout.simple_spinner_item, sortFieldNames);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sortSpinner.setAdapter(adapter);
			sortSpinner.setSelection(sortIndex);
			sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					pendingSortIndex = position;
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			
			});
			
			layout.addView(sortSpinner);
			
			
			// orderIndex is reset from this list's order argument each time, so the order spinner
			// preselects the order the list was opened with.
			for (int i = 0; i < orderValues.length; i++) {
				if (order != null && order.equals(orderValues[i])){
					orderIndex =i;
					break;
				}
			}
			final Spinner orderSpinner = new Spinner(getActivity());
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>
			(getActivity(),android.R.layout.simple_spinner_item, orderLabels);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			orderSpinner.setAdapter(adapter2);
			orderSpinner.setSelection(orderIndex);
			orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					pendingOrderIndex = position;
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			
			});
			layout.addView(orderSpinner);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("排序選項");
			builder.setView(container);
			// The dialog cannot be cancelled by touching outside; only its buttons close it.
			builder.setCancelable(false);
		    builder.setPositiveButton(AppResources.StringRes.common_confirm, 
		    		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The pending indices become the applied ones before search() reads
							// them. Afterwards the box is cleared and the keyboard hidden using
							// the fragment's root view.
							orderIndex = pendingOrderIndex;
							sortIndex = pendingSortIndex;
							search(searchEdit);
							if (searchEdit != null) {
								searchEdit.setText(""); //清除搜尋
							}

							InputMethodManager imm2 = (InputMethodManager)   getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm2.hideSoftInputFromWindow(
									getView().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							
						}
		    	
		    		});
		    builder.setNegativeButton(AppResources.StringRes.common_cancel, 
		    		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
		    	
		    		});
		
		    Dialog dialog = builder.create(); 
		    dialog.show();
		}
	}
	
	
	/**
	 * Shows sort-field and order spinners and, on confirm, reloads this list in place with a new
	 * sortParameter instead of opening a new fragment.
	 */
	private void showSortDialog() {

		 final Spinner sortSpinner = new Spinner(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(getActivity(),android.R.layout.simple_spinner_item, sortFieldNames);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(adapter);
		sortSpinner.setSelection(sortIndex);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				pendingSortIndex = position;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		}); 
		 
		final Spinner orderSpinner = new Spinner(getActivity());
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>
		(getActivity(),android.R.layout.simple_spinner_item, orderLabels);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orderSpinner.setAdapter(adapter2);
		orderSpinner.setSelection(orderIndex);
		orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				pendingOrderIndex = position;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});

			
		View container = LayoutInflater.from(
				getActivity()).inflate(AppResources.LayoutRes.cp_hylib_add_dialog, null);
		LinearLayout layout = (LinearLayout) container.findViewById(AppResources.IdRes.add_layout);

		layout.addView(sortSpinner);
		layout.addView(orderSpinner);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("排序");
		builder.setView(container);
		builder.setCancelable(false);
		builder.setPositiveButton(AppResources.StringRes.common_confirm,
				new DialogInterface.OnClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int id) {
						orderIndex = pendingOrderIndex;
						sortIndex = pendingSortIndex;
						// For example, paramName "p" and order index 1 give
						// "&parameter=p&parameter=sorttype:1". loadData appends it after the
						// paging and location parameters.
						sortParameter = "&parameter=" + sortableFields.get(sortIndex).get("paramName") + "&parameter=sorttype:" + orderValues[pendingOrderIndex];
						loadData();
					}
				});
		
		
		builder.setNegativeButton(AppResources.StringRes.common_cancel, 
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
	    	
	    		});
		Dialog dialog = builder.create(); 
	    dialog.show();
		
		
	}

	/**
	 * Shows a location spinner and, on confirm, reloads with a ksCode filter. The condition lets
	 * it run only when locations is non-null and non-empty.
	 */
	private void showLocationDialog() {
		
		if (locations != null && (locations == null  || locations.size() != 0)) {
			// Names are collected only the first time. If several entries match the "defaultValue"
			// attribute, the last match sets locationIndex.
			if (locationNames == null) {
				locationNames = new ArrayList<String>();

				
				if (locations != null && locations.size() > 0) {
					
					for (int i = 0; i< locations.size(); i++) {
						locationNames.add(locations.get(i).get("text").toString());
						if (locationAttributes != null && locationAttributes.get("defaultValue") != null && locationAttributes.get("defaultValue").equals(locations.get(i).get("value").toString())) {
							locationIndex =i;
						}
					}
				}
			}
			View container = LayoutInflater.from(
					getActivity()).inflate(AppResources.LayoutRes.cp_hylib_add_dialog, null);
			
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, locationNames);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner = new Spinner(getActivity());
			spinner.setAdapter(spinnerAdapter);
			spinner.setSelection(locationIndex);
			spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					locationIndex = arg2;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			
			LinearLayout layout = (LinearLayout) container.findViewById(AppResources.IdRes.add_layout);
			layout.addView(spinner);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (locationAttributes!=null && locationAttributes.get("name") != null) {
				builder.setTitle(locationAttributes.get("name").toString());
			}
			builder.setView(container);
			builder.setCancelable(false);
			builder.setPositiveButton(AppResources.StringRes.common_confirm, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The filter replaces any earlier one instead of being added to it.
							// For example, a location value "A1" gives "&parameter=ksCode:A1".
							extraParams = "&parameter=ksCode:" + locations.get(locationIndex).get("value").toString();
							loadData();
						}
			});
			
			builder.setNegativeButton(AppResources.StringRes.common_cancel, 
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
	    		});
			
			Dialog dialog = builder.create(); 
			dialog.show();
		}
	}
	
	/**
	 * Lists the actions of row i by their itemAction names and runs the chosen one. "delete"
	 * actions and actions without fields are confirmed and then sent with doAction, while actions
	 * with fields open a TargetTypeHyLibForm.
	 */
	@SuppressLint("NewApi")
	private void showItemActionDialog(final int i) {
		// itemActions must have an entry at position i whenever it is non-empty, and every action
		// needs an "itemAction" map with a name.
		if (itemActions.size() > 0) {
			logIfEnabled("name", itemActions.get(i).toString());
			final ArrayList<Map<String, Object>> action	= (ArrayList<Map<String, Object>>) itemActions.get(i);
			
			if (action.size() > 0) {
				ArrayList<String> actionList = new ArrayList<String>();
				
				logIfEnabled("action.size()", action.size() + "");
				for (int a = 0; a < action.size(); a++) {
					Map<String, Object> data = action.get(a);
					logIfEnabled("data", data.get("itemAction").toString());
					Map<String, Object> actionDataAttribute = (Map<String, Object>) data.get("itemAction");
					logIfEnabled("actionDataAttribute", actionDataAttribute.get("name").toString());
					actionList.add(actionDataAttribute.get("name").toString());
				}

				final String[] itemsAction = new String[actionList.size()];
				actionList.toArray(itemsAction);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(itemsAction, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Map<String, Object>> actionList = (ArrayList<Map<String, Object>>) itemActions.get(i);
						Map<String, Object> actionData = (Map<String, Object>) actionList.get(which);
						logIfEnabled("actionData", actionData.toString());
						Map<String, Object> actionDataItemAction = (Map<String, Object>) actionData.get("itemAction");
						logIfEnabled("actionDataItemAction", actionDataItemAction.toString());
						
						// Every action needs a "param" list and "module", "method" and "type"
						// values, since their size and toString are used without null checks.
						List<Map<String, Object>> data =  (ArrayList<Map<String, Object>>) actionData.get("param");
						
						final String name = actionDataItemAction.get("name").toString();
						final String module = actionDataItemAction.get("module").toString();
						final String method = actionDataItemAction.get("method").toString();
						final String type = actionDataItemAction.get("type").toString();
						String newActionParam = "";
						for (int o = 0; o < data.size(); o ++) {
							Map<String, Object> paramData = data.get(o);
							newActionParam = newActionParam + "&parameter=" + paramData.get("name") + ":" + paramData.get("value");
						}
						
						// For example, module "M", method "R" and params [{name:"id", value:"7"}]
						// give "M:R&parameter=id:7".
						final String actionUrl = module + ":" + method + newActionParam;
						
	                	logIfEnabled("cateId", module + "," + method + "," + newActionParam);
						logIfEnabled("onclick", ("actionUrl=" + actionUrl));
						
						// "delete" actions always ask for confirmation with the action's
						// confirmText before doAction runs.
						if (type.equals("delete")) {
							String confirmMessage = actionDataItemAction.get("confirmText").toString();
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(name)
								.setMessage(confirmMessage)
								.setNegativeButton(AppResources.StringRes.common_cancel, null)
								.setPositiveButton(AppResources.StringRes.common_confirm, 
									new DialogInterface.OnClickListener() {	
										@Override
										public void onClick(DialogInterface dialog, int which) {
											doAction(actionUrl, name);
											
										}
								}).show();
	
						} else {
							logIfEnabled("action.get(which)", "" + action.get(which));
							
							final Map<String, Object> actionData2 = action.get(which);
							final List<Map<String, String>> field = (List<Map<String, String>>) actionData2.get("field");
							final List<Map<String, Object>> param = (List<Map<String, Object>>) actionData2.get("param");
							logIfEnabled("field", field + "");
							logIfEnabled("field size", "" + (field == null ? 0 : field.size()));
							
							
							// An action with fields always opens a form. The confirmText is
							// optional and is passed along as a possibly null argument.
							if (field != null && field.size()>0) {
								
								//有field就一定會有form，而有confirmText不一定會有form
								String confirmMessage = null;
								
								if (actionDataItemAction.get("confirmText") != null) {
									confirmMessage = actionDataItemAction.get("confirmText").toString();
								}
									
									ArrayList<Map<String, String>> newItemsList = new ArrayList<Map<String, String>>();
									
									logIfEnabled("itemsList size", ""+itemsList.size());
									// Removes the row's own location from the choices. For
									// example, with row KeepSiteId "K1" and RegionId "R1", items
									// {K1,R1} and {K2,R1} leave only K2. Rows without a RegionId
									// keep every item but drop the region key.
									for (int t = 0; t < itemsList.size(); t++)
									{
										logIfEnabled("!!!1", rows.get(i).get("KeepSiteId")+","+((String)itemsList.get(t).get("value")));
										logIfEnabled("!!!2", rows.get(i).get("RegionId")+","+((String)itemsList.get(t).get("region")));
										// 如果 RegionId 為null, 表示搜尋結果沒有 RegionId.
										if (rows.get(i).get("RegionId") != null)
										{
											if (  !rows.get(i).get("KeepSiteId").equals(itemsList.get(t).get("value")) ||
													!rows.get(i).get("RegionId").equals(itemsList.get(t).get("region"))
												)
											{
												Map<String, String> newHashMap = new HashMap();
												
												newHashMap.put("value", (String)itemsList.get(t).get("value"));
												newHashMap.put("region", (String)itemsList.get(t).get("region"));
												newHashMap.put("text", (String)itemsList.get(t).get("text"));
												newItemsList.add(newHashMap);
											}
										} else
										{
											Map<String, String> newHashMap = new HashMap();
												newHashMap.put("value", (String)itemsList.get(t).get("value"));
												newHashMap.put("text", (String)itemsList.get(t).get("text"));
												newItemsList.add(newHashMap);
										}
									}
									logIfEnabled("!!!newItemsList", ""+newItemsList);
									
									FragmentManager fm = getActivity().getSupportFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();
									
									Bundle arguments = new Bundle();
									
									arguments.putString("title", itemsAction[which]);
									arguments.putString("action", module + ":" + method);
									arguments.putString("confirmText", confirmMessage);
									arguments.putString("name", name);
									arguments.putSerializable("data", (Serializable) field);
									arguments.putSerializable("param", (Serializable) param);
									
									// otherParams adds the parameter name and the filtered
									// location list to the form's arguments. Without it, the form
									// gets neither.
									if (otherParams != null) {
										arguments.putSerializable("other_param_id", (Serializable) otherParams.get("parameterName"));
										arguments.putSerializable("other_param_value", newItemsList);
										Log.d("TargetTypeHyLibLp", "other_param_id:" + otherParams.get("parameterName") + ",other_param_value:" + newItemsList + ",name:" + name); 
									}
									Fragment fragment = new TargetTypeHyLibForm();
									fragment.setArguments(arguments);
									
									ft.replace(AppResources.IdRes.realtabcontent, fragment);
									ft.setTransition(FragmentTransaction.TRANSIT_NONE);
									ft.addToBackStack(null);
									ft.commit();
							}  else {
								// Without fields, the confirmText is used when present; otherwise
								// a generic question built from the action name is shown. Both
								// call doAction with the same actionUrl.
								if (actionDataItemAction.get("confirmText") != null) {
									String confirmMessage = actionDataItemAction.get("confirmText").toString();
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(name)
										.setMessage(confirmMessage)
										.setNegativeButton(AppResources.StringRes.common_cancel, null)
										.setPositiveButton(AppResources.StringRes.common_confirm, 
											new DialogInterface.OnClickListener() {	
												@Override
												public void onClick(DialogInterface dialog, int which) {
													doAction(actionUrl, name);
													
												}
										}).show();
									
								} else {
									 new AlertDialog.Builder(getActivity())
									 .setTitle("訊息")
									 .setMessage("您確定要" + name + "嗎？")
									 .setNegativeButton(AppResources.StringRes.common_cancel, null)
									 .setPositiveButton(AppResources.StringRes.common_confirm, 
											 new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											doAction(actionUrl, name);
										}
									}).show();
									 
								}
								
							}
						}
						
					}
				}).show();
			}
		}		
	}
	
	@Override
	public void onStart() {
		logIfEnabled(TAG,"onStart");
		super.onStart();
	}
	
	@Override
	public void onDetach() {
		// A running list request is cancelled with interruption once the fragment leaves its
		// activity.
		super.onDetach();
		logIfEnabled(TAG,"onDetach");
		
		if (loadDataTask != null && loadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadDataTask.cancel(true);
		}

	}
	@Override
	public void onStop() {
		Log.d(TAG,"onStop");
		// The flag is read by loadData's empty-result check, so a result arriving after stop can
		// pop the fragment without a dialog.
		stopped = true;
		
		if (loadDataTask != null && loadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			
			loadDataTask.cancel(true);
			Log.d(TAG,"onStop AsyncTask.Status.FINISHED");
		}
		
		// Finishing the adapter's action mode closes the contextual bar so it does not outlive the
		// page. The field is reset to null afterwards.
		if (rowAdapter != null) {
			actionMode = ((TextListPageAdapter) rowAdapter).getActionMode();
			if (actionMode!=null) {
				actionMode.finish();
				logIfEnabled("TargetTypeHyLibLp onStop","finish");
			}
			actionMode=null;
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		if (listView != null) {
			// Removing the adapter drops the list's link to the adapter before the memory cache of
			// the Glide image loader is cleared.
			listView.setAdapter(null);
		}
		
		Glide.get((Context) getActivity()).clearMemory();
		
	}

	/**
	 * Tells whether row position has an item action named 續借 by parsing the string form of its
	 * action list with org.json. Parse failures are printed and give false.
	 */
	private boolean hasLoanAction(int position) {
		 boolean has = false;
		 try {
			 JSONArray actions = new JSONArray(itemActions.get(position).toString());

			 for (int i = 0; i < actions.length(); i++) {
				 JSONObject actionObj = (JSONObject) actions.get(i);
				 JSONObject itemAction = actionObj.getJSONObject("itemAction");
				 String name = itemAction.getString("name");

				 if (name.equals("續借")) {
					 has = true;
					 break;
				 }

			 }
		 } catch (JSONException je) {
			 je.printStackTrace();
		 }

		 return has;
	}

	/**
	 * Logs out in the background behind a progress dialog. When done, it runs the callbacks,
	 * refreshes the list, resets the notice badge and pops one back-stack entry if there is one.
	 */
	public class LogoutTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Cleared by onCancelled. logout reads it before clearing the session, so a task cancelled
		 * before its background step starts leaves the session alone.
		 */
		private boolean             active    = true;
		private List<LoadCallback > callbacks = new ArrayList<LoadCallback>();
		
		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			// The dialog is stored in the fragment's field so onLogoutDone can dismiss it later.
			progressDialog = ProgressDialog.show(
					getActivity(), "登出中","請稍後...");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// doInBackground only delegates, which keeps the logout steps in one method.
			return logout(params);
		}

		@SuppressLint("NewApi")
		protected Void logout(Void... params) {
			
			if (active) {
				if (accountManager != null) {
					accountManager.clearSession();
				}
				try{
				// 1000 * 300 / 1000 is 300, so the background thread pauses 300 ms after clearing
				// the session while the progress dialog stays up.
				Thread.sleep(1000 * 300 / 1000);
				} catch (InterruptedException e) {
				  AppConfig.logIfEnabled("!!!!!!!!!!!", e.getMessage());
				}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onLogoutDone(result);
		}

		protected void onLogoutDone(Void result) {
			progressDialog.dismiss();
			
			// Callbacks run on the UI thread before the adapter refresh and the back-stack pop.
			// The callback from setListView switches to the first tab.
			for (LoadCallback callback : callbacks) {
				callback.onLoaded();
			}
			
			// rowAdapter is already set here, because the logout button only exists after
			// setListView has built the adapter in the same call.
			rowAdapter.notifyDataSetChanged();
			// The tabs are reset with the session's current notice count, and then one back-stack
			// entry is popped if any exists.
			MainTabActivity.resetTabView(UserSession.getInstance().getNoticeCount(), false);
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			publishProgressSafely(values);
		}

		/**
		 * Progress is forwarded only while the task has not been cancelled.
		 */
		protected void publishProgressSafely(Integer... values) {
			if (!isCancelled()) {
				super.onProgressUpdate(values);
			}
		}

		@Override
		protected void onCancelled() {
			active = false;
			logIfEnabled("onCancelled", "onCancelled");
			super.onCancelled();
		}

		/**
		 * Callbacks must be added before the task finishes. setListView adds its callback before
		 * calling execute.
		 */
		public void addCallback(LoadCallback r) {
			callbacks.add(r);
		}
	}

}
