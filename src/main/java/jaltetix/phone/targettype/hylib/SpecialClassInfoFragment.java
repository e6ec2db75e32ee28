/*
 * Builds a library search page: a keyword box with option spinners loaded from the server, an
 * optional course-reserve zone backed by a local SpecifiedBook table, an optional strip of
 * new-book thumbnails, and barcode lookup through an external scanner app. onCreateView calls
 * loadData, which runs the search-items task; its callback fills spinnerOptions, builds the search
 * views, then starts the course and new-book tasks if their zones are enabled. Each search, scan
 * or tap replaces the realtabcontent container with a list, group or detail fragment and adds it
 * to the back stack. The multi-choice spinner writes keepSite, which submitSearch reads, and
 * queryCount and saveSpecialClasses share the database and cursor fields.
 */
package jaltetix.phone.targettype.hylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.task.CatalogSyncTask;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.task.SettingsSyncTask;
import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.parser.MultiSectionHandler;
import jaltetix.phone.parser.RowListHandler;
import jaltetix.phone.textlist.TextListPageAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SpecialClassInfoFragment extends BasePageFragment {
	/**
	 * Tag for the keepSite debug log in the multi-choice spinner listener.
	 */
	private final String logTag = "HyLibSpecialClassInfo";
	private String searchTitle;
	/**
	 * Arguments read once in onCreate; action is later used as the request for QR scan lookups.
	 */
	private String node2Id;
	private String module;
	private String action;
	private String needLogin;
	private UserSession sessionManager;
	/**
	 * Holds the search-items task first; handleScanResult replaces it with a new task for QR
	 * scans, and onStop cancels whichever one is current.
	 */
	private CatalogSyncTask queryTask;
	private SettingsSyncTask specialClassTask;
	/**
	 * Shared by queryCount and saveSpecialClasses, which each open a fresh helper and connection
	 * and close it when they finish.
	 */
	private SpecifiedBookDbHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Last cursor opened by queryCount; onDestroy closes it if it is still set.
	 */
	private Cursor cursor;

	ActionMode actionMode;
	/**
	 * Set to a TextListPageAdapter in loadSpecialClassList; onStop reads the adapter's action mode
	 * through it.
	 */
	BaseAdapter resultAdapter;
	ArrayList<String> titles;
	ArrayList<String> values;

	private List<Map<String, String>> searchFields;
	/**
	 * Value of the spinner tagged "field" at the most recent search, sent on as search_field; it
	 * keeps its old value when no such spinner exists.
	 */
	private String searchField;
	private LinearLayout spinnerLayout;
	/**
	 * Sections from MultiSectionHandler; each map holds "id", "multiSection" and an "item" list of
	 * maps with "text" and "value". Index s here matches child s of spinnerLayout, because
	 * initSearchViews adds exactly one spinner per section in order.
	 */
	protected List<Map<String, Object>> spinnerOptions;
	
	private LinearLayout searchZone;
	
	/**
	 * Comma-separated values picked in the multi-choice spinner, sent as the keepsite parameter;
	 * it stays null until that spinner's selection first changes.
	 */
	protected String keepSite;

	//for new books
	private List<Map<String, Object>> newBooks;
	/**
	 * Parallel to newBooks by row index: targets hold navigation attributes, params hold
	 * name/value lists, and the display keys and types name the columns.
	 */
	private List<Map<String, String>> newBookTargets;
	private ArrayList<ArrayList<Map<String, String>>> newBookParams;
	private List<String> newBookDisplayKeys;
	private List<String> newBookDisplayTypes;
	private HistorySyncTask newBooksTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("de", "TargetTypeHyLibSpecialClassInfo onCreate");

		Bundle arguments = getArguments();
		node2Id = arguments.getString(AppConfig.idKey);
		searchTitle = arguments.getString(AppConfig.textKey);
		module = arguments.getString(AppConfig.moduleAttr);
		String method = arguments.getString(AppConfig.methodKey);
		needLogin = arguments.getString(AppConfig.needLoginKey);
		action = arguments.getString(AppConfig.actionKey);
		AppConfig.logIfEnabled("create action", action+"123");
		if (action == null || action.length() == 0) {
			action = module + ":" + method;
		}
		AppConfig.logIfEnabled("de", "node2Id="+node2Id);
		
		AppConfig.logIfEnabled("de oncreate", "action="+action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), searchTitle, null);
		MainTabActivity.setTitleText(searchTitle);
		// Clears any views left in the container before the new layout is inflated into it.
		container.removeAllViews();
		
		titles = new ArrayList<String>();
		values = new ArrayList<String>();
		
		sessionManager = UserSession.getInstance();

		loadData();

		View v = inflater.inflate(AppResources.LayoutRes.lp_hylib_book_query_module, container, false);
		contentView = v;
		
		searchZone = (LinearLayout) v.findViewById(AppResources.IdRes.searchZone);
		searchZone.setVisibility(View.VISIBLE);
		
		LinearLayout teach_zone = (LinearLayout)v.findViewById(AppResources.IdRes.teach_zone);
		
		// Both zone flags are string resources compared to the literal "true"; any other value
		// keeps the zone hidden.
		if(getString(AppResources.StringRes.show_teacher_zone).equals("true")){
			teach_zone.setVisibility(View.VISIBLE);
			// Offline, the list is built at once from whatever the local table already holds;
			// online it is built in the course task's callback after fresh rows are saved.
			if(!AppConfig.isNetworkAvailable(getActivity())){
				loadSpecialClassList();
			}
			
		}
		
		LinearLayout new_books_zone = (LinearLayout)v.findViewById(AppResources.IdRes.new_books_zone);
		LinearLayout new_books_list_btn_container = (LinearLayout)v.findViewById(AppResources.IdRes.new_books_list_btn_container);
		if(getString(AppResources.StringRes.show_new_books_zone).equals("true")){
			new_books_zone.setVisibility(View.VISIBLE);
			new_books_list_btn_container.setVisibility(View.VISIBLE);
			// Opens the full new-book list through the app's target navigation rather than a
			// direct fragment swap.
			Button newBookListButton = (Button)v.findViewById(AppResources.IdRes.btn_new_book_list);
			newBookListButton.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					
					Bundle extras = new Bundle();
					extras.putString("targetType", "hylib");
					extras.putString("module", "BookSearchModel");
					extras.putString("method", "NewBookList");
					extras.putString("title", "新書介紹");
					extras.putString("text", "新書介紹");
					AppConfig.navigateToTarget(getActivity(), extras, 0);
							
				}
			});
		}

		// The host must be a MainTabActivity, or this cast throws.
		MainTabActivity activity = (MainTabActivity)getActivity();
		activity.getSupportActionBar().show();

		return v;
	}

	/**
	 * Empty text only shows a toast. Otherwise the action is
	 * "BookSearchModel:BookQuery&parameter=input:" + encoded text plus one parameter per tagged
	 * spinner, for example text java and a "field" spinner set to value title give
	 * "...input:java&parameter=field:title". Only the text is URL-encoded; option values are
	 * appended as they are.
	 */
	protected void submitSearch(EditText searchEdit){
		if (searchEdit.getText().length()>0){
			FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
			Bundle extras = new Bundle();
			extras.putString("text", searchTitle);
			extras.putString("module", "BookSearchModel");
			extras.putString("method", "BookQuery");
			String action = "BookSearchModel:BookQuery&parameter=input:"+URLEncoder.encode(searchEdit.getText().toString());
			// Children of spinnerLayout and entries of spinnerOptions share an index. The
			// multi-choice spinner has no tag and is skipped here; its choice travels through
			// keepSite in tmpParams instead.
			for (int v=0; v<spinnerLayout.getChildCount(); v++) {
				Spinner s = (Spinner) spinnerLayout.getChildAt(v);
				if (s.getTag() != null) {
					int choice = s.getSelectedItemPosition();
					Map<String, Object> item = spinnerOptions.get(v);
					List<Map<String, Object>> options = (List<Map<String, Object>>) item.get("item");
					Map<String, Object> option = options.get(choice);
					action += "&parameter="+s.getTag()+":"+((String) option.get("value")).toString();
					if ("field".equals(s.getTag().toString())) {
						searchField = ((String) option.get("value")).toString();
					}
					
				}
			}
			extras.putString("action",  action);
			extras.putBoolean("zero", true);
			extras.putString("keyword", searchEdit.getText().toString());
			AppConfig.logIfEnabled("action", action);
			extras.putString("search_field", searchField);
			
			// Sent only after the multi-choice spinner has changed at least once; an empty
			// keepSite still sends "&parameter=keepsite:".
			if(keepSite != null){
				extras.putString("tmpParams", "&parameter=keepsite:" + keepSite);
			}				
			
			// The result list replaces the current tab content and goes on the back stack, so Back
			// returns to this page.
			Fragment f = new LibraryListFragment();
			f.setArguments(extras);
			trans.replace(AppResources.IdRes.realtabcontent, f);
			trans.setTransition(FragmentTransaction.TRANSIT_NONE);
			trans.addToBackStack(null);
			trans.commit();
		}  else {
			Toast.makeText(getActivity(), "請輸入搜尋文字", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Requires contentView and spinnerOptions to be set, so it is only called from the
	 * search-items callback. Each section becomes a MultiChoiceSpinner when "multiSection" is
	 * "true", otherwise a plain Spinner tagged with the section id.
	 */
	protected void initSearchViews() {
		ImageView barcodeBtn = (ImageView) contentView.findViewById(AppResources.IdRes.isbn_search);
		barcodeBtn.setImageDrawable(AppConfig.createDimmedStateDrawable(getActivity(), AppResources.DrawableRes.scran));

		final EditText searchEdit = (EditText) contentView.findViewById(AppResources.IdRes.search_edit);
		
		ImageView searchIcon = (ImageView) contentView.findViewById(AppResources.IdRes.search_icon);
		final ImageView deleteBtn = (ImageView) contentView.findViewById(AppResources.IdRes.search_delete);
		final ImageView searchBtn = (ImageView) contentView.findViewById(AppResources.IdRes.search_btn);
		spinnerLayout = (LinearLayout) contentView.findViewById(AppResources.IdRes.spinnerLayout);
		
		for (int s=0; s<this.spinnerOptions.size(); s++) {
			Map<String, Object> item = this.spinnerOptions.get(s);
			final String id = (String) item.get("id");
			String isMultiSection = (String) item.get("multiSection");
			final List<Map<String, Object>> items = (List<Map<String, Object>>) item.get("item");
			List<String> texts = new ArrayList<String>();
			for (Map<String, Object> option: items) {
				texts.add(((String)option.get("text")).toString());
			}
			
			if (isMultiSection != null && isMultiSection.equals("true")) {

				MultiChoiceSpinner sp = new MultiChoiceSpinner(getActivity());

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item,
						texts.toArray(new String[0]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp.setAdapter(adapter);

				sp.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));
				// "全部" is the label passed to setup. The listener rebuilds keepSite from the
				// selection on every change.
				sp.setup(texts, "全部", new MultiChoiceSpinner.SelectionListener() {

					@Override
					public void onSelectionChanged(boolean[] selected) {
						// When item 0 is selected only its value is kept. Otherwise each selected
						// value gets a trailing comma, and the last comma is cut: selected [false,
						// true, true] with values a, b, c gives "b,c,", then "b,c". Nothing
						// selected leaves "".
						keepSite = "";
						
						if(selected[0]){
							Map<String, Object> option0 = items.get(0);
							
							keepSite = ((String)option0.get("value")).toString();
							
						} else {
							for (int i = 0; i < selected.length; i++) {																		
									if (selected[i]) {
										Map<String, Object> option = items.get(i);
										keepSite += ((String)option.get("value")).toString()+",";
									} 											
								
							}
						}
						
						Log.d(logTag, "keepsiteResult:"+keepSite);											
						if(keepSite.indexOf(",")>-1){
							keepSite = keepSite.substring(0,keepSite.length()-",".length()) ;
						}
					}
				});

				spinnerLayout.addView(sp);
				
			} else {
				// The tag is the section id, which submitSearch uses as the parameter name and
				// checks against "field".
				Spinner spinner = new Spinner(getActivity());
				spinner.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));
				spinner.setTag(id);
				ArrayAdapter adapter = new ArrayAdapter(getActivity(),
				        android.R.layout.simple_spinner_item, texts.toArray(new String[0]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinnerLayout.addView(spinner);
				
			}
			
		}
		if (getString(AppResources.StringRes.isUseSelectorAtSearch).equals("false")) {
			searchIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
		} 
		
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		// submitSearch reads the text before it is cleared; clearing it also hides the delete and
		// search buttons through the watcher below.
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSearch(searchEdit);
				searchEdit.setText("");
				// To dismiss the keyboard
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
			}
		});
		// Delete and search buttons show only while the box holds text.
		searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					deleteBtn.setVisibility(View.VISIBLE);
					searchBtn.setVisibility(View.VISIBLE);
				} else {
					deleteBtn.setVisibility(View.GONE);
					searchBtn.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
		});
		
		// Handles only the key-down of Enter or D-pad center and returns true to consume it; every
		// other key or action returns false so the box still handles it.
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        //If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
		          switch (keyCode)
		          {
		            case KeyEvent.KEYCODE_DPAD_CENTER:
		            case KeyEvent.KEYCODE_ENTER:                
		            {
		            	submitSearch(searchEdit);
		            	searchEdit.setText("");
		            	// To dismiss the keyboard
		        		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		                  return true;
		            }
		            default: break;
		          }
		        }
		        return false;
		      }
		    });
		

		// Checks that some activity handles the scan action before starting it for a result; with
		// none, the alert's button opens the scanner's store page.
		barcodeBtn.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				if (isIntentHandlerAvailable("com.google.zxing.client.android.SCAN")) {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(intent, AppConfig.requestCode);
				} else {
					showAlert("發生錯誤!", "請上Google Play下載條碼掃描器程式", true);
				}					
			}
		});
		AppConfig.logIfEnabled("TargetTypeHyLibSpecialClassInfo", "onCreateView");
		AppConfig.logIfEnabled("needLogin", "needLogin:" + needLogin);

	}

	/**
	 * Builds three fixed rows for teacher, department and course, each with a count of distinct
	 * values from the local table. Tapping a row opens BookGroupFragment with "type" set to the
	 * column name.
	 */
	protected void loadSpecialClassList() {
		AppConfig.logIfEnabled("setListView", "setListView");

		final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		List<String> tabs0 = new ArrayList<String>();
		List<String> bubbleText = new ArrayList<String>();
		List<String> datName = new ArrayList<String>();

		getActivity().invalidateOptionsMenu();
		
		Map<String, String> m = new HashMap();
		m.put("functionName", "依開課教師");
		m.put("count",queryCount("SELECT COUNT(DISTINCT  teacherName ) FROM SpecifiedBook"));
		m.put("type","teacherName");
		m.put("image","images/teacher.gif");
		data.add(m);
		
		Map<String, String> m2 = new HashMap();
		m2.put("functionName", "依開課系所");
		m2.put("count",queryCount("SELECT COUNT(DISTINCT  department) FROM SpecifiedBook"));
		m2.put("type","department");
		m2.put("image","images/department.gif");
		data.add(m2);
		
		Map<String, String> m3 = new HashMap();
		m3.put("functionName", "依課程名稱");
		m3.put("count",queryCount("SELECT COUNT(DISTINCT  courseName ) FROM SpecifiedBook"));
		m3.put("type","courseName");
		m3.put("image","images/class.gif");
		data.add(m3);

		List<String> tabs = new ArrayList<String>();
		tabs.add("functionName");
		tabs.add("count");
		tabs.add("image");
		List<String> ctrlIds = new ArrayList<String>();
		ctrlIds.add("title");
		ctrlIds.add("bubble");
		ctrlIds.add("image");

		// Passed to the adapter as four empty strings.
		tabs0.add("");
		tabs0.add("");
		tabs0.add("");
		tabs0.add("");

		ListView lv = (ListView) contentView.findViewById(AppResources.IdRes.listView);
		resultAdapter = new TextListPageAdapter(getActivity(), (List) data, tabs0,
				tabs, ctrlIds, actionMode, null, lv);
		((TextListPageAdapter) resultAdapter).setSubmitter(this);
		lv.setAdapter(resultAdapter);
		lv.setOnTouchListener(pagingTouchListener);
		// Sets the list's height to the sum of its rows so all three show at once.
		fitListViewHeight(lv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle extras = new Bundle();
				extras.putString("text", data.get(position).get("functionName"));

				extras.putString("type", data.get(position).get("type"));

				Fragment f = new BookGroupFragment();
				f.setArguments(extras);
				trans.replace(AppResources.IdRes.realtabcontent, f);
				trans.setTransition(FragmentTransaction.TRANSIT_NONE);
				trans.addToBackStack(null);
				trans.commit();
			}
		});
	}
	
	/**
	 * Runs the query on a new connection and returns the first column of the last row as a string.
	 * A COUNT query yields one row, such as "12". Any exception returns "0".
	 */
	private String queryCount(String s){
		String Count="0";
	
		dbHelper = new SpecifiedBookDbHelper(getActivity());
		database = dbHelper.getWritableDatabase();
		
		String sqlQuery = s;
		try{
			cursor = database.rawQuery(sqlQuery, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AppConfig.logIfEnabled("cursor", ""+cursor.getString(0));
				Count = cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.close();
			database.close();
		} catch (Exception e) {
			Count = "0";
			Log.e("mydebug", "error @ getCount:"+e.getLocalizedMessage());
		}
		return Count;
	}
	
	/**
	 * Only logs; lifecycle work is left to the superclass.
	 */
	@Override
	public void onStart() {
		AppConfig.logIfEnabled("TargetTypeHyLibLp2", "onStart");
		super.onStart();
		
	}
	
	/**
	 * Ends any action mode the list adapter started and cancels the search-items and course tasks
	 * so their callbacks don't run on a stopped page.
	 */
	@Override
	public void onStop() {

		AppConfig.logIfEnabled("TargetTypeHyLibLp2", "onStop");
		if (resultAdapter != null) {
			actionMode = ((TextListPageAdapter)resultAdapter).getActionMode();
			if (actionMode != null) {
				actionMode.finish();
				AppConfig.logIfEnabled("TargetTypeHyLibLp2 onStop", "finish");
			}
			actionMode = null;
		}
		if (specialClassTask != null) {
			specialClassTask.cancel(true);
		}
		if (queryTask != null) {
			queryTask.cancel(true);
		}
		super.onStop();
	}
	
	@Override
	protected void loadData() {
		sessionManager = UserSession.getInstance();
		queryTask = new CatalogSyncTask(getActivity(), sessionManager, "BookSearchModel:BookQueryItems");
		queryTask.addListener(new LoadCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onLoaded() {
				if (queryTask.getHandler() != null) {
					if (queryTask.isSucceeded()) {
						searchFields = ((MultiSectionHandler) queryTask.getHandler()).getItems();
						spinnerOptions = ((MultiSectionHandler) queryTask.getHandler()).getSections();
						if (searchFields != null) {
							for (int i = 0; i < searchFields.size(); i++) {
								titles.add(((String) searchFields.get(i).get("text")).toString());
								values.add(((String) searchFields.get(i).get("value")).toString());
							}
							initSearchViews();
							
							if(getString(AppResources.StringRes.show_teacher_zone).equals("true")){
								if(specialClassTask != null){
									specialClassTask.execute();
								}
							}
							
							if(getString(AppResources.StringRes.show_new_books_zone).equals("true")){
								if(newBooksTask != null){
									newBooksTask.execute();
								}
							}
							
						}
					}
				}
			}
		});
		queryTask.execute();
		
		if(getString(AppResources.StringRes.show_teacher_zone).equals("true")){
			specialClassTask = new SettingsSyncTask(getActivity(), sessionManager, "BookSearchModel:SpecialClassInfo");
			
			specialClassTask.addListener(new LoadCallback() {
				
				@Override
				public void onLoaded() {
					if (specialClassTask.getHandler() != null) {
						if (specialClassTask.isSucceeded()) {
							// Fresh server rows are saved first, so the counts in
							// loadSpecialClassList include them.
							try {
								saveSpecialClasses();

								loadSpecialClassList();
							} catch (NullPointerException e) {
								// A null pointer in either call closes the shared connection.
								database.close();

							}
						}
					}
				}
			});
		}
		
		if(getString(AppResources.StringRes.show_new_books_zone).equals("true")){
			newBooksTask = new HistorySyncTask(getActivity(), sessionManager, "BookSearchModel:NewBookList");
			newBooksTask.addListener(new LoadCallback() {

				@Override
				public void onLoaded() {
					if (newBooksTask.getHandler() != null) {
						if (newBooksTask.isSucceeded()) {
							// Both lists are replaced with empty ones once new books arrive.
							titles = new ArrayList<String>();
							values = new ArrayList<String>();
							newBooks = ((ApiResponse) newBooksTask.getHandler()).getRows();
							newBookTargets = ((ApiResponse) newBooksTask.getHandler()).getRowsAttributes();
							newBookParams = ((ApiResponse) newBooksTask.getHandler()).getRowParams();
							newBookDisplayKeys = ((ApiResponse) newBooksTask.getHandler()).getColumnKeys();
							newBookDisplayTypes = ((ApiResponse) newBooksTask.getHandler()).getDisplayTypes();
							
							// Stops when the fragment has been detached by the time the data
							// arrives, since the sizes below need the activity's resources.
							if (getActivity() == null) {
								return;
							}
							// Integer resources are in dp and are scaled to pixels: density 2.0
							// and a width value of 80 give 160 px.
							float density = getActivity().getResources().getDisplayMetrics().density;
							int width = (int) (density * getActivity().getResources().getInteger(AppResources.DimenRes.lib_book_query_new_books_image_width));
							int height = (int) (density * getActivity().getResources().getInteger(AppResources.DimenRes.lib_book_query_new_books_image_height));
							Log.d("HyLibSpecialInfo", "density:"+density+",width:"+width+",height:"+height);
							LinearLayout c = (LinearLayout)contentView.findViewById(AppResources.IdRes.new_books_container);
							int count = 0;
							int row = 0;
							// row counts every book, including ones skipped for lacking imgUrl, so
							// a button's tag stays aligned with newBookTargets and newBookParams.
							for (Iterator<Map<String, Object>> iter = newBooks.iterator(); iter.hasNext(); row++) {
								Map<String, Object> book = (Map<String,Object>)iter.next();
								Log.d("mydebug","sid = "+book.get("sid")+", imgUrl = "+book.get("imgUrl"));


								// Only books with an imgUrl get a button. The tag is the book's
								// row index, which openNewBookDetail uses.
								// At most 30 buttons are added, then the loop stops.
								if (book.get("imgUrl") != null) {									
									final ImageButton b = new ImageButton(getActivity());
									b.setLayoutParams(new ViewGroup.LayoutParams(width,height));
									ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(b.getLayoutParams());
									margin.setMargins(8,5,8,5);
									b.setLayoutParams(new LinearLayout.LayoutParams(margin));
									b.setTag(row);
					        		b.setOnClickListener(new View.OnClickListener() {					        			
										@Override
										public void onClick(View v) {
											ImageButton circleButton = (ImageButton)v;
											Log.d("mydebug","click on "+(Integer)circleButton.getTag());
											Log.d("mydebug","book id = "+((Map<String,Object>)newBooks.get(Integer.valueOf(circleButton.getTag().toString()))).get("sid"));
											openNewBookDetail(Integer.valueOf(circleButton.getTag().toString()));
										}
									});
									// A translucent dark background shows while the cover loads.
									b.setBackgroundColor(0x30000000);
					        		c.addView(b);
					        		
					        		if (getActivity() != null) {
										// Both callbacks make the button visible and return false,
										// so Glide still handles the image or failure in its usual
										// way.
										Glide.with(getActivity())
												.load(book.get("imgUrl").toString()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform())
												.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
													@Override
													public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
														Log.d("Class", "TargetTypeHyLibSpecialClassInfo,Exception:" + e.toString());
														b.setVisibility(View.VISIBLE);
														return false;
													}

													@Override
													public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
														b.setVisibility(View.VISIBLE);
														return false;
													}
												}).into(b);
					        		}
									
									count++;
									if (count>=30) {
										break;
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * i is a row index into newBooks and its parallel lists. Rows without a targetType do nothing.
	 * The first display column whose type is "title" supplies both the text and title extras.
	 */
	private void openNewBookDetail(int i) {
		if (newBookTargets.get(i).get("targetType") != null) {
			Bundle extras = new Bundle();
			for (int t=0; t<newBookDisplayKeys.size(); t++) {
				AppConfig.logIfEnabled("dispTags.get(t)", newBookDisplayKeys.get(t));
				if (newBookDisplayTypes.get(t) != null) {
					if (newBookDisplayTypes.get(t).equals("title")) {
						AppConfig.logIfEnabled("!!!!!!title", (String) newBooks.get(i).get(newBookDisplayKeys.get(t)));							
						extras.putString("text", (String) newBooks.get(i).get(newBookDisplayKeys.get(t)));
						extras.putString("title", (String) newBooks.get(i).get(newBookDisplayKeys.get(t)));
						break;
						
					}
				}
			}
			String targetModule = (String) newBookTargets.get(i).get("module");
			String method = (String) newBookTargets.get(i).get("method");
			extras.putString("targetType", (String) newBookTargets.get(i).get("targetType"));
			extras.putString("targetUrl", (String) newBookTargets.get(i).get("targetUrl"));
			extras.putString("targetId", (String) newBookTargets.get(i).get("targetId"));
			extras.putString("updateMode", (String) newBookTargets.get(i).get("updateMode"));
			extras.putString("module", (String) newBookTargets.get(i).get("module"));
			extras.putString("method", method);
			extras.putString("needLogin", (String) newBookTargets.get(i).get("needLogin"));
			extras.putString("actioni", targetModule + ":" + method);
			AppConfig.logIfEnabled("rowParams size", newBookParams.size()+",method:"+method+",module:"+(String) newBookTargets.get(i).get("module"));
			// The "action" extra is set only when row parameters exist. Each parameter is appended
			// as "&parameter=name:value"; for example, name id and value 5 give "&parameter=id:5".
			if (newBookParams.size() > 0) {		
				// Assumes newBookParams holds one list per row whenever it is not empty.
				ArrayList<Map<String, String>> rowParams = newBookParams.get(i);
				String paramStr = "";
				for (int k=0; k<rowParams.size(); k++) {
					Map<String, String> param = rowParams.get(k);
					paramStr += "&parameter="+param.get("name")+":"+param.get("value");
				}
				extras.putString("action", newBookTargets.get(i).get("module").toString() + ":" + newBookTargets.get(i).get("method").toString() + paramStr);
			}
				
			// The request code 0 is passed through unchanged to the app's navigation helper.
			AppConfig.navigateToTarget(getActivity(), extras, 0);
		}
	}

	/**
	 * Closes the last cursor from queryCount in case it is still open.
	 */
	@Override
	public void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Copies server rows into SpecifiedBook, renaming className to courseName, orgName to
	 * department and count to numOfBooks. A row that breaks a table constraint is skipped and the
	 * loop goes on.
	 */
	private void saveSpecialClasses() {

		List<Map<String, String>> rows = ((RowListHandler) specialClassTask
				.getHandler()).getRows();

		dbHelper = new SpecifiedBookDbHelper(getActivity());
		database = dbHelper.getWritableDatabase();

		ContentValues values;
		for (int i = 0; i < rows.size(); i++) {

			values = new ContentValues();
			values.put("scId", rows.get(i).get("scId"));
			values.put("courseName", rows.get(i).get("className"));
			values.put("department", rows.get(i).get("orgName"));
			values.put("teacherName", rows.get(i).get("teacherName"));
			values.put("numOfBooks", rows.get(i).get("count"));
			
			AppConfig.logIfEnabled("values", "" + values);
				try {
					long result = database.insertOrThrow("SpecifiedBook", null,values);
					AppConfig.logIfEnabled("result", "" + result);
				} catch (SQLiteConstraintException sqle) {

				}

		}

		database.close();

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String contents;
	    String format;
		AppConfig.logIfEnabled("de", "requestCode="+requestCode);
		AppConfig.logIfEnabled("de", "resultCode="+resultCode);
		if (requestCode == AppConfig.requestCode) {
		    if (resultCode == Activity.RESULT_OK) {
		    	contents = intent.getStringExtra("SCAN_RESULT");
		        format = intent.getStringExtra("SCAN_RESULT_FORMAT");
		        AppConfig.logIfEnabled("de", "contents = "+contents.toString());
		        AppConfig.logIfEnabled("de", "format = "+format);
		    	if ("QR_CODE".equals(format)) {
		    		handleScanResult(contents.toString(), true);
		        } else if ("EAN_13".equals(format)) { //13-digit book: BookLand
		        	// subSequence(0, 3) requires at least three characters in the scanned text.
		        	if ("977".equals(contents.subSequence(0, 3))) { //ISSN, periodical
		        		handleScanResult(contents.toString(), false);
		        	} else if ("978".equals(contents.subSequence(0, 3))) {
		        		AppConfig.logIfEnabled("de", "content starts with 978");
		        		handleScanResult(contents.toString(), false);
		        	}
		        } else {
		        	showAlert("讀取條碼號成功", "但格式" + format + "不支援", false);
		        }
		    } else if (resultCode == Activity.RESULT_CANCELED) {
		    	showAlert("讀取條碼號失敗", "使用者取消", false);
		    }
		}
	}
	
	/**
	 * QR scans first run a CatalogSyncTask with this page's action; once it returns a handler, the
	 * detail page opens whether or not the task succeeded. Non-QR codes go straight to
	 * searchByBarcode.
	 */
	private void handleScanResult(final String contents, final boolean isQr) {
		AppConfig.logIfEnabled("de", "setBarCodeId("+contents+", "+isQr+")@2, action = "+action);
    	if (isQr) {
    		queryTask = new CatalogSyncTask(getActivity(), sessionManager, action);
    		queryTask.addListener(new LoadCallback() {
    			@Override
    			public void onLoaded() {
    				AppConfig.logIfEnabled("de", "isGetResult = "+queryTask.isSucceeded());
    				if (queryTask.getHandler() != null) {
    					if (isQr) {
    						// Takes the text after the last "=" and drops the final character:
    						// "a=b=12345;" gives "12345".
    						String codeId = (String)contents.subSequence(contents.lastIndexOf("=")+1, contents.length()-1);
    						Log.d("de","codeId = "+codeId);
    						FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
    						Bundle extras = new Bundle();
    						extras.putString("text", "條碼查詢");
    						extras.putString("module", "BookSearchModel");
    						extras.putString("method", "GetBookDetail");
    						extras.putString("action", "BookSearchModel:GetBookDetail&parameter=id:"+codeId);
    						Fragment f = new BookDetailFragment();
    						f.setArguments(extras);
    						trans.replace(AppResources.IdRes.realtabcontent, f);
    						trans.setTransition(FragmentTransaction.TRANSIT_NONE);
    						trans.addToBackStack(null);
    						trans.commit();
    					} else {
    						AppConfig.logIfEnabled("de", "submitQuery("+contents+")");
    						searchByBarcode(contents);
    					}
    				}
    			}
    		});
    		queryTask.execute();
    	} else {
    		searchByBarcode(contents);
    	}
	}
	
	/**
	 * Prefix 977 searches the ISSN field and 978 the ISBN field, for example "9781234567897" gives
	 * "BookSearchModel:BookQuery&parameter=input:9781234567897&parameter=field:ISBN". Any other
	 * prefix leaves action null. The code is not URL-encoded.
	 */
	private void searchByBarcode(final String contents) {
		AppConfig.logIfEnabled("de", "submitQuery("+contents+")");
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		Bundle extras = new Bundle();
		extras.putString("text", searchTitle);
		extras.putString("module", "BookSearchModel");
		extras.putString("method", "BookQuery");
		String action = null;
		if ("977".equals(contents.subSequence(0, 3))) {
			action = "BookSearchModel:BookQuery&parameter=input:"+contents+"&parameter=field:ISSN";
    		extras.putString("search_field", "ISSN");
		} else if ("978".equals(contents.subSequence(0, 3))) {
			action = "BookSearchModel:BookQuery&parameter=input:"+contents+"&parameter=field:ISBN";
    		extras.putString("search_field", "ISBN");
		}
		extras.putString("action",  action);
		extras.putBoolean("zero", true);
		extras.putString("keyword", contents);
		AppConfig.logIfEnabled("action", action);
		Fragment f = new LibraryListFragment();
		f.setArguments(extras);
		trans.replace(AppResources.IdRes.realtabcontent, f);
		trans.setTransition(FragmentTransaction.TRANSIT_NONE);
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * The argument is an intent action, not a package. Returns true when at least one activity
	 * matches with MATCH_DEFAULT_ONLY, which limits matches to those an implicit startActivity can
	 * reach.
	 */
	private boolean isIntentHandlerAvailable(String packageName) {
		final PackageManager packageManager = getActivity().getPackageManager();
		final Intent intent = new Intent(packageName);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * With isShowMarket set, the button opens the scanner's store listing through the market
	 * scheme and falls back to the web store page when no app handles that scheme.
	 */
	private void showAlert(String title, String msg, final boolean isShowMarket) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton("確認",new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
            	if (isShowMarket) {
	        		Intent intent = new Intent();
	                try {
	                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.zxing.client.android"));
	                    startActivity(intent);
	                } catch (ActivityNotFoundException anfe) {
	                	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.google.zxing.client.android"));
	                	startActivity(intent);
	                }
            	}
            }
        });
        dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Measures every row with an UNSPECIFIED spec based on the list's width, reusing one row view,
	 * then sets the height to the rows plus the dividers between them: three rows of 100 px and a
	 * 2 px divider give 300 + 2 × 2 = 304.
	 */
	public static void fitListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        View view = null;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);

            // Only the first row's view gets layout params; later rows reuse that view as the
            // convert view.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
