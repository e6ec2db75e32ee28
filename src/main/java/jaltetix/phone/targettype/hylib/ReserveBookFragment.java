/*
 * Builds a book reservation form from field descriptions passed in the "data" argument and submits
 * the user's choices. The form shows the title, the author, a pickup-site spinner and a checkable
 * volume list. onCreate reads the arguments, and onCreateView inflates the layout and calls
 * setupViews. setupViews fills siteOptions, defaultSiteIndex and volumeAdapter, which
 * onOptionsItemSelected and saveSelection later read. The confirm menu item's label shows the
 * number of checked volumes, and the action bar background switches between a solid colour and a
 * header image depending on that count. After the first layout pass the list's height is set once
 * so that all of its rows fit.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jaltetix.phone.adapters.CheckBoxListAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReserveBookFragment extends BasePageFragment {
	private View rootView;

	private String title;
	protected Spinner siteSpinner;
	private TextView siteText;
	/**
	 * Each key is compared with the "name" entry of a field map by findField and findOptions.
	 */
	private final String titleIdKey = "titleId";
	private final String titleKey = "title";
	private final String authorKey = "anthor";
	private final String pickupCodeKey = "pickupksCode";
	private final String itemIdKey = "itemId";
	private final String operationHintKey = "operationHint";
	private TextView operationHintText;
	private String operationHint;
	private String defaultPickupValue;
	private String requestUrl;
	/**
	 * Each entry holds a "field" map (with name, defaultValue and, for items, multiValueSeperator)
	 * and an "option" list of maps with "text" and "value".
	 */
	private ArrayList<Map<String,Object>> fieldData;
	private ArrayList<String> siteTexts;
	private ArrayList<String> siteValues;
	private List<Map<String,String>> siteOptions;
	private CheckBoxListAdapter volumeAdapter;
	/**
	 * Index of the site option whose value equals the pickup field's defaultValue; it stays 0 when
	 * none matches.
	 */
	private int defaultSiteIndex = 0;
	/**
	 * Updated by the spinner listener; compared with defaultSiteIndex on confirm.
	 */
	private int selectedSiteIndex = 0;
	private MenuItem confirmMenuItem;
	private List<Map<String,String>> itemOptions;
	
	/**
	 * Ensures fitListHeight runs only on the first global layout callback.
	 */
	private boolean layoutDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments must be set, since args is dereferenced without a check.
		title = args.getString("title");
		operationHint = args.getString(operationHintKey);
		requestUrl = args.getString(AppConfig.actionKey);
		fieldData = (ArrayList<Map<String,Object>>) args.getSerializable("data");
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);

		// Removes whatever views the container already holds, so this page replaces them; it needs
		// a non-null container.
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.hylib_reserve_for_tpml, container, false);
		setupViews();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item 1 confirms and item 2 cancels; the label starts with a count of 0, and the check
		// listener later rewrites it, for example to "2"+title when two volumes are checked.
		confirmMenuItem = menu.add(Menu.NONE, 1, 0, "0"+title);
		confirmMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 2, 0, "取消").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// Proceeds only when a volume list exists and at least one volume is checked;
			// otherwise it shows the prompt below.
			if (volumeAdapter != null && (volumeAdapter == null || volumeAdapter.getCheckedCount() != 0)) {
				
				// A site different from the default asks whether to make it the default; answering
				// yes passes true, which adds updateDefault:T to the request.
				if(selectedSiteIndex != defaultSiteIndex){
					new AlertDialog.Builder(getActivity()).setMessage(
							"您選擇的取書館與預設取書館不相同，是否設定為預設取書館？").setPositiveButton(
									"是", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											saveSelection(true);
										}
									}).setNegativeButton("否", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											saveSelection(false);
										}
									}).show();
				}else{
					saveSelection(false);
				}
			} else {
				new AlertDialog.Builder(getActivity()).setMessage("請選擇需要的卷期")
				.setPositiveButton(R.string.common_confirm, null)
				.show();
			}
		} else if (item.getItemId() == 2) {
			// Restores the header image first, because checking volumes may have replaced the
			// action bar background.
			showHeaderImage();
			this.getActivity().getSupportFragmentManager().popBackStack();
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void saveSelection(boolean setAsDefault){
		// Every parameter starts with "&" and is appended directly to requestUrl, for example
		// "&parameter=titleId:X&parameter=pickupksCode:Y&parameter=itemId:Z". This needs a titleId
		// field and a site option at selectedSiteIndex.
		StringBuffer sb = new StringBuffer();
		if(setAsDefault){
			sb.append("&parameter=updateDefault:T");
		}
		// Requires a titleId field with a defaultValue; findField returns null when the field is
		// missing.
		sb.append("&parameter=titleId:"+findField(titleIdKey).get("defaultValue").toString())
		.append("&parameter=pickupksCode:"+siteOptions.get(selectedSiteIndex).get("value").toString())
		.append("&parameter=itemId:"+volumeAdapter.getCheckedValues());
		
		doAction(this.requestUrl+sb.toString(), title);
	}

	@Override
	protected void loadData() {
		// Hides the soft keyboard when a view has focus, then leaves this page by popping the back
		// stack.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = getActivity().getCurrentFocus();
		if (focusView != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		getActivity().getSupportFragmentManager().popBackStack();
	}

	private void setupViews(){

		LinearLayout infoLayout = (LinearLayout) rootView.findViewById(R.id.infoWrapper);
		// Light gray fill and border with a 20 px corner radius behind the book info.
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(20);
		shape.setStroke(1, Color.LTGRAY);
		shape.setColor(Color.LTGRAY);
		infoLayout.setBackgroundDrawable(shape);
		
		operationHintText = (TextView)rootView.findViewById(R.id.txt_operation_hint);
		if(operationHint!=null){
			operationHintText.setText(operationHint);
		}

		TextView titleText = (TextView) rootView.findViewById(R.id.reserv_book_title);
		Map<String, String> titleField = findField(titleKey);
		if(titleField != null && titleField.get("defaultValue") != null){
			titleText.setText(titleField.get("defaultValue"));
		}
		
		TextView authorText = (TextView) rootView.findViewById(R.id.reserv_book_auth);
		Map<String, String> authorField = findField(authorKey);
		if(authorField != null && authorField.get("defaultValue") != null){
			authorText.setText(authorField.get("defaultValue"));
		}

		siteText = (TextView) rootView.findViewById(R.id.reserv_book_getsite);
		Map<String, String> field = findField(this.pickupCodeKey);
		if(field != null && field.get("defaultValue") != null ){
			defaultPickupValue = field.get("defaultValue");
		}
		
		// Stays empty when no option matches the default pickup value.
		String siteTextValue = "";
		siteTexts = new ArrayList<String>();
		siteValues = new ArrayList<String>();
		siteOptions = findOptions(this.pickupCodeKey);
		if(siteOptions!=null){
			for(int i=0;i<siteOptions.size();i++){
				Map<String, String> optionMap = siteOptions.get(i);
				// Every option needs a non-null "value". If several options match, the last match
				// sets defaultSiteIndex.
				if(optionMap.get("value").equals(defaultPickupValue)){
					siteTextValue = optionMap.get("text");
					defaultSiteIndex = i;
				}
				
				siteTexts.add(optionMap.get("text").toString());
				siteValues.add(optionMap.get("value").toString());
			}
		}
		
		
		siteText.setText(siteTextValue);
		siteSpinner = (Spinner) rootView.findViewById(R.id.reserv_book_choose_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, siteTexts.toArray(new String[0]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		siteSpinner.setAdapter(adapter);
		siteSpinner.setSelection(defaultSiteIndex);
		siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v,
					int arg2, long arg3) {
				// arg2 is the spinner position, which lines up with siteOptions because siteTexts
				// was built in the same order.
				selectedSiteIndex = arg2;
				Map<String,String> selectedOption = siteOptions.get(arg2);
				siteText.setText(selectedOption.get("text").toString());
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button spinnerButton = (Button) rootView.findViewById(R.id.reserv_book_choose_site_btn);
		spinnerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A separate button opens the spinner's dropdown by simulating a click on it.
				siteSpinner.performClick();
			}
		});

		// When item options exist, itemField must also exist, because its separator is read
		// without a null check.
		Map<String,String> itemField = findField(this.itemIdKey);
		itemOptions = findOptions(this.itemIdKey);
		if (itemOptions != null) {
			final ListView listView = (ListView) rootView.findViewById(R.id.chooseVolumnListView);
			volumeAdapter = new CheckBoxListAdapter(getActivity());
			volumeAdapter.setItems(itemOptions);
			volumeAdapter.setSeparator(itemField.get("multiValueSeperator").toString());
			volumeAdapter.setCheckListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmMenuItem.setTitle(""+ volumeAdapter.getCheckedCount()+title);
					if(volumeAdapter.getCheckedCount()>0){
						// Solid dark colour with no corners or border while at least one volume is
						// checked; with none checked the header image returns.
						AppConfig.setActionBarBackground(getActivity(),createRoundedBorder("#002e3e", "#002e3e",0,0));
					}else{
						showHeaderImage();
					}
				}
			});
			listView.setAdapter(volumeAdapter);
			
			final LinearLayout volumeLayout = (LinearLayout) rootView.findViewById(R.id.hylib_reserve_for_tpml_layout);
			
			// size the list to its content once, after the first layout pass
			layoutDone = false;
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Row widths depend on rootView's width, which is known only after layout, so
					// the sizing waits for this callback.
					if(!layoutDone){
						layoutDone = true;
						fitListHeight(listView);
					}
					// Below API 16 only the older removeGlobalOnLayoutListener name exists; either
					// way the listener is removed after its first call.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
	}
	
	 private void fitListHeight(ListView listView){
		 double scale = getResources().getDisplayMetrics().density;
		 int totalHeight = 0;
		 Log.d("mydebug", "contentView.getWidth() = "+rootView.getWidth());
		 int desiredWidth = rootView.getWidth();
		 Log.d("mydebug", "multiChoiceListViewAdapter.getCount() = "+volumeAdapter.getCount());
		 Log.d("mydebug", "desiredWidth = "+desiredWidth);
		 // Rows are measured at the root width minus 50 dp. For example, at density 2 and a 720 px
		 // root width they are measured at 620 px.
		 desiredWidth = desiredWidth - (int) (50 * scale);
		 for(int i = 0; i < volumeAdapter.getCount(); i++){
			 View itemView = volumeAdapter.getView(i, null, listView);
			 if(itemView instanceof ViewGroup){
				 // Gives ViewGroup rows wrap-content params so that measure has layout params to
				 // work with.
				 itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			 }
			 
			 itemView.setId(i);
			 // Fixed width and unspecified height, so each row reports the height its content
			 // needs.
			 itemView.measure(View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			 int itemHeight = itemView.getMeasuredHeight();
			 Log.d("mydebug", "itemHeight = "+itemHeight);
			 totalHeight = totalHeight + itemHeight;
		 }
		 
		 // Adds 40 dp of padding plus one divider between each pair of rows; at density 2, three
		 // 60 px rows with 1 px dividers give 180 + 80 + 2 = 262 px.
		 totalHeight = totalHeight + (int) (40 * scale);
		 
		 totalHeight = totalHeight + ((listView.getDividerHeight()) * (volumeAdapter.getCount()-1));
		 Log.d("mydebug", "finally, totalHeight = "+totalHeight);
		 ViewGroup.LayoutParams params = listView.getLayoutParams(); 
		 
		 params.height = totalHeight; 
		 listView.setLayoutParams(params); 
	 }
	
	/**
	 * Loads the header image from the app's assets. An IOException is only logged and leaves the
	 * background unchanged.
	 */
	private void showHeaderImage(){
		try {
			AppConfig.setActionBarBackground(getActivity(),Drawable.createFromStream(
					getActivity().getAssets().open(
					"tpml/images/header.png"), null));
		} catch (IOException e) {
			Log.e("de", ""+e.toString());
			
		}
	}

	/**
	 * Vertical gradient from the start colour to the end colour, with the stroke drawn in the end
	 * colour; equal colours give a flat fill.
	 */
	public static GradientDrawable createRoundedBorder(String colorStartString, String colorEndString,int cornerRadius, int borderWidth) {
		int colorStart = Color.parseColor(colorStartString); 
		int colorEnd = Color.parseColor(colorEndString);
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] { colorStart, colorEnd });
		drawable.setCornerRadius(cornerRadius); drawable.setStroke(borderWidth,colorEnd);
		return drawable; 
	}
	
	/**
	 * Returns the first field whose "name" equals the given name, or null. Each field map must
	 * contain a "name".
	 */
	private Map<String, String> findField(String name){
		for(int i = 0; fieldData != null && i < fieldData.size(); i++){
			Map<String, String> field = (Map<String, String>) fieldData.get(i).get("field");
			if(field != null){
				if(field.get("name").toString().equals(name)){
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same matching as findField but returns that entry's "option" list, or null.
	 */
	private List<Map<String, String>> findOptions(String name){
		for(int i = 0; fieldData != null && i < fieldData.size(); i++){
			Map<String, String> field = (Map<String, String>) fieldData.get(i).get("field");
			if(field != null){
				if(field.get("name").toString().equals(name)){
					return (List<Map<String, String>>) fieldData.get(i).get("option");
				}
			}
		}
		return null;
	}
}
