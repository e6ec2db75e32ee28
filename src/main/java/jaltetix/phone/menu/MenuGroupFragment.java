/*
 * Builds a menu screen from the menu XML loaded by IconXmlLoader: the Node whose id equals the
 * parentId argument supplies the entries. When menuType equals AppConfig.groupType, loadGroupData
 * reads that node's group elements and their items into three parallel lists, shown by an
 * always-expanded ExpandableListView. Otherwise loadMenuData turns each child element into an item
 * map plus an argument Bundle, shown through the "t1" template adapter. Taps pass the stored
 * Bundle to AppConfig.navigateToTarget, except for an AccountManager item, which logs out through
 * LogoutTask when a user id and password are held and otherwise shows the login dialog.
 */
package jaltetix.phone.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import chinese.text.convert.LocaleConverter;

import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.IconXmlLoader;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//選單目錄
/**
 * 展開型選單
 * 特色:開啟後預設將所有的群組展開
 * menutype "group" shows the node's groups this way; any other menutype shows the list menu.
 */
public class MenuGroupFragment extends BaseFragment {
	/**
	 * Set only in group mode; list mode uses rootView instead.
	 */
	private View menuView = null;
	/**
	 * groups, groupChildren and groupChildArgs are parallel: groupChildren.get(i) holds the items of
	 * groups.get(i), and groupChildArgs.get(i) the Bundles that tapping them opens.
	 */
	Map<Integer, Object> tags = new HashMap<Integer, Object>();
	List<Map<String,String>> groups = new ArrayList<Map<String,String>>();
	List<List<Map<String,String>>> groupChildren = new ArrayList<List<Map<String,String>>>();
	List<List<Bundle>> groupChildArgs = new ArrayList<List<Bundle>>();
	private String iconName;
	private String action;
	private String groupName;

	/**
	 * Every "Node" element of the loaded menu, searched by id in both loading paths.
	 */
	private NodeList menuNodes;
	/**
	 * Item maps of list mode, index-aligned with the keys of itemArgs.
	 */
	public List<Map<String, Object>> children;
	protected View rootView;
	BaseAdapter adapter;
	private String parentId;
	private String menuType, targetType, targetId;
	private String title;
	private String themeBackground;

	/**
	 * Static, so it is shared by every instance and replaced on each onCreate.
	 */
	private static Element menuRoot;
	private IconXmlLoader xmlLoader;
	private Bundle menuArgs = new Bundle();
	/**
	 * Keyed by list position: the Bundle at key n belongs to the nth element child of the matched
	 * node.
	 */
	public Map<Integer, Object> itemArgs = new HashMap<Integer, Object>();

	/**
	 * Set to false by LogoutTask.onCancelled; logout clears the session only while this is still
	 * true.
	 */
	private boolean active = true;
	private boolean isLogined = false;

	private Context context;
	private ProgressDialog progressDialog;
	UserSession userSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		context = getActivity();
		// The arguments Bundle must exist; idKey names the node whose entries are shown.
		parentId = args.getString(AppConfig.idKey);
		menuType = args.getString(AppConfig.menuTypeKey);
		targetType = args.getString(AppConfig.targetTypeKey);
		targetId = args.getString(AppConfig.targetIdKey);
		// Translated title for list mode; groupName below keeps the untranslated text for group
		// mode.
		if (AppConfig.currentLang.equals("gb"))
			title = translateGb(args.getString(AppConfig.textKey));
		else
			title = translate(args.getString(AppConfig.textKey));
		themeBackground = args.getString(AppConfig.themeBackgroundKey);
		iconName = args.getString(AppConfig.targetTypeKey);
		action = args.getString(AppConfig.targetIdKey);
		groupName = args.getString(AppConfig.textKey);
		Log.d("MenuTypeList", "curThemeBackground = " + themeBackground);

		// load menu & item data
		xmlLoader = IconXmlLoader.getInstance();
		// The menu is read in onCreate, so menuNodes is ready before onCreateView picks a loading
		// path.
		menuRoot = xmlLoader.loadXml(getActivity());
		menuNodes = menuRoot.getElementsByTagName("Node");

		AppConfig.logIfEnabled("MenuTypeList", "onCreate");

		userSession = UserSession.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Group mode fills the lists before setupGroupList builds the adapter from them.
		if (AppConfig.groupType.equals(menuType)) {
			container.removeAllViews();
			menuView = inflater.inflate(R.layout.expandlist, container, false);
			loadGroupData();
			setupGroupList();

			//更改標題文字
			MainTabActivity.setTitleText(groupName);
			return menuView;
		}
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
		if (container != null) {
			container.removeAllViews();
		}

		rootView = inflater.inflate(AppResources.LayoutRes.list, container,
				false);
		// Only a non-null, non-empty themeBackground name triggers the background image.
		if (themeBackground != null && themeBackground.length() > 0) {
			applyThemeBackground(rootView);
		}

		// loadMenuData both assigns and returns children; setupList then reads the field.
		children = loadMenuData();
		setupList();
		return rootView;

	}

	public String translate(String srcText) {
		String translateText = "";
		// On IOException the source text is returned unchanged, so a failed conversion still
		// leaves a usable title; translateGb below does the same.
		try {
			translateText = LocaleConverter.getInstance().toTraditional(srcText);
		} catch (IOException e) {
			translateText = srcText;
			e.printStackTrace();
		}
		return translateText;
	}

	public String translateGb(String srcText) {
		String translateText = "";
		try {
			translateText = LocaleConverter.getInstance().toSimplified(srcText);
		} catch (IOException e) {
			translateText = srcText;
			e.printStackTrace();
		}
		return translateText;
	}

	/**
	 * Shows the theme image in the background image view, sized to the full display width and
	 * height; the drawable must be a BitmapDrawable or the cast fails.
	 */
	protected void applyThemeBackground(View rootView) {

		RelativeLayout wrapperLayout = (RelativeLayout) rootView
				.findViewById(AppResources.IdRes.wrapperLayout);
		Drawable drw = AppConfig.loadDrawable(context, themeBackground);

		Log.d("MenyTypeList", "curThemeBackground = " + themeBackground);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;

		BitmapDrawable bitmapDrawable = ((BitmapDrawable) drw);
		// noted that here you should take care of divided by zero
		float bitImgWidth = bitmapDrawable.getBitmap().getWidth();
		float bitImgHeight = bitmapDrawable.getBitmap().getHeight();

		float curWRatio = width / bitImgWidth;
		float curHRatio = height / bitImgHeight;
		float ratio = curHRatio < curWRatio ? curHRatio : curWRatio;

		int adjImgWidth = (int) (bitImgWidth * ratio);
		int adjImgHeigth = (int) (bitImgHeight * ratio);

		// The image view is looked up inside wrapperLayout, so the layout must hold it under that
		// wrapper.
		ImageView imageView = (ImageView) wrapperLayout
				.findViewById(AppResources.IdRes.iv_background);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				height);
		imageView.setLayoutParams(params);
		imageView.setImageDrawable(drw);

	}

	public List<Map<String, Object>> loadMenuData() {

		// The list is rebuilt from scratch on each call, while itemArgs keeps its entries and new
		// ones overwrite the same keys.
		children = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < menuNodes.getLength(); i++) {
			if (menuNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) menuNodes.item(i);

				// Only the node whose id attribute equals parentId contributes; a null parentId
				// matches none, because equals returns false for null.
				if (e.getAttribute(AppConfig.idKey).equals(parentId)) {

					NodeList children_nodes = e.getChildNodes();
					// bundleIdx counts only element children, unlike j, which also steps over text
					// nodes; with whitespace text between elements, j runs 1, 3, 5 while bundleIdx
					// runs 0, 1, 2, matching list positions.
					int bundleIdx = 0;
					for (int j = 0; j < children_nodes.getLength(); j++) {
						Node child = children_nodes.item(j);
						if (child.getNodeType() == Node.ELEMENT_NODE) {
							Map<String, Object> item = new HashMap<String, Object>();
							Bundle args = new Bundle();
							Element el_child = (Element)child;
							
							// Item titles are converted by language the same way as the screen
							// title.
							if(AppConfig.currentLang.equals("gb"))
								item.put("title",translateGb(el_child.getAttribute(AppConfig.textKey)));
							else
								item.put("title",translate(el_child.getAttribute(AppConfig.textKey)));
							item.put(AppConfig.targetTypeKey, el_child.getAttribute(AppConfig.targetTypeKey));
							item.put(AppConfig.menuTypeKey, el_child.getAttribute(AppConfig.menuTypeKey));
							item.put(AppConfig.moduleAttr,el_child.getAttribute(AppConfig.moduleAttr));
							item.put("image", el_child.getAttribute(AppConfig.iconKey));
							item.put(AppConfig.backgroundImageKey, el_child.getAttribute(AppConfig.backgroundImageKey));
							if (el_child.getAttribute(AppConfig.controllerKey) != null) {
								item.put(AppConfig.controllerKey, el_child.getAttribute(AppConfig.controllerKey));
							}
							if (el_child.getAttribute(AppConfig.cellImageKey) != null) {
								item.put(AppConfig.cellImageKey, el_child.getAttribute(AppConfig.cellImageKey));
							}
							// 將XML中的節點屬性內容複製到 Bundle 中
							args = AppConfig.copyElementAttributes(args, el_child);
							// The screen's theme background is copied into every item and its
							// Bundle, so the next screen opens with the same background.
							if (themeBackground != null&& themeBackground.length() > 0) {
								item.put(AppConfig.themeBackgroundKey,	themeBackground);
								args.putString(AppConfig.themeBackgroundKey, themeBackground);
								Log.d("MenuTypeList", "put curThemeBackground:"+ themeBackground + " on item "+ j);
							}

							// The icon attribute is stored again under imageAttr for the screen
							// that opens.
							args.putString(AppConfig.imageAttr,
									el_child.getAttribute(AppConfig.iconKey));

							NodeList moreData = children_nodes.item(j)
									.getChildNodes();
							// 進一步提取 Node 之中的更多素材
							for (int k = 0; k < moreData.getLength(); k++) {
								if (moreData.item(k).getNodeType() == Node.ELEMENT_NODE) {
									Element el_more = (Element)moreData.item(k);

									// Title, promotion and template sub-elements add extra keys;
									// both promotion and template write androidPadKey, so
									// whichever comes later in the XML wins.
									if (el_more.getNodeName().equals(
											AppConfig.titleTag)) {
										args.putString(AppConfig.titleTag,
												el_more.getTextContent());

									} else if (el_more.getNodeName().equals(
											AppConfig.promotionTag)) {
										args.putString(
												AppConfig.countKey,
												el_more.getAttribute(
														AppConfig.countKey));
										args.putString(
												AppConfig.defaultKey,
												el_more.getAttribute(
														AppConfig.defaultKey));
										args.putString(
												AppConfig.androidPhoneKey,
												el_more.getAttribute(
														AppConfig.androidPhoneKey));
										args.putString(
												AppConfig.androidPadKey,
												el_more.getAttribute(
														AppConfig.androidPadKey));

									} else if (el_more.getNodeName().equals(
											AppConfig.templateTag)) {
										args.putString(
												AppConfig.defaultTemplateKey,
												el_more.getAttribute(
														AppConfig.defaultTemplateKey));
										args.putString(
												AppConfig.androidPhoneTemplateKey,
												el_more.getAttribute(
														AppConfig.androidPhoneTemplateKey));
										args.putString(
												AppConfig.androidPadTemplateKey,
												el_more.getAttribute(
														AppConfig.androidPadTemplateKey));
										args.putString(
												AppConfig.androidPadKey,
												el_more.getAttribute(
														AppConfig.androidPadKey));

									}
								}
							}

							Log.d("MenuTypeList",
									"put args with themeBackgroundColor is "+ args.getString(AppConfig.themeBackgroundKey)+ " @bundleIndex = "+ bundleIdx);
							itemArgs.put(bundleIdx, args);
							bundleIdx++;
							children.add(item);
						}
					}
				}
			}
		}
		
		return children;
	}

	protected void setupList() {
		
		
		ListView listView = (ListView) rootView.findViewById(AppResources.IdRes.listView);

		AppConfig.logIfEnabled("MenuTypeList",
				"setListView listItemsData=" + children.toString());
		
		Bundle pbundle = new Bundle();
		// The whole position-to-Bundle map goes to the template under "bundleItem"; the cast
		// relies on HashMap being Serializable.
		pbundle.putSerializable("bundleItem", (Serializable) itemArgs);
		adapter = AppConfig.createTemplate(getActivity(), "t1", children, pbundle);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				Log.d("mydebug", "item click index:" + position);
				
				// position indexes itemArgs directly, relying on it matching the order in which
				// items were added to children.
				Bundle bundle = (Bundle) itemArgs.get(position);
				
				Log.d("MenuTypeList", "themeBackground in bundle is:"
						+ bundle.getString(AppConfig.themeBackgroundKey));
				
				String textKey = bundle.getString(AppConfig.textKey);
				
				if(AppConfig.currentLang.equals("gb"))
					textKey = translateGb(bundle.getString(AppConfig.textKey));
				else
					textKey = translate(bundle.getString(AppConfig.textKey));
				
				// The translated text is written back into the stored Bundle before it is used.
				bundle.putString(AppConfig.textKey, textKey);
				
				// An AccountManager item acts as a login or logout toggle instead of navigating.
				if(bundle.getString("module") != null && bundle.getString("module").equals("AccountManager")) {
					userSession = UserSession.getInstance();
					// Only a session holding both a user id and a password counts as logged in.
					if(userSession != null && userSession.getUserId() != null && userSession.getPassword() != null) {
						new LogoutTask().execute();
					} else {
						AppConfig.LoginCallback loginCallback = new AppConfig.LoginCallback() {
							@Override
							public void onComplete() {
								// Redraws the list once login completes.
								adapter.notifyDataSetChanged();
							}
						};
						AppConfig.showLoginDialog(getActivity(), loginCallback, true, false, null);
					}
				} else {
					Log.d("mydebug", "ConstantClass.gotoClass");
					Log.d("MenuTypeList", "click on position, curThemeBackground = "
							+ bundle.getString(AppConfig.themeBackgroundKey, "(null)"));

					// All other items open their target with the stored Bundle and list position.
					AppConfig.navigateToTarget(getActivity(), bundle, position);
				}
			}
		});
	}
	
	/**
	 * 從選單 XML 載入 ExpandableListView 所需要的資料
	 */
	private void loadGroupData() {
		// Clearing first keeps a second onCreateView from appending the same groups again.
		groups.clear(); groupChildren.clear(); groupChildArgs.clear();
		//讀取選單,取得Group各自的Items
		for(int i =0; i<menuNodes.getLength();i++) {
			if(menuNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)menuNodes.item(i);
				//找出與傳入 id 相符的 Node
				if(element.getAttribute(AppConfig.idKey).equals(parentId)) { //Node id
					// Read here: the matched node, then its group elements, then each group's item
					// elements; non-element nodes are skipped at each level.
					NodeList groupItems = element.getChildNodes();
					//讀取群組
					for(int j = 0; j < groupItems.getLength(); j++) {
						Node groupItem = groupItems.item(j);
						if(groupItem.getNodeType() == Node.ELEMENT_NODE ) {
							Element groupElement = (Element) groupItem;
							//群組名稱
							Map<String, String> map = new HashMap<String, String>();
							map.put("group",groupElement.getAttribute(AppConfig.textKey));
							groups.add(map);
							NodeList childItems = groupElement.getChildNodes();
							List<Map<String, String>> child = new ArrayList<Map<String, String>>();
							List<Bundle> childArgs = new ArrayList<Bundle>();
							//群組下的Items
							for(int k=0; k<childItems.getLength(); k++) {
								Node childItem = childItems.item(k);
								if(childItem.getNodeType() == Node.ELEMENT_NODE ) {
									Element childElement = (Element) childItem;
									Map<String, String> childMap = new HashMap<String, String>();
									childMap.put("child", childElement.getAttribute(AppConfig.textKey));
									child.add(childMap);
									// Each item's Bundle holds its XML attributes, index-aligned
									// with its child map.
									childArgs.add(AppConfig.copyElementAttributes(new Bundle(), childElement));
								}
							}
							// Added even when empty, so groupChildren stays aligned with groups by
							// index.
							groupChildren.add(child);
							groupChildArgs.add(childArgs);
						}
					}
				}
			}
		}
	}

	//建立ExpandableListView
	private void setupGroupList() {
		final ExpandableListView listView = (ExpandableListView) menuView.findViewById(R.id.mExpandableListView);
		// Built on groups and groupChildren only; groupChildArgs is read in the click listener.
		final MenuExpandableAdapter adapter = new MenuExpandableAdapter(getActivity(), groups, groupChildren);
		listView.setAdapter(adapter);
		//不顯示 group 箭頭圖示
		listView.setGroupIndicator(null);

		//預設展開所有群組
		int i, count = adapter.getGroupCount();
		// All groups open at start; e.g. three groups call expandGroup for 0, 1 and 2.
		for(i = 0;i < count; i++) {
			listView.expandGroup(i);
		}

		//預防collapse
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Expanding again inside the collapse callback keeps every group open, so its rows
				// never hide.
				listView.expandGroup(groupPosition);
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Looks up the Bundle by group and child index and passes childPosition as the
				// position; returning true marks the click as handled.
				AppConfig.navigateToTarget(getActivity(), groupChildArgs.get(groupPosition).get(childPosition), childPosition);
				return true;
			}
		});
	}

	/** Logs the current user out in the background. */
	public class LogoutTask extends AsyncTask<Void, Integer, Void> {
		private List<LoadCallback> listeners = new ArrayList<LoadCallback>();

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the main thread; only clearing the session and a short pause happen here.
			logout();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		protected Void logout(Void... params) {

			if (active) {

				if (userSession != null) {
					userSession.clearSession();
				}

				try {
					// A 300 ms pause before onPostExecute runs.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					AppConfig.logIfEnabled("!!!!!!!!!!!", e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			active = false;
			AppConfig.logIfEnabled("onCancelled", "onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			onLogoutFinished(result);
		}

		protected void updateProgress(Integer... progress) {
			// Progress is forwarded only while the task is not cancelled.
			if (!isCancelled()) {
				super.onProgressUpdate(progress);
			}
		}

		protected void onLogoutFinished(Void result) {
			// The dialog is created in onPreExecute, which runs before this.
			progressDialog.dismiss();
			for (LoadCallback listener : listeners)
				listener.onLoaded();
			adapter.notifyDataSetChanged();
			// Tabs are rebuilt with the notice count read after the session was cleared.
			MainTabActivity.resetTabView(UserSession.getInstance().getNoticeCount(),false);
			// Pops back only when there is a back stack entry; otherwise the screen stays.
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
				getActivity().getSupportFragmentManager().popBackStack();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(),"登出中", "請稍後...");
			// Unsubscribing runs here, before doInBackground clears the session, because the topic
			// name needs the user id; the topic is the channel prefix string plus the id,
			// lowercased.
			if (AppConfig.openFcm && UserSession.getInstance() != null && !TextUtils.isEmpty(UserSession.getInstance().getUserId())) {
	            String channel = getString(AppResources.StringRes.specified_channel) + UserSession
	                    	.getInstance().getUserId();
	            channel = channel.toLowerCase();
	            FirebaseMessaging.getInstance().unsubscribeFromTopic(channel);
	            Log.d("MenuTypeList", "FCM unsubscribeFromTopic");
	        }
			adapter.notifyDataSetChanged();
			super.onPreExecute();
		}
	}

}
