/*
 * Keeps a SQLite history of location samples, each stored with a wall-clock timestamp, an hour and
 * a day of week. insertLocation adds a row. getLastLocation and getLocationsByTime read rows back
 * newest first as MakoLocation objects built only from latitude and longitude. A change of schema
 * version drops the table and all stored history.
 */
package stuff.Location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LocationsDatabaseHandler extends SQLiteOpenHelper {

	  public static final String TABLE_LOCATIONS = "locations";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_LATITUDE = "latitude";
	  public static final String COLUMN_LONGTITUDE = "longtitude";
	  public static final String COLUMN_TIMESTAMP = "timestamp";
	  public static final String COLUMN_HOUR = "hour";
	  public static final String COLUMN_DAY_OF_WEEK = "day_of_week";
	  
	  private static final String DATABASE_NAME = "locations.db";
	  /**
	   * Raising this makes onUpgrade drop the locations table, which erases every stored sample.
	   */
	  private static final int DATABASE_VERSION = 1;

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_LOCATIONS + "(" + COLUMN_ID
	      + " integer primary key autoincrement, " + COLUMN_LATITUDE
	      + " real not null, " + COLUMN_LONGTITUDE
	      + " real not null, " + COLUMN_TIMESTAMP
	      + " integer not null, " + COLUMN_HOUR
	      + " integer not null, " + COLUMN_DAY_OF_WEEK
	      + " integer not null);";

	  public LocationsDatabaseHandler(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	   
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
	    onCreate(db);
	  }
	 
	  /**
	   * The timestamp is the insertion time, not the fix's own time, and queries filter and order
	   * by it. The database is closed after the single insert.
	   */
	  public void insertLocation(Location l){
		  SQLiteDatabase db = this.getWritableDatabase();

		  ContentValues values = new ContentValues();
		  values.put(LocationsDatabaseHandler.COLUMN_LATITUDE, l.getLatitude());
		  values.put(LocationsDatabaseHandler.COLUMN_LONGTITUDE, l.getLongitude());
		  values.put(LocationsDatabaseHandler.COLUMN_TIMESTAMP, System.currentTimeMillis());
		  
		  Calendar cal=Calendar.getInstance();
		  // Calendar.HOUR is the 12-hour field, 0 to 11, so a fix taken at 14:30 stores 2.
		  values.put(LocationsDatabaseHandler.COLUMN_HOUR, cal.get(Calendar.HOUR));
		  values.put(LocationsDatabaseHandler.COLUMN_DAY_OF_WEEK, cal.get(Calendar.DAY_OF_WEEK));
		  
		  db.insert(LocationsDatabaseHandler.TABLE_LOCATIONS, null, values);
		  
		  
		  db.close();
	  }
	  
	  /**
	   * Returns the row with the greatest timestamp, or null when the table is empty.
	   */
	  public MakoLocation getLastLocation(){
		  String selectQuery = "SELECT * FROM " + LocationsDatabaseHandler.TABLE_LOCATIONS
				  				+ " ORDER BY " + LocationsDatabaseHandler.COLUMN_TIMESTAMP + " DESC" +
				  				" LIMIT 1";
		  
		  
		  SQLiteDatabase db = this.getReadableDatabase();
		  Cursor cursor = db.rawQuery(selectQuery, null);
		  
		  // On an empty result moveToFirst leaves the cursor after the last row, which the check
		  // below detects.
		  cursor.moveToFirst();

		  if (!cursor.isAfterLast()) {
			  
			  MakoLocation l=getLocationFromCursor(cursor);
			  
			  cursor.close();
			  
			  return l;
		  }
		  
		  cursor.close();
		  
		  return null;
	  }
	  
	  public List<MakoLocation> getLocationsByTime(int hours){
		  // The 1000L makes the product a long, since 600 hours is 2,160,000,000 ms and would
		  // overflow an int. For 24 hours the cutoff is now minus 86,400,000 ms, and rows must be
		  // strictly newer.
		  long earliestTimestamp=System.currentTimeMillis()-(hours*1000L*60*60);
		  
		  String selectQuery = "SELECT * FROM " + LocationsDatabaseHandler.TABLE_LOCATIONS
				  				+ " WHERE " + LocationsDatabaseHandler.COLUMN_TIMESTAMP
				  				+ " > " + earliestTimestamp
				  				+ " ORDER BY " + LocationsDatabaseHandler.COLUMN_TIMESTAMP + " DESC";
		  
		  
		  SQLiteDatabase db = this.getReadableDatabase();
		  Cursor cursor = db.rawQuery(selectQuery, null);
		  
		  cursor.moveToFirst();
		  
		  List<MakoLocation> locationsList = new ArrayList<MakoLocation>();
		    
		  while (!cursor.isAfterLast()) {
			  MakoLocation l=getLocationFromCursor(cursor);
			  
			  locationsList.add(l);
			  
			  cursor.moveToNext();
			}

		  cursor.close();
		  
		  return locationsList;

	  }
	  
	  /**
	   * Because the queries use SELECT *, indexes 1 and 2 are latitude and longitude by their
	   * column order in DATABASE_CREATE; reordering the columns changes this mapping.
	   */
	  private MakoLocation getLocationFromCursor(Cursor cursor){
		  MakoLocation l=new MakoLocation(cursor.getDouble(1), cursor.getDouble(2));
		  
		  return l;
	  }
	  
	}
