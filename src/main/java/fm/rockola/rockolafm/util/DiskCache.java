/*
 * Keeps files in a folder on external storage, named by key, and tracks the folder's total size in
 * megabytes. initStorage must run first: it finds or creates the folder and sets cachePath, and
 * until then putObject, existFile and saveFile do nothing or report false. Before each store,
 * checkCacheSize compares free space and cache size with limits taken from Model, and it may wipe
 * the whole folder or the oldest files instead of storing. cacheSize is then measured again from
 * disk.
 */
package fm.rockola.rockolafm.util;

import android.os.Environment;

import fm.rockola.rockolafm.modelo.Model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class DiskCache {

	private static DiskCache instance = new DiskCache();
	protected File cachePath = null;
	protected String folderPath = "Cache";
	/**
	 * Size in MB as last measured by refreshCacheSize; between measurements it does not follow
	 * changes to the folder.
	 */
	private float cacheSize;
	private static final int BUFFER_SIZE = 65536; // 64kb

	public static final int IMAGE = 1;
	public static final int AUDIO = 2;

	private DiskCache() {
	}

	public static DiskCache getInstance() {
		return instance;
	}

	/**
	 * type is not read here; every file is stored the same way.
	 */
	public void putObject(File file, String key, int type ) throws IOException{

		if (cachePath == null)
			return;
		// Put the file in the disk cache folder under the given key
		if (checkCacheSize() && file != null){
			saveFile(file, key, false);
		}
		// Cleaning and saving both change what the folder holds, so its size is measured again.
		cacheSize = refreshCacheSize (cachePath);
	}

	public void putObjectWithFileName(String filename, String key){}

	public boolean popObjectWithKey (String key, String toFileName) {

		return true;
	}

	public void removeObjectWithKey (String key) {

	}

	public File getObjectWithKey(String key) {

		File file = new File (cachePath.getAbsolutePath()+File.separator+key);
		if (! file.exists())
			file = null;
		return file;
	}

	public boolean existFile (String filePath){
		if (cachePath == null)
			return false;
		File theFile = new File (cachePath.getAbsolutePath()+File.separator+filePath);
		return theFile.exists();		
	}

	//check if there is enough space for file and return true if it is possible to save it
	public boolean checkCacheSize(){
		// True only when neither cleanup runs, so after a cleanup the caller's file is not stored
		// on that call even though space was freed.
		boolean ret = false;
		float freeFileSystemSize = Utils.getFreeSpace();
		if (freeFileSystemSize <= Model.getInstance().minAvailableSizeForFileDownload ){
			cleanAllObjects();
		}else if (cacheSize >= Model.getInstance().diskCacheMB ){
			cleanSomeObjects();
		}else{
			ret = true;
		}

		return ret;
	}

	public void cleanAllObjects(){

		File dir = cachePath;
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()){
				file.delete();      	
			}
		}
	}

	public void cleanSomeObjects(){

		File[] files = cachePath.listFiles();
		Arrays.sort(files, filecomparator);
		// Half the configured cache size in bytes: with diskCacheMB at 100 this is 50 * 1024 *
		// 1024 = 52428800.
		int valueToDelete = (Model.getInstance().diskCacheMB / 2) * 1024 * 1024;
		int count = 0;
		// Files go oldest first, and the check comes after the delete, so the file that pushes
		// count past the target is removed too.
		for (File file : files) {
			count += file.length();
			file.delete();
			if (count > valueToDelete)
				break;
		}
	}

	/**
	 * Orders files by last modification time, oldest first, which makes cleanSomeObjects remove
	 * the least recently written files.
	 */
	Comparator<? super File> filecomparator = new Comparator<File>(){

		@Override
		public int compare(File lhs, File rhs) {
			long timel = lhs.lastModified();
			long timer = rhs.lastModified();
        	int diff = 0;
        	if      (timel > timer) diff = 1;
            else if (timel < timer) diff = -1;
			return diff;
		}
		
	};
	//obtain the size in MB of a given folder
	public float refreshCacheSize (File dir){
		long size = 0;

		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				System.out.println(file.getName() + " " + file.length());
				size += file.length();
			}
			else{
				// A subfolder's size comes back in MB from the recursive call and is turned back
				// into bytes before it is added.
				size += refreshCacheSize(file) * 1024 * 1024;
			}
		}
		// Bytes become MB: 3145728 bytes gives 3.0.
		return size / (1024f * 1024);

	}

	public void initStorage(){

		File baseDirectory = Environment.getExternalStorageDirectory();
		String packageName=Model.getInstance().global.getApplication().getPackageName();

		String appDataBaseDirectoryPath = baseDirectory.getAbsolutePath() + File.separator + packageName + File.separator + folderPath + File.separator;
		File appDataBaseDirectory = new File(appDataBaseDirectoryPath);

		// A missing folder is created only when storage is mounted writable; if that or mkdirs
		// fails, cachePath stays null and the cache stays off.
		if (!appDataBaseDirectory.exists()) {
			if (storageWriteable())
				if (appDataBaseDirectory.mkdirs())
					cachePath = appDataBaseDirectory;
		} else {
			cachePath = appDataBaseDirectory;
		}

		if (cachePath != null)
			cacheSize = refreshCacheSize (cachePath);
	}

	protected boolean storageWriteable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	protected boolean storageReadable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}

	public boolean saveFile (File file, String name, boolean doTransform){

		if(cachePath == null)
			return false;
		
		else if(Utils.getFreeSpace() <= Model.getInstance().minAvailableSizeForFileDownload )
			return false;

		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		boolean errorAcceso = false;
		try 
		{
			String pathEntero = cachePath.getAbsolutePath() + File.separator;
			File f = new File(pathEntero);
			// The folder may have been removed since initStorage, so it is created again when
			// storage allows.
			if (!f.exists() && storageWriteable()) {
				if (! f.mkdirs()){
					errorAcceso = true;
				}
			}
			
			if (!errorAcceso){ //se crea si se pudo acceder
				input = new BufferedInputStream(new FileInputStream(file));
				f = new File(pathEntero + name);
				output = new BufferedOutputStream(new FileOutputStream(f),BUFFER_SIZE);  
		
				byte data[] = new byte[BUFFER_SIZE];
		
				int count;
				int total = 0;
		
				// Copies in 64 KB chunks until read returns -1 at the end of the source file.
				while (((count = input.read(data)) != -1))
				{  
					total += count;
					output.write(data, 0, count);
				}  
		
				output.flush();
			}else{
				return false;
			}

		} 
		catch(Exception error)
		{
			// Close errors are ignored so that they cannot replace the false result; finally
			// closes the same streams again.
			if(output != null)
				try{output.close();}catch (Exception e){}
			if(input != null)
				try{input.close();}catch (Exception e){}
			return false;
		}
		finally
		{
			if(output != null)
				try{output.close();}catch (Exception e){}
			if(input != null)
				try{input.close();}catch (Exception e){}
		}
		return true;
	}

	public String getFullPath(String filePath){
		// Only builds the path string; no file has to exist there.
		return cachePath+File.separator+filePath ;
	}

}
