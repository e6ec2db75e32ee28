/*
 * Builds the home grid from the menu XML: the element children of each Menu element become cells
 * in document order, drawn by an inline BaseAdapter. The node list is filled once per onCreateView
 * and is shared, final, by the adapter and the click listener, so a position means the same node
 * in both. A tap either switches the tab of the running MainTabActivity or starts MainTabActivity
 * on the tapped node.
 */
package jaltetix.phone.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The home page: every node of the menu XML's Menus as a grid cell, columnsPerRow across, with its
 * gridicon (or icon) and text. A tap opens that node's tab; on the grid home activity it starts
 * the main tabs on that node.
 */
public class TabContentFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(AppResources.LayoutRes.index_page, container, false);
		final List<Element> nodes = new ArrayList<Element>();
		NodeList menus = IconXmlLoader.getInstance().loadXml(getActivity()).getElementsByTagName("Menu");
		// Only direct children of each Menu are taken; text and comment nodes between them fail
		// the ELEMENT_NODE test and are skipped.
		for (int i = 0; i < menus.getLength(); i++) {
			NodeList children = menus.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
					nodes.add((Element) children.item(j));
				}
			}
		}

		GridView grid = (GridView) rootView.findViewById(AppResources.IdRes.inde_grid_view);
		// Column count is the columnsPerRow value AppConfig stored, or 3 when none was set.
		grid.setNumColumns(AppState.getInstance().getGridColumns());
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return nodes.size();
			}

			@Override
			public Object getItem(int position) {
				return nodes.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell is reused, and icon and title are set on every call, so the cell
				// shows the current node rather than the one it last held.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutRes.index_page_item, parent, false);
				}
				Element node = nodes.get(position);
				// getAttribute gives an empty string for a missing attribute, so a node without
				// gridicon falls back to its icon attribute.
				String icon = node.getAttribute(AppConfig.gridIconKey);
				if (icon.length() == 0) {
					icon = node.getAttribute(AppConfig.iconKey);
				}
				((ImageView) convertView.findViewById(AppResources.IdRes.icon)).setImageDrawable(AppConfig.loadDrawable(getActivity(), icon));
				((TextView) convertView.findViewById(AppResources.IdRes.title)).setText(node.getAttribute(AppConfig.textKey));
				return convertView;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String nodeId = nodes.get(position).getAttribute(AppConfig.idKey);
				// Inside the main tabs the node id is the tab tag; elsewhere, as on IndexPage, the
				// id and grid position go as extras to a new MainTabActivity.
				if (getActivity() instanceof MainTabActivity) {
					MainTabActivity.tabHost.setCurrentTabByTag(nodeId);
				} else {
					Intent intent = new Intent(getActivity(), MainTabActivity.class);
					intent.putExtra("id", nodeId);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			}
		});
		return rootView;
	}
}
