package fm.rockola.rockolafm.util;

import android.os.Environment;
import android.util.Log;

import fm.rockola.rockolafm.modelo.Model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PermanentCache {
	
	private static PermanentCache instance = new PermanentCache();
	protected File PermanentCachePath = null;
	protected String folderPath = "Permanent";
	
	private PermanentCache(){}
	
	public static PermanentCache getInstance(){
		return instance;
	}
	public void putObject(String nameFile, Object o){ 
		try{
			FileOutputStream fout = new FileOutputStream(PermanentCachePath+File.separator+nameFile+".dat");
	        ObjectOutputStream oos = new ObjectOutputStream(fout);
	        oos.writeObject(o);
	        oos.close();
		}catch (Exception e) { 
	         e.printStackTrace();
	    }
	}
	

	public boolean existObject (String fileName){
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
	    try{
	    	FileInputStream fin = new FileInputStream(PermanentCachePath+File.separator+fileName+".dat");
	        ObjectInputStream ois = new ObjectInputStream(fin);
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
