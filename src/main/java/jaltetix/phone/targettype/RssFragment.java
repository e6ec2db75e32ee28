/*
 * Shows one feed's items in a list. onCreateView sets up the list and starts LoadTask, which in
 * the background finds or creates the feed's row in RSS_feeds, fetches and parses the feed into
 * RSS_content, then reads the rows back. onPostExecute swaps them into the items list that both
 * the adapter and the click listener index. A tap marks the row read through the adapter and
 * replaces the tab content with RssContentFragment, on the back stack.
 */
package jaltetix.phone.targettype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapters.MenuListAdapter;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.rss.RssChannel;
import jaltetix.phone.rss.RssContentFragment;
import jaltetix.phone.rss.RssDbHelper;
import jaltetix.phone.rss.RssFeedParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Lists the items of the feed named by targetFeed. The feed and its items are kept in SQLite, so
 * an item stays read once opened, and the stored items show when the feed can't be fetched.
 */
public class RssFragment extends Fragment {
	/**
	 * URL of the feed, also its key in RSS_feeds.
	 */
	private String feedUrl;
	private String title;
	private View rootView;
	/**
	 * Filled only on the main thread in onPostExecute; the adapter shows this same list object.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private MenuListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedUrl = getArguments().getString(AppConfig.targetFeedKey);
		title = getArguments().getString(AppConfig.textKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		rootView = inflater.inflate(AppResources.LayoutRes.list, container, false);
		MainTabActivity.setTitleText(title);
		AppConfig.setActionBarTitles(getActivity(), title, null);

		ListView listView = (ListView) rootView.findViewById(AppResources.IdRes.listView);
		adapter = new MenuListAdapter(getActivity(), items, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = items.get(position);
				Bundle args = new Bundle();
				// Only these five keys are passed on; a key missing from the row is put as null.
				for (String key : new String[]{"title", "rssid", "guid", "pubdate", "description"}) {
					args.putString(key, (String) item.get(key));
				}
				Bundle read = new Bundle();
				read.putString("is_read", "true");
				adapter.onNavigate("#000000", position, read);

				Fragment fragment = new RssContentFragment();
				fragment.setArguments(args);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(AppResources.IdRes.realtabcontent, fragment);
				// On the back stack, so Back returns to this list.
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		new LoadTask(getActivity()).execute();
		return rootView;
	}

	private class LoadTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		private final Context context;

		LoadTask(Context context) {
			// Keeps the application context, so the running task holds no reference to the
			// activity.
			this.context = context.getApplicationContext();
		}

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			// The database is opened and closed within this background call; a failed fetch is
			// only logged and the stored rows are still returned.
			SQLiteDatabase db = new RssDbHelper(context).getWritableDatabase();
			try {
				// The feed row is found or created before fetching so that stored items can carry
				// its rssid.
				long rssId = feedId(db);
				List<Map<String, String>> fetched = null;
				try {
					fetched = fetch(db, rssId);
				} catch (Exception e) {
					Log.e("RssFragment", "feed not read: " + feedUrl, e);
				}
				return rows(db, rssId, fetched);
			} finally {
				db.close();
			}
		}

		/**
		 * Looks the URL up; when absent, inserts it and returns the new row id, or -1 if
		 * SQLiteDatabase.insert fails.
		 */
		private long feedId(SQLiteDatabase db) {
			Cursor c = db.rawQuery("SELECT rssid FROM RSS_feeds WHERE url = ?", new String[]{feedUrl});
			try {
				if (c.moveToFirst()) {
					return c.getLong(0);
				}
			} finally {
				c.close();
			}
			ContentValues values = new ContentValues();
			values.put("url", feedUrl);
			return db.insert("RSS_feeds", null, values);
		}

		/**
		 * Reads the feed and stores its items; an item stored before keeps its read mark.
		 */
		private List<Map<String, String>> fetch(SQLiteDatabase db, long rssId) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
			conn.setConnectTimeout(30000);
			RssFeedParser parser = new RssFeedParser(context, true);
			InputStream in = conn.getInputStream();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace-aware parsing supplies local names to the handler.
				factory.setNamespaceAware(true);
				factory.newSAXParser().parse(new InputSource(in), parser);
			} finally {
				in.close();
			}
			RssChannel channel = parser.getChannel();
			ContentValues feed = new ContentValues();
			feed.put("title", channel.getTitle());
			feed.put("description", channel.getDescription());
			feed.put("publisher", channel.getPublisher());
			feed.put("last_update", channel.getLastBuildDate());
			// Feed title, description, publisher and last update are overwritten on every
			// successful fetch.
			db.update("RSS_feeds", feed, "rssid = ?", new String[]{String.valueOf(rssId)});

			List<Map<String, String>> fetched = channel.getItemMaps();
			for (Map<String, String> item : fetched) {
				ContentValues values = new ContentValues();
				values.put("rssid", rssId);
				// Null fields are stored as empty strings, so the guid that rows matches on is ""
				// rather than null.
				for (String key : new String[]{"guid", "title", "description", "link", "pubdate"}) {
					values.put(key, item.get(key) == null ? "" : item.get(key));
				}
				// When a constraint of RSS_content rejects the row, CONFLICT_IGNORE leaves the
				// stored row, with its is_read, as it was.
				db.insertWithOnConflict("RSS_content", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			return fetched;
		}

		/**
		 * The rows in feed order, or the stored ones when the feed was not read.
		 */
		private List<Map<String, Object>> rows(SQLiteDatabase db, long rssId, List<Map<String, String>> fetched) {
			// The date is shown only when the resource reads true, in any letter case.
			boolean showDate = context.getString(AppResources.StringRes.rss_display_date_in_list).equalsIgnoreCase("true");
			String nextPage = context.getString(AppResources.StringRes.rss_display_next_page_indicator);
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			// Rows in rowid order, used as they are when the fetch failed.
			Cursor c = db.rawQuery("SELECT guid, title, description, pubdate, is_read FROM RSS_content WHERE rssid = ? ORDER BY rowid",
					new String[]{String.valueOf(rssId)});
			try {
				while (c.moveToNext()) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("rssid", String.valueOf(rssId));
					row.put("guid", c.getString(0));
					row.put("title", c.getString(1));
					row.put("description", c.getString(2));
					row.put("pubdate", c.getString(3));
					// Only a column holding exactly true counts as read; any other value, null
					// included, gives false.
					row.put("is_read", String.valueOf("true".equals(c.getString(4))));
					row.put("image", "");
					row.put("display_next_page_indicator", nextPage);
					if (showDate) {
						row.put("right_footer", c.getString(3));
					}
					result.add(row);
				}
			} finally {
				c.close();
			}
			// After a fetch, rows follow the feed's order, matched by guid with null taken as
			// empty; stored rows no longer in the feed drop out. For example, feed guids b,a over
			// stored a,b,c give b,a.
			if (fetched != null) {
				List<Map<String, Object>> ordered = new ArrayList<Map<String, Object>>();
				for (Map<String, String> item : fetched) {
					for (Map<String, Object> row : result) {
						if (row.get("guid").equals(item.get("guid") == null ? "" : item.get("guid"))) {
							ordered.add(row);
							break;
						}
					}
				}
				result = ordered;
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> rows) {
			// The fragment may have been removed while the task ran; isAdded guards the
			// getActivity and getString calls below.
			if (!isAdded()) {
				return;
			}
			items.clear();
			items.addAll(rows);
			adapter.notifyDataSetChanged();
			rootView.findViewById(AppResources.IdRes.progress_bar).setVisibility(View.GONE);
			// An empty result, from an empty feed or a failed fetch with nothing stored, shows a
			// toast.
			if (rows.isEmpty()) {
				AppConfig.showToast(getActivity(), getString(AppResources.StringRes.rss_no_item));
			}
		}
	}
}
