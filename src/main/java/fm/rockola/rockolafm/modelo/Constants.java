/*
 * Gathers the app's shared codes and keys as interface fields, which Java makes implicitly public,
 * static and final whatever the modifiers say. They cover action preconditions, types, priorities
 * and results, cached-station kinds, configuration values and setting names, event and screen
 * action strings, and extra keys. Classes read them by name or by implementing the interface.
 */
package fm.rockola.rockolafm.modelo;

import fm.rockola.rockolafm.modelo.Enums.NetworkStatus;

public interface Constants {

	/**
	 * These are ordinals of NetworkStatus, so WiFi is 2 and WWAN is 1, and reordering that enum
	 * changes them. Because they are method results rather than compile-time constants, they
	 * cannot label switch cases.
	 */
	public static int	ACTION_PRECONDITION_WIFI	= NetworkStatus.ReachableViaWiFi.ordinal();
	public static int	ACTION_PRECONDITION_3G		= NetworkStatus.ReachableViaWWAN.ordinal();
	/**
	 * 10 sits above the ordinals 0 to 2, keeping it apart from any network precondition.
	 */
	public static int	ACTION_PRECONDITION_BY_CONFIGURATION = 10;
	
	/**
	 * Same numbers as the type codes in Action, which also defines 7.
	 */
	public static int	ACTION_TYPE_SERVER_REQUEST					= 1;
	public static int	ACTION_TYPE_SONG_DOWNLOAD					= 2;
	public static int	ACTION_TYPE_COVER_DOWNLOAD					= 3;
	public static int	ACTION_TYPE_AUDIOSENSE_DOWNLOAD				= 4;
	public static int	ACTION_TYPE_LAUNCH_NOTIFICATION				= 5;
	public static int	ACTION_TYPE_STATION_IMAGE_DOWNLOAD			= 6;

	/**
	 * Kinds of cached station, numbered from 1.
	 */
	public static int	CACHED_STATION_TYPE_RECOMMENDATION			= 1;
	public static int	CACHED_STATION_TYPE_SPONSORED_RECOMMENDATION= 2;
	public static int	CACHED_STATION_TYPE_MANUAL_ROTATION			= 3;
	public static int	CACHED_STATION_TYPE_AUTOMATIC_ROTATION		= 4;

	public static int 	ACTION_PRIORITY_1							= 1;
	public static int 	ACTION_PRIORITY_2							= 2;
	public static int 	ACTION_PRIORITY_3							= 3;
	public static int 	ACTION_PRIORITY_4							= 4;
	public static int 	ACTION_PRIORITY_5							= 5;

	/**
	 * Result codes: 0 means success and any other value names the reason an action failed.
	 */
	public static int 	ACTION_SUCCESS								= 0;
	public static int 	ACTION_ERROR_NOT_ENOUGH_CONNECTIVITY		= 1;
	public static int 	ACTION_ERROR_NOT_ENOUGH_FREE_SPACE			= 2;
	public static int 	ACTION_ERROR_UNKNOWN_ERROR					= 3;
	
	/**
	 * These values are plain strings, so flags read back as "YES" or "NO" and must be compared as
	 * text.
	 */
	public static String	CONFIG_VALUE_USER_TYPE_WEB	= "USER_TYPE_WEB";
	public static String	CONFIG_VALUE_USER_TYPE_MOBILE	= "USER_TYPE_MOBILE";
	public static String	CONFIG_VALUE_YES = "YES";
	public static String	CONFIG_VALUE_NO  = "NO";
	
	/**
	 * Each setting name points at a generic key, MISC_1 to MISC_16, that says nothing of its
	 * meaning; lookups must go through these constants, and giving two names the same key would
	 * make them share one slot.
	 */
	public static String	CONFIG_NAME_SITE_USER_TYPE					= "MISC_1";
	public static String	CONFIG_NAME_FIRST_AUDIOSENSE_TIME			= "MISC_2";
	public static String	CONFIG_NAME_NEXT_AUDIOSENSE_INTERVAL		= "MISC_3";
	public static String	CONFIG_NAME_LAST_AUDIOSENSE_TIME			= "MISC_4";
	public static String	CONFIG_NAME_LAST_AUDIOSENSE_UPDATE			= "MISC_5";
	public static String	CONFIG_NAME_API_KEY							= "MISC_6";
	public static String	CONFIG_NAME_FACEBOOK_APP_ID					= "MISC_7";
	public static String	CONFIG_NAME_SKIP_LIMIT						= "MISC_8";
	public static String	CONFIG_NAME_SKIP_INTERVAL					= "MISC_9";
	public static String	CONFIG_NAME_BONUS_TIME						= "MISC_10";
	public static String	CONFIG_NAME_MAX_TIME_BETWEEN_AUDIOSENSE_UPDATES = "MISC_11";
	public static String	CONFIG_NAME_SIZE_MARGIN_IN_STATION_DOWNLOAD = "MISC_12";
	public static String	CONFIG_NAME_AUTOMATIC_SYNCHRONIZATION_INTERVAL = "MISC_13";
	public static String	CONFIG_NAME_MAX_OFFLINE_STATIONS			= "MISC_14";
	public static String	CONFIG_NAME_MIN_LOCAL_SONGS					= "MISC_15";
	public static String	CONFIG_NAME_AUTOMATIC_CONFIGURATION_INTERVAL= "MISC_16";
	/**
	 * The CURRENT_USER_ and MOBILE_USER_ keys are distinct strings, so values under one set never
	 * overwrite the other.
	 */
	public static String	CONFIG_NAME_CURRENT_USER_NAME				= "CURRENT_USER_NAME";
	public static String	CONFIG_NAME_CURRENT_USER_PASSWORD			= "CURRENT_USER_PASSWORD";
	public static String	CONFIG_NAME_CURRENT_USER_MAIL				= "CURRENT_USER_MAIL";
	public static String	CONFIG_NAME_CURRENT_USER_TYPE				= "CURRENT_USER_TYPE";
	public static String	CONFIG_NAME_MOBILE_USER_MAIL				= "MOBILE_USER_MAIL";
	public static String	CONFIG_NAME_MOBILE_USER_NAME				= "MOBILE_USER_NAME";
	public static String	CONFIG_NAME_MOBILE_USER_PASSWORD			= "MOBILE_USER_PASSWORD";
	
	/**
	 * Action strings namespaced with the app package, the form Android uses for intent actions, so
	 * they do not clash with other apps' actions.
	 */
	public static String EVENT_PHONE_STATE_CHANGED			= "fm.rockola.rockolafm.action.EVENT_PHONE_STATE_CHANGED";
	public static String EVENT_CONNECTIVITY_CHANGED			= "fm.rockola.rockolafm.action.EVENT_CONNECTIVITY_CHANGED";
	
	/**
	 * One action string per screen to open; each value is unique.
	 */
	public static String SHOW_PLAYER 				= "fm.rockola.rockolafm.action.SHOW_PLAYER";
	public static String SHOW_MAIN 					= "fm.rockola.rockolafm.action.SHOW_MAIN";
	public static String SHOW_STATION_INFO			= "fm.rockola.rockolafm.action.SHOW_STATION_INFO";
	public static String SHOW_CONFIGURATION 		= "fm.rockola.rockolafm.action.SHOW_CONFIGURATION";
	public static String SHOW_FAVORITE_STATIONS 	= "fm.rockola.rockolafm.action.SHOW_FAVORITE_STATIONS";
	public static String SHOW_FAVORITE_STATIONS_EDITION 	= "fm.rockola.rockolafm.action.SHOW_FAVORITE_STATIONS_EDITION";
	public static String SHOW_SITE_STATION_CATEGORIES = "fm.rockola.rockolafm.action.SHOW_SITE_STATION_CATEGORIES";
	public static String SHOW_SITE_STATION_CATEGORY	= "fm.rockola.rockolafm.action.SHOW_SITE_STATION_CATEGORY";
	public static String SHOW_OFFLINE_STATIONS_EDITION = "fm.rockola.rockolafm.action.SHOW_OFFLINE_STATIONS_EDITION";
	public static String SHOW_NO_INITIAL_USER 			= "fm.rockola.rockolafm.action.SHOW_NO_INITIAL_USER";
	public static String SHOW_SEARCH				= "fm.rockola.rockolafm.action.SHOW_SEARCH";
	
	/**
	 * Keys for extra values; each key string equals its constant name.
	 */
	public static String EXTRA_STATION		  		= "EXTRA_STATION";
	public static String EXTRA_STATION_ID	  		= "EXTRA_STATION_ID";
	public static String EXTRA_ACTION				= "EXTRA_ACTION";
	public static String EXTRA_SHOW_STATION_PROBLEMS_WARNING = "EXTRA_SHOW_STATION_PROBLEMS_WARNING";
	public static String EXTRA_SHOW_NO_INITIAL_CONNECTIVITY_WARNING = "EXTRA_SHOW_NO_INITIAL_CONNECTIVITY_WARNING";
	public static String EXTRA_FIRST_ACTIVITY		= "EXTRA_FIRST_ACTIVITY";
	public static String EXTRA_STATIONS				= "EXTRA_STATIONS";
	public static String EXTRA_TAB_ORIGIN			= "EXTRA_TAB_ORIGIN";
	public static String EXTRA_PROGRESS				= "EXTRA_PROGRESS";
	public static String EXTRA_SHOW_SKIP_ALERT_ERROR= "EXTRA_SHOW_SKIP_ALERT_ERROR";
	public static String EXTRA_STATION_TYPE_ID		= "EXTRA_STATION_TYPE_ID";
	public static String EXTRA_SITE_STATION_RESULTS = "EXTRA_SITE_STATION_RESULTS";
	public static String EXTRA_ARTIST_RESULTS		= "EXTRA_ARTIST_RESULTS";
	public static String EXTRA_TOTAL_SITE_STATION_RESULTS = "EXTRA_TOTAL_SITE_STATION_RESULTS";
	public static String EXTRA_TOTAL_ARTIST_RESULTS = "EXTRA_TOTAL_ARTIST_RESULTS";
	
}
