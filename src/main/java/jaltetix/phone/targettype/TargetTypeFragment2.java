/*
 * Shows a list screen whose rows and settings come from an XML page description that HomeHandler
 * parses. onCreate reads its settings from the arguments bundle, and onCreateView starts a
 * LoadTask. When updateMode is "updatable" and both network and external storage are available,
 * the task downloads one page of XML in the background and saves it to external storage as
 * targetType + contentId + ".xml". Back on the UI thread, finishLoad parses that file, or the
 * bundled asset of the same name, through loadConfigFromFile, and setupListView then fills the
 * ListView with either category rows or article rows. Row clicks build a Bundle for
 * AppConfig.navigateToTarget, and a swipe listener pages forward or back by changing currentPage
 * and starting a new task. The task's fields networkFailed, writeSucceeded and listItems are reset
 * in onPreExecute before each load.
 */
package jaltetix.phone.targettype;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jaltetix.phone.adapters.RichListAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.TrackerManager;
import jaltetix.phone.parser.HomeHandler;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.search.SearchCallback;
import jaltetix.phone.task.LoadCallback;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class TargetTypeFragment2 extends Fragment

{
	/**
	 * Inflated in onCreateView; applyBackground, setupListView, setupSearchBar and the task all
	 * find child views through it, so none of them may run before onCreateView.
	 */
	protected View rootView;

	protected SearchBar searchBar;

	protected ProgressBar progressBar;
	protected String updateMode;
	protected Bundle arguments;
	/**
	 * Rows requested per page; the request index is (currentPage - 1) * pageSize + 1, so page 3
	 * asks for items from 41.
	 */
	protected int pageSize = 20;
	/**
	 * One-based page number; the swipe listener and the search callback change it, then start a
	 * new load.
	 */
	protected int currentPage = 1;
	private String filterType;
	private String nameParam = "";
	private String targetType;
	private String contentId;
	private String extraParam1;
	private String extraParam2;
	private String extraParam3;
	private String extraParam4;
	private String templateDefault;
	private String templateOverride;
	private String extraArg;
	private String template;
	private String backgroundColor;
	private String backgroundImage;
	private String cellBackgroundColor;
	private String cellBackgroundImage;

	private String showCategories;
	private String categoryCode;
	private String themeBackground;
	private Bundle themeArgs = new Bundle();
	private String searchKeyword;

	protected String title;
	protected String catCode;
	/**
	 * Starts as the "DocumentElement" argument, is emptied by onPreExecute, and is replaced by
	 * configParser.getArticles() once a load succeeds.
	 */
	private ArrayList<Map<String, Object>> listItems;
	private List<Map<String, Object>> categoryItems;

	private String filterValue;
	private String filterPanelType;
	Map<Integer, Object> viewCache = new HashMap<Integer, Object>();

	/**
	 * Set by the background thread and read by finishLoad on the UI thread; onPreExecute restores
	 * both flags before each load.
	 */
	private boolean writeSucceeded = true;
	private boolean networkFailed = false;
	protected HomeHandler configParser = new HomeHandler();
	/**
	 * Latest task started; onStop cancels it if it has not finished.
	 */
	AsyncTask<Void, Integer, Void> loadTask;
	/**
	 * Server-reported total from the parsed "allItemCount"; the swipe listener relies on it only
	 * when hasAllItemCount is true.
	 */
	protected int totalItemCount;
	protected boolean loadingPrevious = false;
	protected boolean hasAllItemCount = false;
	/**
	 * Picks the branch of setupListView: category rows when true, article rows when false.
	 */
	protected boolean showCategoryList = true;

	/**
	 * Turns a vertical swipe of more than 200 pixels between ACTION_DOWN and ACTION_UP into a page
	 * change; a smaller movement does nothing.
	 */
	protected View.OnTouchListener scrollListener = new View.OnTouchListener() {
		// Y of the last ACTION_DOWN, compared against the Y of the matching ACTION_UP.
		private float touchDownY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ListView listView = (ListView) v;

			// Upward swipe, where the finger ends more than 200 pixels above where it went down;
			// down at 900 and up at 650 qualifies because 650 < 700.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& event.getY() < (touchDownY - 200)) // 上滑 scroll to next
															// page
			{
				// Paging forward is considered only when the last adapter row is visible.
				if (listView.getAdapter().getCount() == listView
						.getLastVisiblePosition() + 1) {
					// Counts the items up to the end of the current page. On page 2 with 20 rows
					// shown this gives 20 + 20 = 40, so a total of 55 loads page 3 and a total of
					// 40 stops.
					int curLoadItemCount = (currentPage - 1) * pageSize
							+ listView.getAdapter().getCount();
					if (totalItemCount > curLoadItemCount) {
						AppConfig.logIfEnabled("de",
								"load next partial data");
						// show loading view and load next page data
						currentPage++;
						loadingPrevious = false;
						startLoadTask();
					} else if (totalItemCount == curLoadItemCount) {
						AppConfig.logIfEnabled("de",
								"no next partial data");
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& (event.getY() - 200) > touchDownY) // 下滑 scroll to previous
															// page
			{
				AppConfig.logIfEnabled("de",
						"listView.getFirstVisiblePosition()="
								+ listView.getFirstVisiblePosition());
				// Paging back needs the first row at the top and a page before this one.
				if (listView.getFirstVisiblePosition() == 0 && currentPage > 1) {
					AppConfig.logIfEnabled("de",
							"need to load pre partial data");
					// show loading view and load previous page data
					currentPage--;
					loadingPrevious = true;
					startLoadTask();
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownY = event.getY();
			}
			// List view will still process onTouch event.
			return false;
		}
	};

	private boolean comeFromCategory = false;

	private boolean isFirstView = true;
	private boolean pendingFlag = false;
	private boolean unusedFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("TargetTypeLp", "onCreate");
		arguments = getArguments();
		filterType = arguments.getString(AppConfig.idKey);
		nameParam = arguments.getString(AppConfig.menuTypeKey);
		targetType = arguments.getString(AppConfig.targetTypeKey);
		Log.i("mydebug", "targetType = " + targetType);
		contentId = arguments.getString(AppConfig.targetIdKey);

		title = arguments.getString(AppConfig.textKey);
		if (title == null) {
			title = arguments.getString(AppConfig.textKey);
		}
		filterValue = arguments.getString("filter");
		filterPanelType = arguments.getString("filterPanel");
		extraParam1 = arguments.getString(AppConfig.countKey);
		extraParam2 = arguments.getString(AppConfig.defaultKey);
		extraParam3 = arguments.getString(AppConfig.androidPhoneKey);
		extraParam4 = arguments.getString(AppConfig.androidPadKey);
		templateDefault = arguments.getString(AppConfig.defaultTemplateKey);
		templateOverride = arguments
				.getString(AppConfig.androidPhoneTemplateKey);
		extraArg = arguments.getString(AppConfig.androidPadTemplateKey);
		updateMode = arguments.getString(AppConfig.updateModeKey);

		showCategories = arguments.getString(AppConfig.getLpCategoryKey);
		categoryCode = arguments.getString(AppConfig.targetCategoryKey);

		themeBackground = arguments.getString(AppConfig.themeBackgroundKey);
		Log.d("TargetTypeLP", "curThemeBackground = " + themeBackground);

		// themeArgs gets the key only for a non-empty value, and it is later passed to every
		// adapter that AppConfig.createTemplate builds.
		if (themeBackground != null && themeBackground.length() > 0) {
			themeArgs.putString(AppConfig.themeBackgroundKey, themeBackground);
		}

		initConfigParser();
		Log.e("de", "TargetTypeLp template_default:"
				+ templateDefault);

		// The category-row click in setupListView sets CAT_CODE and Title on the next fragment's
		// bundle, so a page opened from a category filters by that code and takes that title.
		if (arguments.containsKey("CAT_CODE")) {
			catCode = arguments.getString("CAT_CODE");
			title = arguments.getString("Title");
		}

		// May be null when the key is absent; onPreExecute replaces it before setupListView reads
		// it.
		listItems = (ArrayList<Map<String, Object>>) arguments
				.getSerializable("DocumentElement");

		// When true, finishLoad shows article rows even if the parsed page has categories.
		if (arguments.containsKey("COME_FROM_CAT")) {
			comeFromCategory = arguments.getBoolean("COME_FROM_CAT");
		}

		template = arguments.getString("TEMPLATE");
		cellBackgroundColor = arguments.getString("BACKGROUND_CELL_COLOR");
		cellBackgroundImage = arguments.getString("BACKGROUND_CELL_IMAGE");
		Log.d("TargetTypeLP", "background_cellImage = " + cellBackgroundImage);

		ArticleChecker checker = new ArticleChecker(getActivity());
		if (checker.isArticleNew(contentId)) {
		}

		// A zipcode filter panel enables the options menu and switches to article rows.
		if (filterPanelType != null && filterPanelType.equalsIgnoreCase("zipcode")){
			setHasOptionsMenu(true);
			showCategoryList = false;
		}

		TrackerManager.logView(title);
	}

	/**
	 * Clears the container before inflating; the layout is inflated without attaching, so the
	 * fragment manager attaches the returned view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)

	{
		container.removeAllViews();

		AppConfig.logIfEnabled("TargetTypeLp", "onCreateView");

		rootView = inflater.inflate(AppResources.LayoutRes.list, container,
				false);

		// The "nearest" filter drops any category code, so the article loop keeps every item, and
		// it hides the category list.
		if (filterValue != null && filterValue.equalsIgnoreCase("nearest")) {
			catCode = null;
			showCategoryList = false;
		}

		// The task runs asynchronously, so the title and background below are set before any
		// parsed content arrives.
		startLoadTask();

		if (title != null && title.length() > 0) {
			MainTabActivity.setTitleText(title);
			AppConfig.setActionBarTitles(getActivity(), title, null);

		}

		Log.d("de", "title is " + title);

		isFirstView = false;
		
		if ( themeBackground != null){
			applyBackground(rootView);
		}

		return rootView;
	}

	/**
	 * Loads the theme drawable into iv_background and sizes that view to the display's full pixel
	 * width and height.
	 */
	protected void applyBackground(View rootView) {
		// root relativeLayout
		RelativeLayout wrapperLayout = (RelativeLayout) rootView
				.findViewById(IdRes.wrapperLayout);
		
		Drawable backgroupDrawable = AppConfig.loadDrawable(getActivity(), themeBackground);

		// set background size
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		
		ImageView ivBackground = (ImageView) wrapperLayout
				.findViewById(IdRes.iv_background);
		// setBackground need API>=16
		if (Build.VERSION.SDK_INT < 16) {
			ivBackground.setBackgroundDrawable(backgroupDrawable);
		} else {
			ivBackground.setBackground(backgroupDrawable);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				screenWidth, screenHeight);
		ivBackground.setLayoutParams(params);
	}

	/**
	 * Gives each parse a new HomeHandler instance instead of reusing the one from an earlier load.
	 */
	protected void initConfigParser() {
		configParser = new HomeHandler();
	}

	/**
	 * Each call creates a new task, which starts in PENDING state, so the status check lets
	 * execute run every time.
	 */
	protected void startLoadTask() {
		loadTask = new LoadTask();
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.execute(new Void[0]);
		}
	}

	/**
	 * Plain GET with 5-second connect and read timeouts and caching off, read in 1024-byte chunks;
	 * HttpURLConnection.getInputStream throws for error statuses, and the caller counts any
	 * exception as a network failure.
	 */
	protected byte[] downloadBytes(String url) throws Exception {
		byte[] received = null;
		byte data[] = new byte[1024];
		int count;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		URL realurl = new URL(url);
		HttpURLConnection urlConnection = (HttpURLConnection) realurl
				.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setConnectTimeout(5000);
		urlConnection.setReadTimeout(5000);
		urlConnection.setUseCaches(false);
		// getResponseCode opens the connection, so a timeout or unreachable host throws here
		// before any stream is read.
		Log.e("de",
				"getXML getResponseCode="
						+ urlConnection.getResponseCode());
		InputStream is = urlConnection.getInputStream();
		try {
			while ((count = is.read(data)) != -1) {
				buffer.write(data, 0, count);
			}
		} finally {
			is.close();
			urlConnection.disconnect();
		}
		received = buffer.toByteArray();
		return received;

	}
	
	/**
	 * Parses the saved page XML into configParser and copies the title, template and background
	 * settings into fields; any error is logged and the fields keep their previous values.
	 */
	private void loadConfigFromFile(){
		InputStream inputStream = null;
		
		try {
			Log.e("de", "~~~~CompareXmlData~~~~");

			String fileName = targetType + contentId + ".xml";
			String xmlPath = Environment.getExternalStorageDirectory() + "/"
					+ AppConfig.assetsFolder + "/" + fileName;
			File localFile = new File(xmlPath);

			AppConfig.logIfEnabled("sdcardXMLPath", xmlPath);

			// A non-empty downloaded copy on external storage wins; otherwise the asset of the
			// same name under AppConfig.assetsFolder is opened.
			if (localFile.isFile() && localFile.length() > 0) {
				inputStream = new FileInputStream(xmlPath);
			} else {
				inputStream = getActivity().getAssets().open(AppConfig.assetsFolder+"/"+fileName);
			}

			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			InputSource iso = new InputSource(inputStream);
			iso.setEncoding("UTF-8");
			initConfigParser();
			parser.parse(iso, configParser);

			// The parsed title is used only when no title came from the arguments.
			if (configParser.getTitle() != null
					&& configParser.getTitle().length() > 0
					&& (title == null || title.length() == 0)) {
				title = configParser.getTitle();
			}

			if (configParser.getTemplate().get("default") != null) {
				template = configParser.getTemplate().get("default").toString();
			}

			if (configParser.getBackground().get("color") != null) {
				backgroundColor = configParser.getBackground().get("color")
						.toString();
			}

			if (configParser.getBackground().get("image") != null) {
				backgroundImage = configParser.getBackground().get("image")
						.toString();
			}

			if (configParser.getBackground().get("cellColor") != null) {
				cellBackgroundColor = configParser.getBackground()
						.get("cellColor").toString();
			}

			if (configParser.getBackground().get("cellImage") != null) {
				cellBackgroundImage = configParser.getBackground()
						.get("cellImage").toString();
			}
			Log.d("TargetTypeLP", "background_cellImage = "
					+ cellBackgroundImage + "@2");

		} catch (Exception e) {
			e.getMessage();
			Log.e("de", "loadConfigFromFile failed", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Template choice runs phone-template argument, then default-template argument, then
		// parsed value, then "t1"; with a parsed "t3", no phone template and a default "t2", the
		// result is "t2".
		if (templateOverride != null) {
			template = templateOverride;
		} else if (templateDefault != null) {
			template = templateDefault;
		}
		if (template == null || template.length() == 0) {
			template = "t1";
		}
	}

	/**
	 * Fills the list from configParser, either with category rows or with article rows built as
	 * BookItem objects, and installs the click handling for the chosen mode.
	 */
	protected void setupListView() {
		final ListView listView = (ListView) rootView.findViewById(IdRes.listView);
		

		if (cellBackgroundImage != null && cellBackgroundImage.length() > 0) {

		}

		Log.e("de", "TargetTypeLp setListView background_image="
				+ backgroundImage);

		// A theme background clears the list's own image and sets a fully transparent color, so
		// the themed image view behind the list shows through.
		if (themeBackground != null) {
			backgroundImage = null;
			backgroundColor = "#00000000";
		}

		// The image is tiled in both directions; a null drawable makes the tile call throw
		// NullPointerException, which is caught, and the list keeps its old background.
		if (backgroundImage != null && backgroundImage.length() > 0) {
			try {
				AppConfig.logIfEnabled("background_image", backgroundImage);
				Drawable drawable = (BitmapDrawable) AppConfig.loadDrawable(
						getActivity(), backgroundImage);
				((BitmapDrawable) drawable)
						.setTileModeX(Shader.TileMode.REPEAT);
				((BitmapDrawable) drawable).setTileModeXY(
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				((BitmapDrawable) drawable).setDither(true);
				listView.setBackgroundDrawable((BitmapDrawable) drawable);
			} catch (NullPointerException e) {
				AppConfig.logIfEnabled("listView.setBackgroundDrawable",
						"NullPointerException");
			}
		} else if (backgroundColor != null && backgroundColor.length() > 0) {
			// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" strings.
			listView.setBackgroundColor(Color.parseColor(backgroundColor));
		}

		Log.d("TargetTypeLP", " background_color = " + backgroundColor
				+ "@3");

		Log.e("de", "TargetTypeLp setListView listItemsData="
				+ listItems.size());
		Log.e("de", "TargetTypeLp setListView template="
				+ template);

		
		// Category mode takes its template from the parsed "default" entry instead of the template
		// field, so that entry must be present.
		if (showCategoryList) {
			Log.e("de", "showCatList=" + showCategoryList);

			listView.setAdapter(AppConfig.createTemplate(getActivity(),
					configParser.getTemplate().get("default").toString(),
					configParser.getCatItems(), themeArgs));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// A copy of the fragment's own arguments bundle is modified and passed on, so
					// the next page inherits every key set here. That includes COME_FROM_CAT and
					// CAT_CODE, which onCreate reads back.
					Bundle arguments = new Bundle(TargetTypeFragment2.this.arguments);
					// position is used as an index into categoryItems, which finishLoad took from
					// the same getCatItems call family that supplies the adapter rows.
					arguments.putSerializable("ARTICLES", listItems);
					arguments.putSerializable("Title",
							(String) categoryItems.get(position).get("title"));
					arguments.putSerializable("TEMPLATE", template);
					arguments.putSerializable("BACKGROUND_CELL_COLOR",
							cellBackgroundColor);
					arguments.putSerializable("BACKGROUND_CELL_IMAGE",
							cellBackgroundImage);
					arguments.putBoolean("COME_FROM_CAT", true);
					arguments.putString("CAT_CODE", (String) categoryItems
							.get(position).get("CatCode"));
					
					Log.d("mydebug", "catcode = " + (String) categoryItems.get(position).get("CatCode") + ", title = " + (String) categoryItems.get(position).get("title"));

					AppConfig.navigateToTarget(getActivity(), arguments,
							position);
				}
			});
		} else {

			// A null list shows a short "no data" toast and leaves the list without an adapter.
			if (listItems == null) {
				Toast.makeText(getActivity(), "此頁暫時無資料",
						Toast.LENGTH_SHORT).show();
			} else {
				final List<BookItem> bookItems = new ArrayList<BookItem>();

				int i = 0;

				Log.d("de", "catCode is " + catCode);

				// i follows the position in listItems and also indexes
				// configParser.getArticleList(), so both lists must be in the same order. With
				// catCode "B" and items A,B,A,B, only i = 1 and i = 3 become BookItems, and i
				// still moves past the skipped items.
				for (@SuppressWarnings("rawtypes")
				Map e : listItems) {

					if (catCode != null && e.get("CatCode") != null
							&& !e.get("CatCode").equals(catCode)) {
						i++;
						continue;
					}

					Map<String, String> articleMap = (Map) configParser
							.getArticleList().get(i);

					String latitudeStr = articleMap.get("latitude");
					String longitudeStr = articleMap.get("longitude");

					double latitude = 0;
					double longitude = 0;

					// Coordinates are parsed only for "map" targets; blanks become 0, and null or
					// unparseable values are caught and leave 0, so "25.03" and "" give 25.03 and
					// 0.
					String s = articleMap.get("targetType");
					if (s != null && s.equalsIgnoreCase("map")) {
						try {
							latitude = (latitudeStr.equalsIgnoreCase("") ? 0
									: Double.parseDouble(latitudeStr));
							longitude = (longitudeStr.equalsIgnoreCase("") ? 0
									: Double.parseDouble(longitudeStr));
						} catch (Exception ex) {
						}
					}

					String targetId = articleMap.get("targetId");
					String targetUrl = articleMap.get("targetUrl");
					String targetPath = articleMap.get("targetPath");
					String targetFeed = articleMap.get("targetFeed");
					String getCategory = articleMap.get("getLPCategory");
					String openWithBrowserStr = articleMap
							.get("openWithBrowser");

					
					BookItem bookItem = new BookItem(contentId,
							(String) e.get("CatCode"), (String) e.get("title"),
							(String) e.get("subtitle"), s, latitude, longitude,
							targetId, updateMode, targetUrl, targetPath,
							targetFeed, getCategory);
					
					Log.d("TargetTypeLP", "openWithBrowserStrVal = "+ openWithBrowserStr);
					// Any casing of "true" sets the flag; any other value, or a missing one,
					// leaves the item opening inside the app.
					if(openWithBrowserStr != null && openWithBrowserStr.equalsIgnoreCase("true")){
						bookItem.setOpenWithBrowser(true);
					}
					
					
					if (e.get("image") != null) {
						Log.d("mydebug", "image = " + e.get("image"));
						bookItem.setImage(e.get("image").toString());
					}

					bookItems.add(bookItem);
					
					i++;
				}

				// Flattens each BookItem back into a map under the keys the template adapters
				// read; the row order matches bookItems, which the click handler indexes by
				// position.
				final List<Map<String, Object>> articleItems = new ArrayList<Map<String, Object>>();
				for (BookItem e : bookItems) {
					Map<String, Object> articleItem = new HashMap<String, Object>();

					articleItem.put("title", e.getTitle());
					articleItem.put("subtitle", e.getSubtitle());
					articleItem.put("image", e.getImage());
					articleItem.put("catCode", e.getCatCode());
					articleItem.put("targetType", e.getTargetType());
					articleItem.put("updateMode", e.getUpdateMode());
					articleItem.put("targetId", e.getTargetId());
					articleItem.put("longitude", e.getLongitude());
					articleItem.put("latitude", e.getLatitude());
					articleItem.put("targetPath", e.getTargetPath());
					articleItem.put("targetUrl", e.getTargetUrl());
					articleItem.put("targetFeed", e.getTargetFeed());
					articleItem.put("getCategory", e.getLpCategory());

					articleItems.add(articleItem);
				}

				BaseAdapter adapter = AppConfig.createTemplate(getActivity(),
						template, articleItems, themeArgs);
				
				// An empty adapter shows a "no data" toast, and no adapter or click listener is
				// installed.
				if (adapter.getCount() == 0) {
					Toast.makeText(getActivity(), "本頁目前無資料", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (adapter instanceof RichListAdapter) {
						((RichListAdapter) adapter).setFieldStyles(configParser
								.getFieldMap());
					}
					listView.setAdapter(adapter);

					// Swipe paging is enabled only when the server reported a total and no
					// category filter is active, because filtered rows would no longer match the
					// page arithmetic in scrollListener.
					if (hasAllItemCount && catCode == null) {
						listView.setOnTouchListener(scrollListener);
					}

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Saves the scroll position in AppConfig so that setSelection below
							// can restore it the next time a list is built.
							AppConfig.listScrollPosition = listView
									.getFirstVisiblePosition();

							BookItem selectedItem = bookItems.get(position);

							final Bundle args;

							// An item with no target type does nothing when clicked.
							if (selectedItem.getTargetType() != null) {
								// Map targets get a separate bundle with only coordinates, name
								// and target type "MAP".
								if (selectedItem.getTargetType().equalsIgnoreCase("map")) {

									args = new Bundle();
									args.putDouble("LATITUDE",
											selectedItem.getLatitude());
									args.putDouble("LONGITUDE",
											selectedItem.getLongitude());
									args.putString("TARGET_NAME",
											selectedItem.getTitle());
									args.putString(
											AppConfig.targetTypeKey, "MAP");
									AppConfig.navigateToTarget(getActivity(),
											args, position);
								} else if(selectedItem.getTargetType().equalsIgnoreCase("url") && selectedItem.isOpenWithBrowser() && selectedItem.getTargetUrl() != null){
									Log.d("TargetTypeLP", "open with browser");
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedItem.getTargetUrl()));
									startActivity(i);
									
								} else {
									// All other targets receive every BookItem field, and the
									// theme background is passed on only when it is non-empty.
									args = new Bundle();
									args.putString("Title", selectedItem.getTitle());
									args.putString("subtitle",
											selectedItem.getSubtitle());
									args.putString("image", selectedItem.getImage());
									args.putString("catCode",
											selectedItem.getCatCode());
									args.putString("targetType",
											selectedItem.getTargetType());
									args.putString("updateMode",
											selectedItem.getUpdateMode());
									args.putString("targetId",
											selectedItem.getTargetId());
									args.putDouble("longitude",
											selectedItem.getLongitude());
									args.putDouble("latitude",
											selectedItem.getLatitude());
									args.putString("targetPath",
											selectedItem.getTargetPath());
									args.putString("targetUrl",
											selectedItem.getTargetUrl());
									args.putString("targetFeed",
											selectedItem.getTargetFeed());
									args.putString(AppConfig.getLpCategoryKey,
											selectedItem.getLpCategory());
									
									
									if(themeBackground != null && themeBackground.length() > 0){
										args.putString(AppConfig.themeBackgroundKey, themeBackground);
										Log.d("TargetTypeLP", "put curThemeBackground:"+ themeBackground + " on item " + position);
									}

									Log.e("de",
											"onClick article=>");
									Log.e("de", "getTargetType = "
											+ selectedItem.getTargetType());
									Log.e("de", "getCatCode = "
											+ selectedItem.getCatCode());
									Log.e("de", "getTargetUrl = "
											+ selectedItem.getTargetUrl());
									Log.e("de", "getTargetId = "
											+ selectedItem.getTargetId());
									Log.e("de", "getTargetFeed = "
											+ selectedItem.getTargetFeed());

									AppConfig.navigateToTarget(getActivity(),
											args, position);
								}
							}
						}
					});

					// AppConfig.listScrollPosition is shared between lists, so a position saved on
					// another list screen also applies here.
					listView.setSelection(AppConfig.listScrollPosition);
				}
			}
		}
	}

	/**
	 * Shows the search row and binds the bar before setting its hint and callback; a null hint
	 * leaves the bar's current hint.
	 */
	protected void setupSearchBar(String hint, SearchCallback callback) {
		LinearLayout searchLayout = (LinearLayout) rootView
				.findViewById(IdRes.searchLayout);
		searchLayout.setVisibility(View.VISIBLE);

		searchBar = (SearchBar) rootView.findViewById(IdRes.cabinetSearchBar);
		searchBar.bindViews();
		if (hint != null) {
			searchBar.setHint(hint);
		}
		searchBar.setSearchStrategy(callback);
	}

	@Override
	public void onDestroy() {
		AppConfig.logIfEnabled("TargetTypeLp", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {

		// cancel(true) interrupts the background thread; a cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so no views are touched afterwards.
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				AppConfig.logIfEnabled("TargetTypeLp",
						"onPause:" + loadTask.cancel(true));
			}
		}
		AppConfig.logIfEnabled("TargetTypeLp", "onPause");
		super.onStop();
	}

	/**
	 * doInBackground only downloads and saves the XML; parsing and all view work happen in
	 * finishLoad on the UI thread.
	 */
	public class LoadTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Notified at the end of a successful load; startLoadTask makes a new task each time, so
		 * listeners added to an earlier task are not carried over.
		 */
		private ArrayList<LoadCallback> pendingListeners = new ArrayList<LoadCallback>();

		@Override
		protected Void doInBackground(Void... params) {
			AppConfig.logIfEnabled("asyncTaskUpdateProgress", "doInBackground");

			if (!this.isCancelled()) {
				String url_path;

				Log.e("de",
						"asyncTaskUpdateProgress doInBackground updateMode="
								+ updateMode);

				// Without all four conditions nothing is downloaded, both flags stay at their
				// reset values, and finishLoad parses whatever file or asset already exists.
				if (updateMode != null
						&& updateMode.equals("updatable")
						&& AppConfig.isNetworkAvailable(getActivity())
						&& AppConfig.isSdCardMounted()) {
					AppConfig.logIfEnabled("TargetTypeLp", updateMode);

					byte data[] = new byte[1024];

					// For page 2 the URL reads websiteLp + contentId, then optional "&showXCat=Y",
					// "&xCat=", "&curKeyword=", then "&fromItemIndex=21&pageSize=20" and optional
					// "&xlan="; the keyword is encoded with the platform default charset.
					if (showCategories != null
							&& showCategories.equals("true")) {
						url_path = AppConfig.websiteLp + contentId
								+ "&showXCat=Y";
					} else {
						url_path = AppConfig.websiteLp + contentId;
					}

					if (categoryCode != null && categoryCode.length() > 0) {
						url_path += "&xCat=" + categoryCode;
					}

					if (searchKeyword != null && searchKeyword.length() > 0) {
						url_path += "&curKeyword="
								+ URLEncoder.encode(searchKeyword);
					}

					Log.e("de", "nowpage=" + currentPage);
					url_path += "&fromItemIndex=" + ((currentPage - 1)
							* pageSize + 1)
							+ "&pageSize=" + pageSize;
					AppConfig.logIfEnabled("asyncTaskUpdateProgress",
							"url_path=" + url_path);

					if (AppConfig.currentLang != null) {
						url_path += "&xlan=" + AppConfig.currentLang;
					}

					try {
						// Any download exception marks the load as a network failure, and the
						// saved file is left untouched.
						data = downloadBytes(url_path);
					} catch (Exception e) {
						networkFailed = true;
					}

					if (!networkFailed) {
						FileOutputStream outStream;

						String xmlPath;
						try {
							xmlPath = Environment.getExternalStorageDirectory()
									.toString()
									+ "/"
									+ AppConfig.assetsFolder
									+ "/"
									+ targetType + contentId + ".xml";
							AppConfig.logIfEnabled("path", xmlPath);

							// The old file is deleted and the parent folders created before
							// writing; any failure here sets writeSucceeded to false, and
							// finishLoad then shows the no-space message instead of parsing.
							File deleteFile = new File(xmlPath);
							if (deleteFile.exists()) {
								deleteFile.delete();
							}

							File file = new File(xmlPath);
							file.getParentFile().mkdirs();
							outStream = new FileOutputStream(file);
							try {
								outStream.write(data);
							} finally {
								outStream.close();
							}
						} catch (FileNotFoundException e) {
							writeSucceeded = false;
						} catch (IOException e) {
							writeSucceeded = false;

							Log.e("de",
									"IOException=" + e.toString());
						} catch (Exception e) {
							writeSucceeded = false;
						}
					}
				} // end update data

				try {
					// cancel(true) can interrupt this pause, and the InterruptedException is only
					// logged.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					AppConfig.logIfEnabled("!!!!!!!!!!!", e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finishLoad(result);
		}

		/**
		 * Checked in order: a network failure hides the progress bar and shows a toast; a failed
		 * write shows the no-space toast; otherwise the page is parsed, the list and search bar
		 * are set up, the title is refreshed, and listeners are told.
		 */
		protected void finishLoad(Void result) {
			if (!this.isCancelled()) {
				AppConfig.logIfEnabled("onPostExecute", targetType + contentId
						+ ".xml");

				if (networkFailed) {
					progressBar.setVisibility(View.GONE);
					AppConfig.showToast(getActivity(),
							getString(AppResources.StringRes.without_network));
				} else {
					if (writeSucceeded) {
						loadConfigFromFile();
						
						listItems = configParser.getArticles();
						
						Log.d("TargetTypeLP", "listItemsData.length = "+ listItems.size() + "@1");
						
						// allItemCount must be a decimal integer string; Integer.parseInt throws
						// NumberFormatException on the UI thread otherwise.
						if(configParser.getPartiallyLoadInfo().get("allItemCount") != null){
							hasAllItemCount = true;
							String allItemCountStr = (String)configParser.getPartiallyLoadInfo().get("allItemCount");
							totalItemCount = Integer.parseInt(allItemCountStr);
						} else{ 
							hasAllItemCount = false;
						}

						AppConfig.logIfEnabled("asyncTaskUpdateProgress",
								"onPostExecute");

						if (listItems.size() >= 0) {
							categoryItems = configParser.getCatItems();
							
							// Categories are shown when the parsed page has them, unless the page
							// was opened from a category, uses the nearest filter or has a zipcode
							// panel; with categories present and COME_FROM_CAT true, the page
							// shows article rows filtered by CAT_CODE.
							if (categoryItems != null) {
								showCategoryList = true;

								if (comeFromCategory) {
									showCategoryList = false;
								}

								if (filterValue != null
										&& filterValue.equalsIgnoreCase("nearest")) {
									showCategoryList = false;
								}
								
								if (filterPanelType != null && filterPanelType.equalsIgnoreCase("zipcode")){
									showCategoryList = false;
								}
							} else {
								showCategoryList = false;
							}

							// With the nearest filter and no category list, setupListView is not
							// called, so the list is not filled here.
							if (filterValue != null
									&& filterValue.equalsIgnoreCase("nearest")
									&& !showCategoryList) {

							} else {
								setupListView();
							}
						} else if (updateMode != null
								&& updateMode.equals("updatable")
								&& !AppConfig.isNetworkAvailable(getActivity())) {
							AppConfig.showToast(
									getActivity(),
									getString(AppResources.StringRes.common_networkDisconnectkMsg));
						}

						// Search is enabled only by the exact value "true"; a search resets to
						// page 1 and reloads, and the keyword reaches the server only through the
						// URL built in the updatable branch.
						if (configParser.getSearch().get("enabled") != null
								&& configParser.getSearch().get("enabled")
										.equals("true")) {
							LinearLayout searchLayout = (LinearLayout) rootView
									.findViewById(IdRes.searchLayout);
							searchLayout.setVisibility(View.VISIBLE);

							SearchBar searchBar = (SearchBar) rootView
									.findViewById(IdRes.cabinetSearchBar);
							searchBar.bindViews();

							searchBar.setHint((String) configParser.getSearch()
									.get("hint"));
							searchBar.setSearchStrategy(new SearchCallback() {
								@Override
								public void onSearch(String keyword) {
									searchKeyword = keyword;
									currentPage = 1;
									startLoadTask();
								}
							});
						}

						progressBar.setVisibility(View.GONE);

						MainTabActivity.setTitleText(title);
						AppConfig.setActionBarTitlesAndRefresh(getActivity(), title,
								null);

						// Listeners run last, after the list, search bar, progress bar and title
						// are already updated.
						for (LoadCallback listener : pendingListeners) {
							listener.onLoaded();
						}

					} else {
						progressBar.setVisibility(View.GONE);
						AppConfig.showToast(getActivity(),
								getString(AppResources.StringRes.sdcard_no_space));
					}
				}

				MainTabActivity.setTitleText(title);
				super.onPostExecute(result);
			}

		}

		/**
		 * onProgressUpdate forwards here, and the base method is called only while the task is not
		 * cancelled.
		 */
		protected void reportProgress(Integer... values) {
			if (!this.isCancelled()) {
				super.onProgressUpdate(values);

			}
		}

		@Override
		protected void onProgressUpdate(Integer[] values) {
			reportProgress(values);
		}

		@Override
		protected void onCancelled() {
			AppConfig.logIfEnabled("asyncTaskUpdateProgress", "onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			AppConfig.logIfEnabled("onPreExecute", "onPreExecute");

			// Runs on the UI thread before the background work, so the old items and an earlier
			// network or write failure are dropped and the progress bar shows while loading.
			listItems = new ArrayList<Map<String, Object>>();
			networkFailed = false;
			writeSucceeded = true;
			// The progress bar is looked up here, so finishLoad can use the field because execute
			// always runs onPreExecute first.
			progressBar = (ProgressBar) rootView.findViewById(IdRes.progress_bar);
			progressBar.setVisibility(View.VISIBLE);

			super.onPreExecute();

		}

		/**
		 * A callback is run only if it is added to this task before finishLoad completes.
		 */
		public void addListener(LoadCallback callback) {
			this.pendingListeners.add(callback);
		}
	}
}
