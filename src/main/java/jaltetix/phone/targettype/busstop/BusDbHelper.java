/*
 * Defines the SQLite schema for one local database file: four base tables for stops, estimated
 * arrival times, nearby stops with coordinates, and computed results, plus a derived KSBUS_RELATED
 * table. onCreate builds the four base tables. The derived table is built only through onUpgrade,
 * which the repository also calls directly.
 */
package jaltetix.phone.targettype.busstop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BusDbHelper extends SQLiteOpenHelper {

	private final String createStopTable = "create table if not exists KaohsiungBusSTOP("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ "ID varchar(10), "
								+ "ProviderId varchar(20), "
								+ "nameZh varchar(50), "
								+ "gxcode varchar(10), "
								+ "ddesc varchar(50), "
								+ "departureZh varchar(50), "
								+ "destinationZh varchar(50) "
								+ ");";

	private final String createEstimateTable = "create table if not exists KaohsiungBusEstimateTime("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ "Id varchar(10), "
								+ "StopID varchar(20), "
								+ "SID varchar(20), "
								+ "StopName varchar(20), "
								+ "GoBack varchar(5), "
								+ "seqNo varchar(5), "
								+ "Value varchar(5), "
								+ "comeTime varchar(10), "
								+ "IVRNO varchar(10),"
								+ "carId varchar(10), "
								+ "EXTVoiceNo varchar(10) "
								+ ");";
	
	/**
	 * latitude and longitude are stored as text, so the repository's range query relies on SQLite
	 * turning them into numbers inside ABS(...).
	 */
	private final String createNearestTable = "create table if not exists KaohsiungBusnearestSTOP("
								+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
								+ "Id varchar(10), "
								+ "routeId varchar(10), "
								+ "nameZh varchar(50), "
								+ "seqNo varchar(5), "
								+ "pgp varchar(5), "
								+ "terminal varchar(5), "
								+ "districtId varchar(5), "
								+ "GoBack varchar(5), "
								+ "latitude varchar(30),"
								+ "longitude varchar(30), "
								+ "EXTVoiceNO varchar(20) "
							    + ");";
	
	/**
	 * CREATE TABLE AS SELECT copies only the rows present at that moment, and "if not exists"
	 * means a later call does not refresh it. The left join keeps every nearby-stop row, with B.ID
	 * null wherever no stop's nameZh equals that row's routeId.
	 */
	private final String createRelatedTable = "create table if not exists KSBUS_RELATED "
								+ "as select B.ID, A.Id as Id_1,  A."
								+ "routeId, A.nameZh, A.EXTVoiceNo  "
								+ "from KaohsiungBusnearestSTOP A  "
								+ "left join KaohsiungBusSTOP B "
								+ "On A.routeId=B.nameZh; ";
	
	private final String createRelatedTableById = "create table if not exists KSBUS_RELATED "
							+ "as select B.ID, A.Id as Id_1,  A."
							+ "routeId, A.nameZh, A.EXTVoiceNo  "
							+ "from KaohsiungBusnearestSTOP A  "
							+ "left join KaohsiungBusSTOP B "
							+ "On A.routeId=B.ID; ";
	
	private final String createResultTable = "create table if not exists ResultKaohsiungBusnearestSTOP("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Id varchar(10), "
			+ "routeId varchar(10), "
			+ "nameZh varchar(50), "
			+ "seqNo varchar(5), "
			+ "GoBack varchar(5), "
			+ "latitude varchar(30),"
			+ "longitude varchar(30), "
			+ "EXTVoiceNO varchar(20), "
			+ "distance varchar (20),"
			+ "comeTime varchar(20) "

		    + ");";
	
	public BusDbHelper(Context context) {
		// The version stays 1, so the framework never calls onUpgrade itself; it would do so only
		// if the stored version were lower than this number.
		super(context, "KaohsiungBus.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createEstimateTable);
		db.execSQL(createStopTable);
		db.execSQL(createNearestTable);
		db.execSQL(createResultTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, 
							int newVersion) {
		// Ignores both version numbers and builds only the derived table, leaving existing tables
		// and rows in place.
		db.execSQL(createRelatedTable);
	}

}
