/*
 * Shows a news list and reloads it for a chosen start date. onCreateView inflates the layout,
 * reads the title from the arguments and builds the list. It then registers this fragment with the
 * layout's DateChooser. setupList wraps the inherited children and itemArgs in a NewsListAdapter,
 * and tapping a row opens that news item's target URL. loadNews runs a LibraryNewsTask for a begin
 * date and swaps its result into the same adapter, so setupList must have run first.
 */
package jaltetix.phone.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapters.NewsListAdapter;
import jaltetix.phone.branch.LibraryNewsTask;
import jaltetix.phone.task.LoadCallback;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.utils.DateChooser;

import java.io.Serializable;

public class DateMenuFragment extends MenuGroupFragment implements MenuDateListener {

	private String title;
	private DateChooser dateChooser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any views already in the container are cleared before inflating; inflate is passed false
		// so the framework attaches rootView itself.
		container.removeAllViews();
		rootView = inflater.inflate(AppResources.LayoutRes.list_tpml2, container,false);
		title = getArguments().getString(AppConfig.textKey);
		// setupList looks up the list inside rootView, so it can only run after the inflate above.
		setupList();
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitles(getActivity(), title, null);
		dateChooser = (DateChooser) rootView.findViewById(AppResources.IdRes.dateChooser);
		// The chooser is wired up after the adapter exists, since loadNews writes into that
		// adapter.
		dateChooser.setMenuTypeListForTPML2(this);
		return rootView;
	}

	@Override
	protected void setupList(){
			Bundle pbundle = new Bundle();
			pbundle.putSerializable( "bundleItem", (Serializable) itemArgs );
			ListView listView = (ListView) rootView.findViewById(AppResources.IdRes.listView);
			adapter = new NewsListAdapter(getActivity(),children,pbundle);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View item, int position,long id) {
					// The tapped position indexes the adapter's news entries, and that entry's
					// target URL is parsed into a view intent for another activity to handle.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((NewsListAdapter)adapter).getNews(position).getTargetUrl()) );
					startActivity(intent);
				}});
	}
	/**
	 * Each call starts a new task; when it reports loaded, its news list replaces the adapter's
	 * entries wholesale rather than appending.
	 */
	public void loadNews(String beginDate){
		final LibraryNewsTask newsTask = new LibraryNewsTask(getActivity(), beginDate);
		newsTask.addListener(new LoadCallback() {
			@Override
			public void onLoaded() {
				((NewsListAdapter)adapter).setNewsList(newsTask.getNews());
				adapter.notifyDataSetChanged();
			}
		});
		// The list stays unchanged until the task's onLoaded callback fires.
		newsTask.execute();
	}
}
