/*
 * Builds the app's tabbed main screen from a menu XML tree and routes every kind of "back" action
 * through the fragment back stack. onCreate reads the screen size, sets up the toolbar, creates a
 * TabHost driven by a TabManager, adds an optional home tab, and then calls buildMenuTabs.
 * buildMenuTabs turns each element child of every Menu element into a tab, picking its fragment
 * class from the element's menu type and target type attributes. Static fields keep the tab host,
 * the tab views, the menu tree and the title bar views, so that static helpers such as
 * resetTabView, setTitleText and setTabsEnabled can be called from other classes; they work only
 * after onCreate has run. Notification intents whose TARGET_TYPE is "cp" open a target through
 * AppConfig.navigateToTarget, and onNewIntent waits until the activity is resumed before doing so.
 */
package jaltetix.phone.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import chinese.text.convert.LocaleConverter;

import jaltetix.phone.branch.BranchListFragment;
import jaltetix.phone.menu.DateMenuFragment;
import jaltetix.phone.menu.ItemMenuFragment;
import jaltetix.phone.menu.ListMenuFragment;
import jaltetix.phone.menu.MenuGroupFragment;
import jaltetix.phone.menu.PageMenuFragment;
import jaltetix.phone.menu.SegmentMenuFragment;
import jaltetix.phone.menu.SegmentMenuFragment.TabManager;
import jaltetix.phone.menu.TitleMenuFragment;
import jaltetix.phone.targettype.RssFragment;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeFragment2;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.TargetTypeUrlFragment;
import jaltetix.phone.targettype.TwoLevelsListFragment;
import jaltetix.phone.targettype.busstop.BusNearestStopFragment;
import jaltetix.phone.targettype.busstop.KaohsiungBusFragment;
import jaltetix.phone.targettype.busstop.TargetListFragment;
import jaltetix.phone.targettype.hylib.BorrowEntryFragment;
import jaltetix.phone.targettype.hylib.EResourceFragment;
import jaltetix.phone.targettype.hylib.LibraryListFragment;
import jaltetix.phone.targettype.hylib.LibraryLoginFragment;
import jaltetix.phone.targettype.hylib.LpListFragment;
import jaltetix.phone.targettype.hylib.NewBookFragment;
import jaltetix.phone.targettype.hylib.QrCodeOptionFragment;
import jaltetix.phone.targettype.hylib.SpecialClassInfoFragment;
import jaltetix.phone.targettype.hylib.UserInfoFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainTabActivity extends AppCompatActivity {

	/**
	 * Set to true in onCreate once the layout and toolbar exist; nothing in this class sets it
	 * back to false.
	 */
	public static boolean isCreated = false;
	/**
	 * Static reference to the activity created most recently, replaced on each onCreate.
	 */
	public static MainTabActivity instance;
	/**
	 * Shared with the static helpers (resetTabView, setTabsEnabled, the scroller code), so it
	 * refers to the tab host of the last created activity.
	 */
	public static TabHost tabHost;
	public static ProgressBar progressBar;
	/**
	 * Maps a tab position (0 to childCount-1) to its indicator view. It is recreated in onCreate
	 * and filled at the end of buildMenuTabs; position 0 is the home tab when that tab is present.
	 */
	private static Map<Integer,View> tabViews;
	/**
	 * The title bar views up to backImageButton are looked up only when
	 * AppConfig.customNavigationBar is "true"; otherwise they stay at whatever value they last
	 * held.
	 */
	private static TextView titleView;
	private static LinearLayout titleBackground;
	private static Button prePageButton;
	private static Button backHomeButton;
	private static ImageButton backImageButton;
	/**
	 * The same object as instance, stored under the FragmentActivity type so the static click
	 * listeners can reach its fragment manager.
	 */
	private static FragmentActivity activity;
	/**
	 * Set to one more than the intent's "position" extra and used only for the first scroll of the
	 * tab strip.
	 */
	private static int currentTabPosition;
	/**
	 * Used as the loop counter over the indicator views in buildMenuTabs.
	 */
	private int tabIndex;
	/**
	 * Width of one tab when the tabs fill or overflow the screen; it stays 0 when there are fewer
	 * tabs than AppConfig.tabCount.
	 */
	private int tabWidth;
	/**
	 * How far the tab strip extends past the screen edge; it is negative when all the tabs fit.
	 */
	private int scrollRange;
	private TabWidget tabWidget;
	/**
	 * Root of the loaded menu XML. It is static so that resetTabView can read the Metadata element
	 * later.
	 */
	private static Element menuRoot;

	private Context context;
	private TabManager tabManager;
	private static AppState appState;
	/**
	 * Built once by the first setCustomTabStyle call and reused for every later tab, so the colour
	 * arguments of later calls have no effect. With the home tab present, its black and white
	 * colours apply to all tabs.
	 */
	private ColorStateList textColors;
	private LinearLayout tabBg;
	/**
	 * The indicator view inflated most recently. setCustomTabStyle fills it and the next
	 * tabManager.addTab call uses it, so for each tab the two calls must run in that order.
	 */
	private View tabView;
	public Toolbar toolbar;

	private ImageView tabIcon;
	private ImageView tabSelectedIcon;
	private TextView tabText;
	private StateListDrawable tabBackground;
	private static RelativeLayout tabBarContainer;

	/**
	 * Position of the tab that carries the count badge; resetTabView reloads it from a string
	 * resource on each call.
	 */
	public static int notifyTabIndex = 0;

	/**
	 * The menu attribute fields up to menuThemeBackground hold the element currently handled in
	 * buildMenuTabs and are overwritten on each iteration.
	 */
	private String menuType = null;
	private String menuTargetType;
	private String menuAction;
	private String menuMethod;
	private String menuModule;
	private String menuTargetModule;
	private String menuThemeBackground;

	/**
	 * Written on the UI thread in onResume and onPause and polled by the waiting thread in
	 * onNewIntent; volatile makes each write visible to that thread.
	 */
	private volatile boolean resumed;

	private IconXmlLoader xmlLoader;

	/**
	 * Static references, screen metrics and AppConfig.initialize are set before super.onCreate.
	 * requestWindowFeature must come before setContentView, and the tabs must exist before the
	 * saved tab tag is restored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		activity = this;
		instance = this;
		tabViews = new HashMap<Integer,View>();
		AppConfig.logIfEnabled("!!! mActivity oncreate", activity + ".");
		
		// The platform only accepts window features requested before any content is set, so this
		// must precede setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		AppConfig.logIfEnabled("MainTabActivity", "onCreate");
		
		// Stores the screen size in AppConfig before any later step reads it.
		initScreenMetrics();
		
		// These metrics are only logged; initScreenMetrics has already stored the size.
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		AppConfig.logIfEnabled("!!!!!!!!!!!!!", metrics.densityDpi+"");
		
		AppConfig.initialize(this);

		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.main_tab);

		setupToolbar();

		progressBar = (ProgressBar) this
				.findViewById(AppResources.IdRes.toolbar_progress_bar);

		Log.d("mydebug", "isCreated = true");
		isCreated = true;

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before tabs can be added to it.
		tabHost.setup();
		tabManager = new TabManager(this, getSupportFragmentManager(), tabHost, AppResources.IdRes.realtabcontent);
		tabWidget = tabHost.getTabWidget();
		appState = AppState.getInstance();

		// getDisplayGridHome() must not return null. The home tab, tagged "index", is added unless its
		// string form is exactly "false", so every menu tab's position shifts by one when it is
		// present.
		if (appState.getDisplayGridHome().toString().equals("false") == false) {
			addHomeTab();
		}
		// showTabContent reads the "id" extra and setupTabScroller the "position" extra, so the
		// launching intent must carry extras or getExtras() returns null and the calls throw.
		buildMenuTabs();
		showTabContent();
		setupTabScroller();

		// Runs after showTabContent, so on recreation the saved tab wins over the tab chosen by
		// the intent.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		this.getWindow().getDecorView().getRootView();
	   
		// "true" hides the action bar and uses the layout's own title bar; any other value hides
		// that bar and styles the action bar instead.
		if (AppConfig.customNavigationBar.equals("true")) {
			this.getSupportActionBar().hide();
			titleView = (TextView) this
					.findViewById(AppResources.IdRes.title);
			titleBackground = (LinearLayout) this
					.findViewById(AppResources.IdRes.title_bg);
			prePageButton = (Button) this
					.findViewById(AppResources.IdRes.pre_page);
			backHomeButton = (Button) this
					.findViewById(AppResources.IdRes.back_home);
			// The image back button is optional in the layout; setBackHomeListener falls back to
			// the text button when this field is null.
			if (this.findViewById(AppResources.IdRes.back_img_home) != null)
				backImageButton = (ImageButton) this
						.findViewById(AppResources.IdRes.back_img_home);
			setupTitleBar();
		} else {
			findViewById(AppResources.IdRes.navigation_bar).setVisibility(View.GONE);
			// A custom colour resource takes precedence over a bar image from AppState.
			if (getResources().getBoolean(
					AppResources.BoolRes.actionbar_use_custom_color)) {
				Drawable cd = null;
				if (Build.VERSION.SDK_INT >= 21) {
					cd = ContextCompat.getDrawable(MainTabActivity.this,
							AppResources.ColorRes.custom_navigation_bar_color);
				} else {
					cd = getResources().getDrawable(
							AppResources.ColorRes.custom_navigation_bar_color);
				}
				this.getSupportActionBar().setBackgroundDrawable(cd);
				Log.d("MainTabActivity", "navgitionBar actionbarUseCustomColor");
			} else if (appState.getBarImage() != null
					&& appState.getBarImage().length() > 0) {
				Drawable imgDrawable = null;
				if (Build.VERSION.SDK_INT >= 21) {
					imgDrawable = AppConfig.loadDrawable(this,
							appState.getBarImage());
				} else {
					imgDrawable = AppConfig.loadDrawable(this,
							appState.getBarImage());
				}

				// Reached only when the custom colour is off and a bar image path is set. A null
				// drawable leaves the action bar background unchanged.
				if (imgDrawable != null)
					this.getSupportActionBar().setBackgroundDrawable(imgDrawable);
				Log.d("MainTabActivity", "navgitionBar BackgroundImage");
			}
		}

		// A launch with action "notification" and TARGET_TYPE "cp" opens that target at once,
		// using TARGET_ID and MESSAGE; any other target type is ignored.
		String action = getIntent().getAction();
		if (action != null) {
			if (action.equalsIgnoreCase("notification")) {
				String targetType = getIntent().getStringExtra("TARGET_TYPE");
				if (targetType.equalsIgnoreCase("cp")) {
					final String targetId = getIntent().getStringExtra("TARGET_ID");
					final String message = getIntent().getStringExtra("MESSAGE");
					Bundle bundle = new Bundle();
					bundle.putString(AppConfig.targetTypeKey, "cp");
					bundle.putString(AppConfig.targetIdKey, targetId);
					bundle.putString(AppConfig.textKey, message);
					AppConfig.navigateToTarget(MainTabActivity.this, bundle, 0);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Reinitialises AppConfig each time the activity comes back to the foreground. Setting
		// resumed afterwards releases any thread waiting in onNewIntent.
		AppConfig.initialize(this);
		super.onResume();
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// While this is false, onNewIntent defers opening a notification target.
		resumed = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logIfEnabled("MainTabActivity", "onOptionsItemSelected");
		AppConfig.logIfEnabled("MainTabActivity home!!!!!!!!!!!", item.getItemId()+"");
		if (item.getItemId() == android.R.id.home) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().setSubtitle(null); 
			}
			
			AppConfig.logIfEnabled("count", this.getSupportFragmentManager()
					.getBackStackEntryCount()+".");
			if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
				this.getSupportFragmentManager().popBackStack();
			} else {
				if (getString(AppResources.StringRes.app_exit_check)
						.equals("true") == true) {

					showExitDialog();

				} else {
					this.finish();
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Makes the toolbar the support action bar and uses a copy of the app icon, scaled by screen
	 * density, as the navigation icon. Tapping that icon uses the same back logic as the home menu
	 * item.
	 */
	private void setupToolbar() {

		toolbar = (Toolbar) findViewById(AppResources.IdRes.toolbar);
		setSupportActionBar(toolbar);

		this.getSupportActionBar().setDisplayShowHomeEnabled(false);

		Drawable oriDraw1 = null ;
		Drawable xxDraw1 = null;
		
		if (Build.VERSION.SDK_INT >= 21) {
			oriDraw1 = ContextCompat.getDrawable(this, AppResources.DrawableRes.icon);
		} else {
			oriDraw1 = getResources().getDrawable(AppResources.DrawableRes.icon);
		}
		// The icon resource must be a BitmapDrawable, or this cast throws ClassCastException.
		Bitmap oldBitmap1 = ((BitmapDrawable) (oriDraw1)).getBitmap();
	
		// Scale the navigation icon to the screen density
		switch (getResources().getDisplayMetrics().densityDpi) 
	     {
	        case DisplayMetrics.DENSITY_LOW:
	        	xxDraw1 = new BitmapDrawable(getResources(),  Bitmap.createScaledBitmap(oldBitmap1, 30, 30, true));

	        	Log.d("MainTabActivity", "DENSITY_LOW");
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	xxDraw1 = new BitmapDrawable(getResources(),  Bitmap.createScaledBitmap(oldBitmap1, 40, 40, true));

	        	Log.d("MainTabActivity", "DENSITY_MEDIUM");
	            break;
	        case DisplayMetrics.DENSITY_HIGH:
	        	xxDraw1 = new BitmapDrawable(getResources(),  Bitmap.createScaledBitmap(oldBitmap1, 60, 60, true));

	        	Log.d("MainTabActivity", "DENSITY_HIGH");
	            break;
	            
	        case DisplayMetrics.DENSITY_XHIGH:
	        	xxDraw1 = new BitmapDrawable(getResources(),  Bitmap.createScaledBitmap(oldBitmap1, 80, 80, true));

	        	Log.d("MainTabActivity", "DENSITY_XHIGH");
	            break;
	            
	        case DisplayMetrics.DENSITY_XXHIGH:
	        	xxDraw1 = new BitmapDrawable(getResources(),  Bitmap.createScaledBitmap(oldBitmap1, 120, 120, true));

	        	Log.d("MainTabActivity", "DENSITY_XXHIGH");
	            break;
	            
	        case DisplayMetrics.DENSITY_XXXHIGH:
	        	xxDraw1 = new BitmapDrawable(getResources(),  Bitmap.createScaledBitmap(oldBitmap1, 160, 160, true));

	        	Log.d("MainTabActivity", "DENSITY_XXXHIGH");
	            break;
	    	
	        default:
	        	
	        	xxDraw1 = new BitmapDrawable(getResources(),  Bitmap.createScaledBitmap(oldBitmap1, 40, 40, true));
	        	Log.d("MainTabActivity", "DENSITY default");
	    		
	     }

		toolbar.setNavigationIcon(xxDraw1);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		            	   @Override
		            public void onClick(View v) {
							 if (getSupportActionBar() != null) {
		            			getSupportActionBar().setSubtitle(null); 
							 }
               	       	AppConfig.logIfEnabled("count", MainTabActivity.this.getSupportFragmentManager()
               	    					.getBackStackEntryCount()+".");
               	    			if (MainTabActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
               	    				MainTabActivity.this.getSupportFragmentManager().popBackStack();
               	    			} else {
               	    				if (getString(AppResources.StringRes.app_exit_check)
               	    						.equals("true") == true) {
               	    					
               	    					showExitDialog();

               	    				} else {
               	    					MainTabActivity.this.finish();
               	    				}
               	    		}
               	    			
               	       }
               	  });

	}

	/**
	 * Selects the tab whose tag equals the intent's "id" extra. When custom selected images are
	 * on, it shows the selected icon instead of the normal icon on the current tab.
	 */
	private void showTabContent() {
		String id = this.getIntent().getExtras().getString("id");
		Log.d("mydebug", "showTabContent(), id = " + id);
		tabHost.setCurrentTabByTag(id);

		View tabView = tabHost.getCurrentTabView();
		ImageView tabIcon = (ImageView) tabView
				.findViewById(AppResources.IdRes.tab_icon);
		ImageView tabSelectedIcon = (ImageView) tabView
				.findViewById(AppResources.IdRes.tab_selected_icon);
		if (AppConfig.useCustomTabSelectedImage) {
			tabSelectedIcon.setVisibility(View.VISIBLE);
			tabIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the input unchanged when the converter throws IOException; the simplified variant
	 * below does the same.
	 */
	public String translateToTraditional(String rawStr) {
		try {
			rawStr = LocaleConverter.getInstance().toTraditional(rawStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rawStr;
	}

	public String translateToSimplified(String rawStr) {
		try {
			rawStr = LocaleConverter.getInstance().toSimplified(rawStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rawStr;
	}

	/**
	 * The title comes from the "index" string resource and is converted to simplified script when
	 * currentLang is "gb", and to traditional script otherwise. Both icons use
	 * AppConfig.tabBarImagePath, the tab tag is "index", and the content is a TabContentFragment
	 * with no arguments.
	 */
	public void addHomeTab() {
		AppConfig.logIfEnabled("MainTabActivity", "addHomeTab");
		   String currentKey = (String) getResources().getText(AppResources.StringRes.index);
	       if(AppConfig.currentLang.equals("gb")){
	    	   currentKey = translateToSimplified(currentKey);
	        }else {
	        	currentKey = translateToTraditional(currentKey);
	        }
		setCustomTabStyle(AppConfig.tabBarImagePath, AppConfig.tabBarImagePath, currentKey, "images/topbar_bg.png", null, "#000000", "#FFFFFF");
		tabManager.addTab(tabHost.newTabSpec("index").setIndicator(tabView),
				TabContentFragment.class, null);
	}

	/**
	 * Walks every element child of every Menu element. For each one it reads the attributes,
	 * converts the title's script, gathers a Bundle from the attributes and known child elements,
	 * picks a fragment class, styles an indicator and adds the tab. A second pass then wires each
	 * indicator's click handling and sets the first-load visuals.
	 */
	private void buildMenuTabs() {
		
		xmlLoader = IconXmlLoader.getInstance();
		menuRoot = xmlLoader.loadXml(getApplicationContext());

		Log.d("mydebug", "getMenuData()");
		NodeList menuList = menuRoot.getElementsByTagName("Menu");
		for (int k = 0; k < menuList.getLength(); k++) {
			NodeList menuChild = menuList.item(k).getChildNodes();
			for (int i = 0; i < menuChild.getLength(); i++) {
				if (menuChild.item(i).getNodeType() == Node.ELEMENT_NODE) {
					
					Element menuInfo = (Element) menuChild.item(i);
					Bundle data = new Bundle();
					menuType = menuInfo.getAttribute(AppConfig.menuTypeKey);
					menuTargetType = menuInfo.getAttribute(AppConfig.targetTypeKey);
					menuAction = menuInfo.getAttribute(AppConfig.actionKey);
					menuMethod = menuInfo.getAttribute(AppConfig.methodKey);
					menuModule = menuInfo.getAttribute(AppConfig.moduleAttr);
					String textContent = menuInfo.getAttribute(AppConfig.targetIdKey);
					menuTargetModule = menuInfo.getAttribute(AppConfig.targetModuleKey);
					menuThemeBackground = menuInfo.getAttribute(AppConfig.themeBackgroundKey);
					String tabTitle = menuInfo.getAttribute(AppConfig.textKey);
					
					if(AppConfig.currentLang.equals("gb")){
						tabTitle = translateToSimplified(tabTitle);
			        }else{
			        	tabTitle = translateToTraditional(tabTitle);
			        }
					
					// The converted title is written back into the element, so the attribute copy
					// below and setCustomTabStyle both see it.
					menuInfo.setAttribute(AppConfig.textKey, tabTitle);
					
					String controller = menuInfo.getAttribute("controller");
					data = AppConfig.copyElementAttributes(data, menuInfo);
					
					// Only child elements named title, promotion, template and background add
					// entries. When two children share a name, the later one overwrites the
					// earlier one's keys in the bundle.
					NodeList menuInfoChild = menuChild.item(i).getChildNodes();
					for (int j = 0; j < menuInfoChild.getLength(); j++) {
						if (menuInfoChild.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element menuDetail = (Element) menuInfoChild.item(j);
							if (menuDetail.getNodeName().equals(AppConfig.titleTag)) {
								String title = menuDetail.getTextContent();
								data.putString(AppConfig.titleTag, title);
							}else if (menuDetail.getNodeName().equals(AppConfig.promotionTag)) {
								data.putString(AppConfig.countKey, menuDetail.getAttribute(AppConfig.countKey));
								data.putString(AppConfig.defaultKey, menuDetail.getAttribute(AppConfig.defaultKey));
								data.putString(AppConfig.androidPhoneKey, menuDetail.getAttribute(AppConfig.androidPhoneKey));
								data.putString(AppConfig.androidPadKey, menuDetail.getAttribute(AppConfig.androidPadKey));
								
							}else if (menuDetail.getNodeName().equals(AppConfig.templateTag)) {
								data.putString(AppConfig.defaultTemplateKey, menuDetail.getAttribute(AppConfig.defaultTemplateKey));
								data.putString(AppConfig.androidPhoneTemplateKey, menuDetail.getAttribute(AppConfig.androidPhoneTemplateKey));
								data.putString(AppConfig.androidPadTemplateKey,menuDetail.getAttribute(AppConfig.androidPadTemplateKey));
							}else if (menuDetail.getNodeName().equals(AppConfig.backgroundTag)) {
								data.putString(AppConfig.colorKey, menuDetail.getAttribute(AppConfig.colorKey));
								data.putString(AppConfig.imageKey, menuDetail.getAttribute(AppConfig.imageKey));
								data.putString(AppConfig.cellColorKey, menuDetail.getAttribute(AppConfig.cellColorKey));
								data.putString(AppConfig.cellImageTag, menuDetail.getAttribute(AppConfig.cellImageTag));
							}
						}
					}
					// DOM getAttribute returns "" for a missing attribute, so an element without a
					// menu type takes the target-type branches. For example, an empty menuType
					// with targetType "LP" and displayTwoLevels "TRUE" gives
					// TwoLevelsListFragment. An unmatched combination keeps this default class.
					Class<?> tabContent = TabContentFragment.class;
					if (!"".equals(menuType)) {
						// Menu type names are compared case-sensitively; an unknown non-empty menu
						// type keeps the default class.
						if (menuType.equals(AppConfig.listType)) {
							if (menuTargetType.equals("tmpl")) {
								tabContent = ItemMenuFragment.class;
							}else if(menuTargetType.equals("tpml2")) {
								tabContent = DateMenuFragment.class;
							}else if(menuTargetType.equals("nqu")) {
								tabContent = TitleMenuFragment.class;
							}
							else {
								tabContent = ListMenuFragment.class;
							}
						}else if (menuType.equals(AppConfig.pageType)) {
							tabContent = PageMenuFragment.class;
						}else if (menuType.equals("segment")) {
							tabContent = SegmentMenuFragment.class;
						}else if (menuType.equals("group")) {
							tabContent = MenuGroupFragment.class;
						}
					}else if (menuTargetType.equalsIgnoreCase("lp")) {
						AppConfig.logIfEnabled("MainTabActivity", "targetType lp");
						String displayTwoLevelsStr = menuInfo.getAttribute(AppConfig.displayTwoLevelsKey);
						AppConfig.logIfEnabled("MainTabActivity", "displayTwoLevelsStr = " + displayTwoLevelsStr);
						if (displayTwoLevelsStr != null && displayTwoLevelsStr.equalsIgnoreCase("true")) {
							tabContent = TwoLevelsListFragment.class;
						} else {
							tabContent = TargetTypeFragment2.class;
						}
					}else if (menuTargetType.equalsIgnoreCase("html")) {
						tabContent = TargetTypeHtmlFragment.class;
					}else if (menuTargetType.equalsIgnoreCase("cp")) {
						tabContent = TargetTypeFragment.class;
					}else if (menuTargetType.equalsIgnoreCase("url")) {
						// For one assets folder, the url tab loads a class by name through
						// AppConfig.loadClass and falls back to the default when that call returns
						// null.
						if (AppConfig.assetsFolder.equals("hylib_kfsyscc")) {
							Class<?> klass = AppConfig.loadClass("jaltetix.mobilegip.hylib_kfsyscc.CustomTargetTypeUrl");
							if (klass != null) {
								tabContent = klass;
							}
							else {
								tabContent = TabContentFragment.class;
							}
						}
						else {
							tabContent = TargetTypeUrlFragment.class;
						}
					}else if (menuTargetType.equalsIgnoreCase("rss")) {
						tabContent = RssFragment.class;
						
					}else if (menuTargetType.equalsIgnoreCase("hylibLP")) {
						tabContent = LpListFragment.class;
						// Fixed values are put under the keys "method" and "module", on top of
						// whatever the attribute copy placed in the bundle.
						data.putString("method", "LP");
						data.putString("module", "GIPInfoModel");
						if (textContent != null) {
							// For example, a targetId of "123" gives "&parameter=nodeID:123".
							data.putString("tmpParams",
									"&parameter=nodeID:" + textContent);
							tabContent = LpListFragment.class;
						}
					}else if(menuTargetType.equalsIgnoreCase("customized")) {
						Log.d("mydebug", "targetType = customized");
						Log.d("mydebug", "controller = " + controller);
						// The controller attribute names a string resource whose value is a simple
						// class name. For example, controller "myTab" with a string resource myTab
						// = "MyFragment" loads packageName + ".MyFragment". A missing resource
						// (identifier 0) or a class that cannot be found keeps the default.
						if (controller != null) {
							int identifier = getResources().getIdentifier(controller, "string", AppConfig.packageName);
							if (identifier > 0) {
								try {
									tabContent = Class.forName(AppConfig.packageName +
											"." + getResources().getString(identifier));
									Log.d("mydebug", "got class for controller:" + controller);
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					else if(menuTargetType.equalsIgnoreCase("hylib")) {
						// The first matching module and method pair wins; any other hylib module
						// falls to LibraryListFragment.
						if (menuModule.equals("BookQueryModule") && menuMethod.equals("")) {
							tabContent = SpecialClassInfoFragment.class;
						}else if (menuModule.equals("LbsBranchModule") && menuMethod.equals("")) {
							tabContent = BranchListFragment.class;
						}else if (menuModule.equals("BookSearchModel")
								&& menuMethod.equals("ReaderRegistrationForm")) {
							tabContent = UserInfoFragment.class;
						}else if (menuModule.equals("BookSearchModel")
								&& menuMethod.equals("NewBookQueryItems")) {
							tabContent = NewBookFragment.class;
						}else if (menuModule.equals("EResource")) {
							tabContent = EResourceFragment.class;
						}else if (menuModule.equals("BorrowCard")) {
							tabContent = QrCodeOptionFragment.class;
						} else if (menuModule.equals("BorrowScanner")) {
							tabContent = BorrowEntryFragment.class;
						} else {
							tabContent = LibraryListFragment.class;
						}
					}else if(menuTargetType.equals("nsc")){
						// Only LoginModule with an empty method gets its own class; other nsc
						// entries keep the default.
						if(menuModule.equals("LoginModule")&& menuMethod.equals("")){
							tabContent = LibraryLoginFragment.class;
						}
					}else if (menuTargetType.equals("module") && menuTargetModule.equals("KaohsiungBus")) {
						tabContent = KaohsiungBusFragment.class;
					}else if (menuTargetType.equalsIgnoreCase("module") && menuTargetModule.equals("KaohsiungBusNearestStop")) {
						tabContent = BusNearestStopFragment.class;
					}else if(menuTargetType.equalsIgnoreCase("module")) {
						if (menuTargetModule.equals("KaohsiungFoods")) {
								tabContent = TargetListFragment.class;
						}
					}
					AppConfig.logIfEnabled("MainTabActivity", "data:"
										+ data.getString(AppConfig.targetPathKey)
										+ "," + menuType + "," + menuTargetType + ","
										+ tabContent);
					Log.e("de", "add tab icon= " + menuInfo.getAttribute(AppConfig.iconKey));
					
					// Each menu tab uses its own icon, selected icon and converted title over a
					// fixed background image path; its colour arguments matter only if no home tab
					// was styled first.
					setCustomTabStyle(menuInfo.getAttribute(AppConfig.iconKey),
										menuInfo.getAttribute(AppConfig.selectedIconKey), 
										menuInfo.getAttribute(AppConfig.textKey),
										"images/topbar_bg.png", null,
										AppConfig.tabTextSelectedColor, AppConfig.tabTextColor);
					// The element's id attribute becomes the tab tag that showTabContent and
					// onSaveInstanceState use.
					tabManager.addTab(tabHost.newTabSpec(menuInfo.getAttribute("id"))
								.setIndicator(tabView), tabContent, data);
				}
			}
		}

		// Indicator positions include the home tab, so with it present the first menu tab sits at
		// position 1.
		int childCount=tabHost.getTabWidget().getChildCount();
		for (tabIndex = 0; tabIndex < childCount; tabIndex++) {
			
			tabViews.put(tabIndex, tabWidget.getChildAt(tabIndex));
			// This listener replaces the one TabWidget puts on each indicator, so tab switching
			// happens only through the setCurrentTab call below. The tapped tab becomes current,
			// the back stack is cleared, and the other tabs lose their selected visuals.
			tabWidget.getChildAt(tabIndex).setOnClickListener(new View.OnClickListener() {
						    		    
			    @Override
			    public void onClick(View v) {
			    	for(int k=0;k<tabViews.size();k++) {
			    		ImageView tabSelectedBackground = (ImageView) tabViews.get(k).findViewById(AppResources.IdRes.selected_bg);
						ImageView tabIcon = (ImageView) tabViews.get(k).findViewById(AppResources.IdRes.tab_icon);
						ImageView tabSelectedIcon = (ImageView) tabViews.get(k).findViewById(AppResources.IdRes.tab_selected_icon);

			    		if(tabViews.get(k)==v) {
	                         Log.d("water", "checking tab("+k+")");
	                         // Selecting the badge's tab (notifyTabIndex) hides the count badge.
	                         if(k==notifyTabIndex) {
	                        	 resetTabView(0,false);
	                         }
			    	
	                         Log.d("mydebug", "click tab " + k + ".1");
			    		     tabHost.setCurrentTab(k);
	                         Log.d("mydebug", "click tab " + k + ".2");

			    		     // popBackStack is asynchronous, so the count does not drop inside the
			    		     // loop; it queues one pop for each entry present at the time of the
			    		     // tap.
			    		     for(int i = 0; i< activity.getSupportFragmentManager().getBackStackEntryCount(); ++i) {
			    		    	 Log.d("mydebug", "click tab " + k + ".2." + i);

			    		         activity.getSupportFragmentManager().popBackStack();
			    		     }

	                         Log.d("mydebug", "click tab " + k + ".3");
	                         if(AppConfig.useCustomTabSelectedBackground){
	                        	 tabSelectedBackground.setVisibility(View.VISIBLE);
	                         }
	                         Log.d("mydebug", "click tab " + k + ".4");

	                         if(AppConfig.useCustomTabSelectedImage){
	   							tabSelectedIcon.setVisibility(View.VISIBLE);
	   							tabIcon.setVisibility(View.GONE);
	                         }	 
	                         Log.d("mydebug", "click tab " + k + ".5");

			    		}else{
	   						tabSelectedBackground.setVisibility(View.GONE);
	   						if(AppConfig.useCustomTabSelectedImage){
	   							tabSelectedIcon.setVisibility(View.GONE);
	   							tabIcon.setVisibility(View.VISIBLE);
	                         }
		   				}
	               }
			}});

	         ImageView tabSelectedBackground=(ImageView)tabWidget.getChildAt(tabIndex).findViewById(AppResources.IdRes.selected_bg);
			 ImageView tabIcon = (ImageView) tabWidget.getChildAt(tabIndex).findViewById(AppResources.IdRes.tab_icon);
			 ImageView tabSelectedIcon = (ImageView) tabWidget.getChildAt(tabIndex).findViewById(AppResources.IdRes.tab_selected_icon);

			// On first load only tab 0 shows the selected background, and only when custom
			// selected backgrounds are on. With four tabs, tab 0 shows it and tabs 1 to 3 are
			// hidden.
			if (tabIndex > 0 || !AppConfig.useCustomTabSelectedBackground) {
				tabSelectedBackground.setVisibility(View.GONE);
			}

			if (AppConfig.useCustomTabSelectedImage) {
				if (tabIndex == 0) {
					tabSelectedIcon.setVisibility(View.VISIBLE);
					tabIcon.setVisibility(View.GONE);
				} else {
					tabSelectedIcon.setVisibility(View.GONE);
					tabIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * When there are at least AppConfig.tabCount tabs, each tab gets a minimum width of screenW /
	 * tabCount. For example, a 1080 px screen with tabCount 5 and 7 tabs gives 216 px per tab and
	 * a scrollRange of 216*7-1080 = 432. With fewer tabs, tabWidth stays 0 and scrollRange becomes
	 * -screenW.
	 */
	private void setupTabScroller() {

		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;

		int tabNum = AppConfig.tabCount;
		int tabNums = this.tabWidget.getChildCount();
	
		if (tabNums >= tabNum) {
			for(int k=0 ; k< tabNums ; k++){
				this.tabWidget.getChildTabViewAt(k).setMinimumWidth(screenW / tabNum); 
				this.tabWidth = screenW / tabNum;
		     }
		}
		
		this.scrollRange = this.tabWidth * tabNums - screenW;
		tabBarContainer = (RelativeLayout)MainTabActivity.tabHost.findViewById(AppResources.IdRes.tab_bar_container);

		// Computed whether or not the tabs overflow, because the first scroll below always uses
		// it.
		final int tabSlot = screenW / tabNum;

		final HorizontalScrollView scroller = (HorizontalScrollView) this.findViewById(AppResources.IdRes.scroller);
		final ImageView leftMore = (ImageView) this.findViewById(AppResources.IdRes.left_more);
		final ImageView rightMore = (ImageView) this.findViewById(AppResources.IdRes.right_more);
		// Posting delays the work until the scroller is laid out. With position 2 and a 216 px
		// slot, it scrolls to 3*216-200 = 448, which HorizontalScrollView clamps to its range (432
		// in the example). Then 432 > 432-216 hides the right arrow, while the left arrow stays
		// shown.
		scroller.post(new Runnable() {
					    @Override
					    public void run() {
							 currentTabPosition = MainTabActivity.this.getIntent().getExtras().getInt("position");
		                     currentTabPosition = currentTabPosition + 1;
							 scroller.scrollTo(tabSlot * currentTabPosition - 200, 0);
							 
							 if(tabBarContainer.getVisibility() != View.GONE) {
									leftMore.setVisibility(View.VISIBLE);
									rightMore.setVisibility(View.VISIBLE);
									   if (scroller.getScrollX() < tabWidth) {
											leftMore.setVisibility(View.GONE);
										}
										if (scroller.getScrollX() > scrollRange - tabWidth) {
											rightMore.setVisibility(View.GONE);
										}
										
									if(scrollRange - tabWidth < 0) {
										rightMore.setVisibility(View.GONE);
									}
					         }else{
									leftMore.setVisibility(View.GONE);
									rightMore.setVisibility(View.GONE);
					         }
					    }
				 });

		// Updates the edge arrows with a half-tab threshold from the scroll offset at the time of
		// the touch event. In the example (range 432, width 216, half 108), offset 0 shows only
		// the right arrow, offset above 324 shows only the left, and offsets in between show both.
		// Returning false lets the scroller still handle the touch.
		scroller.setOnTouchListener(new View.OnTouchListener() {						
				   @Override
				   public boolean onTouch(View v, MotionEvent ev) {
					   if ((scroller.getScrollX() == 0 && (scrollRange - tabWidth / 2) >= 0)|| (scroller.getScrollX() > 0 && scroller.getScrollX() < tabWidth / 2)) {
							rightMore.setVisibility(View.VISIBLE);
							leftMore.setVisibility(View.GONE);
					   } else if ((scrollRange - tabWidth / 2) >= 0 && scroller.getScrollX() > (scrollRange - tabWidth / 2)) {						
							rightMore.setVisibility(View.GONE);
							leftMore.setVisibility(View.VISIBLE);
					   } else if((scrollRange - tabWidth / 2) < 0){		
							leftMore.setVisibility(View.GONE);
							rightMore.setVisibility(View.GONE);
					   } else {
							leftMore.setVisibility(View.VISIBLE);
							rightMore.setVisibility(View.VISIBLE);

					   }
					   return false;
		   
			   } });

	}

	/**
	 * Inflates a fresh indicator into the tabView field and fills it from the paths and colours
	 * given. It also repaints the shared tab strip background on every call, so the last call
	 * decides that background. Both callers here pass a null bgColor, so the strip always takes
	 * the drawable at bgPath.
	 */
	private void setCustomTabStyle(String iconPath, String selected_iconPath,
			String text, String bgPath, String bgColor, String selectedColor,
			String color) {
		AppConfig.logIfEnabled("MainTabActivity", "setCustomTabStyle");
		tabView = LayoutInflater.from(this).inflate(
				AppResources.LayoutRes.custom_tab, null);

		tabBg = (LinearLayout) this.tabView.findViewById(AppResources.IdRes.tab_bg);
		tabIcon = (ImageView) this.tabView.findViewById(AppResources.IdRes.tab_icon);
		tabSelectedIcon = (ImageView) this.tabView.findViewById(AppResources.IdRes.tab_selected_icon);

		tabText = (TextView) this.tabView.findViewById(AppResources.IdRes.tab_text);
		tabBackground = AppConfig.createTintedStateDrawable(this,
				bgPath, bgColor);

		if (this.textColors == null) {
			this.textColors = createTextColorList(selectedColor, color);
		}
		
		HorizontalScrollView bar_tab = (HorizontalScrollView) this
				.findViewById(AppResources.IdRes.scroller);
		if (bgColor != null) {
			bar_tab.setBackgroundColor(Color.parseColor(bgColor));
		} else {
			bar_tab.setBackgroundDrawable(AppConfig.loadDrawable(this,bgPath));
		}
		
		// The tab's own background is set only when custom selected backgrounds are off; it is the
		// resource colour when that flag is set, and the state drawable otherwise.
		if (AppConfig.useCustomTabSelectedBackground == false) {
			if(getResources().getBoolean(AppResources.BoolRes.actionbar_use_custom_color)){
				tabBg.setBackgroundColor(getResources().getColor(AppResources.ColorRes.custom_navigation_bar_color));
			}else{
				tabBg.setBackgroundDrawable(tabBackground);
			}
		}
		this.tabText.setText(text);
		this.tabText.setTextColor(this.textColors); 

		Drawable img = AppConfig.loadDrawable(this, iconPath);
		Drawable selectedImg = AppConfig.loadDrawable(this, selected_iconPath);
		Log.d("tabbar", "iconPath = " + iconPath);
		AppConfig.logIfEnabled("setCustomTabStyle iconPath",iconPath);
		Log.e("de", "iconDrawable=" + img);
		// A path that yields no drawable leaves the layout's default image in place.
		if (img != null) {
			this.tabIcon.setImageDrawable(img);
		}
		if (selectedImg != null) {
			this.tabSelectedIcon.setImageDrawable(selectedImg);
		}
	}

	/**
	 * A state list picks the first state set that matches, so the empty set, which matches
	 * everything, must come last. Selected tabs use selectedColor and all others use color.
	 * Color.parseColor throws IllegalArgumentException on a malformed string.
	 */
	private ColorStateList createTextColorList(String selectedColor, String color) {
		int[] colors = new int[] { Color.parseColor(selectedColor),Color.parseColor(color) };
		int[][] states = new int[2][];
		states[0] = new int[] { android.R.attr.state_selected };
		states[1] = new int[] {};

		this.textColors = new ColorStateList(states, colors);
		return this.textColors;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean rtn = true;

		AppConfig.logIfEnabled("keyCode!!!!!!!!!!!",keyCode+"");
		AppConfig.logIfEnabled("getSupportFragmentManager().getBackStackEntryCount()",this.getSupportFragmentManager().getBackStackEntryCount()+"");

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {

				this.getSupportFragmentManager().popBackStack();

			} else {
				if (getString(AppResources.StringRes.app_exit_check)
						.equals("true") == true) {
					showExitDialog();
				} else {
					this.finish();
				}
			}	
		
		} else {
			
  		    AppConfig.logIfEnabled("getSupportFragmentManager().getBackStackEntryCount()",this.getSupportFragmentManager().getBackStackEntryCount()+"");

			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;
	}

	/**
	 * Uses a fixed title; confirm finishes the activity and cancel only dismisses the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setTitle("是否關閉App");

		ad.setPositiveButton(AppResources.StringRes.common_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						MainTabActivity.this.finish();
					}
				});
		ad.setNegativeButton(AppResources.StringRes.common_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.dismiss();
					}
				});

		ad.show();
	}


	private static void loadNotifyLocation() {
		// A value that is not an integer throws NumberFormatException. The activity field must
		// already be set by onCreate.
		notifyTabIndex = Integer.parseInt(activity.getResources().getString(AppResources.StringRes.tab_notify_location));
	}

	/**
	 * Static; it needs tabHost, tabViews, menuRoot and activity, all set by onCreate. currentNum
	 * is only logged. A notifyTabIndex that has no recorded tab view makes the call do nothing.
	 */
	public static void resetTabView(int count,boolean showCount) {
		int currentNum = tabHost.getCurrentTab();
		AppConfig.logIfEnabled("resetTabView",currentNum+"");
		loadNotifyLocation();
		View tabView = tabViews.get(notifyTabIndex);
		if(tabView!=null){
			TextView notifyTxt = (TextView) tabView.findViewById(AppResources.IdRes.count);
			// Only the first Metadata element's element children are checked. One whose text
			// equals a fixed name hides the badge and ignores the count.
			NodeList menuList = menuRoot.getElementsByTagName("Metadata");
			if(menuList.getLength() > 0){
				NodeList menuChild = menuList.item(0).getChildNodes();
				for (int k = 0; k < menuChild.getLength(); k++) {
					Node tmp = menuChild.item(k);
					if (tmp.getNodeType() == Node.ELEMENT_NODE) {
						if(tmp.getTextContent().equals("台北市立圖書館")) {
							notifyTxt.setVisibility(View.GONE);
							return;
						}
					}		
				}
			}

			if (showCount) {
			
				notifyTxt.setText(count + "");
				notifyTxt.setVisibility(View.VISIBLE);
				notifyTxt.setTextColor(Color.WHITE);
	
				// The badge is a red rounded rectangle (radius 15 px) with a 2 px white border.
				GradientDrawable gradientDrawableNormal = new GradientDrawable();
				float radius = 15;
				gradientDrawableNormal.setCornerRadius(radius);
				gradientDrawableNormal.setColor(Color.RED);
				gradientDrawableNormal.setStroke(2, Color.parseColor("#FFFFFF"));
				notifyTxt.setBackgroundDrawable(gradientDrawableNormal);
	
			} else {
				notifyTxt.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this tag back under the same "tab" key.
		outState.putString("tab", tabHost.getCurrentTabTag());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Stores the default display's pixel size in AppConfig for other code to read.
	 */
	private void initScreenMetrics(){
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		AppConfig.screenHeight = mDisplayMetrics.heightPixels;
		AppConfig.screenWidth = mDisplayMetrics.widthPixels;
	}
	
	/**
	 * Called from onCreate only on the custom title bar path, after the title views have been
	 * looked up.
	 */
	public static void setupTitleBar() {
		setTitleBackground();
		setPrePageListener();
		setBackHomeListener();
		updateButtonBackgrounds();

	}

	/**
	 * Without an end colour, the pressed or selected state is darker at the bottom and the normal
	 * state is darker at the top. Both buttons get their own StateListDrawable but share the same
	 * two gradient objects.
	 */
	public static void updateButtonBackgrounds() {

		GradientDrawable gradientDrawableSelected;
		GradientDrawable gradientDrawableUnselected;

		// With no end colour, the bar colour alone is shaded by the offset. Otherwise the two
		// colours form a gradient, reversed for the unselected state.
		if (appState.getBarColorEnd() == null) {
			gradientDrawableSelected = createGradientDrawable(
					appState.getBarColor(), 0X1B1F26, Boolean.TRUE, 10, 2);
			gradientDrawableUnselected = createGradientDrawable(
					appState.getBarColor(), 0X1B1F26, Boolean.FALSE, 10, 2);
		} else {

			gradientDrawableSelected = createVerticalGradient(
					appState.getBarColor(), appState.getBarColorEnd(), 10, 2);
			gradientDrawableUnselected = createVerticalGradient(
					appState.getBarColorEnd(), appState.getBarColor(), 10, 2);
		}

		prePageButton
				.setBackgroundDrawable(createStateDrawable(
						gradientDrawableSelected, gradientDrawableUnselected));
		backHomeButton
				.setBackgroundDrawable(createStateDrawable(
						gradientDrawableSelected, gradientDrawableUnselected));

	}

	public static void setTitleBackground() {
		try {
			// A zero corner radius and zero stroke width make the title bar a plain edge-to-edge
			// gradient. Any NullPointerException inside is logged and leaves the background
			// unchanged.
			if (appState.getBarColorEnd() != null) {

		titleBackground.setBackgroundDrawable(createVerticalGradient(appState.getBarColor(),appState.getBarColorEnd(), 0, 0));

			} else {
				titleBackground.setBackgroundDrawable(createGradientDrawable(appState.getBarColor(),0X1B1F26,Boolean.TRUE, 0, 0));
			}
		} catch (NullPointerException e) {
			AppConfig.logIfEnabled("setTitleBackgroung","NullPointerException");

		}
	}

	/**
	 * Does nothing unless the custom title bar is in use. Selecting the view lets a
	 * marquee-ellipsized title scroll.
	 */
	public static void setTitleText(String content) {
		if (AppConfig.customNavigationBar.equals("true")) {
			titleView.setText(content);
			titleView.setSelected(true);
		}
	}

	/**
	 * Pops one back stack entry, or finishes the activity when the stack is empty, without the
	 * exit-dialog check used elsewhere.
	 */
	public static void setPrePageListener() {
		if (AppConfig.customNavigationBar.equals("true")) {
			prePageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (activity.getSupportFragmentManager()
							.getBackStackEntryCount() > 0) {
						activity.getSupportFragmentManager()
								.popBackStack();
					} else {
						activity.finish();
					}
				}
			});
		}
	}

	/**
	 * The image button is preferred when the layout has one. Either button queues a pop for each
	 * back stack entry and then finishes the activity.
	 */
	public static void setBackHomeListener() {
		if (AppConfig.customNavigationBar.equals("true")) {
			if (backImageButton != null) {
				backImageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						for (int num = 0; num < activity
								.getSupportFragmentManager()
								.getBackStackEntryCount(); num++) {
							activity.getSupportFragmentManager()
									.popBackStack();
						}

						activity.finish();
					}

				});

			} else {
				backHomeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						for (int num = 0; num < activity
								.getSupportFragmentManager()
								.getBackStackEntryCount(); num++) {
							activity.getSupportFragmentManager()
									.popBackStack();
						}

						activity.finish();
					}

				});
			}

			// INVISIBLE keeps the button's space in the bar; it is used when the grid home is
			// turned off.
			if (AppState.getInstance().getDisplayGridHome().toString()
					.equals("false") == true) {
				backHomeButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The offset is subtracted from and added to the whole packed ARGB int, so a borrow or carry
	 * can cross colour channels. For example, "#808080" with offset 0x1B1F26 gives 0xFF65615A and
	 * 0xFF9B9FA6. direction TRUE puts the darker colour at the bottom; FALSE puts it at the top.
	 */
	public static GradientDrawable createGradientDrawable(String color,
			int offset, Boolean direction, int cornerRadius, int strokeWidth) {
		if (color == null) {
			color = AppConfig.defaultTabColor;
		}
		int baseColor = Color.parseColor(color);
		int minusColor = baseColor - offset;
		int plusColor = baseColor + offset;
		GradientDrawable gradientDrawable;
		if (direction) {
			gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							minusColor, plusColor });
		} else {
			gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							plusColor, minusColor });
		}

		gradientDrawable.setCornerRadius(cornerRadius);
		gradientDrawable.setStroke(strokeWidth, baseColor);

		return gradientDrawable;
	}

	/**
	 * The top colour runs into the bottom colour, and the border uses the bottom colour.
	 */
	public static GradientDrawable createVerticalGradient(String topColor,
			String bottomColor, int cornerRadius, int strokeWidth) {
		GradientDrawable gradientDrawable;

		int top = Color.parseColor(topColor);
		int bottom = Color.parseColor(bottomColor);
		gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top,
						bottom });
		gradientDrawable.setCornerRadius(cornerRadius);
		gradientDrawable.setStroke(strokeWidth, bottom);
		return gradientDrawable;
	}

	/**
	 * A state list uses the first state set that matches, so the catch-all empty set goes last.
	 * Selected and pressed share the same drawable.
	 */
	public static StateListDrawable createStateDrawable(Drawable selectedDrawable,
			Drawable unselectedDrawable) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_selected },
				selectedDrawable);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				selectedDrawable);
		drawable.addState(new int[] {}, unselectedDrawable);
		return drawable;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("de", "22222");
		String action = intent.getAction();
		if (action != null) {
			if (action.equalsIgnoreCase("notification")) {
				String targetType = intent
						.getStringExtra("TARGET_TYPE");
				if (targetType.equalsIgnoreCase("cp")) {
					final String targetId = intent
							.getStringExtra("TARGET_ID");
					final String message = intent
							.getStringExtra("MESSAGE");
					if (this.resumed) {
						openCpTarget(message, targetId);
					} else {
						// Wait until the activity is resumed, then open the target on the main thread
						new Thread() {
							@Override
							public void run() {
								// Polls every 300 ms until onResume sets resumed; an interrupt is
								// ignored and polling continues.
								while (resumed == false) {
									try {
										sleep(300);
									} catch (InterruptedException exp) {
									}
								}
								// The target is opened on the UI thread because this loop runs on
								// a background thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										openCpTarget(message, targetId);
									}
								});
							}
						}.start();
					}
				}
			}
		}
	}

	/**
	 * Builds the same three-key bundle as the launch path in onCreate and navigates with index 0.
	 */
	private void openCpTarget(String message, String targetId) {
		Bundle bundle = new Bundle();
		bundle.putString(AppConfig.targetTypeKey, "cp");
		bundle.putString(AppConfig.targetIdKey, targetId);
		bundle.putString(AppConfig.textKey, message);
		AppConfig.navigateToTarget(MainTabActivity.this, bundle, 0);
	}

	public static void setProgressVisible(boolean visible) {
		// Does nothing until onCreate has found the progress bar. GONE also frees the bar's layout
		// space.
		if (progressBar != null) {
			if (visible) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Redraws the action bar after its titles change; the progress bar shows while loading.
	 */
	public static void refresh(boolean loading) {
		setProgressVisible(loading);
		// activity is null until the first onCreate, and the menu refresh is skipped in that case.
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * While a screen must stay in front, such as the library card, the tabs take no taps.
	 */
	public static void setTabsEnabled(boolean enabled) {
		if (tabHost != null) {
			// TabWidget passes the enabled flag to each indicator, and disabled views do not fire
			// their click listeners, so this also blocks the custom tab listeners.
			tabHost.getTabWidget().setEnabled(enabled);
		}
	}

	public static void setTabBarVisible(boolean visible) {
		// Null until setupTabScroller has run. The first arrow update there reads this container's
		// visibility, so hiding it hides both arrows.
		if (tabBarContainer != null) {
			if (visible) {
				tabBarContainer.setVisibility(View.VISIBLE);
			} else {
				tabBarContainer.setVisibility(View.GONE);
			}
		}

	}

}
