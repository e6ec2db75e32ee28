/*
 * Opens article.db at schema version 1 through SQLiteOpenHelper, which calls onCreate only when
 * the database file does not exist yet.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table lp_article holds the node id of each article already opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "article.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key lets each node id be stored at most once.
        db.execSQL("CREATE TABLE lp_article (nodeId TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
