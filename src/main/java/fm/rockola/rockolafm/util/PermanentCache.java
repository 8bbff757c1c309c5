/*
 * Stores objects on external storage as serialized files, each named by a key plus a .dat suffix,
 * and reads them back. initStorage must run first to find or create the folder and set
 * PermanentCachePath; until then existObject reports false. getObject restores only the listed
 * model types and java.util classes, so a file holding any other class reads back as null. Read
 * and write failures are printed and swallowed: putObject then leaves no file or a partial one,
 * and getObject returns null.
 */
package fm.rockola.rockolafm.util;

import android.os.Environment;
import android.util.Log;

import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.modelo.OfflineStation;
import fm.rockola.rockolafm.modelo.Song;
import fm.rockola.rockolafm.modelo.Station;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

public class PermanentCache {
	
	private static PermanentCache instance = new PermanentCache();
	protected File PermanentCachePath = null;
	protected String folderPath = "Permanent";
	// The folder is on shared storage, so only the types stored here are read back: an
	// OfflineStation with its stations and songs, and the java.util lists that hold them.
	private static final List<String> STORED_TYPES = Arrays.asList(OfflineStation.class.getName(), Station.class.getName(), Song.class.getName());
	
	private PermanentCache(){}
	
	public static PermanentCache getInstance(){
		return instance;
	}
	public void putObject(String nameFile, Object o){ 
		// Writing under an existing name replaces the old file; the object must be serializable,
		// or the failure is printed and nothing is stored.
		try (FileOutputStream fout = new FileOutputStream(PermanentCachePath+File.separator+nameFile+".dat")){
	        ObjectOutputStream oos = new ObjectOutputStream(fout);
	        oos.writeObject(o);
	        oos.close();
		}catch (Exception e) { 
	         e.printStackTrace();
	    }
	}
	

	public boolean existObject (String fileName){
		if (PermanentCachePath == null)
			return false;
		// Same naming rule as putObject: the key plus .dat inside the folder.
		File theFile = new File (PermanentCachePath.getAbsolutePath()+File.separator+fileName+".dat");
		if (theFile.exists()){
			Log.i("PermanentCache", "Hit cache Files" + fileName);
			return true;
		}
		else
			return false;
	}

	public Object getObject (String fileName){
		Object retorno = null;
	    try (FileInputStream fin = new FileInputStream(PermanentCachePath+File.separator+fileName+".dat")){
	        ObjectInputStream ois = new ObjectInputStream(fin) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		// The check runs for every class named in the stream, including the classes of
	        		// nested fields, so one class outside the list fails the whole read.
	        		if (!STORED_TYPES.contains(desc.getName()) && !desc.getName().startsWith("java.util."))
	        			throw new InvalidClassException(desc.getName(), "not a cached type");
	        		return super.resolveClass(desc);
	        	}
	        };
	        retorno = ois.readObject();
	        ois.close();        
	    }catch (Exception e) { 
	    	e.printStackTrace();
	    }
	    return retorno;
	}

	public void initStorage() {

		File baseDirectory = Environment.getExternalStorageDirectory();
		String packageName = Model.getInstance().global.getApplication()
				.getPackageName();

		String appDataBaseDirectoryPath = baseDirectory.getAbsolutePath()
				+ File.separator + packageName + File.separator + folderPath
				+ File.separator;
		File appDataBaseDirectory = new File(appDataBaseDirectoryPath);

		// The folder is created only when storage is mounted writable; otherwise
		// PermanentCachePath stays null.
		if (!appDataBaseDirectory.exists()) {
			if (storageWriteable()) {
				if (appDataBaseDirectory.mkdirs()) {
					PermanentCachePath = appDataBaseDirectory;
				}
			}
		} else {
			PermanentCachePath = appDataBaseDirectory;
		}
	}
	

	public File getFileWithKey(String key) {
		
			// Returns null when no file exists for the key.
			File file = new File (PermanentCachePath+File.separator+key+".dat");
			if (! file.exists())
				file = null;
			return file;
	}

	protected boolean storageWriteable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	protected boolean storageReadable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED)
				|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}
	
}
