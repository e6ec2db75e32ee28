/*
 * Wraps BusDbHelper with bulk inserts and queries that move rows between the tables and lists of
 * string-keyed maps. Each insert method copies a fixed set of keys from every map into one table
 * inside a single transaction. An exception on any map, such as a missing key, rolls back the rows
 * already inserted in that call. queryStops and queryNearbyStops turn each cursor row back into a
 * map keyed by column name. queryRelatedId reads KSBUS_RELATED, which exists only after
 * resetDatabase has run and holds the stop and nearby-stop rows present at that time.
 */
package jaltetix.phone.targettype.busstop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusStopRepository {
	/**
	 * One helper per repository; every method opens its database through it.
	 */
	private BusDbHelper helper;

    // 調用DatabaseHelper的构造函数
    public BusStopRepository(Context context) {
    	helper = new BusDbHelper(context);
    }
    
    /**
     * 透過 onUpgrade 建立 KSBUS_RELATED 表
     */
    public void resetDatabase() {
    	SQLiteDatabase db = helper.getWritableDatabase();
        int oldVersion = 1;
        int newVersion = 2;
        // onUpgrade is called directly with fixed numbers it does not read, so the stored schema
        // version stays 1.
        helper.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Insert bus stop data
     */
    public void insertStops(List<Map<String, Object>> stops) {

    	SQLiteDatabase db = helper.getWritableDatabase();
    	// One ContentValues is reused for every row and cleared after each insert, so no column
    	// carries over to the next row.
    	ContentValues value = new ContentValues();
        try {
            // 开启事物并设定为成功,借以批量处理加快速度
            db.beginTransaction();

            for (int i = 0; i < stops.size(); i++) {
                // toString() on a missing key throws NullPointerException, which the catch turns
                // into a rollback of the whole batch; every value is stored in its string form.
                value.put("ID",stops.get(i).get("ID").toString());
                value.put("ProviderId",stops.get(i).get("ProviderId").toString());
                value.put("nameZh",stops.get(i).get("nameZh").toString());
                value.put("gxcode",stops.get(i).get("gxcode").toString());
                value.put("ddesc",stops.get(i).get("ddesc").toString());
                value.put("departureZh",stops.get(i).get("departureZh").toString());
                value.put("destinationZh",stops.get(i).get("destinationZh").toString());
                
                db.insert("KaohsiungBusSTOP", null, value);
                value.clear();
             }
            // Without this mark, endTransaction in finally rolls back every row inserted in this
            // call.
            db.setTransactionSuccessful();
            // 全部接收後,在關閉事物
        } catch (Exception e) {
            Log.e("de", "Insert TABLE_NAME_KSBUS_STOP exception");
            // The return does not skip finally, so the transaction is still ended; the caller gets
            // nothing back beyond the log line.
            return;
        } finally {
            db.endTransaction();
            SQLiteDatabase.releaseMemory();
        }
    }
    
    /**
     * Insert estimate time data
     */
    public void insertEstimateTimes(List<Map<String, Object>> times) {
    	
    	SQLiteDatabase db = helper.getWritableDatabase();
    	ContentValues value = new ContentValues();
        try {
            // 开启事物并设定为成功,借以批量处理加快速度
        	db.beginTransaction();

            for (int i = 0; i < times.size(); i++) {
                // Same per-row rule as insertStops: all eleven keys must be present, or the whole
                // batch is rolled back.
                value.put("Id",times.get(i).get("Id").toString());
                value.put("StopID",times.get(i).get("StopID").toString());
                value.put("SID",times.get(i).get("SID").toString());
                value.put("StopName",times.get(i).get("StopName").toString());
                value.put("GoBack",times.get(i).get("GoBack").toString());
                value.put("seqNo",times.get(i).get("seqNo").toString());
                value.put("Value",times.get(i).get("Value").toString());
                value.put("comeTime",times.get(i).get("comeTime").toString());
                value.put("IVRNO",times.get(i).get("IVRNO").toString());
                value.put("carId",times.get(i).get("carId").toString());
                value.put("EXTVoiceNo",times.get(i).get("EXTVoiceNo").toString());
                db.insert("KaohsiungBusEstimateTime", null, value);
                value.clear();
             }
            db.setTransactionSuccessful();
            // 全部接收後,在關閉事物
        } catch (Exception e) { 
            Log.e("de", "Insert TABLE_NAME_KSBUS_ESTIMATETIME exception");
            return;
        } finally {
        	db.endTransaction();
            SQLiteDatabase.releaseMemory();
        }
    }
    
    public List<Map<String, Object>> queryStops() { 
		 List<Map<String, Object>> reval = new ArrayList<Map<String, Object>>();
		 SQLiteDatabase db = helper.getReadableDatabase();
		    // Null columns, selection and ordering read every row and column of the stop table,
		    // with no order imposed.
		    Cursor cursor = db.query(
		    		"KaohsiungBusSTOP",null,null,null, null, null,null    		
	    		);
		    try {
		     if (cursor.moveToFirst()) {
		    	 
		        // moveToFirst puts the cursor on row 0, and each pass reads one row then advances,
		        // so the loop visits each of the getCount() rows once. An empty table skips the
		        // loop and returns an empty list.
		        for (int i=0; i< cursor.getCount(); i++) {
		         Map<String, Object> records = new HashMap<String, Object>();
		          
		         records.put("ID", cursor.getString(cursor.getColumnIndex("ID"))); 
		         records.put("ProviderId", cursor.getString(cursor.getColumnIndex("ProviderId")));
		         records.put("nameZh", cursor.getString(cursor.getColumnIndex("nameZh")));
		         records.put("gxcode", cursor.getString(cursor.getColumnIndex("gxcode")));
		         records.put("ddesc", cursor.getString(cursor.getColumnIndex("ddesc")));
		         records.put("departureZh", cursor.getString(cursor.getColumnIndex("departureZh")));
		         records.put("destinationZh", cursor.getString(cursor.getColumnIndex("destinationZh")));

		          
		         reval.add(records);
		         cursor.moveToNext();
		        }
		     }
		    } catch (Exception e) {
		        Log.d("de", "findKaohsiungBusSTOPByID exception..." + e.getMessage());
		    } finally {
		        if (cursor != null) //記得關Cursor
		            cursor.close();
		        // The database is closed on every exit path, so the next call gets a fresh one
		        // from the helper.
		        db.close(); //記得關database
		        SQLiteDatabase.releaseMemory();
		    } 
		 
		    // If an exception occurs partway through, the rows read before it are still returned.
		    return reval;
    }
    
    /**
     * nearest stop info
     */
    public void insertNearestStops(List<Map<String, Object>> stopsNearest) {

    	SQLiteDatabase db = helper.getWritableDatabase();
    	ContentValues value = new ContentValues();
        try {
            // 开启事物并设定为成功,借以批量处理加快速度
            db.beginTransaction();

            for (int i = 0; i < stopsNearest.size(); i++) {
                // The last key here is "EXTVoiceNO" with a capital O, matching this table's
                // column, unlike "EXTVoiceNo" in the estimate table.
                value.put("Id",stopsNearest.get(i).get("Id").toString());
                value.put("routeId",stopsNearest.get(i).get("routeId").toString());
                value.put("nameZh",stopsNearest.get(i).get("nameZh").toString());
                value.put("seqNo",stopsNearest.get(i).get("seqNo").toString());
                value.put("pgp",stopsNearest.get(i).get("pgp").toString());
                value.put("terminal",stopsNearest.get(i).get("terminal").toString());
                value.put("districtId",stopsNearest.get(i).get("districtId").toString());
                value.put("GoBack",stopsNearest.get(i).get("GoBack").toString());
                value.put("latitude",stopsNearest.get(i).get("latitude").toString());
                value.put("longitude",stopsNearest.get(i).get("longitude").toString());
                value.put("EXTVoiceNO",stopsNearest.get(i).get("EXTVoiceNO").toString());
                
                db.insert("KaohsiungBusnearestSTOP", null, value);
                value.clear();
             }
            db.setTransactionSuccessful();
            // 全部接收後,在關閉事物
        } catch (Exception e) {
            Log.e("de", "Insert TABLE_NAME_KSBUS_NEAREST_STOP exception");
            return;
        } finally {
            db.endTransaction();
            SQLiteDatabase.releaseMemory();
        }
    }
    
    public List<Map<String, Object>> queryNearbyStops(Location location,String latDeviation,String lngDeviation) { 
 	   List<Map<String, Object>> reval = new ArrayList<Map<String, Object>>();
 	   SQLiteDatabase db = helper.getReadableDatabase();
 		    // The filter keeps rows inside a box around the location. With latitude 22.63 and
 		    // latDeviation "0.01", a row passes when its stored latitude lies between 22.62 and
 		    // 22.64 inclusive, and the same test applies to longitude. The deviations are pasted
 		    // into the SQL as given, so they must be numeric text. Grouping by nameZh and routeId
 		    // returns one row per name/route pair, taken from one row of that group.
 		    Cursor cursor = db.query(
 		    		"KaohsiungBusnearestSTOP",null,"ABS("+Double.toString(location.getLatitude())+"-latitude)<="+latDeviation+" AND ABS("+Double.toString(location.getLongitude())+ "-longitude)<="+lngDeviation,null, "nameZh, routeId", null, null    		
 	    		);
 		    try {
 		     if (cursor.moveToFirst()) {
 		    	 
 		        for (int i=0; i< cursor.getCount(); i++) {
 		         Map<String, Object> records = new HashMap<String, Object>();
 		          
 		        records.put("Id", cursor.getString(cursor.getColumnIndex("Id"))); 
 		        records.put("routeId", cursor.getString(cursor.getColumnIndex("routeId")));
 		        records.put("nameZh", cursor.getString(cursor.getColumnIndex("nameZh")));
 		        records.put("seqNo", cursor.getString(cursor.getColumnIndex("seqNo")));
 		        records.put("pgp", cursor.getString(cursor.getColumnIndex("pgp")));
 		        records.put("terminal", cursor.getString(cursor.getColumnIndex("terminal")));
 		        records.put("districtId", cursor.getString(cursor.getColumnIndex("districtId")));
 		        records.put("GoBack", cursor.getString(cursor.getColumnIndex("GoBack")));
 		        records.put("latitude", cursor.getString(cursor.getColumnIndex("latitude")));
 		        records.put("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
 		        records.put("EXTVoiceNO", cursor.getString(cursor.getColumnIndex("EXTVoiceNO")));
 		        reval.add(records);
 		         cursor.moveToNext();
 		        }
 		     }
 		    } catch (Exception e) {
 		        Log.d("de", "findKaohsiungBusnearestSTOP exception..." + e.getMessage());
 		    } finally {
 		        if (cursor != null) //記得關Cursor
 		            cursor.close();
 		        db.close(); //記得關database
 		        SQLiteDatabase.releaseMemory();
 		    } 
 		 
 		    return reval;
     }

    /**
     * 依 routeId 查詢 KSBUS_RELATED 的 ID，查無或發生例外時回傳空字串
     */
    public String queryRelatedId(String nearstRouteId) { 
    	   
  	   SQLiteDatabase db = helper.getReadableDatabase();
  		    // The routeId is bound as an argument rather than pasted in. The query throws if
  		    // KSBUS_RELATED has not been created, and it runs before the try.
  		    Cursor cursor = db.query(
  		    		"KSBUS_RELATED",new String[] {"ID"},"routeId=? ", new String[] { nearstRouteId },null, null, null
  	    		);
  		    String nearestBusId = "";
  		    try {
  		     if (cursor.moveToFirst()) {
  		        // Only the first matching row is read. Because of the left join, ID can be null
  		        // when the route matched no stop name, and null is then returned.
  		        nearestBusId = cursor.getString(cursor.getColumnIndex("ID")); 
  		     }
  		    } catch (Exception e) {
  		        Log.d("de", " findKSBUSRELATEDByRouteId exception..." + e.getMessage());
  		    } finally {
  		        if (cursor != null) //記得關Cursor
  		            cursor.close();
  		        db.close(); //記得關database
  		        SQLiteDatabase.releaseMemory();
  		    } 
  		    Log.d("findKSBUSRELATEDByRouteId", "get ID");
  		    // Returns the initial value when no row matches or when reading fails.
  		    return nearestBusId;
    }
    
}
