package jaltetix.phone.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.IconXmlLoader;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 展開型選單
 * 特色:開啟後預設將所有的群組展開
 */
public class MenuGroupFragment extends Fragment {
	private View menuView = null;
	private IconXmlLoader menuConfig;
	private Bundle menuArgs = new Bundle();
	/**
	 * groups and children are parallel: children.get(i) holds the items of groups.get(i).
	 */
	Map<Integer, Object> tags = new HashMap<Integer, Object>();
	List<Map<String,String>> groups = new ArrayList<Map<String,String>>();
	List<List<Map<String,String>>> children = new ArrayList<List<Map<String,String>>>();
	private static Element menuXml;
	private NodeList menuNodes;
	private String parentId;
	private String title;
	private String iconName;
	private String action;
	private String groupName;

	public MenuGroupFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logIfEnabled("MenuTypeGroup", "onCreate");
		Bundle bundle = this.getArguments();
		parentId = bundle.getString(AppConfig.idKey);
		title = bundle.getString(AppConfig.menuTypeKey);
		iconName = bundle.getString(AppConfig.targetTypeKey);
		action = bundle.getString(AppConfig.targetIdKey);
		groupName = bundle.getString(AppConfig.textKey);
	}

	//页面初始化接口方法
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears whatever the container already shows. A null container throws here.
		container.removeAllViews();
		menuView = inflater.inflate(R.layout.expandlist, container, false);
		loadMenuData();
		setupList();

		//更改標題文字
		MainTabActivity.setTabTitle(groupName);
		return menuView;
	}

	/**
	 * 從選單 XML 載入 ExpandableListView 所需要的資料
	 */
	private void loadMenuData() {
		menuConfig = IconXmlLoader.getInstance();
		menuXml = menuConfig.loadXml(getActivity());
		// Returns every element named Node at any depth, in document order.
		menuNodes = menuXml.getElementsByTagName("Node");
		//讀取選單,取得Group各自的Items
		for(int i =0; i<menuNodes.getLength();i++) {
			if(menuNodes.item(i).getNodeType() == Node.ELEMENT_NODE){
				Element element = (Element)menuNodes.item(i);
				//找出與傳入 id 相符的 Node
				if(element.getAttribute(AppConfig.idKey).equals(parentId)) { //Node id
					NodeList groupItems = element.getChildNodes();
					//讀取群組
					for(int j = 0; j < groupItems.getLength(); j++) {
						Node groupItem = groupItems.item(j);
						// Skips whitespace text and other non-element nodes between tags.
						if(groupItem.getNodeType() == Node.ELEMENT_NODE ) {
							Element groupElement = (Element) groupItem;
							//群組名稱
							Map<String, String> map = new HashMap<String, String>();
							// The "group" key must match the one read in
							// MenuExpandableAdapter.getGroupView.
							map.put("group",groupElement.getAttribute(AppConfig.textKey));
							groups.add(map);
							NodeList childItems = groupElement.getChildNodes();
							List<Map<String, String>> child = new ArrayList<Map<String, String>>();
							//群組下的Items
							for(int k=0; k<childItems.getLength(); k++) {
								Node childItem = childItems.item(k);
								if(childItem.getNodeType() == Node.ELEMENT_NODE ) {
									Element childElement = (Element) childItem;
									Map<String, String> childMap = new HashMap<String, String>();
									// The "child" key must match the one read in
									// MenuExpandableAdapter.getChildView.
									childMap.put("child", childElement.getAttribute(AppConfig.textKey));
									child.add(childMap);
								}
							}
							// Added even when empty, so children stays aligned with groups by
							// index.
							children.add(child);
						}
					}
				}
			}
		}
	}

	//建立ExpandableListView
	private void setupList() {
		final ExpandableListView listView = (ExpandableListView) menuView.findViewById(R.id.mExpandableListView);
		final MenuExpandableAdapter adapter = new MenuExpandableAdapter(getActivity(), groups, children);
		listView.setAdapter(adapter);
		//不顯示 group 箭頭圖示
		listView.setGroupIndicator(null);

		//預設展開所有群組
		int i, count = adapter.getGroupCount();
		for(i = 0;i < count; i++) {
			listView.expandGroup(i);
		}

		//預防collapse
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Re-expands straight away, so groups always stay open.
				listView.expandGroup(groupPosition);
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Returning false leaves the click unconsumed, so a child tap does nothing extra
				// here.
				return false;
			}
		});
	}

}
