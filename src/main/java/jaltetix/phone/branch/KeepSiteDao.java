/*
 * Reads and writes branch library rows in the KeepSiteInfo table of the database opened through
 * SpecifiedBookDbHelper, creating the table if it is absent on every construction.
 * findByKeepsiteId, findAllByStroke and findAllByDistrict close the database in their finally
 * block, so an instance serves only one of those queries and must then be replaced, as
 * BranchHoldTask does per id. insert, clearAll and count leave the connection open. Rows are
 * mapped to KeepSiteBranch by cursorToBranch. Each method logs and swallows its failures, yielding
 * null, an empty list or 0.
 */
package jaltetix.phone.branch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.targettype.hylib.SpecifiedBookDbHelper;

public class KeepSiteDao{
	  private SQLiteDatabase db;  
	  private final String tableName = "KeepSiteInfo";
	  /**
	   * There is no primary key or unique constraint on keepsiteId, so inserting the same branch
	   * twice stores two rows.
	   */
	  private final String createSql = 
			"create table if not exists " +
			tableName +
			"(" +			
			"name varchar(50) not null, " +
			"district varchar(200)," +
			"strokeCount int, " +
			"keepsiteId varchar(50) not null, " +
			"longitude varchar(50), " +
			"latitude varchar(50), " +
			"address varchar(50), " +
			"tel varchar(50), " +
			"period varchar(50) " +			
			");";
	  
	  public KeepSiteDao(Context context){
		  // The writable database is opened and the create-if-not-exists statement runs on every
		  // construction, so the table exists before any query.
		  db = (new SpecifiedBookDbHelper(context)).getWritableDatabase();					
		  db.execSQL(createSql);
	  }
	  
	  public void clearAll(){
		  try{
			  // A null where clause deletes every row. Errors are only logged.
			  db.delete(tableName, null, null);
		  }catch (Exception e) {
			  Log.e("de", "delete all pen mark of page exception");
		  }finally{
			  SQLiteDatabase.releaseMemory();
		  }
	  }
	  
	  public void insert(KeepSiteBranch keepsite){
		  ContentValues values = new ContentValues();
		  values.put("name", keepsite.getName());
		  values.put("district", keepsite.getDistrict());
		  values.put("strokeCount", keepsite.getStrokeCount());
		  values.put("keepsiteId", keepsite.getKeepsiteId());
		  values.put("longitude", keepsite.getLongitude());
		  values.put("latitude", keepsite.getLatitude());
		  values.put("address", keepsite.getAddress());
		  values.put("tel", keepsite.getTel());
		  values.put("period", keepsite.getPeriod());
		  // Each insert runs in its own transaction. It is marked successful only when
		  // insertOrThrow returns a row id; on an exception, endTransaction rolls the insert back.
		  db.beginTransaction();
		  try{
			  if (db.insertOrThrow(tableName, null, values) != -1)
				  db.setTransactionSuccessful();
		  }catch (Exception e) {
			  Log.e("de", "insert branch library exception");
		  }finally{
			  db.endTransaction();
			  SQLiteDatabase.releaseMemory();
		  }
	  }
	  
	  public KeepSiteBranch findByKeepsiteId(String keepSiteId){
		  Cursor cursor = null;
		  KeepSiteBranch branchLibrary = null;		  		  
		  try {
			  cursor = db.query(tableName, null, "keepsiteId=?", new String[]{keepSiteId}, null, null, null);
			  if( cursor.moveToFirst() ){
				  // Every matching row is mapped, but each one overwrites the previous. With
				  // duplicate ids the last row in cursor order is returned, and null when nothing
				  // matches or the query fails.
				  for (int i = 0; i < cursor.getCount(); i++) {
					  branchLibrary = this.cursorToBranch(cursor);			
					  cursor.moveToNext();
				  }
			  }		  		 
		  } catch (Exception e) {
			  Log.d("de", "findBranchLibraryByKeepSiteId exception..." + e.getMessage());
		  }finally{
			  if( cursor != null )
				  cursor.close();
			  // Closing the database here leaves this instance unusable for further queries.
			  db.close();
			  SQLiteDatabase.releaseMemory();
		  }
		  
		  return branchLibrary;
	  }
	  
	  public int count(){
		  Cursor cursor = null;
		  
		  try {
			  cursor = db.query(tableName, null, null, null, null, null, null);
			  if( cursor.moveToFirst() ){
				  // Returns the row count of a full select, which is 0 for an empty table or on
				  // error.
				  return cursor.getCount();
			  }else{
				  return 0;
			  }
		  } catch (Exception e) {
			  Log.d("de", "findBranchLibrarySize exception..." + e.getMessage());
			  return 0;
		  }finally{
			  if( cursor != null )
				  cursor.close();
			  SQLiteDatabase.releaseMemory();
		  }
	  }
	  	  	  
	  public List<KeepSiteBranch> findAllByStroke( String filter ){
		  Cursor cursor = null;
		  List<KeepSiteBranch> branchLibraries = new ArrayList<KeepSiteBranch>();	  		  		  
		  try {
			  // A null, empty or whitespace-only filter lists every row. Otherwise the filter is
			  // wrapped as a substring pattern on name or address; for example, "East" becomes
			  // "%East%". Any % or _ in the filter also acts as a LIKE wildcard.
			  if (filter != null && filter.trim().length() > 0 ) {
				 cursor = db.query(tableName, null, "name like ? or address like ?", new String[]{"%" + filter + "%", "%" + filter + "%"}, null, null, "strokeCount, name");
			  } else {
				 cursor = db.query(tableName, null, null, null, null, null, "strokeCount, name");
			  }

              if( cursor.moveToFirst() ){
				  for (int i = 0; i < cursor.getCount(); i++) {
					  KeepSiteBranch branch = this.cursorToBranch(cursor);
					  branchLibraries.add(branch);
					  cursor.moveToNext();
				  }
              }					 		 
		  } catch (Exception e) {
			  Log.d("de", "findAllBranchLibraryByStroke exception..." + e.getMessage());
		  }finally{
			  if( cursor != null )
				  cursor.close();
			  db.close();
			  SQLiteDatabase.releaseMemory();
		  }
		  return branchLibraries;
	  }
	  
	  public List<KeepSiteBranch> findAllByDistrict( String filter ){
		  Cursor cursor = null;
		  List<KeepSiteBranch> branchLibraries = new ArrayList<KeepSiteBranch>();	  		  		  
		  try {
			  if (filter != null && filter.trim().length() > 0 ) {
				 // Uses the same filter rule as findAllByStroke, but orders by district and then
				 // stroke count.
				 cursor = db.query(tableName, null, "name like ? or address like ?", new String[]{"%" + filter + "%", "%" + filter + "%"}, null, null, "district,strokeCount");
			  } else {
				 cursor = db.query(tableName, null, null, null, null, null, "district,strokeCount");
			  }
			  				  

              if( cursor.moveToFirst() ){
				  for (int i = 0; i < cursor.getCount(); i++) {
					  KeepSiteBranch branch = this.cursorToBranch(cursor);					
					  branchLibraries.add(branch);
					  cursor.moveToNext();
				  }
              }					 			
		  } catch (Exception e) {
			  Log.d("de", "findAllBranchLibraryByDistrict exception..." + e.getMessage());
		  }finally{
			  if( cursor != null )
				  cursor.close();
			  db.close();
			  SQLiteDatabase.releaseMemory();
		  }
		  return branchLibraries;
	  }
	  
	  /**
	   * Columns are looked up by name, so their order in the table does not matter. Stroke count
	   * is read as an int and turned back into a string.
	   */
	  private KeepSiteBranch cursorToBranch(Cursor cursor){
		  KeepSiteBranch branch = new KeepSiteBranch();
		  branch.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		  branch.setDistrict(cursor.getString(cursor.getColumnIndex("district")));
		  branch.setKeepsiteId(cursor.getString(cursor.getColumnIndex("keepsiteId")));
		  branch.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
		  branch.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
		  branch.setName(cursor.getString(cursor.getColumnIndex("name")));
		  branch.setPeriod(cursor.getString(cursor.getColumnIndex("period")));
		  branch.setStrokeCount(String.valueOf(cursor.getInt(cursor.getColumnIndex("strokeCount"))));
		  branch.setTel(cursor.getString(cursor.getColumnIndex("tel")));
		  return branch;
	  }

}
