package jaltetix.phone.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.IconXmlLoader;
import jaltetix.phone.targettype.TargetTypeFragment2;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists the element children of the matching "Node" element. A click opens a sub menu, an LP
 * target, an HTML target or, for any other row, its target through navigateToTarget.
 */
public class ListMenuFragment extends Fragment {

	private static Element menuRoot;
	private NodeList menuNodes;
	private IconXmlLoader xmlLoader;
	private View rootView;

	private String targetType;
	private String segmentType;
	private String segmentId;
	private String segmentExtra;
	private String menuTitle;

	private Bundle pendingArgs = new Bundle();
	List<Map<String, Object>> items;

	Map<Integer, Object> itemArgs = new HashMap<Integer, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		segmentId = args.getString(AppConfig.idKey);
		segmentType = args.getString(AppConfig.menuTypeKey);
		targetType = args.getString(AppConfig.targetTypeKey);
		segmentExtra = args.getString(AppConfig.targetIdKey);
		menuTitle = args.getString(AppConfig.textKey);
		// The XML is parsed here rather than in onCreateView, so a recreated view reuses
		// menuNodes.
		xmlLoader = IconXmlLoader.getInstance();
		menuRoot = xmlLoader.loadXml(getActivity());
		menuNodes = menuRoot.getElementsByTagName("Node");
		AppConfig.logIfEnabled("MenuTypeList", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		rootView = inflater.inflate(AppResources.LayoutRes.segment_list, container, false);
		items = loadItems();
		bindListView();
		return rootView; 
	}

	private List<Map<String, Object>> loadItems() { 
		items = new ArrayList<Map<String, Object>>();
		Map<String, Object> item;
		for (int elementsIdx = 0; elementsIdx < menuNodes.getLength(); elementsIdx++) {
			if (menuNodes.item(elementsIdx).getNodeType() == 1) {
				Element ele = (Element) menuNodes.item(elementsIdx);
				if (ele.getAttribute(AppConfig.idKey).equals(segmentId)) {
					NodeList childNodes = ele.getChildNodes();
					// Counts element children only, so for one matching node it equals the row's
					// position in items.
					int itemIndex = 0;
					for (int nodeIndex = 0; nodeIndex < childNodes.getLength(); nodeIndex++) {
						Node n = childNodes.item(nodeIndex);
						if (n.getNodeType() == 1) { // Node.ELEMENT_NODE
							item = new HashMap<String, Object>();
							Element e = (Element) n;
							Bundle args = new Bundle();
							// The adapter receives only the title; everything a click needs goes
							// into args.
							item.put("title", e.getAttribute(AppConfig.textKey));
							args.putString(AppConfig.idKey, e.getAttribute(AppConfig.idKey)); 
							args.putString(AppConfig.textKey, e.getAttribute(AppConfig.textKey)); 
							args.putString(AppConfig.menuTypeKey, e.getAttribute(AppConfig.menuTypeKey));
							args.putString(AppConfig.targetTypeKey, e.getAttribute(AppConfig.targetTypeKey));
							args.putString(AppConfig.targetIdKey, e.getAttribute(AppConfig.targetIdKey));
							args.putString(AppConfig.targetPathKey, e.getAttribute(AppConfig.targetPathKey));
							// The icon attribute is stored under the imageAttr key.
							args.putString(AppConfig.imageAttr, e.getAttribute(AppConfig.iconKey));
							AppConfig.copyElementAttributes(args, e);
							NodeList nodelist = childNodes.item(nodeIndex).getChildNodes(); 
							// Optional child elements add extra keys. A title takes its text, a
							// promotion tag takes four attributes and a template tag takes four.
							// Other tag names are ignored, and a repeated tag overwrites the
							// earlier values.
							for (int itemsIdx = 0; itemsIdx < nodelist.getLength();itemsIdx++) {
								if (nodelist.item(itemsIdx).getNodeType() == 1) {
									Element i = (Element) nodelist.item(itemsIdx);
									if (i.getNodeName().equals(AppConfig.titleTag)) {
										args.putString(AppConfig.titleTag, i.getTextContent());
									} else if (i.getNodeName().equals(AppConfig.promotionTag)) {
										args.putString(AppConfig.countKey, i.getAttribute(AppConfig.countKey));
										args.putString(AppConfig.defaultKey, i.getAttribute(AppConfig.defaultKey));
										args.putString(AppConfig.androidPhoneKey, i.getAttribute(AppConfig.androidPhoneKey));
										args.putString(AppConfig.androidPadKey, i.getAttribute(AppConfig.androidPadKey));
									} else if (i.getNodeName().equals(AppConfig.templateTag)) {
										args.putString(AppConfig.defaultTemplateKey, i.getAttribute(AppConfig.defaultTemplateKey));
										args.putString(AppConfig.androidPhoneTemplateKey, i.getAttribute(AppConfig.androidPhoneTemplateKey));
										args.putString(AppConfig.androidPadTemplateKey, i.getAttribute(AppConfig.androidPadTemplateKey));
										args.putString(AppConfig.androidPadKey, i.getAttribute(AppConfig.androidPadKey));
									}
								}
							}
							// Keyed by row position, which is what onItemClick looks up.
							itemArgs.put(itemIndex, args);
							itemIndex++;
							items.add(item);
						}
					}
				}
			}
		}
		return items;
	}

	private void bindListView() {
		ListView listView = (ListView) rootView.findViewById(AppResources.IdRes.listView);
		listView.setAdapter(AppConfig.createTemplate(getActivity(), "t1", items, null));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				Bundle b1 = (Bundle)itemArgs.get(position);
				// loadItems puts menuType and targetType for every row. The list menu type is
				// checked before the target type.
				if(b1.getString(AppConfig.menuTypeKey).equals(AppConfig.listType)) {
					Fragment f = new MenuGroupFragment();
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

					f.setArguments((Bundle)itemArgs.get(position));
					// Added to the back stack so Back returns to this list. Rows that match none
					// of the three branches go through navigateToTarget.
					ft.replace(AppResources.IdRes.realtabcontent, f);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				} else if(b1.getString(AppConfig.targetTypeKey).equals(AppConfig.lpType)) {
					Fragment f = new TargetTypeFragment2();
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

					f.setArguments((Bundle)itemArgs.get(position));
					ft.replace(AppResources.IdRes.realtabcontent, f);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				} else if(b1.getString(AppConfig.targetTypeKey).equals(AppConfig.htmlType)) {
					Fragment f = new TargetTypeHtmlFragment();
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

					f.setArguments((Bundle)itemArgs.get(position));
					ft.replace(AppResources.IdRes.realtabcontent, f);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				} else {
					AppConfig.navigateToTarget(getActivity(), b1, position);
				}
			}
		});
	}
}
