/*
 * Shows a list of titled entries that fill in from a NewsListTask. onCreateView inflates the list
 * layout and reads the title from the arguments. It then runs setupList, which builds a
 * TitleListAdapter over the inherited children and itemArgs, makes each row open its entry's
 * target URL, and finally calls loadNews. When the task reports loaded, its news replaces the
 * adapter's entries and the list is refreshed.
 */
package jaltetix.phone.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapters.TitleListAdapter;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.task.NewsListTask;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;

import java.io.Serializable;

public class TitleMenuFragment extends MenuGroupFragment {

	private String title;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		rootView = inflater.inflate(AppResources.LayoutRes.list, container,false);
		Log.d("de","111");
		title = getArguments().getString(AppConfig.textKey);
		// This needs rootView set above, and it also starts the first load.
		setupList();
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitles(getActivity(), title, null);
		return rootView;
	}

	@Override
	protected void setupList(){
			Bundle pbundle = new Bundle();
			pbundle.putSerializable( "bundleItem", (Serializable) itemArgs );
			ListView listView = (ListView) rootView.findViewById(AppResources.IdRes.listView);
			adapter = new TitleListAdapter(getActivity(),children,pbundle);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View item, int position,long id) {
					// The tapped position picks the adapter entry whose target URL is opened with
					// a view intent.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((TitleListAdapter)adapter).getEntry(position).getTargetUrl()) );
					startActivity(intent);
				}});
				// The load starts only after the adapter is assigned, because the task's callback
				// casts and fills that adapter.
				loadNews();
	}
	
	/**
	 * Every call starts a fresh task and, on completion, overwrites the adapter's entries instead
	 * of adding to them.
	 */
	public void loadNews(){
		final NewsListTask newsTask = new NewsListTask(getActivity());
		newsTask.addListener(new LoadCallback() {
			@Override
			public void onLoaded() {
				((TitleListAdapter)adapter).setEntries(newsTask.getNews());
				// This redraws the list with the entries just set.
				adapter.notifyDataSetChanged();
			}
		});
		newsTask.execute();
	}
}
