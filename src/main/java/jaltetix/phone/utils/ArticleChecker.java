/*
 * Reports whether an article id is absent from the local lp_article table, using a database helper
 * built from the given context.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ArticleChecker {
    private DatabaseHelper helper;

    public ArticleChecker(Context context) {
        helper = new DatabaseHelper(context);
    }

    public boolean isArticleNew(String nodeId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("lp_article", new String[]{"nodeId"}, "nodeId=?", new String[]{nodeId}, null, null, null);
        // Returns true when the query finds no row, so an id that is already stored counts as not
        // new.
        return !c.moveToFirst();
    }
}
