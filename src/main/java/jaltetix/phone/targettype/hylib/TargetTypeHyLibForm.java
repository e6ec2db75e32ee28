/*
 * Builds an editable form at runtime from a list of field descriptions, then validates what the
 * user entered and sends it as an action string. The field list comes from the fragment arguments,
 * possibly split into tabs, or is fetched by loadFormData when the arguments hold none. buildForm
 * turns each description into a label plus a widget and records the field's name, type, required
 * flag and view in fieldViews. validateAndCollect walks fieldViews to fill inputList, and the menu
 * handlers pass inputList to submitForm, submitQuery or submitCollection, which encode it as
 * "&parameter=name:value" pairs. buildForm must run before validation, and keepSiteSelect widgets
 * appear only after their catalog task finishes.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.session.UserSession;
import jaltetix.phone.task.CatalogSyncTask;
import jaltetix.phone.task.HistorySyncTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.task.PatronSyncTask;
import jaltetix.phone.parser.ApiResponse;
import jaltetix.phone.parser.MultiSectionHandler;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.utils.AreaCodeLoader;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 第一次進入: 
 * 1.只有action
 * 
 * 填入資料: 
 * 1.有action
 * 2.有data,param,KeyAttribute,checkBoxStateList
 * 3.有rows,confirmText
 */
public class TargetTypeHyLibForm extends BasePageFragment {
	
	// action parameters
	private List<Map<String, Object>> rows;
	/**
	 * Attributes of the loaded insert actions. submitCollection reads submitModule and
	 * submitMethod from the first map, so loadFormData must have set this before that path runs.
	 */
	private List<Map<String, String>> insertAttrs;
	private String confirmText;
	private String formName;
	private UserSession session;
	/**
	 * Column names whose values are taken from checked rows when submitForm builds its parameters.
	 * When this is non-null it is used instead of param in that method.
	 */
	private List<String> keyAttributes;
	/**
	 * One flag per entry in rows: a true at position j marks rows.get(j) as chosen.
	 */
	private boolean[] checkBoxStateList;
	/**
	 * Fixed name/value pairs appended without URL encoding, by submitForm when keyAttributes is
	 * null and by submitCollection.
	 */
	private ArrayList<Map<String, String>> param;
	/**
	 * Filled by validateAndCollect with one name/value map for each field that produced a
	 * non-empty value. The submit methods read it, so validation must run first.
	 */
	private List<Map<String, String>> inputList;
	/**
	 * Field descriptions for the form on screen. Each entry holds a "field" map and, for selects,
	 * an "option" list. Null means the form must be fetched by loadFormData.
	 */
	private ArrayList<Map<String, Object>> data;
	private HistorySyncTask formLoadTask;
	private String action;
	/**
	 * The value "query" sends the confirm item to submitQuery when there is no confirmText. Any
	 * other value, or null, sends it to submitForm.
	 */
	private String submitType;
	private View rootView;
	private String title;
	
	/**
	 * When set, buildForm appends one extra required select that uses this id as its name and
	 * takes its options from otherParamValues.
	 */
	private String otherParamId;
	private ArrayList<Map<String, String>> otherParamValues;
	
	/** 找到對應的欄位的資訊 */
	private Map<String, Object> currentField;
	/** 用來儲存所有欄位的資訊 */
	private List<Map<String, Object>> fieldViews;
	/**
	 * Sections returned by the catalog task for a keepSiteSelect field.
	 */
	protected List<Map<String, Object>> queryItems;
	
	private int pageIndex2 = 0;
	
	private int retryCount = 0;
	/**
	 * Keepsite parameters built by validateAndCollect and appended only by submitQuery. It is
	 * reset to empty only when a keepSiteSelect field is collected.
	 */
	private String extraParams;
	/**
	 * Set to true once the action contains CollectionAdd. Nothing in this class sets it back to
	 * false.
	 */
	private boolean isCollectionAdd = false;
	/**
	 * Items of the catalog section whose id is keepsite. Positions chosen in the multi-choice
	 * spinner index into this list.
	 */
	private List<Map<String, String>> keepSiteItems;
	/**
	 * Tab descriptions. Each has a tab_attr map with the display text and a tab_field list that
	 * becomes data when that tab is chosen.
	 */
	private ArrayList<Map<String, Object>> tabs;
	private Map<String, Object> tabAttributes;
	/**
	 * Index into tabs of the tab whose fields are shown. It is also the initial position of the
	 * tab spinner.
	 */
	private int selectedTab = 0;
	
	/**
	 * Tag that marks the LinearLayout holding a zipCode field's two spinners, so copyCheckbox can
	 * tell that layout from other layouts.
	 */
	private final String spinnerTag = "spinner";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the confirm and cancel items appear.
		setHasOptionsMenu(true);
		
		AppConfig.logIfEnabled("de", "TargetTypeHyLibSdi onCreate");
		
		// read arguments
		readArguments(getArguments());
	}
	/**
	 * Copies the fragment arguments into fields. When a tabList is present, data comes from the
	 * selected tab's tab_field instead of the data argument. The remaining arguments and the
	 * session are read only when data ends up non-null. When it is null, the form is fetched later
	 * from action.
	 */
	protected void readArguments(Bundle args){
		if (args != null) {
			this.title = this.action = args.getString("title");
			this.action = args.getString(AppConfig.actionKey);
			this.submitType = args.getString("submitType");
			
			tabs = (ArrayList<Map<String, Object>>)args.getSerializable("tabList");
			tabAttributes = (Map<String, Object>)args.getSerializable("tabListAttributes");
			if (tabs != null) {
				// selectedTab still holds its initial 0 at this point in onCreate, so the first
				// tab's fields are shown.
				this.data = (ArrayList<Map<String, Object>>)tabs.get(selectedTab).get("tab_field");
			}
			else
				this.data = (ArrayList<Map<String, Object>>) args.getSerializable("data");
			if(this.data != null){
				this.param 				= (ArrayList<Map<String,String>>) args.getSerializable("param");
				this.keyAttributes 		= (List<String>) args.getSerializable("KeyAttribute");
				this.checkBoxStateList 	= args.getBooleanArray("checkBoxStateList");
				this.rows 				= (List<Map<String, Object>>) args.getSerializable("rows");
				this.confirmText 		= args.getString("confirmText");
				this.formName = args.getString("name");
				
				this.session = UserSession.getInstance();
				
				this.otherParamId = args.getString("other_param_id");
				this.otherParamValues = (ArrayList<Map<String, String>>)args.getSerializable("other_param_value");
				
			}
		}
	}
	
	/**
	 * Rebuilds the whole form inside add_layout. It clears the layout and fieldViews, adds the tab
	 * title and tab spinner when there are any, then adds each field from data in order. It runs
	 * again on a tab change and when loadFormData finishes, so every call starts from an empty
	 * layout and a fresh field list.
	 */
	protected void buildForm() {
		// process arguments
		if (this.data != null) {
			this.fieldViews = new ArrayList<Map<String, Object>>();
			LinearLayout parentLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.add_layout);
			
			// Removing the earlier views keeps a rebuild after a tab change from stacking a second
			// copy of the form.
			parentLayout.removeAllViews();
			AppConfig.logIfEnabled("data.size()", data.size() +"");
			// A tab header is drawn only when tabAttributes has non-blank text. tabs must then be
			// non-null, because the loop below reads it.
			if (tabAttributes != null && !tabAttributes.get("text").toString().trim().equals("")) {
				// title 
				TextView tv = new TextView(getActivity());
				tv.setText(tabAttributes.get("text").toString());
				tv.setTextSize(getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_title_text_size));
				tv.setPadding(0, getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_title_space_top), 0, 0);
				parentLayout.addView(tv);
				// tabs
				List<String> tabItems = new ArrayList<String>();
				for (Map<String, Object> tab : tabs) 
				{
					tabItems.add(((Map<String, Object>)tab.get("tab_attr")).get("text").toString());
				}
				Spinner spinner = new Spinner(getActivity());
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, tabItems.toArray(new String[] {}));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(selectedTab);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The spinner reports its initial selection once it is laid out. Without
						// this check that report, which equals selectedTab, would start a rebuild
						// that creates a new spinner, which would report again.
						if (selectedTab != position ) {
							selectedTab = position;
							Map<String, Object> currentTab = tabs.get(selectedTab);
							data = (ArrayList<Map<String, Object>>)currentTab.get("tab_field");
							buildForm();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				parentLayout.addView(spinner);
			}
			
			// readOnly keeps the last field's value after the loop, so the extra select built from
			// otherParamId follows the readonly flag of the final field.
			String readOnly = "";
			
			if (this.action.contains("CollectionAdd")) {
				isCollectionAdd = true;
			}
			// For most types the label is added as the child just before the widget; a zipCode msg
			// line is the exception and sits between them. copyCheckbox and setFieldVisibility
			// depend on this order.
			for (int i = 0; i < data.size(); i ++) 
			{
				final Map<String, Object> field = (Map<String, Object>)data.get(i).get("field");
				final List<Map<String, String>> 	options = (List<Map<String,String>>)data.get(i).get("option");
				if (!((String) field.get("type")).equals("hidden")) {
					TextView tv = new TextView(getActivity());
					tv.setText((CharSequence) field.get("text"));
					tv.setTextSize(getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_title_text_size));
					tv.setPadding(0, getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_title_space_top), 0, 0);
					parentLayout.addView(tv);
				}
				// A new map per field. Because currentField is a field, callbacks that run later
				// must capture a local copy of it, as keepSiteField does.
				currentField = new HashMap<String, Object>();
				
				String defaultValue = (String)field.get("defaultValue");
				// 下拉式選單
				readOnly = (String)field.get("readonly");
				Log.d("TargetTypeHyLibForm", "field:"+field.get("type"));
				if (((String)field.get("type")).equals("select")) {
					
					String[] items;
					ArrayList<String> list = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();
					int selection = 0;
					
					// For CollectionAdd, the oldcate select gets a leading placeholder with an
					// empty value. A required oldcate therefore fails validation until a real
					// option is picked.
					if (isCollectionAdd && ((String)field.get("name")).equals("oldcate")) {
						
						list.add("請選擇");
						values.add("");

					}
					
					for (int j = 0; j < options.size(); j ++) 
					{
						list.add(((String) options.get(j).get("text")).toString());
						values.add(((String) options.get(j).get("value")).toString());
						// selection indexes list, so it already counts the placeholder. With the
						// placeholder present and defaultValue matching the second option,
						// list.size() - 1 is 2.
						if (options.get(j).get("value").toString().equals(defaultValue)) {
							selection = list.size() - 1;
						}
					}
					
					items = new String[list.size()];
					
					// This is 1 when the placeholder was added and 0 otherwise. The listener uses
					// it to map a spinner position back to an option index.
					final int optionOffset = list.size() - options.size();
					final Spinner spinner =new Spinner(this.getActivity());
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
							AppResources.LayoutRes.custom_simple_spinner_item, list);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setSelection(selection);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							// The spinner can hold one more item than options because of the
							// placeholder, so the position is shifted back and bounds-checked. The
							// hide list is applied after the show list, so a name in both ends up hidden.
							int optionIndex = arg2 - optionOffset;
							if (optionIndex >= 0 && options.size() > optionIndex) {
								String hideElement = options.get(optionIndex).get("hideElement");
								String showElement = options.get(optionIndex).get("showElement");
								setFieldVisibility(showElement, parentLayout, View.VISIBLE);
								setFieldVisibility(hideElement, parentLayout, View.GONE);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					GradientDrawable  drawable = new GradientDrawable();
					drawable.setCornerRadius(15f);
					drawable.setStroke(1, Color.GRAY);
					drawable.setColor(Color.WHITE);
					spinner.setBackgroundDrawable(drawable);
					// Read-only makes the spinner neither clickable nor focusable. Its shown value
					// is still collected on submit.
					if (readOnly.equals("true")) {
						spinner.setClickable(false);
						spinner.setFocusable(false);
					}
					parentLayout.addView(spinner);
					currentField.put("type", field.get("type"));
					currentField.put("text", field.get("text"));
					currentField.put("name", field.get("name"));
					currentField.put("view", spinner);
					currentField.put("required", field.get("required"));
					// option_value runs parallel to the adapter's items, so validateAndCollect can
					// map the selected position straight to a value.
					currentField.put("option_value", values);
				}
				else if (((String)field.get("type")).equals("number")) {
					
					String[] items;
					ArrayList<String> list = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();
					// minValue, maxValue and defaultValue must parse as integers. The list runs
					// from min to max inclusive, and the initial position is defaultValue - 1. For
					// example, min 1, max 5 and default 3 give five items and position 2, which
					// shows 3.
					int min = Integer.parseInt((String)field.get("minValue"));
					int max = Integer.parseInt((String)field.get("maxValue"));
					int selection = 0;
					for (int j = min; j <= max; j ++) 
					{
						list.add("" + j);
						values.add("" + j);
						selection = Integer.parseInt(defaultValue) - 1;
					}
					items = new String[list.size()];
					
					Spinner spinner =new Spinner(this.getActivity());
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_spinner_item, list);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setSelection(selection);
					GradientDrawable  drawable = new GradientDrawable();
					drawable.setCornerRadius(15f);
					drawable.setStroke(1, Color.GRAY);
					drawable.setColor(Color.WHITE);
					spinner.setBackgroundDrawable(drawable);
					if (readOnly.equals("true")) {
						spinner.setClickable(false);
						spinner.setFocusable(false);
					}
					parentLayout.addView(spinner);
					currentField.put("type", field.get("type"));
					currentField.put("text", field.get("text"));
					currentField.put("name", field.get("name"));
					currentField.put("view", spinner);
					currentField.put("required", field.get("required"));
					currentField.put("option_value", values);
				}
				// 文字輸入
				else if (((String)field.get("type")).equals("text")) {
					EditText editText = new EditText(getActivity());
					editText.setTextSize(getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_field_text_size));
					editText.setPadding(10, 10, 10, 10);
					editText.setText(defaultValue);
					GradientDrawable  drawable = new GradientDrawable();
					drawable.setCornerRadius(15f);
					drawable.setStroke(1, Color.GRAY);
					drawable.setColor(Color.WHITE);
					editText.setBackgroundDrawable(drawable);
					if (readOnly.equals("true")) {
						editText.setClickable(false);
						editText.setFocusable(false);
					}
					parentLayout.addView(editText);
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", editText);
					currentField.put("required", field.get("required"));
				}
				else if (((String)field.get("type")).equals("hidden")) {
					// Hidden fields get an EditText that is never added to the layout. It only
					// carries defaultValue, so validateAndCollect reads it like a text field.
					EditText editText = new EditText(getActivity());
					editText.setText(defaultValue);
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", editText);
					currentField.put("required", field.get("required"));
				}
				// 年月日
				else if (((String)field.get("type")).equals("date")) 
				{
					
					// A date field is a TextView that opens a picker on tap. Its displayed text is
					// the value that gets sent.
					TextView tv = new TextView(getActivity());
					tv.setPadding(10, 10, 10, 10);
					GradientDrawable  drawable = new GradientDrawable();
					drawable.setCornerRadius(15f);
					drawable.setStroke(1, Color.GRAY);
					drawable.setColor(Color.WHITE);
					tv.setBackgroundDrawable(drawable);
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("minValue", field.get("minValue"));
					currentField.put("maxValue", field.get("maxValue"));
					currentField.put("view", tv);
					currentField.put("required", field.get("required"));
					
					// defaultValue must be non-null. A value with three dash-separated parts seeds
					// the picker; otherwise today's date is used. The month is stored zero-based,
					// as Calendar and DatePickerDialog expect, so a middle part of 3 gives
					// pickedMonth 2.
					String[] parts = defaultValue.split("-");
					if (parts.length == 3) {
						pickedYear = Integer.parseInt(parts[0]);
						pickedMonth = Integer.parseInt(parts[1]) - 1;
						pickedDay = Integer.parseInt(parts[2]);
					}
					else {
						Calendar c = Calendar.getInstance();
						pickedYear = c.get(Calendar.YEAR);
						pickedMonth = c.get(Calendar.MONTH);
						pickedDay = c.get(Calendar.DAY_OF_MONTH);
					}
					
					// The date is shown without zero padding: month index 2 and day 5 display as
					// year-3-5.
					tv.setText(pickedYear + "-" + (pickedMonth+1) + "-" + pickedDay);
					tv.setTextSize(getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_field_text_size));
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) 
						{
							// showDatePicker hands tv to DatePickerFragment, which writes the
							// chosen date back into it.
							showDatePicker(tv);
						}
					});
					
					if (readOnly.equals("true")) {
						tv.setClickable(false);
						tv.setFocusable(false);
					}
					parentLayout.addView(tv);
				}
				else if (((String)field.get("type")).equals("zipCode")) 
				{
					// AreaCodeLoader supplies parallel lists: titles fills the first spinner, and
					// the group at the same index holds the items for the second spinner.
					AreaCodeLoader loader = new AreaCodeLoader();
					final List<String> 		titles = loader.getTitles();
					final List<List<String>> groups = loader.getGroups();
					final Spinner 			spinner = new Spinner(getActivity());
					final Spinner 			spinnerLevel2 = new Spinner(getActivity());
					
					ArrayAdapter<String> 	adapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_spinner_item, titles.toArray(new String[] {}));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Picking a first-level entry replaces the second spinner's adapter
							// with that entry's group.
							List<String> itemGroup = groups.get(position);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_spinner_item, itemGroup.toArray(new String[] {}));
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinnerLevel2.setAdapter(adapter);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					// 如果command中指定禁用縣市(區域)下拉選單
					if (field.get("disableCity") != null
							&& ((String) field.get("disableCity")).toString()
									.equals("true")) {
						spinner.setClickable(false);
						spinner.setFocusable(false);
					}
					LinearLayout layout = new LinearLayout(getActivity());
					// The tag lets copyCheckbox recognise this layout as a zipCode pair.
					// validateAndCollect reads children 0 and 1 back by position.
					layout.setTag(spinnerTag);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layout.setLayoutParams(lp);
					layout.addView(spinner);
					layout.addView(spinnerLevel2);
					
					// An optional msg line is placed between the field's label and the spinner
					// row.
					if (field.get("msg") != null && ((String)field.get("msg")).toString().length() > 0) { 
						TextView textView = new TextView(getActivity());
						textView.setText((CharSequence)field.get("msg"));
						parentLayout.addView(textView);
					}
					parentLayout.addView(layout);
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", layout);
					currentField.put("required", field.get("required"));
				}
				else if (((String)field.get("type")).equals("copyCheckbox")) {
					// fromId and toId are comma-separated lists matched by position. A check
					// copies each from-field into the to-field at the same index.
					final String fromId = (String) field.get("fromId");
					final String toId = (String) field.get("toId");
					// The label just added for this field is taken out of the form and placed in a
					// row beside the checkbox.
					TextView textView = (TextView)parentLayout.getChildAt(parentLayout.getChildCount() - 1);
					textView.setPadding(0, 0, 0, 0);
					parentLayout.removeView(textView);
					final CheckBox checkbox = new CheckBox(getActivity());
					checkbox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// Copying happens only when the click leaves the box checked.
							// Unchecking leaves any copied values in place.
							if (checkbox.isChecked() && fromId != null && toId != null)
							{
								
								String[] 	names1	= fromId.split(",");
								String[] 	names2	= toId.split(",");
								// Lists of different lengths copy nothing.
								if (names1.length == names2.length) {
									for (int i = 0; i < names1.length; i ++) 
									{
										final String fromName = names1[i];
										final String toName = names2[i];
										
										// Text fields copy their text, and zipCode layouts copy
										// spinner positions. Any other pair of views is skipped.
										if (findFieldView(fromName) instanceof EditText
												&& findFieldView(toName) instanceof EditText) 
										{
											EditText 	et1 = (EditText)findFieldView(fromName);
											EditText 	et2 = (EditText)findFieldView(toName);
											
											if (et1 != null && et2 != null) {
												et2.setText(et1.getText().toString());
											}
										}
										else if (findFieldView(fromName) instanceof LinearLayout
												&& findFieldView(toName) instanceof LinearLayout) {
											final LinearLayout ll1 = (LinearLayout)findFieldView(fromName);
											final LinearLayout ll2 = (LinearLayout)findFieldView(toName);
											
											if (ll1.getTag() != null 
													&& ll1.getTag().toString().equals(spinnerTag)) {
												// Spinner positions are copied on a background
												// thread, and each setSelection is posted back to
												// the UI thread. The 300 ms pause after each child
												// gives the first spinner's listener time to replace
												// the second spinner's adapter before the
												// second-level position is copied.
												new Thread() {
													@Override
													public void run() {
														for (int i = 0; i < ll1
																.getChildCount(); i++) {
															if (ll1.getChildAt(i) instanceof Spinner 
																	&& ll2.getChildAt(i) instanceof Spinner) {
																final Spinner spinner1 = (Spinner) ll1
																		.getChildAt(i);
																final Spinner spinner2 = (Spinner) ll2
																		.getChildAt(i);
																getActivity().runOnUiThread(
																		new Runnable() {
	
																			@Override
																			public void run() {
																				spinner2
																						.setSelection(spinner1
																								.getSelectedItemPosition());
																			}
																		});
																try {
																	Thread.sleep(300);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
														}
													}
												}.start();
											}
										}
									}
								}
							}
						}
					});
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setPadding(0, getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_title_space_top), 0, 0);
					layout.addView(checkbox);
					layout.addView(textView);
					parentLayout.addView(layout);
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", layout);
					currentField.put("required", field.get("required"));
				} 
				else if (((String)field.get("type")).equals("keepSiteSelect")) 
				{
					// The field is registered now without a view. The view is added to its map
					// only when the catalog task finishes, and until then validateAndCollect
					// refuses to go on.
					currentField.put("type", field.get("type"));
					currentField.put("text", field.get("text"));
					currentField.put("name", field.get("name"));
					currentField.put("required", field.get("required"));
					// Captures this field's map, because currentField will point at later fields
					// by the time the callback runs.
					final Map<String, Object> keepSiteField = currentField;
					CatalogSyncTask catalogTask = new CatalogSyncTask(getActivity(), session, "BookSearchModel:BookQueryItems");
					catalogTask.addListener(new LoadCallback() {
						
						@Override
						public void onLoaded() {
							List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
							List<String> listNames = new ArrayList<String>();
							// On a failed or empty load no spinner is added, so the field never
							// gets a view.
							if (catalogTask.getHandler() != null && catalogTask.isSucceeded()) {
								queryItems = ((MultiSectionHandler)catalogTask.getHandler()).getSections();
								for (int i = 0; i < queryItems.size(); i ++) 
								{
									Map<String, Object> querySection = queryItems.get(i);
									String sectionId = (String) querySection.get("id");
									String multiSection = (String) querySection.get("multiSection");
									// keepSiteItems comes from the section whose id is keepsite.
									// Positions chosen in a spinner are later looked up in it.
									if (!TextUtils.isEmpty(sectionId) && sectionId.equals("keepsite")) {
										keepSiteItems = (List<Map<String, String>>)querySection.get("item");
									}
									List<Map<String, String>> list = (List<Map<String, String>>)querySection.get("item");
									List<String> spinnerItems = new ArrayList<String>();
									for (Map<String, String> item : list) 
									{
										spinnerItems.add(((String)item.get("text")).toString());
									}
		
									// Only sections flagged multiSection get a spinner, and only
									// while the fragment is still attached to an activity.
									if (multiSection != null && multiSection.equals("true") && getActivity() != null) {
										final MultiChoiceSpinner spinnerLayout = new MultiChoiceSpinner(getActivity());
										ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
												android.R.layout.simple_spinner_item, spinnerItems.toArray(new String[] {}));
										adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										spinnerLayout.setAdapter(adapter);
										spinnerLayout.setup(spinnerItems, "全部", new MultiChoiceSpinner.SelectionListener() {
											
											@Override
											public void onSelectionChanged(boolean[] selected) {
												// If position 0 is selected, value is the first
												// item's value alone. Otherwise the values at the
												// selected positions are comma-joined and the
												// trailing comma is removed, so positions 1 and 3
												// give v1,v3.
												String value = "";
												
												if (selected[0]) { 
													value = ((String)list.get(0).get("value")).toString();
												}
												else {
													for (int i = 0; i < selected.length; i ++)
													{
														value += selected[i] ?  ((String)list.get(i).get("value")).toString() + "," : "";
													}
												}
												if (value.indexOf(",") > -1) {
													value = value.substring(0, value.length() - ",".length());
												}
												
											}
										});
										// Putting the view into the captured map lets
										// validateAndCollect collect this field.
										keepSiteField.put("view", spinnerLayout);
										parentLayout.addView(spinnerLayout);
									}
								}
							}
						}
					});
					// execute returns at once. buildForm carries on, and the spinner is appended
					// to the layout later, after the other fields.
					catalogTask.execute();
				}
				
				// Every entry of data adds one map here, so fieldViews keeps the order of data.
				fieldViews.add(currentField);
			}
			// otherParamValues must be non-null when otherParamId is set. The extra select is
			// always required, and its value list runs parallel to the adapter like the other
			// selects.
			if (otherParamId != null && otherParamId.length() > 0) {
				// title 
				TextView tv = new TextView(getActivity());
				tv.setText("取書館");
				tv.setTextSize(getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_title_text_size));
				tv.setPadding(0, getActivity().getResources().getInteger(AppResources.DimenRes.lib_add_title_space_top), 0, 0);
				parentLayout.addView(tv);
				
				ArrayList<String> list = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				
				for (int j = 0; j < otherParamValues.size(); j ++) 
				{
					list.add(((String) otherParamValues.get(j).get("text")).toString());
					values.add(((String) otherParamValues.get(j).get("value")).toString());
				}
				
				String[] items = new String[list.size()];
				
				Spinner spinner =new Spinner(this.getActivity());
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_spinner_item, list);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(0);
				GradientDrawable  drawable = new GradientDrawable();
				drawable.setCornerRadius(15f);
				drawable.setStroke(1, Color.GRAY);
				drawable.setColor(Color.WHITE);
				spinner.setBackgroundDrawable(drawable);
				if (readOnly.equals("true")) {
					spinner.setClickable(false);
					spinner.setFocusable(false);
				}
				parentLayout.addView(spinner);
				currentField = new HashMap<String, Object>();
				currentField.put("type", "select");
				currentField.put("text", "取書館");
				currentField.put("name", otherParamId);
				currentField.put("view", spinner);
				currentField.put("required", "true");
				currentField.put("option_value", values);
				fieldViews.add(currentField);
			}
		}
	}
	/**
	 * Returns the view of the first field in fieldViews whose name equals name. It returns null
	 * when nothing matches or when the form is not built yet. For zipCode and copyCheckbox fields
	 * the view is the wrapping LinearLayout.
	 */
	private View findFieldView(String name) {
		if (fieldViews != null && name != null) {
			for (Map<String, Object> fieldView : fieldViews) 
			{
				if (fieldView.get("name") != null 
						&& name.equals(fieldView.get("name").toString())) {
					return (View)fieldView.get("view");
				}
			}
		}
		return null;
	}
	/**
	 * Does the same lookup as findFieldView but returns the whole map, so callers can change the
	 * field's required flag.
	 */
	private Map<String, Object> findFieldMap(String name) {
		if (fieldViews != null && name != null) {
			for (Map<String, Object> fieldMap : fieldViews) 
			{
				if (fieldMap.get("name") != null 
						&& name.equals(fieldMap.get("name").toString())) {
					return fieldMap;
				}
			}
		}
		return null;
	}
	/**
	 * Applies a visibility to each comma-separated field name. It finds the field's view among the
	 * layout's children and also changes the child just before it, which is its label. Hiding sets
	 * required to "false" and showing sets it to "true", so a field that is shown becomes required
	 * even if its description said otherwise.
	 */
	private void setFieldVisibility(String names, LinearLayout layout, int visibility) {
		if(names != null && names.length() > 0) {
			String[] nameArr = names.split(",");
			for (int j = 0; j < nameArr.length; j ++) 
			{
				Map<String, Object> fieldMap = findFieldMap(nameArr[j]);
				View view = (View)fieldMap.get("view");
				if (view != null) {
					int k = 0;
					// k ends at the view's index, or at the child count when the view is not a
					// direct child of layout.
					while (k < layout.getChildCount()) {
						if (view == layout.getChildAt(k)) {
							break;
						}
						k ++;
					}
					layout.getChildAt(k - 1).setVisibility(visibility);
					view.setVisibility(visibility);
					
					if(visibility == View.GONE || visibility == View.INVISIBLE){
						fieldMap.put("required", "false");
					}else{
						fieldMap.put("required", "true");
					}
				}
			}
		}
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears the container before inflating. Then it either builds the form from the arguments
		// or, when data is null, checks whether the form was already submitted and otherwise loads
		// the form from action.
		container.removeAllViews();
    	
		rootView = inflater.inflate(AppResources.LayoutRes.cp_hylib_add_template, container, false);
		
		if(this.title != null) {
			MainTabActivity.setTitleText(this.title);
			AppConfig.setActionBarTitles(getActivity(), this.title, null);
		}
		
		if(this.data != null) {
			AppConfig.logIfEnabled("TargetTypeHyLibForm", "data != null");
			buildForm();
		}
		else{
			AppConfig.logIfEnabled("TargetTypeHyLibForm", "data == null");
			// The second colon-separated part of action is the key looked up in
			// QuestionnaireSubmitted. submitCollection stores submitMethod in the same
			// preferences, so the check matches when those two names agree. When action has fewer
			// than two parts, no form is loaded or built.
			String[] parts = this.action.split(":");
			if(parts != null && parts.length >= 2){
				final String targetId = parts[1];

				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("QuestionnaireSubmitted", 0);
				if (sharedPreferences.contains(targetId)) {
					new AlertDialog.Builder(getActivity())
						.setTitle("重覆填寫")
						.setCancelable(false)
						.setMessage("您已填寫過，謝謝您！")
						.setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// This pops the form and opens the feedback page for the same
								// target in its place.
								getActivity().getSupportFragmentManager().popBackStack();
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								Fragment fragment = new TargetTypeFragment();
								Bundle b = new Bundle();
								b.putString("targetType", "cp");
								b.putString("targetId", targetId);
								b.putString("updateMode", "updatable");
								b.putString("text", "問卷回饋");
								fragment.setArguments(b);
								ft.replace(AppResources.IdRes.realtabcontent, fragment);
								ft.setTransition(FragmentTransaction.TRANSIT_NONE);
								ft.addToBackStack(null);
								ft.commit();
							}
						})
						.show();
				}
				else {
					this.loadFormData();
				}
			}
		}		
		
		return rootView;
	}
	/**
	 * Reads every registered field into inputList and gathers error lines in m. Returns false with
	 * a toast when the form is not built or a keepSiteSelect spinner has not loaded yet, false
	 * with an error dialog when m is non-empty, and true otherwise.
	 */
	protected boolean validateAndCollect(){
		boolean isFormValidated = false;
		
		this.inputList = new ArrayList<Map<String,String>>();
		String 	m 		= "";
		if(this.fieldViews == null){
			isFormValidated = false;
			Toast.makeText(this.getActivity(), "查詢欄位準備中，請稍後再試", Toast.LENGTH_SHORT).show();
		}
		else{
			AppConfig.logIfEnabled("ViewMapList.size()", this.fieldViews.size() +"");
			
			String value = null;
			// 開始處理表單資料
			for (int i = 0; i < this.fieldViews.size(); i ++) 
			{
				value = null;
				Map<String, String> 	map 			= new HashMap<String, String>();
				Map<String, Object> 	fieldViewMap 	= this.fieldViews.get(i);
				
				String 					type 			= fieldViewMap.get("type").toString();
				String 					name			= fieldViewMap.get("name").toString();
				String 					required		= fieldViewMap.get("required").toString();
				String 					displayName 	= fieldViewMap.get("text").toString();
				
				// A field with empty text borrows the previous field's text for its error message.
				// For example, an uncaptioned field after one captioned X is reported as X.
				if (displayName.length() == 0
						&& i > 0
						&& fieldViews.get(i - 1) != null) 
				{
					displayName = fieldViews.get(i - 1).get("text").toString();
				}
				
				View	 				fieldView 		= (View)fieldViewMap.get("view");
				if (type.equals("text") || type.equals("hidden")) {
					EditText editText = (EditText) fieldView;
					value = editText.getText().toString();
					AppConfig.logIfEnabled("value", value);
					if (required.equals("true")) {
						if (value == null || value.length() == 0) {
							m += "必填欄位:" + displayName + "\n";
						}
					}
				}
				else if (type.equals("select") 
						|| type.equals("number")) {
					Spinner spinner = (Spinner) fieldView;
					ArrayList<String> values = (ArrayList<String>)fieldViewMap.get("option_value");
					// option_value runs parallel to the adapter, so the selected position indexes
					// the value directly. The oldcate placeholder maps to an empty value.
					value = values.get(spinner.getSelectedItemPosition());
					
					if (required.equals("true") && TextUtils.isEmpty(value)) {
						Log.d("TargetTypeHyLibForm", "select or number value:"+value);
						m += "必填欄位:" + displayName + "\n";
					}
				}
				else if(type.equals("date")){
					TextView dateView = (TextView) fieldView;
					dateView.setFocusable(true);
					dateView.setFocusableInTouchMode(true);
					value = dateView.getText().toString();
					// Dates are checked only when the field is required. An empty date adds its
					// name, and a filled one is compared with minValue and maxValue in yyyy-MM-dd
					// form. A parse failure is only logged and adds no message.
					if (required.equals("true")) {
						if (value == null || value.length() == 0) {
							m += displayName + "\n";
						}
						if(value != null && value.length() > 0){
							String minValue = (String)fieldViewMap.get("minValue");
							String maxValue = (String)fieldViewMap.get("maxValue");
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							Date valueDate;
							try{
								valueDate = sdf.parse(value);
								// after(valueDate) means the minimum is later than the chosen
								// date, so the chosen date is too early. The max check mirrors
								// this.
								if(minValue != null && sdf.parse(minValue).after(valueDate)){
									m += displayName + "不能小於" + minValue + "\n";
								}
								if(maxValue != null && sdf.parse(maxValue).before(valueDate)){
									m += displayName + "不能大於" + maxValue + "\n";
								}	
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
				else if (type.equals("zipCode")) {
					LinearLayout layout = (LinearLayout) fieldView;
					Spinner spinner = (Spinner)layout.getChildAt(0);
					Spinner spinnerLevel2 = (Spinner)layout.getChildAt(1);
					// The level-2 item must contain a part in parentheses. For first-level entry C
					// and item A(B), the value is B~C~A.
					String value1 = (String)spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
					String value2 = (String)spinnerLevel2.getAdapter().getItem(spinnerLevel2.getSelectedItemPosition());
					value = value2.substring(value2.indexOf("(") +1, value2.indexOf(")")) + "~" + value1 + "~" + value2.substring(0, value2.indexOf("("));
				}
				else if (type.equals("keepSiteSelect")) {
					value = "";
					extraParams = "";
					if (fieldView == null) {
						Toast.makeText(getActivity(), "查詢欄位準備中，請稍後再試", Toast.LENGTH_SHORT).show();
						return isFormValidated;
					}
					MultiChoiceSpinner spinner = (MultiChoiceSpinner)fieldView;
					AppConfig.logIfEnabled("TargetTypeHyLibForm", "spinnerLayout = " + spinner);
					List<Integer> selectedPosition = spinner.getSelectedPositionList();
					for (int j = 0; j < selectedPosition.size(); j ++) 
					{
						// Each selected position is looked up in the "keepsite" section's items
						// and added as "&parameter=keepsite:<value>". value stays "", so this
						// field never goes into inputList. Only submitQuery appends extraParams.
						extraParams += "&parameter=keepsite:" + (String)keepSiteItems.get(selectedPosition.get(j)).get("value").toString();
					}
					
				}
				// Fields with an empty value, including keepSiteSelect, are left out of inputList.
				// Required fields that are empty have already added error lines above.
				if(value != null && value.length() > 0){
					map.put("name", name);
					map.put("value", value);
					this.inputList.add(map);
				}
			}
			
			AppConfig.logIfEnabled("inputList", this.inputList.toString());

			// An empty title is replaced by the common error string. This changes the title field,
			// which the later submit dialogs and screens also use.
			if (TextUtils.isEmpty(title)) {
				title = getResources().getText(AppResources.StringRes.common_error).toString();
			}
			if(m.length() > 0){
				isFormValidated = false;
				DialogInterface.OnClickListener listener = null;
				new AlertDialog.Builder(this.getActivity())
						.setTitle(title).setMessage(m)
						.setPositiveButton(AppResources.StringRes.common_confirm, listener)
						.show();
			}
			else {
				isFormValidated = true;
			}
		}
		return isFormValidated;
	}

	/**
	 * Fetches the form description for action in the background. On success the first insert
	 * action becomes data, the attributes become insertAttrs, and the form is built. On failure
	 * nothing is shown. Exceptions thrown while starting the task are caught and dropped.
	 */
	protected void loadFormData(){
		try{
			AppConfig.logIfEnabled("TargetTypeHyLibForm", "loadFormData");
			formLoadTask = new HistorySyncTask(getActivity(), this.session, this.action);
			formLoadTask.addListener(new LoadCallback() {
				@Override
				public void onLoaded() {
					if(formLoadTask.getHandler() != null && formLoadTask.isSucceeded()){
						AppConfig.logIfEnabled("TargetTypeHyLibForm", "task getHandler != null");
						// Only the first insert action is used, so getInsertActions() must be
						// non-empty.
						data = (ArrayList<Map<String,Object>>)((ApiResponse)formLoadTask.getHandler()).getInsertActions().get(0);
						insertAttrs = (List<Map<String, String>>) ((ApiResponse)formLoadTask.getHandler()).getInsertActionAttributes();
						buildForm();
					}
				}
			});
			formLoadTask.execute();
		}catch(Exception e){}
	}
	
	@Override
	protected void loadData() {
		InputMethodManager inputManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		this.getActivity().getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * Shared by all date fields and by DatePickerFragment. buildForm seeds these from each date
	 * field in turn, so the last date field built decides where the picker first opens. Each
	 * chosen date then overwrites them.
	 */
	private static int pickedYear, pickedMonth, pickedDay;
	public static class DatePickerFragment extends DialogFragment {
		/**
		 * The TextView that the next chosen date is written to. newInstance sets it, so there is
		 * only one target at a time.
		 */
		static TextView dateView;
		public static DatePickerFragment newInstance(int title, View dateView) {
			DatePickerFragment frag = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);

			DatePickerFragment.dateView = (TextView)dateView;

			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Stores the pick so the next dialog opens on it, then writes the date to the
					// target view with a one-based month.
					pickedYear = year;
					pickedMonth = monthOfYear;
					pickedDay = dayOfMonth;
					DatePickerFragment.dateView.setText(pickedYear + "-" + (pickedMonth+1) + "-" + pickedDay);
				}

			};

			// The dialog opens on the last picked or seeded date.
			DatePickerDialog picker = new DatePickerDialog(this.getActivity(), listener, pickedYear, pickedMonth, pickedDay);

			return picker;
		}
	}

	/**
	 * common_alert is passed as the title argument, which onCreateDialog does not read.
	 */
	void showDatePicker(View dateView) {
		DialogFragment newFragment = DatePickerFragment.newInstance(AppResources.StringRes.common_alert, dateView);
		newFragment.show(this.getActivity().getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * Item 1 confirms the form and is labelled according to whether formName or data is set. Item
	 * 1001 submits a form loaded from action, and item 2 cancels. data is read when the menu is
	 * built, so a form still being fetched then gets item 1001 and no cancel item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (this.formName != null) {
			menu.add(0, 1, 0, "確定").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else if (this.data != null) {
			menu.add(0, 1, 0, "新增").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.add(0, 1001, 0, "送出").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		if (this.data != null) {
			menu.add(0, 2, 0, "取消").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logIfEnabled("item.getItemId()", item.getItemId() + "");
		if (item.getItemId() == 1){
			// validate form and proceed
			if(this.validateAndCollect()) {
				// With confirmText set, submitType is not consulted and the confirm button always
				// calls submitForm.
				if (confirmText != null) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitForm();
						}
					};
					new AlertDialog.Builder(this.getActivity())
							.setTitle(this.formName)
							.setMessage(this.confirmText)
							.setNegativeButton(AppResources.StringRes.common_cancel, null)
							.setPositiveButton(AppResources.StringRes.common_confirm, listener)
							.show();
				}
				else {
					if (submitType == null) {
						submitForm();
					}
					else if(submitType.equals("query")){
						submitQuery();
					}
					else {
						submitForm();
					}
				}
					
			}
		}else if(item.getItemId() == 2){
			int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
			AppConfig.logIfEnabled("count", count + ".");
			getActivity().getSupportFragmentManager().popBackStack();
		}
		else if(item.getItemId() == 1001){
			// Item 1001 belongs to forms fetched by loadFormData, which submit through
			// insertAttrs.
			if (this.validateAndCollect()) {
				submitCollection();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns inputList and extraParams into a NewBookQuery action and opens LibraryListFragment
	 * with it. The transaction goes on the back stack, so back returns to the form.
	 */
	private void submitQuery() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		Bundle b = new Bundle();
		b.putString("text", title);
		b.putString("module", "BookSearchModel");
		b.putString("method", "NewBookQuery");
		b.putString("searchBox", "false");

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < inputList.size(); i++) {
			// The single-argument URLEncoder.encode uses the platform default charset. An input
			// named title with value "a b" becomes "&parameter=title:a+b".
			sb.append("&parameter="
					+ inputList.get(i).get("name")
					+ ":"
					+ URLEncoder.encode(inputList.get(i).get("value")));
		}
		// extraParams holds the keepsite selections. It is added after the encoded inputs and is
		// not encoded again.
		if (extraParams != null && extraParams.length() > 0)
			sb.append(extraParams);
		
		String actionUrl = "BookSearchModel:NewBookQuery" + sb.toString();
		b.putString("action", actionUrl);
		b.putBoolean("zero", true);
		b.putString("submitType", this.submitType);
		
		AppConfig.logIfEnabled("action", actionUrl);
		LibraryListFragment fragment = new LibraryListFragment();
		fragment.setArguments(b);
		ft.replace(AppResources.IdRes.realtabcontent, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}
	/**
	 * Builds submitModule:submitMethod from the first insertAttrs map, then appends the encoded
	 * inputs and the unencoded param pairs, and runs the result. When the task reports back, a
	 * thank-you dialog records submitMethod in QuestionnaireSubmitted and replaces this form with
	 * the feedback page for that target.
	 */
	private void submitCollection() {
		StringBuffer sb;
		sb = new StringBuffer();
		for(int i = 0; i < this.inputList.size(); i ++){
			sb.append("&parameter=" + this.inputList.get(i).get("name") + ":" + URLEncoder.encode(this.inputList.get(i).get("value")));
		}
		
		AppConfig.logIfEnabled("TargetTypeHyLibForm", "parameter = " + sb.toString() + ", action = " + this.action);
		AppConfig.logIfEnabled("TargetTypeHyLibForm", "insertAttrList = " + insertAttrs);
		
		StringBuffer sbParameters = new StringBuffer();
		if(this.param != null){
			for(int i = 0; i < this.param.size(); i ++){
				sbParameters.append("&parameter=" + this.param.get(i).get("name") + ":" + this.param.get(i).get("value"));
			}
		}
		final String submitMethod = (String)insertAttrs.get(0).get("submitMethod");
		String action = insertAttrs.get(0).get("submitModule") + ":" + insertAttrs.get(0).get("submitMethod") + sb.toString() + sbParameters.toString();
		AppConfig.logIfEnabled("actionUrl", action);
		PatronSyncTask task = new PatronSyncTask(this.getActivity(), UserSession.getInstance(), action, this.title);
		task.addListener(new LoadCallback() {
			@Override
			public void onLoaded() {
				new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage("感謝填寫")
						.setPositiveButton(AppResources.StringRes.common_confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								SharedPreferences.Editor editor = getActivity().getSharedPreferences("QuestionnaireSubmitted", 0).edit();
								// This flag is what onCreateView checks to block filling the form
								// a second time.
								editor.putBoolean(submitMethod, true);
								editor.commit();
								
								// Popping first makes the feedback page replace this form instead
								// of stacking above it.
								getActivity().getSupportFragmentManager().popBackStack();
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								Fragment fragment = new TargetTypeFragment();
								Bundle b = new Bundle();
								b.putString("targetType", "cp");
								b.putString("targetId", submitMethod);
								b.putString("updateMode", "updatable");
								b.putString("text", "問卷回饋");
								fragment.setArguments(b);
								ft.replace(AppResources.IdRes.realtabcontent, fragment);
								ft.setTransition(FragmentTransaction.TRANSIT_NONE);
								ft.addToBackStack(null);
								ft.commit();
								}
						})
						.show();
			}
		});
		task.execute();
	}
	/**
	 * Appends the encoded inputs to action, then adds either the key-attribute values from checked
	 * rows or the fixed param pairs, and passes the result with the title to doAction.
	 */
	private void submitForm() {
		StringBuffer sb;
		sb = new StringBuffer();
		for(int i = 0; i < this.inputList.size(); i ++){
			sb.append("&parameter=" + this.inputList.get(i).get("name") + ":" + URLEncoder.encode(this.inputList.get(i).get("value")));
		}
		AppConfig.logIfEnabled("parameter", sb.toString());
		//KeyAttributes
		if(this.keyAttributes != null){
			// Data同時使用parameter與后面KeyAttributes的參數取法
			StringBuffer parameterBuffer = new StringBuffer();
			// Each key attribute gets its own "&parameter=" prefix. Each checked row adds its value
			// for the attribute, comma-joined. With key "id" and rows 0 and 2 checked holding 5
			// and 9, this gives "&parameter=id:5,9". checkBoxStateList must be indexed like rows.
			parameterBuffer.append("&parameter=");
			AppConfig.logIfEnabled("parameterBuffer", "KeyAttribute = " + this.keyAttributes);
			for(int i = 0; i < this.keyAttributes.size(); i ++){
				parameterBuffer.append((i > 0 ? "&parameter=" : "") + this.keyAttributes.get(i) + ":");
				AppConfig.logIfEnabled("!!! checkBoxStateList", this.checkBoxStateList.toString());
				boolean first = true;
				
				// checkBoxStateList must be non-null whenever keyAttributes is set. An attribute
				// with no checked row ends as "name:" with an empty value.
				for(int j = 0; j < this.checkBoxStateList.length; j ++){
					
					if(this.checkBoxStateList[j]){
						if(first){
							parameterBuffer.append(this.rows.get(j).get(this.keyAttributes.get(i)));
							first = false;
						}else{
							parameterBuffer.append("," + this.rows.get(j).get(this.keyAttributes.get(i)));
						}
						
						AppConfig.logIfEnabled("keyAttributeList", this.keyAttributes.get(i));
						AppConfig.logIfEnabled("listItemsData.get(j).get(keyAttributeList.get(i))", this.rows.get(j).get(this.keyAttributes.get(i)) + "");
					}
				}
			}
			AppConfig.logIfEnabled("parameterBuffer", parameterBuffer.toString());
			String actionUrl = this.action + sb.toString() + parameterBuffer.toString();
			AppConfig.logIfEnabled("111 actionUrl", actionUrl);
			this.doAction(actionUrl, this.title);
		}
		else{
			StringBuffer sbParameters = new StringBuffer();
			if(this.param != null){
				for(int i = 0; i < this.param.size(); i ++){
					sbParameters.append("&parameter=" + this.param.get(i).get("name") + ":" + this.param.get(i).get("value"));
				}
			}
			// For example, action A:B with input x=1 and param y=2 gives
			// A:B&parameter=x:1&parameter=y:2.
			String actionUrl = this.action + sb.toString() + sbParameters.toString();
			AppConfig.logIfEnabled("actionUrl", actionUrl);
			this.doAction(actionUrl, this.title);
		}
	}
}
