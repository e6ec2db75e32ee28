/*
 * Holds one parsed feed: channel metadata set through the setters, plus an ordered list of items
 * appended by addItem. getItemMaps flattens the items into string maps for list display. The
 * constructor builds an RssDbHelper from the given context and leaves the database null.
 */
package jaltetix.phone.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class RssChannel {
	RssDbHelper dbHelper;
	SQLiteDatabase database;

	private String title = null;
	private String description = null;
	private String lastBuildDate = null;
	private String publisher = null;

	private int itemCount = 0;
	private List<RssItem> items = new Vector<RssItem>(0);

	public RssChannel(Context context) {
		dbHelper = new RssDbHelper(context);
		database = null;
	}

	public int addItem(RssItem item) {
		items.add(item);
		itemCount++;
		// The return value is the running count after this add, e.g. 1 after the first item.
		return itemCount;
	}

	/**
	 * Each map, in item order, has exactly the keys title, description, link, guid and pubdate.
	 * Values may be null when the parser never set a field.
	 */
	public List getItemMaps() {
		List list = new ArrayList();

		int i;
		int count = items.size();
		for (i = 0; i < count; i++) {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("title", items.get(i).getTitle());
			map.put("description", items.get(i).getDescription());
			map.put("link", items.get(i).getLink());
			// fall back to the link when the item has no guid
			if (items.get(i).getGuid() != null)
				map.put("guid", items.get(i).getGuid());
			else
				map.put("guid", items.get(i).getLink());
			map.put("pubdate", items.get(i).getPubDate());

			list.add(map);
		}
		return list;
	}

	// Setters
	public void setTitle(String value) {
		title = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setLastBuildDate(String value) {
		lastBuildDate = value;
	}

	public void setPublisher(String value) {
		publisher = value;
	}

	// Getters
	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLastBuildDate() {
		return lastBuildDate;
	}

	public String getPublisher() {
		return publisher;
	}

}
