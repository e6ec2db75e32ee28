/*
 * Opens appdb.db at schema version 1 and creates the SpecifiedBook table the first time the
 * database is created. onUpgrade does nothing, so raising the version would leave the existing
 * schema unchanged.
 */
package jaltetix.phone.targettype.hylib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SpecifiedBookDbHelper extends SQLiteOpenHelper {

	public SpecifiedBookDbHelper(Context context) {
		super(context, "appdb.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// In SQLite, an INTEGER PRIMARY KEY aliases the rowid, so scId is assigned automatically
		// when an insert leaves it out.
		db.execSQL("CREATE Table SpecifiedBook(" +
				"scId INTEGER PRIMARY KEY," +
				"courseName TEXT," +
				"department TEXT," +
				"teacherName TEXT," +
				"numOfBooks INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


}
