/*
 * Lists the inherited child items through an ItemListAdapter, and on a tap navigates to that row's
 * target. The arguments at the tapped position are passed to AppConfig.navigateToTarget.
 */
package jaltetix.phone.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapters.ItemListAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;

import java.io.Serializable;

public class ItemMenuFragment extends MenuGroupFragment {

	@Override
	protected void setupList() {
		Bundle pbundle = new Bundle();
		pbundle.putSerializable( "bundleItem", (Serializable) itemArgs );
		ListView listView = (ListView) rootView.findViewById(AppResources.IdRes.listView);
		adapter = new ItemListAdapter(getActivity(),children,pbundle);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position,long id) {
				// Rows and itemArgs share indices, and each element must be a Bundle or this cast
				// fails.
				Bundle bundle = (Bundle)itemArgs.get(position);
				AppConfig.navigateToTarget(getActivity(), bundle, position);
			}
		});
	}
}
