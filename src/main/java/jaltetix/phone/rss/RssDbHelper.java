/*
 * Creates and opens the local rss.db SQLite database at schema version 1. RSS_feeds holds feed
 * sources, and RSS_content holds their items. The tables are created in onCreate only when the
 * database file is first made. onUpgrade does nothing.
 */
package jaltetix.phone.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RssDbHelper extends SQLiteOpenHelper {

	public RssDbHelper(Context context) {
		super(context, "rss.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createFeeds = "CREATE TABLE RSS_feeds ("
				+ "rssid integer  NOT NULL  PRIMARY KEY AUTOINCREMENT DEFAULT 0,"
				+ "url Varchar(255)  NOT NULL,"
				+ "title Varchar(255),"
				+ "description Varchar(255),"
				+ "last_update Timestamp  DEFAULT NULL,"
				+ "publisher Varchar(100) DEFAULT NULL"
				+ ")";

		// Rows are keyed by (rssid, guid), so one guid can be stored once per feed. rssid matches
		// RSS_feeds.rssid by value only, since no foreign key is declared.
		String createContent = "CREATE TABLE RSS_content ("
				+ "rssid integer  DEFAULT 0,"
				+ "guid Varchar(255) NOT NULL DEFAULT '',"
				+ "title Varchar(255) DEFAULT '',"
				+ "description TEXT DEFAULT '',"
				+ "link TEXT DEFAULT '',"
				+ "pubdate TEXT DEFAULT '',"
				+ "is_read Boolean  DEFAULT false, "
				+ " is_favorite Boolean DEFAULT false, "
				+ " Primary Key(rssid, guid)"
				+ ")";

		db.execSQL(createFeeds);
		db.execSQL(createContent);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int version_old, int current_version) {
	}
}
