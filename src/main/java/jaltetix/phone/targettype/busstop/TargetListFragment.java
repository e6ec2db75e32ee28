/*
 * Loads and shows a paged list of entries whose XML comes from a server, a cached copy on external
 * storage, or a bundled asset, sorted by distance from the device's last known location. onCreate
 * copies the fragment arguments into fields and seeds the DistanceCalculator with a location.
 * onCreateView starts an XmlLoadTask, which downloads one page into the cache file in the
 * background. applyResult then parses that file with HomeHandler and calls setListView, which
 * shows either a category list or the entry rows. Swipe gestures on the list change pageNumber and
 * start a new load; search input sets keyword and reloads.
 */
package jaltetix.phone.targettype.busstop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import jaltetix.phone.adapters.RichListAdapter;
import jaltetix.phone.branch.DistanceCalculator;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.parser.HomeHandler;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.search.SearchCallback;
import jaltetix.phone.targettype.TargetMapFragment;
import jaltetix.phone.utils.ArticleChecker;
import jaltetix.phone.utils.BookItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class TargetListFragment extends Fragment {
	private Bundle extras = new Bundle(); 
	private ArrayList<Map<String, Object>> listItemsData;
	private String template;
	private String sourceName;
	private String templateName;
	private String colorName;
	private String imageName;
	private String themeName = "";
	private String defaultTemplate;
	private String subtitleStyle;
	private String templateOverride;
	private String cacheKey; 
	protected String title; 
	private String targetType;
	private String contentId;
	private boolean loadSucceeded = true; 
	private String updateMode;	
	private String showXCat;
	private String extraCategory;
	/**
	 * downloadData appends contentId directly to this string, then adds '&'-prefixed query
	 * parameters after it.
	 */
	private static String baseUrl = AppConfig.kaohsiungFoodsLp;
	private String listColor;
	private String backgroundImage;
	private String backgroundCellColor;
	private String backgroundCellImage;
	private String keyword;
	protected View rootView;
	/**
	 * A fresh handler is created on every parse, so its getters reflect only the most recent XML;
	 * applyResult and setListView read their template, categories, articles, paging info and field
	 * styles from it.
	 */
	protected HomeHandler xmlHandler = new HomeHandler(); 
    /**
     * Page size and 1-based page number; a request asks for items from (pageNumber-1)*pageSize+1,
     * so page 3 with size 20 starts at item 41.
     */
    protected int pageSize = 20;
    protected int pageNumber = 1; 
    protected boolean loadingPrevious = false;
    /**
     * hasMoreItems is true only when the last parsed XML carried allItemCount, which holds the
     * server-side total that the paging listener compares against.
     */
    protected boolean hasMoreItems = false; 	
    protected int allItemCount; 
    /**
     * Chooses category rows over entry rows in setListView; applyResult recomputes it after every
     * load from the parsed categories, comeFromCat and the filter arguments.
     */
    private boolean showCategories = true;
    private String filter;
	private String filterPanel;	
    /**
     * Last known fix from GPS or the network provider, passed to locator so attachDistances can
     * measure from it.
     */
    protected Location lastLocation ;
    private DistanceCalculator locator;		
    private String catCode; 
    private boolean comeFromCat = false;
	private List<Map<String, Object>> categoryItems;	
    private Bundle arguments;
    private boolean firstView = true; 
    private boolean ready = false; 
	
	/**
	 * Turns vertical swipes on the list into page changes: each gesture starts a new XmlLoadTask
	 * for the next or previous page instead of appending rows.
	 */
	protected View.OnTouchListener pagingTouchListener = new View.OnTouchListener(){
		
		// Y position of the last ACTION_DOWN; the 200-pixel thresholds below are measured from it.
		private float startY = 0.0f; 
		
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ListView listView = (ListView)v;
			
			// An upward swipe: the finger was lifted more than 200 pixels above where it went
			// down, e.g. down at 900 and up at 650.
			if (event.getAction()==MotionEvent.ACTION_UP && (event.getY()<(startY-200))) { 
				// Only loads more when the last adapter row is on screen.
				if (listView.getAdapter().getCount()==(listView.getLastVisiblePosition()+1)) { 
					// Count of items seen so far; page 2 of size 20 holding 20 rows gives 40, so
					// with allItemCount 55 the next page is requested.
					int nowItemIndex = ((pageNumber-1)*pageSize)+listView.getAdapter().getCount(); 
					if (allItemCount>nowItemIndex) {
						AppConfig.logIfEnabled("de", "load next partial data");
						pageNumber++;
						loadingPrevious = false; 
						startLoad(); 	
					} else if (allItemCount==nowItemIndex) { 
						AppConfig.logIfEnabled("de", "no next partial data");
					} 
				} 
			} else if (event.getAction()==MotionEvent.ACTION_UP && (event.getY()-200)>startY) { 
				AppConfig.logIfEnabled("de", "listView.getFirstVisiblePosition()="+listView.getFirstVisiblePosition());
				if (listView.getFirstVisiblePosition()==0 && pageNumber>1) {
					AppConfig.logIfEnabled("de", "need to load pre partial data");
					pageNumber--;
					loadingPrevious = true; 
					startLoad();
				}	
			} else if (event.getAction()==MotionEvent.ACTION_DOWN) { 
				startY = event.getY(); 
			} 
			
			// Returning false leaves the event to the ListView, so normal scrolling still happens.
			return false;
		}
		
	};	
	protected ProgressBar progressBar;
	AsyncTask<Void, Integer, Void> loadTask;
	
	Map<Integer, Object> viewCache = new HashMap<Integer, Object>();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("TargetTypeLp", "onCreate");
		// Arguments must be set before this fragment is created; every getString below reads from
		// this Bundle.
		arguments= getArguments();
		sourceName = arguments.getString(AppConfig.idKey);
    	themeName = arguments.getString(AppConfig.menuTypeKey);	
    	targetType = arguments.getString(AppConfig.targetTypeKey); 
    	Log.i("mydebug", "targetType = "+targetType);
    	contentId = arguments.getString(AppConfig.targetIdKey);
    	title = arguments.getString(AppConfig.textKey); 
    	if(title==null) title = arguments.getString(AppConfig.textKey); 
    	filter = arguments.getString("filter");
    	filterPanel = arguments.getString("filterPanel");		
    	cacheKey = arguments.getString(AppConfig.countKey);
    	templateName = arguments.getString(AppConfig.defaultKey);	
    	colorName = arguments.getString(AppConfig.androidPhoneKey); 	
    	imageName = arguments.getString(AppConfig.androidPadKey);	    	
       	defaultTemplate = arguments.getString(AppConfig.defaultTemplateKey); 	
    	templateOverride = arguments.getString(AppConfig.androidPhoneTemplateKey);
    	subtitleStyle = arguments.getString(AppConfig.androidPadTemplateKey);
    	updateMode = arguments.getString(AppConfig.updateModeKey);	
    	showXCat = arguments.getString(AppConfig.getLpCategoryKey);	
    	extraCategory = arguments.getString(AppConfig.targetCategoryKey);
    	Log.e("de", "TargetTypeLp template_default:"+defaultTemplate);
    	locator = new DistanceCalculator(this.getActivity());
		// GPS is tried first, then the network provider; loading still proceeds when neither has a
		// fix.
		LocationManager lm = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
		lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);		
		if (lastLocation!=null) { 
			locator.updateLocation(lastLocation); 
		} else { 
			lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastLocation!=null) { 
				locator.updateLocation(lastLocation);
			} else { 
				Toast.makeText(this.getActivity(), "請開啟定位服務", Toast.LENGTH_LONG).show(); 
			} 
		} 
    	if(arguments.containsKey("CAT_CODE")){
    		catCode =arguments.getString("CAT_CODE");
    	}  
    	// This list only holds until loading starts, because onPreExecute replaces it with an
    	// empty list and applyResult refills it from the parsed XML.
    	listItemsData = (ArrayList<Map<String, Object>>) arguments.getSerializable("DocumentElement");
    	if(arguments.containsKey("COME_FROM_CAT")){
    		comeFromCat = arguments.getBoolean("COME_FROM_CAT");
    	}		
    	template = arguments.getString("TEMPLATE");
    	backgroundCellColor = arguments.getString("BACKGROUND_CELL_COLOR");
    	backgroundCellImage = arguments.getString("BACKGROUND_CELL_IMAGE");
    	ArticleChecker checker = new ArticleChecker(getActivity());    	
    	if (!checker.isArticleNew(contentId)) {
    	}	
    	// The zipcode filter panel turns on the options menu and starts in entry mode rather than
    	// category mode.
    	if (filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode")) { 
    		setHasOptionsMenu(true); 	
    		showCategories = false; 
    	} 		
	}
	 @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState)
	   {
			// Any views already in the container are removed before this layout is inflated.
			container.removeAllViews();
            AppConfig.logIfEnabled("TargetTypeLp", "onCreateView");
	   		rootView = inflater.inflate(AppResources.LayoutRes.list, container, false);
	   		// The nearest filter drops the category code so articles are not narrowed to one
	   		// category.
	   		if(filter!=null && filter.equalsIgnoreCase("nearest")){
	   			catCode = null;
		   		showCategories = false;
	   		}	   		
	   		// Must come after rootView is assigned: execute runs onPreExecute synchronously on
	   		// this thread, and it looks up the progress bar in rootView.
	   		startLoad();	
	   		if (title!=null&&title.length()>0) 
	   		MainTabActivity.setTitleText(title); 
	     	Log.d("de", "title is "+title); 
	   		firstView = false; 
	      return rootView;
	   }	
	/**
	 * An AsyncTask can be executed only once, so every load needs a new instance; a new task is
	 * PENDING, so the status check always lets it run.
	 */
	protected void startLoad() { 
		loadTask = new XmlLoadTask();
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) loadTask.execute();		
	} 	
    /**
     * Performs a blocking GET with 5-second connect and read timeouts and collects the whole body
     * in memory in 1 KB chunks; it must run off the main thread.
     */
    protected byte[] fetchBytes(String url) throws Exception { 
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 

    	URL webUrl = new URL(url);
    	HttpURLConnection urlcon = (HttpURLConnection) webUrl.openConnection();
    	urlcon.setRequestMethod("GET");
    	urlcon.setConnectTimeout(5000);
    	urlcon.setReadTimeout(5000);
    	urlcon.setUseCaches(false);
    	// Asking for the response code sends the request; for error statuses getInputStream then
    	// throws an IOException subclass, which propagates to downloadData.
    	Log.e("de", "getXML getResponseCode="+urlcon.getResponseCode());   		
    	InputStream instream = urlcon.getInputStream();

    	byte[] buffer = new byte[1024]; 
    	int length = 0; 

    	try {
    	while ((length = instream.read(buffer))!=-1) { 
    		outputStream.write(buffer,0,length); 
    	} 
    	} finally {
    		instream.close();
    		urlcon.disconnect();
    	}
    	return outputStream.toByteArray(); 
		
    } 
    
    /**
     * Parses the cached or bundled XML for this target into a new HomeHandler and copies its
     * title, template and background settings into fields. It then resolves which template the
     * list will use.
     */
    private void parseXmlData() {
        InputStream inputStream = null; 
    	try {
    	      Log.e("de", "~~~~CompareXmlData~~~~");
    	      String textMsg = targetType+contentId;
    	      String complete_path = Environment.getExternalStorageDirectory() +"/"+ AppConfig.assetsFolder+"/"+textMsg+ ".xml";
    	      File fileMsg = new File(complete_path);
    	      AppConfig.logIfEnabled("sdcardXMLPath", complete_path);    	      
    	      // A non-empty cache file written by downloadData wins; otherwise the asset with the
    	      // same relative path is read, so the list still shows something offline.
    	      if (fileMsg.isFile() && fileMsg.length() > 0){
    	         inputStream = new FileInputStream(complete_path); 
    	      }
                else
    	         inputStream = getActivity().getAssets().open(AppConfig.assetsFolder+"/"+textMsg+".xml"); 	      
    	   
    	      SAXParserFactory spf = SAXParserFactory.newInstance();
    	      SAXParser sp = spf.newSAXParser(); 

    	      InputSource is = new InputSource(inputStream); 
    	      // The encoding is forced to UTF-8 whatever the XML declaration says.
    	      is.setEncoding("UTF-8");
    	     
    	      xmlHandler = new HomeHandler(); 
    	      sp.parse(is, xmlHandler); 

    		// A non-empty unit name from the XML replaces the title passed in the arguments.
    		if (xmlHandler.getUnitName() != null && xmlHandler.getUnitName().length() > 0)
    	      this.title = xmlHandler.getUnitName(); 
    		if(xmlHandler.getTemplate().get("default")!=null){
    			template = xmlHandler.getTemplate().get("default").toString();
    		}
			if(xmlHandler.getBackground().get("color")!=null){
				listColor=xmlHandler.getBackground().get("color").toString(); 
			}
			if(xmlHandler.getBackground().get("image")!=null){
				backgroundImage=xmlHandler.getBackground().get("image").toString(); 
			}
			if(xmlHandler.getBackground().get("cellColor")!=null){
				backgroundCellColor=xmlHandler.getBackground().get("cellColor").toString(); 
			}
			if(xmlHandler.getBackground().get("cellImage")!=null){
				backgroundCellImage=xmlHandler.getBackground().get("cellImage").toString(); 
			}
    	} catch (Exception e) { 
    		 e.getMessage();
    		 Log.e("de", "parseXmlData failed", e);
    	} finally {
    		if (inputStream != null) {
    			try {
    				inputStream.close();
    			} catch (IOException e) {
    			}
    		}
    	} 
    	// Template precedence: the phone template argument, then the default template argument,
    	// then the XML default, then "t1"; with no phone template and defaultTemplate "t3", the
    	// list uses "t3" whatever the XML says.
    	if (templateOverride!=null) { 
    		template = templateOverride; 
    	} else if (defaultTemplate!=null) { 
    		template = defaultTemplate; 
    	} 
    	if(template ==""|| template==null){
    		template = "t1";
    	}       	   	
    }
	/**
	 * Builds the list UI from the parsed data. It applies the list background first, then fills
	 * either category rows or entry rows sorted by distance, and wires the click handling for
	 * each.
	 */
	protected void setListView() {
		final ListView listView = (ListView) rootView.findViewById(AppResources.IdRes.listView);
		if(backgroundCellImage!=null&&backgroundCellImage.length()>0){
			
		}
		Log.e("de", "TargetTypeLp setListView background_image="+backgroundImage); 
		// A tiled background image takes precedence over a plain background colour.
		if(backgroundImage != null && backgroundImage != ""){
			try {		
				AppConfig.logIfEnabled("background_image", backgroundImage);
				BitmapDrawable bd = (BitmapDrawable) AppConfig.loadDrawable(this.getActivity(),backgroundImage);
				bd.setTileModeX(Shader.TileMode.REPEAT);
				bd.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				bd.setDither(true); 
				listView.setBackgroundDrawable(bd);
			} catch (NullPointerException  e) { 
				AppConfig.logIfEnabled("listView.setBackgroundDrawable", "NullPointerException");
			}
		}else if (listColor != null && listColor != ""){
			listView.setBackgroundColor(Color.parseColor(listColor));
		}	
		BaseAdapter adapter;
		Log.e("de", "TargetTypeLp setListView listItemsData="+listItemsData.size()); 
		Log.e("de", "TargetTypeLp setListView template="+template);
		if (showCategories) {
			Log.e("de", "showCatList="+showCategories);
			// Category mode uses the XML's default template and the handler's category items, not
			// the resolved template field.
			adapter = AppConfig.createTemplate(
					this.getActivity(), 
					xmlHandler.getTemplate().get("default").toString(), 
					xmlHandler.getCatItems(),
					extras);
			
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
					// This fragment's own argument Bundle is reused for navigation, so the keys
					// written here are also left in it.
					arguments.putSerializable("ARTICLES", listItemsData);
					arguments.putSerializable("Title", (String)categoryItems.get(position).get("title"));
					arguments.putSerializable("TEMPLATE", template);
					arguments.putSerializable("BACKGROUND_CELL_COLOR",backgroundCellColor);
					arguments.putSerializable("BACKGROUND_CELL_IMAGE", backgroundCellImage);
					arguments.putBoolean("COME_FROM_CAT", true);
					// These arguments carry COME_FROM_CAT and CAT_CODE; when they reach this class
					// again, applyResult forces entry mode and the loop in setListView keeps only
					// that category.
					arguments.putString("CAT_CODE", (String)categoryItems.get(position).get("CatCode"));
					AppConfig.navigateToTarget(getActivity(), arguments, position);
				 }
			});
		}else{
			if(listItemsData == null){
				Toast.makeText(this.getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
			}else{
				BookItem bookItem;
				final List<BookItem> bookItems = new ArrayList<BookItem>();
				Log.d("de", "catCode is "+catCode);
				int arrayIndex = 0;
				// arrayIndex advances for skipped and kept entries alike, so it stays the index
				// shared by listItemsData and the handler's article list.
				for (Map<String, Object> article : listItemsData) {
					if(catCode != null && article.get("CatCode")!=null){	
						if(!article.get("CatCode").equals(catCode)){
							arrayIndex++;
							continue;
						}
					}
					// Location and target details are read from the handler's article list at the
					// same index as the current entry.
					Map<String, String> articleMap = (Map<String, String>)xmlHandler.getArticleList().get(arrayIndex);	
					String c_latitude = articleMap.get("latitude");
					String c_longitude = articleMap.get("longitude");					
					double latitude = 0.0;
					double longitude = 0.0;	
					String targetType = articleMap.get("targetType"); 		
					// Coordinates are parsed only for map targets; empty or malformed values stay
					// 0.0.
					if (targetType!=null && targetType.equalsIgnoreCase("map")) { 
						try { 
							latitude = c_latitude.equalsIgnoreCase("") ? 0.0 
									: Double.parseDouble(c_latitude); 
									longitude = c_longitude.equalsIgnoreCase("") ? 0.0 
											: Double.parseDouble(c_longitude); 
						} catch (Exception e) { 
							// 如果座標格式不對，忽略 
						} 
					} 
					String targetId = articleMap.get("targetId"); 
					String targetUrl = articleMap.get("targetUrl"); 
					String targetPath = articleMap.get("targetPath");					
					String targetFeed = articleMap.get("targetFeed"); 
					String getLPCategory = articleMap.get("getLPCategory"); 					
					bookItem = new BookItem(contentId,
						(String)article.get("CatCode"),	
						(String)article.get("title"),
						(String)article.get("subtitle"), 
						(String)targetType,
						latitude,longitude, 
						targetId, 
						updateMode,
						targetUrl, targetPath, targetFeed,
						getLPCategory);
					bookItems.add(bookItem);				
					arrayIndex++;
				}					
				// Flattens each BookItem into the key/value map form that the adapters created by
				// AppConfig.createTemplate take.
				final List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>(); 
				for(BookItem bi: bookItems){ 
					Map<String, Object> menuItem = new HashMap<String, Object>(); 
					menuItem.put("title", bi.getTitle());
					menuItem.put("subtitle", bi.getSubtitle());
					menuItem.put("catCode", bi.getCatCode());
					menuItem.put("targetType", bi.getTargetType());
					menuItem.put("updateMode", bi.getUpdateMode());		
					menuItem.put("targetId", bi.getTargetId());
					menuItem.put("longitude", bi.getLongitude());					
					menuItem.put("latitude", bi.getLatitude());					
					menuItem.put("targetPath", bi.getTargetPath());					
					menuItem.put("targetUrl", bi.getTargetUrl());		
					menuItem.put("targetFeed", bi.getTargetFeed());					
					menuItem.put("getCategory", bi.getLpCategory());				
					menuItems.add(menuItem); 
				} 				
				// This first adapter, built with the resolved template, decides whether there is
				// anything to show and receives the XML field styles.
				adapter = AppConfig.createTemplate(this.getActivity(),
						template,menuItems,extras);	
				if(adapter.getCount()==0){
					Toast.makeText(this.getActivity(), "本頁目前無資料", Toast.LENGTH_SHORT).show();
				}else{	
					if (adapter instanceof RichListAdapter) { 
						RichListAdapter richAdapter = (RichListAdapter) adapter; 
						richAdapter.setFieldStyles(xmlHandler.getFieldMap());
						
					} 
					
					// The adapter actually attached to the list is built with the "food" template
					// over the distance-sorted rows.
					template="food";
					
					// attachDistances adds a distance to each map in menuItems and returns them in
					// ascending order of distance.
					final List<Map<String, Object>> sorted = attachDistances(menuItems);
					adapter = AppConfig.createTemplate(this.getActivity(),template,sorted,extras);
					listView.setAdapter(adapter);
					
					// Swipe paging is enabled only when the server reported a total and the list
					// is not narrowed to one category.
					if(hasMoreItems&&catCode==null){ 
						listView.setOnTouchListener(pagingTouchListener);	
					} 
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Map<String, Object> map = new HashMap<String, Object>();	
							// The first visible row is stored in AppConfig.listScrollPosition so that
							// setSelection below restores the scroll position when the list is
							// rebuilt.
							AppConfig.listScrollPosition = listView.getFirstVisiblePosition();		
							// the displayed list is sorted by distance, so look up the item behind the clicked row
							BookItem bi = bookItems.get(menuItems.indexOf(sorted.get(position))); 		
							Map<String, Object> sortitem = sorted.get(position);
							// Rows without a targetType do nothing when clicked.
							if (sortitem.get("targetType") != null) {
								if (sortitem.get("targetType").toString().equalsIgnoreCase("map")) {									
									Bundle args = new Bundle();
									// Latitude and longitude were stored as Double values, so
									// toString followed by parseDouble recovers the same numbers.
									args.putDouble("latitude", Double.parseDouble(sortitem.get("latitude").toString()));
									args.putDouble("longitude",Double.parseDouble(sortitem.get("longitude").toString()));
									args.putString("TARGET_NAME", sortitem.get("title").toString());
									args.putString(AppConfig.targetTypeKey, "MAP");
									
									FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
									Fragment newFragment = new TargetMapFragment();
									if (newFragment != null) {
										newFragment.setArguments(args);
										ft.replace(AppResources.IdRes.realtabcontent, newFragment);
										ft.setTransition(FragmentTransaction.TRANSIT_NONE);
										ft.addToBackStack(null);
										ft.commit();
							        }
								} else {										
									Bundle args = new Bundle();
									args.putString("Title", bi.getTitle());
									args.putString("subtitle", bi.getSubtitle());
									args.putString("catCode",bi.getCatCode());
									args.putString("targetType",bi.getTargetType());	
									args.putString("updateMode",bi.getUpdateMode());
									args.putString("targetId",bi.getTargetId());
									args.putDouble("longitude",bi.getLongitude());
									args.putDouble("latitude",bi.getLatitude());
									args.putString("targetPath",bi.getTargetPath());	
									args.putString("targetUrl",bi.getTargetUrl());
									args.putString("targetFeed",bi.getTargetFeed());
									args.putString("getCategory",bi.getLpCategory());
									Log.e("de", "onClick article=>");
									Log.e("de", "getTargetType = "+bi.getTargetType());
									Log.e("de", "getCatCode = "+bi.getCatCode());
									Log.e("de", "getTargetUrl = "+bi.getTargetUrl());
									Log.e("de", "getTargetId = "+bi.getTargetId());														
									Log.e("de", "getTargetFeed = "+bi.getTargetFeed());
									AppConfig.navigateToTarget(getActivity(), args,position);
								}
							}	
						}
					});
					
					// Restores the first visible row saved by the last click.
					listView.setSelection(AppConfig.listScrollPosition);
				}
			}
		}
	}
	
	/**
	 * Computes each row's distance from the current location, stores it as a string under
	 * "distance" in the row's own map, and returns the rows sorted nearest first. Rows whose
	 * coordinates stayed 0.0 are measured from latitude 0, longitude 0.
	 */
	private List<Map<String, Object>> attachDistances(List<Map<String, Object>> items) { 
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		new ArrayList<Map<String, Object>>(); 
		double distanceToBranch;
		for (int i=0; i<items.size(); i++) { 
			new HashMap<String, Object>();
			String c_latitude = items.get(i).get("latitude").toString(); 
			String c_longitude = items.get(i).get("longitude").toString();  
			
			distanceToBranch = locator.distanceTo(Double.parseDouble(c_latitude), Double.parseDouble(c_longitude));
			Map<String, Object> m = items.get(i);
			m.put("distance",Double.toString(distanceToBranch));
			result.add(m);
		} 
		return sortByDistance(result); 
	} 
	
	/**
	 * Sorts in place in ascending order of the numeric distance; Collections.sort is stable, so
	 * rows at equal distance keep their original order. For example, "1200.5" and "300.0" end up
	 * as 300.0 first.
	 */
	private List<Map<String, Object>> sortByDistance(List<Map<String, Object>> items) { 
		Collections.sort(items, new Comparator<Object>(){ 
			@Override
			public int compare(Object a, Object b) { 
				Map<String, Object> mapA = (Map<String, Object>) a; 
				Map<String, Object> mapB = (Map<String, Object>) b; 
				return compareDistance(mapA, mapB); 
			} 
			public int compareDistance(Map<String, Object> a, Map<String, Object> b) { 
				double distanceA = Double.parseDouble(a.get("distance").toString()); 
				double distanceB = Double.parseDouble(b.get("distance").toString()); 
				return Double.compare(distanceA, distanceB); 
			} 
		}); 
		return items; 
	} 		
	 @Override 
	 public void onDestroy() {
		 AppConfig.logIfEnabled("KaohsiungFoods", "onDestroy");
		 super.onDestroy();
	 } 	
	 @Override 
	 public void onStop() { 
		 // A load still running is cancelled with interruption, so applyResult will not touch the
		 // views after the fragment stops.
		 if (loadTask!=null) { 
			 if (loadTask.getStatus() != AsyncTask.Status.FINISHED) { 
				 boolean finished = loadTask.cancel(true);
				 AppConfig.logIfEnabled("KaohsiungFoods", "onPause:"+finished);
			 } 
		 } 
		 AppConfig.logIfEnabled("KaohsiungFoods", "onPause");		   	
		 super.onPause(); 
	 }		
	/**
	 * Background loader: downloadData refreshes the cache file off the main thread, and
	 * applyResult parses it and rebuilds the list on the main thread.
	 */
	public class XmlLoadTask extends AsyncTask<Void, Integer, Void> {	
	    private ArrayList<LoadCallback> callbacks = new ArrayList<LoadCallback>();
	    @Override 
	    protected Void doInBackground(Void... params) {
	    	return downloadData(params);
	    }	
	    @Override
	    protected void onPostExecute(Void result) {
	    	applyResult(result); 
	    } 
		@Override 
		protected void onProgressUpdate(Integer... values) { 
			reportProgress(values);
		} 		
	    /**
	     * Downloads one page only when the network is available and external storage is mounted;
	     * otherwise the existing cache file or asset is parsed later.
	     */
	    protected Void downloadData(Void... params) { 
	    	AppConfig.logIfEnabled("asyncTaskUpdateProgress", "doInBackground");

	    	if (!isCancelled()) { 
	    		Log.e("de", "asyncTaskUpdateProgress doInBackground updateMode="+updateMode);
	    		if(AppConfig.isNetworkAvailable(getActivity())&&AppConfig.isSdCardMounted()){
	    			AppConfig.logIfEnabled("TargetTypeLp", updateMode);
	    			String url_path = null;    				
	    				if(showXCat!=null&&showXCat.equals("true")){
	    					url_path= baseUrl + contentId+"&showXCat=Y";
	    				}else{
	    					url_path= baseUrl + contentId;
	    				}   				
	    				if(extraCategory!=null&&extraCategory.length()>0){					
	    					url_path+="&xCat="+extraCategory; 
	    				}
	    				if (keyword != null && keyword.length()>0) { 
	    					url_path += "&curKeyword="+URLEncoder.encode(keyword);	    					 
	    				} 
	    				Log.e("de", "nowpage="+pageNumber);
	    				// For example, pageNumber 2 with pageSize 20 adds
	    				// fromItemIndex=21&pageSize=20 after the optional showXCat, xCat and
	    				// curKeyword parameters.
	    				url_path+="&fromItemIndex="+(((pageNumber-1)*pageSize)+1);    
	    				url_path+="&pageSize="+pageSize; 			    				
	    			AppConfig.logIfEnabled("asyncTaskUpdateProgress", "url_path="+url_path);			    			
	    			try{
	    				byte[] byteArr = fetchBytes(url_path); 	    			    				
	    				// The cache path matches the one parseXmlData reads, targetType followed
	    				// by contentId with an .xml extension.
	    				String sdcardXmlFile = Environment.getExternalStorageDirectory().toString()+"/"+AppConfig.assetsFolder+"/"+targetType+contentId+".xml";	    			    				
	    				AppConfig.logIfEnabled("path", sdcardXmlFile);    			
	    				File createFile = new File(sdcardXmlFile);
	    				// Any older copy is removed first, so the file holds only this response.
	    				if(createFile.exists())   	{
	    					createFile.delete();
	    				}    			
	    				File sdcardXml = new File(sdcardXmlFile); 
	    				FileOutputStream outStream = new FileOutputStream(sdcardXml);
	    				outStream.write(byteArr);
	    				outStream.close();	    				
	    			} catch (FileNotFoundException fnfe) { 
	    			} catch (IOException ioe) { 
	    				// Only I/O errors other than FileNotFoundException mark the load as
	    				// failed; a FileNotFoundException and all other exceptions are ignored,
	    				// and the existing file is parsed as before.
	    				loadSucceeded = false; 
	    				Log.e("de", "IOException="+ioe.toString());
	    			} catch (Exception e) { 
	    			} 
	    		}
	    		// The short pause runs on every non-cancelled load, with or without a download.
	    		try { 
	    			Thread.sleep(100); 
	    		} catch (InterruptedException e) { 
	    			AppConfig.logIfEnabled("!!!!!!!!!!!", e.getMessage());
	    		} 
	    	} 
	    	return null; 
	    }     
	    @Override
		protected void onCancelled() {
			AppConfig.logIfEnabled("asyncTaskUpdateProgress", "onCancelled");
			super.onCancelled();
		}
		/**
		 * Runs on the main thread after the download. On success it parses the XML, updates the
		 * paging state, decides category or entry mode, builds the list and the optional search
		 * bar, then hides the progress bar and notifies callbacks. After a failed download it
		 * shows the storage toast instead.
		 */
		protected void applyResult(Void result) { 
			if (!isCancelled()) { 
	    		AppConfig.logIfEnabled("onPostExecute", targetType+contentId+".xml"); 
	    		if (loadSucceeded) { 
	    		parseXmlData();	    		
	    		listItemsData = (ArrayList<Map<String, Object>>)xmlHandler.getArticles();
	    		// allItemCount arrives as a string and must be an integer, or parseInt throws.
	    		if (xmlHandler.getPartiallyLoadInfo().get("allItemCount")!=null) { 
	    			hasMoreItems = true; 
	    			allItemCount = Integer.parseInt((String) xmlHandler.getPartiallyLoadInfo().get("allItemCount")); 
	    		} else { 
	    			hasMoreItems = false; 
	    		} 
	    		AppConfig.logIfEnabled("asyncTaskUpdateProgress", "onPostExecute");
	    		if(listItemsData.size()>=0){
	    			categoryItems = xmlHandler.getCatItems();    				
	    			// Category mode is kept only when the XML has categories and none of the three
	    			// overrides applies: coming from a category, the nearest filter, or the
	    			// zipcode panel.
	    			if(categoryItems!=null){
	    				showCategories = true;
	    				if (comeFromCat) {
	    					showCategories = false ;
						} 
	    				if(filter!=null&&filter.equalsIgnoreCase("nearest")){
	    					showCategories = false ;
	    				}
						if (filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode")) { 
							showCategories = false; 
						} 
	    			}else{
	    				showCategories = false ; 
	    			}    
	    			if(filter!=null&&filter.equalsIgnoreCase("nearest")){
	    				if(showCategories){
	    					setListView();
	    				}
	    			}else{
	    				setListView();
	    			}    		
	    		}else{
	    			if(updateMode != null && updateMode.equals("updatable") && !AppConfig.isNetworkAvailable(getActivity())){
	    				AppConfig.showToast(getActivity(),  getString(AppResources.StringRes.common_networkDisconnectkMsg));
	    			}    		
	    		}
	    	    // The search bar appears only when the XML's search section has enabled set to
	    	    // "true"; its hint comes from the same section.
	    	    if(xmlHandler.getSearch().get("enabled")!=null&&xmlHandler.getSearch().get("enabled").equals("true")){
	    	    	LinearLayout mLSearchBar = (LinearLayout)rootView.findViewById(AppResources.IdRes.searchLayout);
	    	    	mLSearchBar.setVisibility(View.VISIBLE);
	    			SearchBar searchBar = (SearchBar)rootView.findViewById(AppResources.IdRes.cabinetSearchBar);
	    			searchBar.bindViews();
	    			searchBar.setHint((String) xmlHandler.getSearch().get("hint"));
	    			searchBar.setSearchStrategy(new SearchCallback(){
	    			 @Override
	       			 public void onSearch(String alias) { 
	       				 // A search stores the keyword for the next URL and reloads; pageNumber is
	       				 // not reset here.
	       				 keyword = alias; 
	       				 startLoad(); 
	    			}
	    		}); 
	    	    } 
	    		// The progress bar lookup from onPreExecute is reused here, so it relies on
	    		// rootView still holding that view.
	    		progressBar.setVisibility(View.GONE);
    			MainTabActivity.setTitleText(title);    			
				// Each registered LoadCallback is told the list is ready once the views are
				// rebuilt.
				for(LoadCallback callback : callbacks){
					callback.onLoaded();
				}    			
	    		} else { 
	    			// Reached when downloadData caught an IOException; the storage-space message
	    			// is shown and the list is not rebuilt.
	    			AppConfig.showToast((Context) getActivity(), 
	    					(CharSequence)getString(AppResources.StringRes.sdcard_no_space)); 
	    		} 
	    		
	    		MainTabActivity.setTitleText(title);
	    		super.onPostExecute(result); 
	    	} 
	    	
	    }
	    @Override 
	    protected void onPreExecute() {
	    	AppConfig.logIfEnabled("onPreExecute", "onPreExecute");
	    	// Clears the previous page's entries before the new load and shows the progress bar;
	    	// runs on the thread that called execute.
	    	listItemsData = new ArrayList<Map<String, Object>>();
	    	progressBar =  (ProgressBar) rootView.findViewById(AppResources.IdRes.progress_bar);
	    	progressBar.setVisibility(View.VISIBLE);
	    	super.onPreExecute();
	    }     
		/**
		 * Progress values are forwarded only while the task is not cancelled.
		 */
		protected void reportProgress(Integer... values) { 
			if (!isCancelled()) { 
				super.onProgressUpdate(values); 
			} 
		}		
	}
}
