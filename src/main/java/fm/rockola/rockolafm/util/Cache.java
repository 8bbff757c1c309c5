/*
 * Keeps objects in memory under string keys, each with an expiry time, in one shared instance.
 * putObject wraps each value with its expiry, and getObject returns the value only while it is
 * unexpired and drops it otherwise. A timer started by the constructor calls cleanExpiredObjects
 * every five minutes, which reads every key so that expired entries are dropped. All public
 * methods synchronize on the instance, so the timer thread and callers never touch the map at
 * once.
 */
package fm.rockola.rockolafm.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Cache {
	
	/**
	 * Durations are in seconds, the unit putObject expects.
	 */
	public static final long CACHE_DURATION_1_DAY = 60 * 60 * 24; 
	public static final long CACHE_DURATION_1_MONTH = 60 * 60 * 24 * 30;
	public static final long CACHE_DURATION_1_MINUTE = 60;
	public static final long CACHE_DURATION_30_MINUTES = 60*30;
	public static final long CACHE_DURATION_5_MINUTES = 60*5;

	
	
	private static Cache instance = new Cache();
	
	protected Map<String, Map<String, Object>> cachedObjects;	
	
	private Cache() {
		cachedObjects = new HashMap<String, Map<String,Object>>();
		
		//start timer for clean up expired objects
		Timer timer =new Timer();
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				
				cleanExpiredObjects();
			}			
			
		}, 5 * 60 * 1000, 5 * 60 * 1000);
	}
	
	public static Cache getInstance() {
		return instance;
	}
		
	public synchronized void putObject(final Object value, final String key, final long expiredTimeInSeconds) {
		Date now = new Date(System.currentTimeMillis());
		// Seconds become milliseconds: 300 seconds stored at time t gives an expiry of t + 300000
		// ms.
		Date expired = new Date(now.getTime() + expiredTimeInSeconds * 1000);
		Map<String, Object> object = new HashMap<String, Object>();
		object.put("value", value);
		object.put("expiry", expired);
		
		cachedObjects.put(key, object);
	}
	
	public synchronized void removeObject(final String key) {
		Object object = cachedObjects.get(key);
		if (object != null) { 
			cachedObjects.remove(key);
		}
	}
	
	public synchronized Object getObject(final String key) {
		Object value = null;
		
		Map<String, Object> object = cachedObjects.get(key);
		if (object != null) {
			Date expired = (Date)object.get("expiry");
			Date now = new Date(System.currentTimeMillis());				
			// after is strict, so a read at exactly the expiry instant is still a hit; a stored
			// null value looks the same as a miss.
			if (now.after(expired)) { //expired
				removeObject(key);
			} else { //hit cache data
				value = object.get("value");
			}
		}
			
		return value;
	}
	
	public synchronized void cleanExpiredObjects() {
		// Keys are copied first because getObject can remove entries while the loop runs.
		Set<String> allKeys = new HashSet<String>(cachedObjects.keySet());
		
		for (String key: allKeys) {
			getObject(key); 
		}
	}
	
	public synchronized void cleanAllObjects() {
		Set<String> allKeys = new HashSet<String>(cachedObjects.keySet());
		
		for (String key: allKeys) {
			removeObject(key);
		}
	}
}
