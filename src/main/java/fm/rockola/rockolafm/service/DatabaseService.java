/*
 * Android bound Service that owns one writable SQLite connection to a local database holding
 * stations, songs, mix stations, cached stations, slots, queued actions, song skips, a sponsor
 * banner, purchases and name/value configuration. Clients bind, call getService on the returned
 * binder and then call methods directly on the instance; every method goes through the shared db
 * field opened in onCreate, so none can work before onCreate has run. Writes build SQL text by
 * concatenating values, passing strings through escape, and several have a twin ending in String
 * that returns the same statement with a trailing semicolon instead of running it, for use with
 * executeBatch. Reads run rawQuery and turn each row into a model object through the read helpers,
 * which depend on the column positions laid down by DatabaseOpenHelper.createTables.
 * loadInitialConfig copies stored configuration, or built-in defaults, into the Model singleton.
 */
package fm.rockola.rockolafm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import fm.rockola.rockolafm.modelo.Action;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.Purchase;
import fm.rockola.rockolafm.modelo.Slot;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class DatabaseService extends Service {
	/**
	 * File name passed to SQLiteOpenHelper; a different name makes the helper open or create a
	 * separate database file instead of this one.
	 */
	private static final String DATABASE_NAME = "rockola.sql";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which drops and
     * recreates most tables; config, slot and purchases are not dropped, so only their rows
     * survive an upgrade.
     */
    private static final int DATABASE_VERSION = 2;
	public static final String FAV_LOADED= "fm.biit.biitfm.service.DatabaseService.FAV_LOADED";
	
    /**
     * Created in onCreate and used only to obtain db; the helper decides whether the schema must
     * be created or upgraded.
     */
    private DatabaseOpenHelper dbOpenHelper;
    /**
     * The one connection shared by every query and update in this service; it is assigned once in
     * onCreate.
     */
    private SQLiteDatabase db;
	
	/**
	 * Built once per service instance, so every client that binds receives the same binder and,
	 * through it, the same service object.
	 */
	private final IBinder binder=new DatabaseServiceBinder();
	
	/**
	 * Returns the shared local binder whatever the intent contains; callers cast it to
	 * DatabaseServiceBinder and call getService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return(binder);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // The helper is tied to this service's context, which fixes where the database file lives.
        dbOpenHelper = new DatabaseOpenHelper(this);
        try {
        	// getWritableDatabase runs DatabaseOpenHelper.onCreate for a new file or onUpgrade for
        	// an older version before returning, so the tables exist before the config reads
        	// below.
        	db=dbOpenHelper.getWritableDatabase();
        } catch (Exception e)
        {
        	// On failure db is left null and the exception text is shown to the user in a long
        	// toast; execution then carries on to the config reads.
        	Toast.makeText(this, "misfunctioning open" + e.toString(), Toast.LENGTH_LONG).show();
        	
        }
        // A missing config row yields null from getConfigWithName, so each default is written only
        // on first run or after its row was deleted; any stored value, including an empty string,
        // is left untouched.
        String valorWifi = getConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI");
        String valor3G = getConfigWithName("CONFIG_NAME_UPDATE_ON_3G");
        if (valorWifi == null)
        	insertConfigWithName("CONFIG_NAME_UPDATE_ON_WIFI", "CONFIG_VALUE_YES");
        if (valor3G == null)
        	insertConfigWithName("CONFIG_NAME_UPDATE_ON_3G", "CONFIG_VALUE_NO");
    }    

    /**
     * Drops five tables on the open connection and does not recreate them; unlike the helper's
     * deleteTables it includes config, and it leaves sponsor, action, cached_station, slot and
     * purchases in place.
     */
    public void deleteTables() {
    	db.execSQL("DROP TABLE IF EXISTS config");
    	db.execSQL("DROP TABLE IF EXISTS skip_song");
    	db.execSQL("DROP TABLE IF EXISTS station");
    	db.execSQL("DROP TABLE IF EXISTS mix_station");
    	db.execSQL("DROP TABLE IF EXISTS song");
    }

    /**
     * Doubles each single quote so the text can sit inside a quoted SQL literal, for example
     * O'Brien becomes O''Brien; null becomes an empty string, so null arguments are stored as ''.
     */
    public String escape(String cadena) {
    	if (cadena==null) return "";
    	return cadena.replace("'","''");
    }

    /**
     * Runs a caller-built SQL string as is; it pairs with the methods ending in String, which
     * return their statements terminated by a semicolon instead of executing them.
     */
    public void executeBatch(String batch) {
    	if (Utils.log("BBDD"))
	    	Log.i("BBDD", "batch: " + batch);
    	db.execSQL( batch);
    }

    /**
     * name is the primary key of config, so insert or replace overwrites an existing value for
     * that name; a null value is stored as '', which getConfigWithName then returns as '' rather
     * than null.
     */
    public void insertConfigWithName(String name, String value) {
    	if (value==null) value="";
    	
    	
    	String accion= "insert or replace into config(name, value) values ('"+escape(name) + "', '"+escape(value)+"')";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    	
    }
    
    /**
     * Updates every cached_station row with this station_id, whatever its cached type, storing the
     * downloaded flag as 1 or 0; updateCachedStationWithStationId builds the same statement.
     */
    public void updateCachedStationImageFilePath(int station_id, String image_file_path,
			boolean image_downloaded) {
    	int sdowloaded=(image_downloaded)?1:0;
    	String accion="update cached_station set image_file_path = '"+escape(image_file_path)+"', image_downloaded = "+sdowloaded+" where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    	    Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
	}

    /**
     * Same statement as updateCachedStationImageFilePath, only the log prefix differs.
     */
    public void updateCachedStationWithStationId(int station_id, String image_file_path, boolean image_downloaded) {
    	int sdowloaded=(image_downloaded)?1:0;
    	String accion="update cached_station set image_file_path = '"+escape(image_file_path)+"', image_downloaded = "+sdowloaded+" where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    	    Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * Once the row is gone getConfigWithName returns null, so loadInitialConfig falls back to its
     * default, and onCreate reseeds the two update settings the next time the service is created.
     */
    public void deleteConfigWithName(String name) {
    	String accion= "delete from config where name = '"+escape(name)+"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    	
    }

    /**
     * Clears the skip history of every personal number, so countSongSkipsWithPersonalNumber
     * returns 0 for all of them afterwards.
     */
    public void removeAllSongSkips() {
    	String accion= "delete from skip_song";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    	
    }
    
    /**
     * The id key is not supplied and skip_song has no other unique column, so each call adds a new
     * row; skip_time is stored in milliseconds since the epoch and skip_time must not be null.
     */
    public void insertSongSkipWithPersonalNumber(String personal_number, Date skip_time) {
    	String accion= "insert or replace into skip_song(personal_number, skip_time) values ('"+escape(personal_number) + "',"+skip_time.getTime()+")";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    	
    }
    
    public void deleteDeprecatedSongSkipsWithPersonalNumber(String personal_number, String credit, double interval) {
    	
    }

    
    /**
     * Removes the skips of one number that are at least credit milliseconds old; for example now
     * 1,000,000, skip_time 400,000 and credit 600,000 give 600,000 >= 600,000, so the row is
     * deleted, while skip_time 500,000 would be kept.
     */
    public void deleteDeprecatedSongSkips(String personal_number, Date now, int credit) {
    	String accion= "delete from skip_song where personal_number = '"+escape(personal_number) +"' and "+now.getTime()+" - skip_time >= "+credit;
    	if (Utils.log("BBDD"))
	    	Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    	
    }
    
    /**
     * count always yields exactly one row, so moveToFirst succeeds and a number with no skips
     * returns 0.
     */
    public int countSongSkipsWithPersonalNumber(String personal_number) {
    	String consulta= "select count(id) from skip_song where personal_number = '"+escape(personal_number) +"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	int ret=0;
    	if (cursor.moveToFirst()) {
    		ret=cursor.getInt(0);
    	}
    	cursor.close();
    	return ret;
    }
    
    /**
     * Shifts every skip of the number later by skip_interval milliseconds, which delays by the
     * same amount the moment deleteDeprecatedSongSkips treats them as old enough to remove.
     */
    public void updateSongSkipsDateAddIntervalWithPersonalNumber(String personal_number, int skip_interval) {
    	String accion= "update skip_song set skip_time = skip_time + "+skip_interval + " where personal_number = '"+escape(personal_number) +"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    	
    }

    /**
     * Shifts every skip of the number earlier by skip_interval milliseconds, so
     * deleteDeprecatedSongSkips reaches them sooner.
     */
    public void updateSongSkipsDateSubstractIntervalWithPersonalNumber(String personal_number, int skip_interval) {
    	String accion= "update skip_song set skip_time = skip_time - "+skip_interval + " where personal_number = '"+escape(personal_number) +"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    	
    }
    
    
    /**
     * Numbers and flags are written as quoted text, which SQLite turns back into integers for the
     * integer columns; image fields start empty and not downloaded, forced_offline starts at 0,
     * and last_use_date and last_update both get the current time in milliseconds.
     */
    public void insertStationWithStationId(int station_id, int station_type_id, 
    		String name, int size, boolean local,boolean own, int	artist_id, String related_artist, String creator) {
    	int loc=(local)?1:0;
    	int own_i=(own)?1:0;
    	Date now=new Date();
    	// listen_time and time_to_offline are not in the column list, so a new row holds NULL in
    	// both until something updates them.
    	String accion= "insert or replace into station(station_id, station_type_id, name, size, local, own, image_downloaded, image_file_path, song_placeholder, offline_station_id, artist_id, last_use_date,last_update,related_station,forced_offline,creator) values ('"
    		+station_id+"','"+station_type_id+"','"+escape(name) + "', '"+size+"', '"+loc+"','"+own_i+"','0', '', '', '','"+artist_id+"',"+now.getTime()+","+now.getTime()+",'"+escape(related_artist)+"',0,'"+escape(creator)+"')";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }
    

    /**
     * Stores the value exactly as passed; readStation hands it back as the station's last update
     * time.
     */
    public void updateStationWithUpdate(int station_id, long update) {
    	String accion= "update station set last_update = "+update+" where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }


    /**
     * getAllStations sorts on this column, so a newer value moves the station ahead of others with
     * the same local flag.
     */
    public void updateStationWithDate(int station_id, long last_use_date) {
    	String accion= "update station set last_use_date = "+last_use_date+" where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }
    
    
    /**
     * Marks the song active from now on and clears its inactive and removable state, with the same
     * effect as setSongActive; both song_id and station_id must match.
     */
    public void updateSongWithSongId(int song_id, int station_id) {
    	Date now=new Date();
    	String accion= "update song set is_active = 1, is_active_since ="+now.getTime()+", is_inactive_since = null, is_removable = 0, is_removable_since = null where song_id = "+song_id+" and station_id = " +station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * Changing the local flag also resets the image to not downloaded with an empty path, in
     * either direction.
     */
    public void updateStationSetLocal(int station_id, boolean _local) {

    	String accion= "update station set local = "+((_local)?1:0)+", image_downloaded = 0, image_file_path = '' where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * The text is escaped and quoted, so any string, including one with quotes, is stored as
     * given.
     */
    public void updateStationSetOfflineStationId(int station_id, String offline_station_id) {

    	String accion= "update station set offline_station_id = '"+escape(offline_station_id)+"' where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * Returns the same update as updateStationSetOfflineStationId, terminated by a semicolon,
     * without running it.
     */
    public String updateStationSetOfflineStationIdString(int station_id, String offline_station_id) {
       	String accion= "update station set offline_station_id = '"+escape(offline_station_id)+"' where station_id = "+station_id+";";
    	return accion;
    }

    /**
     * Escaped and quoted like the other text updates; only the station with that station_id is
     * touched.
     */
    public void updateStationSetSongPlaceholder(int station_id, String song_placeholder) {
    	String accion= "update station set song_placeholder = '"+escape(song_placeholder)+"' where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * Non-executing twin of updateStationSetSongPlaceholder for batching.
     */
    public String updateStationSetSongPlaceholderString(int station_id, String song_placeholder) {
    	String accion= "update station set song_placeholder = '"+escape(song_placeholder)+"' where station_id = "+station_id+";";
    	return accion;
    }    
    
    /**
     * Path and downloaded flag are written together so the two never disagree for a station.
     */
    public void updateStationSetImageFilePath(int station_id, String image_file_path, boolean image_downloaded) {
    	int sdowloaded=(image_downloaded)?1:0;
    	String accion="update station set image_file_path = '"+escape(image_file_path)+"', image_downloaded = "+sdowloaded+" where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * Non-executing twin of updateStationSetImageFilePath, semicolon-terminated for a batch.
     */
    public String updateStationSetImageFilePathString(int station_id, String image_file_path, boolean image_downloaded) {
    	int sdowloaded=(image_downloaded)?1:0;
    	String accion="update station set image_file_path = '"+escape(image_file_path)+"', image_downloaded = "+sdowloaded+" where station_id = "+station_id+";";
    	return accion;
    }

    public void updateStationSetName(int station_id, String name) {
    	String accion="update station set name = '"+escape(name)+"' where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }

    /**
     * isForcedOfflineStation and shouldBeOffline both read this flag.
     */
    public void updateStationForceOffline(int station_id) {
    	String accion="update station set forced_offline = 1 where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }    
    

    /**
     * The id goes in as a bound argument rather than being concatenated, so it needs no escaping.
     */
    public void removeStationWithStationId(String id) {
    	String accion= "delete from station where station_id = ?";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion+" ["+id+"]");
    	db.execSQL( accion, new Object[] { id });
    }
    
    /**
     * Leaves the songs of the deleted stations in place; removeOrphanSongs,
     * removeOrphanMixStations and removeOrphanActions clear rows whose station no longer exists.
     */
    public void removeAllStations() {
    	String accion= "delete from station";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+accion);
    	db.execSQL( accion);
    }

    public void removeAllMixStations() {
    	String accion= "delete from mix_station";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }

    /**
     * Matches on slot_id, the slot's own identifier, not on the table's id key.
     */
    public void deleteSlotWithId(int id) {
    	String accion= "delete from slot where slot_id="+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * Matches purchase_id, the value given to insertPurchase, not the table's id key.
     */
    public void removePurchaseWithId(int purchaseId) {
    	String accion= "delete from purchases where purchase_id = "+purchaseId;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }

    /**
     * Deletes every member row of one mix, since each member of a mix shares the same
     * mix_station_id.
     */
    public void removeAllMixStationWithMixStationId(int mix_station_id) {
    	String accion= "delete from mix_station where mix_station_id = "+mix_station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }

    /**
     * All three dates are stored as milliseconds and getTime is called on each, so none may be
     * null; booleans become 1 or 0, which readSlot turns back into booleans.
     */
    public void insertSlotWithId(int slot_id, int position, int slot_type_id, int slot_origin_id, 
    		Date creation_date, Date expiration_date, Date content_expiration_date, int station_id,boolean expired, boolean content_expired) {
    	int exp=0;
    	int content_exp=0;
    	if (expired) exp=1;
    	content_exp=(content_expired)?1:0;
    	
    	String accion= "insert or replace into slot(position, slot_id, slot_type_id, slot_origin_id, creation_date, expiration_date, station_id, expired,content_expiration_date,content_expired) values "+
    			"("+position+", "+slot_id+", "+slot_type_id+", "+slot_origin_id+", "+creation_date.getTime()+", "+
    			expiration_date.getTime()+", "+station_id+","+exp+","+content_expiration_date.getTime()+","+content_exp+")";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }

    /**
     * tries starts at 0, which is the condition getNextActionWithStationId selects on, so the new
     * action becomes eligible at once; the notification text is a fixed literal.
     */
    public void insertActionWithPrecondition(int precondition, int priority, int type, String url, int params, int station_id) {

    	String accion= "insert or replace into action(precondition, type, url, params, priority, notification, tries, station_id)"+
    	" values ("+precondition +", "+type+
    			", '"+escape(url)+"', "+params+", "+priority + ", 'Version Android:sin notification', 0, "+station_id+")";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }
    /**
     * Non-executing twin of insertActionWithPrecondition, returning the statement with a trailing
     * semicolon.
     */
    public String insertActionWithPreconditionString(int precondition, int priority, int type, String url, int params, int station_id) {

    	String accion= "insert or replace into action(precondition, type, url, params, priority, notification, tries, station_id)"+
    	" values ("+precondition +", "+type+
    			", '"+escape(url)+"', "+params+", "+priority + ", 'Version Android:sin notification', 0, "+station_id+");";
    	return accion;
    }


    /**
     * signed_data is written into the signed_date column, which readPurchase reads back at
     * position 3.
     */
    public void insertPurchase(int purchase_id, String signature, String signed_data, int slot_Id) {
    	String accion= "insert or replace into purchases(purchase_id, signature, signed_date, slot_id) values "+
    			"("+purchase_id+", '"+escape(signature)+"', '"+escape(signed_data)+"', "+slot_Id+")";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL(accion);
    }

    /**
     * Each cached station row belongs to one cached_station_type_id group, which
     * getCachedStationsWithCachedStationType reads back and
     * removeCachedStationsWithCachedStationType clears.
     */
    public void insertCachedStationWithCachedStationTypeId(int cached_station_type_id, 
    		int station_id, int station_type_id, String name, String image_file_path, boolean image_downloaded, String extra_info) {
    	int dow=(image_downloaded)?1:0;
    	String accion= "insert or replace into cached_station(cached_station_type_id, station_id, station_type_id, name, image_downloaded, image_file_path, extra_info) values "+
    			"("+cached_station_type_id+", "+station_id+", "+station_type_id+", '"+escape(name)+"', "+dow+",'"+escape(image_file_path) +"', '"+escape(extra_info)+"')";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL(accion);
    }

    /**
     * mix_station declares no key, so each call adds one member row under the given
     * mix_station_id.
     */
    public void insertMixStationWithMixStationId(int mix_station_id, int station_id, int station_type_id, 
    		String station_name) {
    	String accion= "insert or replace into mix_station(mix_station_id, station_id, station_type_id, station_name) values ('"
    		+mix_station_id+"','"+station_id+"','"+station_type_id+"', '"+escape(station_name)+"')";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+accion);
    	db.execSQL( accion);
    }

    /**
     * The three counters are written as 0 so the increment updates start from a number, and the
     * song starts not removable; this method logs every statement whether or not Utils.log enables
     * BBDD logging.
     */
    public void insertSongWithStationId(int station_id, int song_id, int song_artist_id, String song_title, String song_artist_name, 
			boolean song_downloaded, String song_file_path, boolean song_liked, 
			int song_duration, int song_level, String album_title, String album_file_path,
			boolean album_downloaded, boolean is_active) {
    	int liked=(song_liked)?1:0;
    	int dowloaded=(song_downloaded)?1:0;
    	int album_dowloaded=(album_downloaded)?1:0;
    	int active=(is_active)?1:0;
    	String accion= "insert or replace into song(station_id, song_id, song_artist_id, song_title, song_artist_name, song_downloaded, song_file_path, song_liked, "+
    			"song_duration, song_level, album_title, album_file_path, album_downloaded,is_active, is_removable, is_removable_since, times_played, quick_skips, other_skips)"+
    			" values ('"+station_id+"','"+song_id+"','"+song_artist_id+"', '"+escape(song_title)+"', '"+escape(song_artist_name)+"','"+dowloaded+"','"+escape(song_file_path)
    			+"','"+liked+"','"+song_duration+"', '"+song_level+"','"+escape(album_title)+"', '"+escape(album_file_path)+"','"+album_dowloaded+
    			"','"+active+"',"+0+",null,"+0+","+0+","+0+")";
    	Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }
    
    /**
     * Returns the same insert as insertSongWithStationId, with a trailing semicolon, for batching.
     */
    public String insertSongWithStationIdString(int station_id, int song_id, int song_artist_id, String song_title, String song_artist_name, 
			boolean song_downloaded, String song_file_path, boolean song_liked, 
			int song_duration, int song_level, String album_title, String album_file_path,
			boolean album_downloaded, boolean is_active) {
    	int liked=(song_liked)?1:0;
    	int dowloaded=(song_downloaded)?1:0;
    	int album_dowloaded=(album_downloaded)?1:0;
    	int active=(is_active)?1:0;
    	String accion= "insert or replace into song(station_id, song_id, song_artist_id, song_title, song_artist_name, song_downloaded, song_file_path, song_liked, "+
    			"song_duration, song_level, album_title, album_file_path, album_downloaded,is_active, is_removable, is_removable_since, times_played, quick_skips, other_skips)"+
    			" values ('"+station_id+"','"+song_id+"','"+song_artist_id+"', '"+escape(song_title)+"', '"+escape(song_artist_name)+"','"+dowloaded+"','"+escape(song_file_path)
    			+"','"+liked+"','"+song_duration+"', '"+song_level+"','"+escape(album_title)+"', '"+escape(album_file_path)+"','"+album_dowloaded+
    			"','"+active+"',"+0+",null,"+0+","+0+","+0+");";
    	
    	return accion;
    }
    
	/**
	 * Sets the song active as of now and clears inactive and removable state for the one song_id
	 * in the one station.
	 */
	public void setSongActive (int song_id, int station_id) {
		Date now=new Date();
    	String accion= "update song set is_active = 1, is_active_since = "+now.getTime()+", is_removable = 0, is_inactive_since = null "+
    	", is_removable_since = null where song_id = "+song_id+" and station_id = "+station_id ;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}

	/**
	 * Deactivates the single active, removable song of the station that became removable earliest;
	 * for example with removable times 5,000 and 3,000 only the song at 3,000 changes. With no
	 * such song the subquery gives NULL and no row is updated.
	 */
	public void setOldSongInactiveWithStationId(int station_id) {
		Date now=new Date();
		String accion="update song set is_active = 0, is_active_since = null, is_removable = 0, is_inactive_since = "+now.getTime()+" " +
				", is_removable_since = null where station_id = "+station_id+" and song_id = (select song_id from song where station_id = "+
				station_id+" and is_active = 1 and is_removable = 1 and is_removable_since is not null order by is_removable_since asc limit 1)";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}

	/**
	 * A value of 1 stores the current time in milliseconds as is_removable_since; any other value
	 * writes the unquoted literal null, which clears it. setOldSongInactiveWithStationId only
	 * picks songs where both are set.
	 */
	public void setSongRemovable(int is_removable, int song_id, int station_id) {
		Date now=new Date();
		String is_removable_since="null";
		if (is_removable==1)
			is_removable_since=Long.toString(now.getTime());
		String accion="update song set is_removable = "+is_removable+", is_removable_since = "+escape(is_removable_since)+" " +
				"where song_id = "+song_id+" and station_id="+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}

	/**
	 * Non-executing twin of setSongRemovable; the timestamp is taken when the string is built, not
	 * when it is run.
	 */
	public String setSongRemovableString(int is_removable, int song_id, int station_id) {
		Date now=new Date();
		String is_removable_since="null";
		if (is_removable==1)
			is_removable_since=Long.toString(now.getTime());
		String accion="update song set is_removable = "+is_removable+", is_removable_since = "+escape(is_removable_since)+" " +
				"where song_id = "+song_id+" and station_id="+station_id+";";
    	return accion;    	
	}

	/**
	 * No station filter, so every station's row for this song_id is incremented.
	 */
	public void updateSongIncrementTimesPlayedWhereSongId(int song_id) {
		String accion="update song set times_played = times_played + 1 where song_id = "+song_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}

	/**
	 * Like the other counters this updates every station's row with the song_id.
	 */
	public void updateSongIncrementQuickSkipsWhereSongId(int song_id) {
		String accion="update song set quick_skips = quick_skips + 1 where song_id = "+song_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}

	public void updateSongIncrementOtherSkipsWhereSongId(int song_id) {
		String accion="update song set other_skips = other_skips + 1 where song_id = "+song_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);

	}
	
	/**
	 * Deleting first leaves the sponsor table with only the newly inserted row.
	 */
	public void updateBanner(String id, String imageUrl) {
		String accion= "delete from sponsor";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
		accion="insert into sponsor(id,image_file_path) values ('"+escape(id)+"','"+escape(imageUrl)+"')";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}
	
	/**
	 * Returns column 1, image_file_path, of the first row, or null when no banner has been stored.
	 */
	public String getBanner() {
		String banner=null;
		String consulta= "select * from sponsor";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta,null);
    	if (cursor.moveToFirst()) {
    		banner=cursor.getString(1);
    	}
    	cursor.close();
		return banner;
	}

	/**
	 * Applies to every station's copy of the song, since only song_id is matched.
	 */
	public void updateSongDuration(int id, int duration) {
		String accion="update song set song_duration = "+duration+" where song_id = "+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
	}
	
	/**
	 * Stores 1 or 0 on every row with this song_id across stations.
	 */
	public void updateSongLike(int id, boolean like) {
		String accion="update song set song_liked = "+((like)?1:0)+" where song_id = "+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
	}

	/**
	 * The path and downloaded flag are updated together on every row with this song_id.
	 */
	public void updateSongFilePath(int id, String songFilePath, boolean file_created) {
		int sdowloaded=(file_created)?1:0;
    	String accion="update song set song_file_path = '"+escape(songFilePath)+"', song_downloaded = "+sdowloaded+" where song_id = "+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);

	}

	/**
	 * Same pattern as updateSongFilePath, for the album image columns.
	 */
	public void updateSongAlbumFilePath(int id, String songAlbumFilePath,
			boolean file_created) {
		int sdowloaded=(file_created)?1:0;
    	String accion="update song set album_file_path = '"+escape(songAlbumFilePath)+"', album_downloaded = "+sdowloaded+" where song_id = "+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
		
	}

	/**
	 * id is the action table's key, the value readAction puts first in each Action.
	 */
	public void removeActionWithId(int id) {
		String accion="delete from action where id = "+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
	}

	/**
	 * Clears all actions and all stations, without the station_id filter that removeAllActions
	 * applies.
	 */
	public void resetAll() {
		String accion="delete from action";
		String accion2="delete from station";
		db.execSQL(accion);
		db.execSQL(accion2);
	}

	/**
	 * Counts every queued action of the station, whether or not it has been tried.
	 */
	public int getCountActions(int station_id) {
		String consulta= "select count(id) from action where  station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
		Cursor cursor=db.rawQuery(consulta, null);
		int ret=0;
		if (cursor.moveToFirst()) {
			ret=cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

    /**
     * True as soon as one station row with this id has local = 1.
     */
    public boolean isLocal(int id) {
    	String consulta= "select * from station where local=1 and station_id = "+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta,null);
    	boolean ret=false;
    	if (cursor.moveToFirst()) {
    		ret=true;
    	}
    	cursor.close();
    	return ret;
    }

    public boolean isForcedOfflineStation(int id) {
    	String consulta= "select * from station where forced_offline=1 and station_id = "+id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta,null);
    	boolean ret=false;
    	if (cursor.moveToFirst()) {
    		ret=true;
    	}
    	cursor.close();
    	return ret;
    }

    /**
     * Returns downloaded active songs divided by the active-song count capped at 40, scaled by the
     * configured initial percentage; with 40 active songs, 10 downloaded and 50 percent, 10 / 40 /
     * 0.5 = 0.5, and a station with no active songs returns 0.
     */
    public float getStationDownloadProgress(int station_id) {
     	// The two-argument min caps the count, so stations with more than 40 active songs are
     	// measured against 40.
     	String consulta= "select min(40,count(id)) from song where station_id = "+station_id+" and is_active =1";
    	float ret=0.0f;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	float stationSize=0.0f;
    	float songsDownloaded=0.0f;
    	if (cursor.moveToFirst()) {
    		stationSize=cursor.getInt(0);
    	}
    	cursor.close();
    	consulta= "select count(id) from song where station_id = "+station_id+" and song_downloaded = 1 and is_active = 1";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		songsDownloaded=cursor.getInt(0);
    	}
    	cursor.close();    	
    	// Converts the percentage from the Model, 50 by default through loadInitialConfig, into a
    	// fraction such as 0.5.
    	float stationDownloadedInitialPercentage=(float)(Model.getInstance().stationInitialDownloadCompletePercentage/100.0);
    	// With the cap the result can pass 1; for example 60 active and 30 downloaded give 30 / 40
    	// / 0.5 = 1.5.
    	if (stationSize>0) ret=songsDownloaded/stationSize/stationDownloadedInitialPercentage;
    	return ret;
    }

    /**
     * Returns one Station per member row of the mix, empty when the mix has none.
     */
    public ArrayList<Station> getMixStationsWithMixStationId(int mix_station_id) {
    	ArrayList<Station> ret=new ArrayList<Station>();
       	String consulta= "select * from mix_station where mix_station_id = "+mix_station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			Station mixStation= readMixStation(cursor);
    			ret.add(mixStation);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();    	
    	return ret;
    }
    
    public ArrayList<Purchase> getAllPurchases() {
    	ArrayList<Purchase> ret=new ArrayList<Purchase>();
       	String consulta= "select * from purchases";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			Purchase purchase= readPurchase(cursor);
    			ret.add(purchase);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();    	
    	return ret;
    }

    /**
     * True when at least one song row references exactly this album file path.
     */
    public boolean existsAlbumWithFilePath(String fileName) {
    	boolean ret=false;
       	String consulta= "select * from song where album_file_path = '"+escape(fileName)+"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		ret=true;
    	}
    	cursor.close();    	
    	return ret;
    }

    /**
     * True when at least one station row references exactly this image path.
     */
    public boolean existsStationImageWithFilePath(String fileName) {
    	boolean ret=false;
       	String consulta= "select * from station where image_file_path = '"+escape(fileName)+"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		ret=true;
    	}
    	cursor.close();    	
    	return ret;
    }

    /**
     * True when at least one song row references exactly this song file path.
     */
    public boolean existsSongWithFilePath(String fileName) {
    	boolean ret=false;
       	String consulta= "select * from song where song_file_path = '"+escape(fileName)+"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		ret=true;
    	}
    	cursor.close();    	
    	return ret;
    }

    public ArrayList<Song> getSongsWithStationId(int station_id) {
    	ArrayList<Song> ret=new ArrayList<Song>();
       	String consulta= "select * from song where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			Song song= readSong(cursor);
    			ret.add(song);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();    	
    	return ret;
    }

    public ArrayList<Song> getFilterSongsWithStationId(int station_id) {
    	ArrayList<Song> ret=new ArrayList<Song>();
       	// Active songs come first, then downloaded, then removable, then the most played, and at
       	// most 200 rows are returned.
       	String consulta= "select * from song where station_id = "+station_id+" order by is_active desc, song_downloaded desc, is_removable desc, times_played desc limit 200";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			Song song= readSong(cursor);
    			ret.add(song);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();    	
    	return ret;
    }

    
    /**
     * Returns null when no row matches both ids.
     */
    public Song getSongWithSongId(int song_id,int station_id) {
       	Song ret=null;
       	String consulta= "select * from song where song_id = "+song_id +" and station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
		Cursor cursor=db.rawQuery(consulta, null);
		if (cursor.moveToFirst()) {
			ret=readSong(cursor);
		}
		cursor.close();
		return ret;
    }
    
    public Station getStationWithStationId(int _station_id) {
       	Station ret=null;
    	String consulta= "select * from station where station_id = "+_station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
		Cursor cursor=db.rawQuery(consulta, null);
		// Every matching row is read and the last one read is returned; null when the station_id
		// is absent.
		if (cursor.moveToFirst()) {
			do {
		    	ret=readStation(cursor);
			} while(cursor.moveToNext()); 
		}
		cursor.close();
		return ret;

    }
    
    public ArrayList<Station> getCachedStationsWithCachedStationType(int cachedStationType) {
    	ArrayList<Station> ret=new ArrayList<Station>();
    	// Sorted by the auto-assigned id key.
    	String consulta= "select * from cached_station where cached_station_type_id = "+cachedStationType+" order by id asc";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
            	Station station = readCachedStation(cursor);
            	ret.add(station);
			} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return ret;
    }
    public void removeCachedStationsWithCachedStationType(int cachedStationType) {
    	String accion= "delete from cached_station where cached_station_type_id = "+cachedStationType;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    	
    }

    
    /**
     * Despite the parameter name this matches the station_id column, in any cached type, and
     * returns the first matching row or null.
     */
    public Station getCachedStationWithCachedStationId(int cached_station_id) {
    	Station ret=null;
    	String consulta= "select * from cached_station where station_id ="+cached_station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
	    	ret=readCachedStation(cursor);
    	}
	    cursor.close();
    	return ret;
    }
    
    public boolean existsCachedStationImageWithFilePath(String filename) {    	
    	boolean ret=false;
    	String consulta= "select * from cached_station where image_file_path = '"+escape(filename)+"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		ret=true;
    	}
    	cursor.close();
    	return ret;
    }
    
    /**
     * Reads every matching row and keeps the last value; 0 when the station is absent.
     */
    public int getStationListenTime(int station_id) {
    	int ret=0;
    	String consulta= "select listen_time from station where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			ret= cursor.getInt(0);
			} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return ret;
    }

    /**
     * Adds seconds to the stored total; NULL plus a number is NULL in SQL, so a station whose
     * listen_time was never set keeps NULL until updateStationSetTimeZero writes 0.
     */
    public void updateStationTime(int station_id, int timeSeconds) {
    	String accion="update station set listen_time = listen_time + "+timeSeconds+" where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }

    /**
     * Writing 0 gives the increments in updateStationTime a number to add to.
     */
    public void updateStationSetTimeZero(int station_id) {
    	String accion="update station set listen_time = 0 where station_id = "+station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);
    }        

    /**
     * Non-executing twin of updateStationSetTimeZero for batching.
     */
    public String updateStationSetTimeZeroString(int station_id) {
    	String accion="update station set listen_time = 0 where station_id = "+station_id+";";
    	return accion;
    }
    
    
    public ArrayList<Station> getAllStations() {
    	ArrayList<Station> ret=new ArrayList<Station>();
    	// Local stations first, then most recently used first within each group.
    	String consulta= "select * from station order by local desc, last_use_date desc";
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			ret.add(readStation(cursor));
    		} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return ret;
    }
    
    public ArrayList<Slot> getAllSlots() {
    	ArrayList<Slot> ret=new ArrayList<Slot>();
    	// Returns at most five slots, lowest position first.
    	String consulta= "select * from slot order by position asc limit 5";
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			Slot slot = readSlot(cursor);
    			ret.add(slot);
    		} while (cursor.moveToNext());
    		
    	}
    	cursor.close();
    	return ret;
    }
    
    /**
     * True when the station is forced offline or has time_to_offline set to 1.
     */
    public boolean shouldBeOffline(int stationId) {
    	boolean ret=false;
    	String consulta= "select * from station where station_id ="+stationId+" and (forced_offline=1 or time_to_offline=1)";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta: "+consulta);
    	Cursor cursor=db.rawQuery(consulta,null);
    	if (cursor.moveToFirst()) {
    		do {
    			ret=true;
    		}while (cursor.moveToNext());
    	}
    	cursor.close();
    	return ret;
    }

    /**
     * Bound parameter; true if any row with this song_id, in any station, is inactive.
     */
    public boolean isNoActive(String songId) {
    	boolean ret=false;
    	String consulta= "select * from song where song_id = ? and is_active = 0";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta: "+consulta+" ["+songId+"]");
    	Cursor cursor=db.rawQuery(consulta,new String[] { songId });
    	if (cursor.moveToFirst()) {
    		do {
    			ret=true;
    		}while (cursor.moveToNext());
    	}
    	cursor.close();
    	return ret;
    }

    
    
    
    /**
     * Positions follow the slot table layout: 0 is the id key, then position, slot_id,
     * slot_type_id, slot_origin_id, the two dates, station_id, expired, content date and
     * content_expired.
     */
    private Slot readSlot(Cursor cursor) {
		int position=cursor.getInt(1);
		int slot_id=cursor.getInt(2);
		int slot_type_id=cursor.getInt(3);
		int slot_origin_id=cursor.getInt(4);
		long creation_date_number=cursor.getLong(5);
		Date creation_date=new Date(creation_date_number);
		long expiration_date_number=cursor.getLong(6);
		Date expiration_date=new Date(expiration_date_number);
		int station_id=cursor.getInt(7);
		int expired_i=cursor.getInt(8);
		boolean expired=false;
		if (expired_i==1)
			expired=true;
		long content_expiration_date_number=cursor.getLong(9);
		Date content_expiration_date=new Date(content_expiration_date_number);
		int content_expired_i=cursor.getInt(10);
		boolean content_expired=(content_expired_i==1);
		Slot slot=new Slot(position,slot_id,slot_type_id,slot_origin_id,creation_date,expiration_date, station_id,expired,content_expiration_date,content_expired);   	
		return slot;
    }
    
    /**
     * When a station has several slots the last row read is returned; null when it has none.
     */
    public Slot getSlotWithStationId(int _station_id) {
    	Slot ret=null;
    	String consulta= "select * from slot where station_id = "+_station_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			ret= readSlot(cursor);
    		} while (cursor.moveToNext());
    		
    	}
    	cursor.close();
    	return ret;
    }
    /**
     * Returns the last row matching slot_id, or null.
     */
    public Slot getSlotWithSlotId(int _slot_id) {
    	Slot ret=null;
    	String consulta= "select * from slot where slot_id = "+_slot_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			ret= readSlot(cursor);
    		} while (cursor.moveToNext());
    		
    	}
    	cursor.close();
    	return ret;
    }
    
    /**
     * Reads a station row by position; 0 is the id key, 1 to 12 are the original columns and 13
     * onward are the columns added by the alter table statements in createTables.
     */
    public Station readStation(Cursor cursor) {
		int station_id=cursor.getInt(1);
		int station_type_id=cursor.getInt(2);
		String name=cursor.getString(3);
		int size=cursor.getInt(4);
		int local=cursor.getInt(5);
		int own=cursor.getInt(6);
		int image_downloaded=cursor.getInt(7);
		String image_relative_path=cursor.getString(8);
		String song_placeholder=cursor.getString(9);
		String offline_station_id=cursor.getString(10);
		int artist_id=cursor.getInt(11);
		long last_use_date=cursor.getLong(12);
		long lastUpdate=cursor.getLong(13);
		String relatedArtist="";
		String creator="";
		boolean forcedOffine=false;
		// Only results wider than 14 columns carry the added columns; 14 is related_station, 15
		// forced_offline and 18 creator, while 16 time_to_offline and 17 listen_time are skipped.
		if (cursor.getColumnCount()>14) {
			relatedArtist=cursor.getString(14);
			int forcedOfflineI=cursor.getInt(15);
			if (forcedOfflineI!=0)
				forcedOffine=true;
			else
				forcedOffine=false;
			creator=cursor.getString(18);
		}
		
		// local and own are stored as integers, and any nonzero value counts as true.
		boolean theLocal=false;
		if (local!=0) {
			theLocal=true;
		}
		boolean isOwner = own != 0;
		Station station = new Station(Integer.toString(station_id),
				Integer.toString(station_type_id), image_relative_path, "", "",
				name, Integer.toString(artist_id), isOwner,
				song_placeholder, offline_station_id, last_use_date,
				image_downloaded, size, theLocal, null,
				0, 0, 0, lastUpdate, relatedArtist, forcedOffine,
				creator);
    	return station;
    }
    
    /**
     * Column 0 is the id key and 1 the cached type; neither is copied into the Station.
     */
    public Station readCachedStation(Cursor cursor) {
		int station_id=cursor.getInt(2);
		int station_type_id=cursor.getInt(3);
		String name=cursor.getString(4);
		int image_downloaded=cursor.getInt(5);
		String image_relative_path=cursor.getString(6);
		String extra_info=cursor.getString(7);
		Station station=new Station(Integer.toString(station_id), Integer.toString(station_type_id), image_relative_path, name, image_downloaded, extra_info);
    	return station;
    }

    
    /**
     * mix_station has no id key, so its columns start at position 0.
     */
    protected Station readMixStation(Cursor cursor) {
		int mix_station_id=cursor.getInt(0);
		int station_id=cursor.getInt(1);
		int station_type_id=cursor.getInt(2);
		String station_name=cursor.getString(3);
		Station mixStation=new Station(Integer.toString(station_id), Integer.toString(station_type_id), station_name, Integer.toString(mix_station_id));
		return mixStation;    	
    }

    /**
     * Positions match the song table: 0 is the id key, 1 to 13 are the original columns and 14 to
     * 21 are the columns added later in createTables.
     */
    protected Song readSong(Cursor cursor) {
		int station_id=cursor.getInt(1);
		int song_id=cursor.getInt(2);
		int song_artist_id=cursor.getInt(3);
		String song_title=cursor.getString(4);
		String song_artist_name=cursor.getString(5);
		boolean song_downloaded=(cursor.getInt(6)!=0);
		String song_file_path=cursor.getString(7);
		boolean song_liked=(cursor.getInt(8)!=0);
		int song_duration=cursor.getInt(9);
		int song_level=cursor.getInt(10);
		String album_title=cursor.getString(11);
		String album_file_path=cursor.getString(12);
		boolean album_downloaded=(cursor.getInt(13)!=0);
		int is_active_i=cursor.getInt(14);
		long is_active_since=cursor.getLong(15);
		long is_inactive_since=cursor.getLong(16);
		int is_removable_i=cursor.getInt(17);
		long is_removable_since=cursor.getLong(18);
		int times_played=cursor.getInt(19);
		int quick_skips=cursor.getInt(20);
		int other_skips=cursor.getInt(21);
		boolean is_active=(is_active_i!=0);
		Song song=new Song(station_id, song_id, song_artist_id, song_title, song_artist_name, song_downloaded, song_file_path,
				song_liked, song_duration, song_level, album_title, album_file_path, album_downloaded, is_active,
				is_active_since, is_inactive_since, is_removable_i!=0, is_removable_since, times_played, quick_skips, other_skips);
		return song;
    }

    /**
     * Column 3 is the signed_date column that insertPurchase fills with the signed data.
     */
    private Purchase readPurchase(Cursor cursor) {
		int purchase_id=cursor.getInt(1);
		String signature=cursor.getString(2);
		String signed_data=cursor.getString(3);
		int slot_id=cursor.getInt(4);		
		Purchase purchase=new Purchase(purchase_id, signature, signed_data, slot_id);
		return purchase;    	
    }

	/**
	 * Same filter as the numerator in getStationDownloadProgress, but without any cap on the
	 * number returned.
	 */
	public ArrayList<Song> getLocalSongs(int stationId) {
		ArrayList<Song> ret=new ArrayList<Song>();
    	String consulta= "select * from song where song_downloaded = 1 and is_active =1  and station_id = "+stationId;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			Song song= readSong(cursor);
    			ret.add(song);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();    	
    	return ret;
    }

	public ArrayList<Station> getLocalStations() {
		ArrayList<Station> ret=new ArrayList<Station>();
    	String consulta= "select * from station where local = 1";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			Station station= readStation(cursor);
    			ret.add(station);
    		} while (cursor.moveToNext());
    	}
    	cursor.close();
    	return ret;
	}
	
	/**
	 * Counts station rows flagged local, not distinct station ids.
	 */
	public int getStationOfflineCount() {
		int ret=0;
    	String consulta= "select count(id) from station where local = 1";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		ret=cursor.getInt(0);
    	}
    	cursor.close();    	
    	return ret;
	}

	/**
	 * Deletes songs whose station_id no longer appears in the station table.
	 */
	public void removeOrphanSongs() {
		String accion ="delete from song where station_id not in (select distinct station_id from station)";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}

	/**
	 * Resetting tries to 0 makes every action of the station eligible again for
	 * getNextActionWithStationId.
	 */
	public void resetAllActionsWithStationId(int stationId) {
		String accion ="update action set tries = 0 where station_id = "+stationId;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);		
	}

	public void removeAllActions() {
		// Only actions with a positive station_id are removed; rows with 0 or negative station ids
		// stay.
		String accion ="delete from action where station_id>0";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);		
	}

	public Action getNextActionWithStationId(int stationId) {
		Action ret=null;
    	// Picks one untried action, lowest priority value first and oldest id on ties; null when
    	// none is left.
    	String consulta= "select * from action where tries = 0 and station_id = "+stationId+" order by priority asc, id asc limit 1";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	if (cursor.moveToFirst()) {
    		do {
    			ret= readAction(cursor);
    		} while (cursor.moveToNext());
    		
    	}
    	cursor.close();
    	return ret;
	}
	
    private Action readAction(Cursor cursor) {
		int action_id=cursor.getInt(0);
		int action_precondition=cursor.getInt(1);
		int action_type=cursor.getInt(2);
		String action_url=cursor.getString(3);
		// params is a text column, so the integer written by insertActionWithPrecondition comes
		// back as its decimal string.
		String action_params=cursor.getString(4);
		int action_priority=cursor.getInt(5);
		String action_notification=cursor.getString(6);
		int action_tries=cursor.getInt(7);
		int action_station_id=cursor.getInt(8);
		Action action=new Action(action_id, action_precondition,action_type,action_url,action_params,action_priority,action_notification,action_tries,action_station_id);
    	return action;
    }

	/**
	 * Any nonzero tries value takes the action out of getNextActionWithStationId until
	 * resetAllActionsWithStationId sets it back to 0.
	 */
	public void updateActionWithId(int action_id, int action_tries) {
		String accion ="update action set tries = "+action_tries+" where id = "+action_id;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion "+accion);
    	db.execSQL( accion);		
	}

	public void removeOrphanMixStations() {
		// A mix is dropped when its mix_station_id matches no station_id in the station table.
		String accion ="delete from mix_station where mix_station_id not in (select distinct station_id from station)";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);		
	}

	public void removeOrphanActions() {
		// Actions with station_id -1 are kept even though no station carries that id.
		String accion ="delete from action where station_id != -1 and station_id not in (select distinct station_id from station)";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);		
	}

    public void removeAllSongs() {
    	String accion= "delete from song";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }

    
    /**
     * Removes the song from every station that holds it, since only song_id is matched.
     */
    public void removeSongWithId(int songIdToRemove) {
       	String accion= "delete from song where song_id="+songIdToRemove;
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
    }
    
	/**
	 * SQLiteOpenHelper subclass that creates the schema for a new database file and rebuilds it
	 * when DATABASE_VERSION rises.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            
        }
        
        /**
         * Called by SQLiteOpenHelper only for a database file that does not exist yet, and again
         * from onUpgrade after the drops.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
            
        }
        
        /**
         * Leaves config, slot and purchases in place, so their rows survive onUpgrade.
         */
        public void deleteTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS skip_song");
            db.execSQL("DROP TABLE IF EXISTS station");
            db.execSQL("DROP TABLE IF EXISTS mix_station");
       	    db.execSQL("DROP table IF EXISTS song");
       	    db.execSQL("DROP table IF EXISTS sponsor");
       	    db.execSQL("DROP table IF EXISTS action");
       	    db.execSQL("DROP table IF EXISTS cached_station");       	    
        }
        
        /**
         * The create statements use if not exists, but the alter table statements do not, so this
         * runs only where station and song have just been created.
         */
        public void createTables(SQLiteDatabase db) {
        	db.execSQL("create table if not exists config (name text primary key, value text)");
            db.execSQL("create table if not exists skip_song (id integer primary key, personal_number text, skip_time bigint)");
            db.execSQL("create table if not exists station (id integer primary key, station_id integer, station_type_id integer, "+
                    "name text, size integer, local integer, own integer,image_downloaded integer, image_file_path text, "+
                    "song_placeholder text, offline_station_id text, artist_id integer, last_use_date bigint)");
            db.execSQL("create table if not exists mix_station (mix_station_id integer, station_id integer, station_type_id integer, station_name text)");
            db.execSQL("create table if not exists song (id integer primary key, station_id integer, song_id integer, song_artist_id integer, song_title text, song_artist_name text, "+
                    "song_downloaded integer, song_file_path text, song_liked integer, song_duration integer, song_level integer, album_title text, "+
                    "album_file_path text, album_downloaded integer)");
            db.execSQL("create table if not exists sponsor (id text primary key, image_file_path text)");
            db.execSQL("create table if not exists action (id integer primary key, precondition integer, type integer, url text, params text, priority integer, notification text, tries integer, station_id integer)");
            db.execSQL("create table if not exists cached_station (id integer primary key, cached_station_type_id integer, station_id integer, station_type_id integer, "+
            	"name text, image_downloaded integer, image_file_path text, extra_info string)");
            
            // Positions 13 to 18 of station come from these six statements, in this order, which
            // readStation relies on.
            db.execSQL("alter table station add column last_update bigint");
            db.execSQL("alter table station add column related_station text");
            db.execSQL("alter table station add column forced_offline integer");
            db.execSQL("alter table station add column time_to_offline integer");
            db.execSQL("alter table station add column listen_time bigint");
            db.execSQL("alter table station add column creator text");
            
            
            // Positions 14 to 21 of song come from these eight statements, in this order, which
            // readSong relies on.
            db.execSQL("alter table song add column is_active integer");
            db.execSQL("alter table song add column is_active_since bigint");
            db.execSQL("alter table song add column is_inactive_since bigint");
            db.execSQL("alter table song add column is_removable integer");
            db.execSQL("alter table song add column is_removable_since bigint");
            db.execSQL("alter table song add column times_played integer");
            db.execSQL("alter table song add column quick_skips integer");
            db.execSQL("alter table song add column other_skips integer");
            
            db.execSQL("create table if not exists slot (id integer primary key, position integer, slot_id integer, slot_type_id integer, slot_origin_id integer, creation_date bigint, expiration_date bigint, station_id integer,expired integer,content_expiration_date bigint,content_expired integer)");
            
            db.execSQL("create table if not exists purchases (id integer primary key, purchase_id integer, signature text, signed_date text, slot_id integer)");

        }

        /**
         * Dropping station and song first lets the alter table statements in createTables add
         * their columns again without clashing with existing ones.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
			deleteTables(db);
            onCreate(db);
        }
    }    
	
    /**
     * Local binder whose only job is to hand the running service object to clients in the same
     * process.
     */
    public class DatabaseServiceBinder extends Binder {
		/**
		 * @return DatabaseService devuelve el propio DatabaseService para poder usar sus metodos
		 */
		public DatabaseService getService() {
			return(DatabaseService.this);
		}
	}

	/**
	 * Copies 19 settings into the Model: for each index a stored config value wins and the
	 * built-in default is used only when the row is missing; defaults are not written back to the
	 * table.
	 */
	public void loadInitialConfig() {
		Model model=Model.getInstance();
		int nValues=19;
		String[] default_values=new String[nValues];
		String[] db_values=new String[nValues];
		
		// Indexes 0 and 11 default to the Model's current values, so when those rows are missing
		// the fields keep what they already held.
		default_values[0]=model.API_KEY;
		db_values[0]="CONFIG_NAME_API_KEY";
		default_values[1]="YOUR_FACEBOOK_APP_ID";
		db_values[1]="CONFIG_NAME_FACEBOOK_APP_ID";
		default_values[2]="YOUR_GOOGLE_ANALYTICS_ID";
		db_values[2]="CONFIG_NAME_GOOGLE_ANALYTICS_ID";
		default_values[3]="18000";
		db_values[3]="CONFIG_NAME_AUTOMATIC_CONFIGURATION_INTERVAL";
		default_values[4]="15";
		db_values[4]="CONFIG_NAME_SKIP_LIMIT";
		default_values[5]="3600";
		db_values[5]="CONFIG_NAME_SKIP_INTERVAL";
		default_values[6]="720";
		db_values[6]="CONFIG_NAME_BONUS_TIME";
		default_values[7]="5";
		db_values[7]="CONFIG_NAME_MAX_MIXED_STATIONS";
		default_values[8]="3";
		db_values[8]="CONFIG_NAME_MAX_OFFLINE_STATIONS";
		default_values[9]="300";
		db_values[9]="CONFIG_NAME_FIRST_AUDIOSENSE_TIME";
		default_values[10]="3600";
		db_values[10]="CONFIG_NAME_NEXT_AUDIOSENSE_INTERVAL";
		default_values[11]=model.IMAGE_BASE_PATH;
		db_values[11]="CONFIG_IMAGE_BASE_PATH";
		default_values[12]="200";
		db_values[12]="CONFIG_CACHE_MAX_SIZE";
		default_values[13]="500";
		db_values[13]="CONFIG_SERVER_TIME_CACHED";
		default_values[14]="50";
		db_values[14]="CONFIG_INITIAL_OFFLINE_PERCENTAGE";
		default_values[15]="5";
		db_values[15]="CONFIG_SONGS_PLAYED_END_WIZZARD";
		default_values[16]="28";
		db_values[16]="CONFIG_MIN_TO_FORCE_DONWLOAD";
		default_values[17]="160";
		db_values[17]="CONFIG_MIN_TO_FORCE_UPDATE";
		default_values[18]="1";
		db_values[18]="CONFIG_SKIP_MODE";
		
		// Numeric settings go through Integer.parseInt, so a stored value that is not an integer
		// throws NumberFormatException; for example a missing CONFIG_NAME_SKIP_LIMIT gives
		// skipLimit 15, while a stored "20" gives 20.
		for (int i=0; i<nValues;i++) {
			String value=getConfigWithName(db_values[i]);
			if (value==null) {
				switch (i) {
				case 0: model.API_KEY=default_values[i]; break;
				case 1: model.facebookAppID=default_values[i]; break;
				case 2: model.googleAnalyticsID=default_values[i]; break;
				case 3: model.automaticConfigurationInterval=Integer.parseInt(default_values[i]); break;
				case 4: model.skipLimit=Integer.parseInt(default_values[i]); break;
				case 5: model.skipInterval=Integer.parseInt(default_values[i]); break;
				case 6: model.bonusTime=Integer.parseInt(default_values[i]); break;
				case 7: model.maxMixedStations=Integer.parseInt(default_values[i]); break;
				case 8: model.maxOfflineStations=Integer.parseInt(default_values[i]); break;
				case 9: model.firstAudiosenseTime=Integer.parseInt(default_values[i]); break;
				case 10: model.nextAudiosenseInterval=Integer.parseInt(default_values[i]); break;
				case 11: model.IMAGE_BASE_PATH=default_values[i]; break;
				case 12: model.diskCacheMB=Integer.parseInt(default_values[i]); break;
				case 13: model.minutesMaxtoUpdateAllstation=Integer.parseInt(default_values[i]); break;
				case 14: model.stationInitialDownloadCompletePercentage=Integer.parseInt(default_values[i]); break;
				case 15: model.limitSongsWizzard=Integer.parseInt(default_values[i]); break;
				case 16: model.umbralMin=Integer.parseInt(default_values[i]); break;
				case 17: model.minutesMaxtoUpdateOnestation=Integer.parseInt(default_values[i]); break;
				case 18: model.skipMode=Integer.parseInt(default_values[i]); break;
				}
			}
			else {
				switch (i) {
				case 0: model.API_KEY=value; break;
				case 1: model.facebookAppID=value; break;
				case 2: model.googleAnalyticsID=value; break;
				case 3: model.automaticConfigurationInterval=Integer.parseInt(value); break;
				case 4: model.skipLimit=Integer.parseInt(value); break;
				case 5: model.skipInterval=Integer.parseInt(value); break;
				case 6: model.bonusTime=Integer.parseInt(value); break;
				case 7: model.maxMixedStations=Integer.parseInt(value); break;
				case 8: model.maxOfflineStations=Integer.parseInt(value); break;
				case 9: model.firstAudiosenseTime=Integer.parseInt(value); break;
				case 10: model.nextAudiosenseInterval=Integer.parseInt(value); break;
				case 11: model.IMAGE_BASE_PATH=value; break;
				case 12: model.diskCacheMB=Integer.parseInt(value); break;
				case 13: model.minutesMaxtoUpdateAllstation=Integer.parseInt(value); break;
				case 14: model.stationInitialDownloadCompletePercentage=Integer.parseInt(value); break;
				case 15: model.limitSongsWizzard=Integer.parseInt(value); break;
				case 16: model.umbralMin=Integer.parseInt(value); break;
				case 17: model.minutesMaxtoUpdateOnestation=Integer.parseInt(value); break;
				case 18: model.skipMode=Integer.parseInt(value); break;
				}				
			}
		}
	}

	/**
	 * Returns null only when no row has this name; a row saved with a null value returns an empty
	 * string.
	 */
	public String getConfigWithName(String name) {
		String consulta= "select value from config where name = '"+escape(name)+"'";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta: "+consulta);
    	Cursor cursor=db.rawQuery(consulta, null);
    	String ret=null;
    	if (cursor.moveToFirst()) {
    		ret=cursor.getString(0);
    	}
    	cursor.close();
    	return ret;
	}

	/**
	 * Deletes every slot, so getAllSlots and the slot lookups return empty or null afterwards.
	 */
	public void removeAllSlots() {
    	String accion= "delete from slot";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "accion: "+accion);
    	db.execSQL( accion);
	}

	/**
	 * Same test as isLocal, true when any station row with this id has local = 1.
	 */
	public boolean existsLocalStationWithStationId(int stationId) {
		boolean ret=false;
    	String consulta= "select * from station where station_id ="+stationId+" and local = 1";
    	if (Utils.log("BBDD"))
    		Log.i("BBDD", "consulta: "+consulta);
    	Cursor cursor=db.rawQuery(consulta,null);
    	if (cursor.moveToFirst()) {
    		do {
    			ret=true;
    		}while (cursor.moveToNext());
    	}
    	cursor.close();
    	return ret;				
	}
}
