/*
 * Static helpers shared across the app: building API URLs, checking that the global services are
 * ready, network probes, reading loosely typed JSON fields, image download, MD5 hashing, version
 * comparison and building alert dialogs. Most helpers read or write fields of the Model singleton,
 * so their results depend on that shared state. isLost may copy the player service's auxiliary
 * token into Model's token, and isConnected may refresh Model's networkStatus on a background
 * task. Several methods use Model's global service and its sub-services without null checks, so
 * they depend on serviceUp() being true first.
 */
package fm.rockola.rockolafm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import fm.rockola.R;
import fm.rockola.rockolafm.modelo.Density;
import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.NetworkStatus;
import fm.rockola.rockolafm.modelo.Size;
import fm.rockola.rockolafm.modelo.Station;
import fm.rockola.rockolafm.service.GlobalService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static String fullUrl(String url) {
		// The caller's url is appended straight after the token value with no separator added, so
		// it must supply its own.
		return Model.getInstance().rockolaURL + Model.getInstance().API_URL
				+ "token=" + Model.getInstance().token + url;
	}

	public static boolean serviceUp() {
		GlobalService global = Model.getInstance().global;
		// Readiness means the global service exists and all five of its sub-services (API,
		// database, action manager, storage, player) are non-null.
		if (global != null && global.getApiService() != null
				&& global.getDatabaseService() != null
				&& global.getActionManager() != null
				&& global.getStorageService() != null
				&& global.getPlayerService() != null) {
			return true;
		}
		return false;
	}

	public static boolean insNumber(Object val) {
		// True for any Number subclass, such as Integer or Double; a null val throws
		// NullPointerException from getClass().
		return Number.class.isAssignableFrom(val.getClass());
	}

	/**
	 * Returns true while the loading view is still shown, that is, while the services are not yet
	 * ready.
	 */
	public static boolean updateLoading(RelativeLayout loading) {
		if (Utils.serviceUp()) {
			loading.setVisibility(View.GONE);
			return false;
		} else {
			loading.setVisibility(View.VISIBLE);
		}
		return true;
	}

	public static String getVersion(Context context) {
		// Stays empty if the package lookup fails, so callers get "" rather than null.
		String retorno = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			retorno = info.versionName;
		} catch (Exception e) {
			Log.e("YourActivity", "Error getting version");
		}
		Log.i("Application.Version", retorno);
		return retorno;
	}
	public static boolean ping(String ping) {
		Boolean returnBol = false;
		try {
			URL url = new URL("http://" + ping);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(1700);
			urlc.connect();
			if (urlc.getResponseCode() == 200)
				returnBol = new Boolean(true);
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return returnBol;
	}
	public static Boolean isConnected() {
		// When the cached status is NotReachable, a background refresh is started, but this call
		// returns before it finishes. The result reflects the cached value, and a later call sees
		// the refreshed one.
		if (Model.getInstance().networkStatus == NetworkStatus.NotReachable) {
			new AsyncTask<Void, Void, NetworkStatus>() {
				@Override
				protected NetworkStatus doInBackground(Void... params) {
					return Model.getInstance().global.getNetworkStatus();
				}

				@Override
				protected void onPostExecute(NetworkStatus result) {
					Model.getInstance().networkStatus = result;
					super.onPostExecute(result);
				}
			}.execute();
		}
		if (Model.getInstance().networkStatus != NetworkStatus.NotReachable)
			return true;
		else
			return false;
	}
	public static boolean getMyBoolean(JSONObject object, String key) {
		// A missing key gives false; a non-boolean value falls back to an int, where any nonzero
		// number such as 2 gives true.
		boolean retorno = false;
		if (object.has(key)) {
			try {
				retorno = object.getBoolean(key);
			} catch (JSONException e) {
				try {
					retorno = object.getInt(key) != 0 ? true : false;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		return retorno;
	}

	public static boolean isLost() {
		// If the auxiliary token is longer than 5 characters and Model's token is null or shorter
		// than 5, the auxiliary token replaces it. For example, token "abc" and auxiliary
		// "abcdefg" leave token "abcdefg".
		if (Model.getInstance().global.getPlayerService().getAuxToken() != null
				&& Model.getInstance().global.getPlayerService().getAuxToken()
						.length() > 5
				&& (Model.getInstance().token == null || Model.getInstance().token.length() < 5)) {
			Model.getInstance().token = Model.getInstance().global
					.getPlayerService().getAuxToken();
		}

		// True when the token is null, or when it is shorter than 5 characters and the auxiliary
		// token is null or shorter than 5; false in every other case.
		return Model.getInstance().token != null
				&& (Model.getInstance().token.length() >= 5
				|| Model.getInstance().global.getPlayerService().getAuxToken() != null
				&& Model.getInstance().global.getPlayerService().getAuxToken()
						.length() >= 5) ? false : true;

	}
	public static Bitmap getBitmapFromURL(String strURL)
	{
		// Stays null when any exception occurs during connect or read, and BitmapFactory also
		// returns null for data it cannot decode.
		Bitmap bitmap = null;
		 
		try{
			if(Utils.log("StorageService")) Log.i("StorageService", strURL);
			
			URL url = new URL(strURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.connect();
			InputStream in = urlConnection.getInputStream();
			// The finally block closes the stream and disconnects even when decoding throws.
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				urlConnection.disconnect();
			}

		}catch (Exception e) {
		 e.printStackTrace();
		}
		 
		return bitmap;
	}
	/**
	 * The tag argument is ignored; every tag follows the single global allLog flag.
	 */
	public static boolean log(String tag) { return Model.getInstance().allLog; }
	  public static void CopyStream(InputStream is, OutputStream os)
	    {
	        final int buffer_size=1024;
	        try
	        {
	            byte[] bytes=new byte[buffer_size];
	            // Copies in 1024-byte chunks until read() returns -1; a failure stops the copy
	            // silently, and neither stream is closed here.
	            for(;;)
	            {
	              int count=is.read(bytes, 0, buffer_size);
	              if(count==-1)
	                  break;
	              os.write(bytes, 0, count);
	            }
	        }
	        catch(Exception ex){}
	    }
	  /**
	   * Returns null instead of throwing when the MD5 algorithm is unavailable.
	   */
	  public static String encodeToMD5(String string) {
			String hash;
			try {
				hash = getMd5Hash(string);
			} catch (NoSuchAlgorithmException e) {
				hash = null;
			}
			return hash;
		}
		public static String getMd5Hash(String input) throws NoSuchAlgorithmException {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input hashes according to
			// that encoding.
			byte[] messageDigest = md.digest(input.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);
			// BigInteger.toString(16) drops leading zero digits, so the hex string is left-padded
			// to the full 32 characters of a 128-bit digest.
			while (md5.length() < 32)
				md5 = "0" + md5;
			return md5;

		}

		public static Station containsIdInStationArray(ArrayList<Station> list,
				String newId) {
			// Linear scan that returns the first station whose id equals newId, or null when none
			// matches.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getStationId().equals(newId)) {
					return list.get(i);
				}
			}
			return null;
		}

		public static String getMyString(JSONObject object, String key) {
			// A missing key gives ""; otherwise the value is tried as a string, then as an int
			// converted to text, then as a boolean rendered as "true" or "false".
			String retorno = "";
			if (object.has(key)) {
				try {
					retorno = object.getString(key);

				} catch (JSONException e) {
					try {
						int number = object.getInt(key);
						retorno = Integer.toString(number);
					} catch (JSONException e1) {
						try {
							boolean flag = object.getBoolean(key);
							retorno = flag ? "true" : "false";
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
					}
				}
			}
			return retorno;
		}

		public static Date getMyDate(JSONObject object, String key) {
			// Text that does not match the pattern is logged and gives null.
			String dateAsString = Utils.getMyString(object, key);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = null;
			try {
				date = sdf.parse(dateAsString);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return date;
		}

		public static boolean isStationOffline(int stationID) {
			return Model.getInstance().global.getActionManager().getStationStatus(
					stationID) == ActionExecuter.StationStatusFinished;
		}
		public static AlertDialog noConecctionAlert(Context ctx) {
			String ok = ctx.getString(R.string.global_Ok); 
			String necesitasconexion = ctx.getString(R.string.global_necesitasconexion);

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			// Not cancelable, so the OK button is the only way to close the dialog.
			builder.setMessage(necesitasconexion).setCancelable(false)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			return alert;
		}

		public static AlertDialog noButtonDialog(Context ctx, String title,
				String content) {

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			// The dialog has no buttons and cannot be cancelled by the user, so the caller must
			// dismiss it in code.
			builder.setMessage(content).setTitle(title).setCancelable(false);
			AlertDialog alert = builder.create();
			return alert;
		}
		public static AlertDialog genericDialog(Context ctx, String value) {
			String ok =ctx.getString(R.string.global_Ok);

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(value).setCancelable(false)
					.setPositiveButton(ok,

							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			return alert;
		}
		public static AlertDialog genericTitleDialog(Context ctx, String title,
				String value) {
			String ok =ctx.getString(R.string.global_Ok);

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(title);
			builder.setMessage(value).setCancelable(false)
					.setPositiveButton(ok,

							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			return alert;
		}
		@SuppressWarnings("deprecation")
		public static float getFreeSpace(){
			  StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			  // Available bytes are the free block count times the block size, converted to
			  // megabytes. For example, 1000 blocks of 4096 bytes is 4,096,000 bytes, about 3.91
			  // MB.
			  double sdAvailSize = (double)stat.getAvailableBlocks()
			             * (double)stat.getBlockSize();
			  double megaAvailable = sdAvailSize / 1048576.0;
			  return (float) megaAvailable;
		}        
		public static AlertDialog genericDialogExit(Context ctx, String value) {
			String ok =ctx.getString(R.string.global_Ok);

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(value).setCancelable(false)
					.setPositiveButton(ok,

							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									dialog.cancel();
									// Pressing OK ends the app's own process right after closing
									// the dialog.
									int pid = android.os.Process.myPid();
									android.os.Process.killProcess(pid);
								}
							});
			AlertDialog alert = builder.create();
			return alert;
		}
	
		public static int getMyInt(JSONObject object, String key) {
			// A missing key gives 0; otherwise the value is tried as an int, then as a boolean
			// (true gives 1), then as text parsed with Integer.parseInt, and failures at the last
			// step leave 0.
			int retorno = 0;
			if (object.has(key))
				try {
					retorno = object.getInt(key);
				} catch (JSONException e) {
					try {
						boolean flag = object.getBoolean(key);
						retorno = flag ? 1 : 0;
					} catch (JSONException e1) {
						try {
							String text = object.getString(key);
							retorno = Integer.parseInt(text);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			return retorno;
		}
		public static void setSonandoButton(Button sonando) {
			// When the services are down, status keeps this default, which passes the check below.
			int status = ActionExecuter.StationStatusNoActionExecuter;
			if(Utils.serviceUp())
				status = Model.getInstance().global.getActionManager().getStationStatus(Model.getInstance().global.getPlayerService().getCurrentStationId());
			
			
			// The button is hidden first and shown only when a song is loaded, a volatile station
			// is set and the station is neither running nor waiting.
			sonando.setVisibility(View.GONE);
			if (Model.getInstance().songLoaded && Model.getInstance().currentVolatileStation != null
					&& status != ActionExecuter.StationStatusRunning && status != ActionExecuter.StationStatusWaiting) {
				sonando.setVisibility(View.VISIBLE);
			}
		}
		
		public static String relatedValues(ArrayList<Station> stations) {
			String ret = "";
			if(stations == null)
				return ret;
			// Stations "A" and "B" give "A, B, etc..."; an empty list gives just "etc..." and a
			// null list gives "".
			for (int i = 0; i < stations.size(); i ++) {
				ret += stations.get(i).getName() + ", ";
			}
			ret += "etc...";
			return ret;
		}
		public static boolean newVersion(String old, String nueva) {
			if(!nueva.equals("")) {
				// 3 . 0 . 0
				boolean salir = false;
				// Versions are compared part by part as integers. "3.0.0" against "3.1" gives true
				// at the second part, since 0 < 1. "3.0" against "3.0.1" gives true because only
				// the new version has a third part. Equal versions give false, and a non-numeric
				// part throws NumberFormatException.
				String[] oldArray = old.split("\\.");
				String[] newArray = nueva.split("\\.");
				int i = 0;
				while (!salir) {
					if (oldArray.length <= i) {
						return (newArray.length > i) ? true : false;
					}
					if (newArray.length <= i) {
						return false;
					}
					int oldNumber =  Integer.parseInt(oldArray[i]);
					int newNumber = Integer.parseInt(newArray[i]);
					if (oldNumber > newNumber) {
						return false;
					}
					if (oldNumber < newNumber) {
						return true;
					}
					i++;
				}
				return false;
			}
			return false;
		}
		public static boolean isNormalMedium(Activity act) {
			// True only for a medium-density screen of medium size.
			return Density.isMedium(act) && Size.isMedium(act);
		}
		public static boolean isXtraNormal(Activity act) {
			// True only for an extra-large-density screen of medium size.
			return Density.isXlarge(act) && Size.isMedium(act);
		}
}
