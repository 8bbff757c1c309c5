/*
 * Keeps the app's files in a "files" folder named after the package on external storage, filling
 * it from URLs, from other files or from bitmaps, and reading images back out. onCreate runs
 * initStorage, which sets basePath; most public methods return false, null or an empty array while
 * basePath is still null. Downloads and saves first compare free space against Model's minimum.
 * The three-argument downloadFile tries a local file, then DiskCache via storageFile, and only
 * then the network. Files may have their leading block rewritten through encodeHeader, and
 * failures are reported as broadcasts with the action constants below.
 */
package fm.rockola.rockolafm.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.util.DiskCache;
import fm.rockola.rockolafm.util.Encoder;
import fm.rockola.rockolafm.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import org.json.JSONException;

/**
 * Service to manage the saving of files within the device, also this
 * service provides functionality to read files from the stored
 * location.
 * 
 */
public class StorageService extends Service {
	/**
	 * Returned from onBind, so a client bound in the same process can cast the IBinder and call
	 * getService to reach this instance directly.
	 */
	public class StorageServiceBinder extends Binder {
		public StorageService getService() {
			return StorageService.this;
		}
	}


	/**
	 * Used both as the stream buffer size and as the size of the chunk array each copy loop reads
	 * into.
	 */
	private static final int BUFFER_SIZE = 65536;
	public static final String EVENT_STORAGE_COULD_NOT_INITIALIZE = "fm.biit.biitfm.service.storageservice.EVENT_STORAGE_COULD_NOT_INITIALIZE";
	public static final String BANNER_STORED = "fm.biit.biitfm.service.StorageService.BANNER_STORED";
	public static final String MAX_STATIONS = "fm.biit.biitfm.service.StorageService.MAX_STATIONS";
	
	protected final String tag = this.getClass().getSimpleName();
	private final IBinder binder = new StorageServiceBinder();

	/**
	 * The path to be used as base of the structures created by this class.
	 */
	protected File basePath = null;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Storage is set up here, before any client can bind, so basePath is already decided when
		// the first method is called.
		initStorage();
	}

    /**
     * Returns true only when the whole body was written and, if decode is set, encodeHeader also
     * succeeded. Image downloads skip the stream copy and go through downloadImageFile, which
     * re-encodes the bitmap instead.
     */
    public boolean downloadFile( String urlPath, String folder, String filePath, boolean decode, boolean imageDonwload ) {
    	if (basePath == null) return false;
    	boolean errorAcceso = false;
    	// getFreeFileSystemSize is in MiB and the test is "<=", so free space exactly equal to the
    	// minimum already refuses the download.
    	if( this.getFreeFileSystemSize() <= Model.getInstance().minAvailableSizeForFileDownload ) {
    		return false;
    	}
    	if(imageDonwload){
    		return downloadImageFile(urlPath, filePath);
    	}
    	BufferedInputStream input = null;
     	BufferedOutputStream output = null;
     	
    	try {
            URL url = new URL(urlPath);
            if(Utils.log("StorageService")){
                Log.i("StorageService", urlPath );
            }

            String path = basePath.getAbsolutePath() + File.separator;
            File pathFile = new File( path );
            // mkdirs is attempted only on mounted storage; when storage is not mounted,
            // errorAcceso stays false and the FileOutputStream below throws, which ends in the
            // catch and returns false.
            if ( !pathFile.exists() && this.storageWriteable() ) {
            	errorAcceso = !pathFile.mkdirs();
            }
            
            if (!errorAcceso) {

	            input = new BufferedInputStream(url.openStream(), BUFFER_SIZE);
	            File f = new File( path+filePath );
	            output = new BufferedOutputStream( new FileOutputStream(f), BUFFER_SIZE );
	
	            // Now we read from the input stream and write to the output stream.
	            int sizeReaded = 0;
	            byte[] data = new byte[BUFFER_SIZE];
	            int count;
	            while ((count = input.read(data)) != -1) {
	            	sizeReaded+=count;
	            	output.write(data, 0, count);
	            }
	
	            output.flush();
	            // encodeHeader needs at least 262144 bytes; a shorter download makes it throw, and
	            // the catch deletes the file and returns false.
	            if( decode )
	                encodeHeader( f );

            } else {
            	return false;
            }
        } catch(Exception e) {
            // A partial file is removed, so that it does not count as stored later.
        	if(output!=null) new File( basePath.getAbsolutePath() + File.separator + filePath ).delete();
        	return false;
        } finally {
            if(output!=null) try {
            	// flush and close the stream
            	output.close();
            } catch(Exception e) {
            }
            if(input!=null) try {
            	// close the stream
            	input.close();
            } catch(Exception e) {
            }
        }

        return true;
    }
    
	/**
	 * Returns null when Model has no banner path, when the file is absent, or when BitmapFactory
	 * cannot decode it.
	 */
	public Bitmap getLoadingBannerStorage() {
		String path = Model.getInstance().global.getBannerPath();
		if (path != null) {
			Bitmap myBitmap = null;

			File imageFile = new File(getFullPath(path));
			if (imageFile.exists()) {
				myBitmap = BitmapFactory.decodeFile(getFullPath(path));
			}
			return myBitmap;
		} else {
			return null; // image not exists
		}

	}
	
	/**
	 * The path is relative to basePath; null is returned for an uninitialized store, a null path,
	 * a missing file or undecodable data.
	 */
	public Bitmap getOfflineImage(String path) {
		if (basePath != null) {
			String newPath = basePath.getAbsolutePath() + (File.separator + path);
			if (path != null) {
				Bitmap myBitmap = null;
				File imageFile = new File(newPath);
				if (imageFile.exists()) {
					myBitmap = BitmapFactory.decodeFile(newPath);

				}
				return myBitmap;
			}
			return null; // image not exists
		} else {
			return null;
		}

	}
	
    /**
     * Takes the path as given, unlike existFile, which resolves it under basePath.
     */
    public boolean exist( String path ) {
    	File file = new File( path );
    	return file.exists();
    }
    
	/**
	 * basePath is dereferenced without a check, so initStorage must have succeeded first.
	 */
	public boolean existFile( String filePath ) {
    	File theFile = new File( basePath.getAbsolutePath() + File.separator + filePath );
    	if( theFile.exists() ) {
    		Log.i("StorageService", "Hit cache Files"+filePath);
    		return true;
    	}
    	return false;
    }
	


	
	/**
	 * The image is fetched as a Bitmap and saved as PNG, so the stored bytes are a re-encoding of
	 * the download, not a copy of it.
	 */
	private boolean downloadImageFile(String url, String path) {
		Bitmap mBitmap = Utils.getBitmapFromURL(url);
		if(mBitmap!=null){
			File file;
			String dirPath = basePath.getAbsolutePath()
					+ File.separator;
			File dir = new File(dirPath);

			if (!dir.exists()) {
				dir.mkdirs();
			}
			file = new File(dir, path);
			FileOutputStream fOut;
			try {
				fOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			try {
				// PNG is lossless, so the quality value 100 has no effect on the output.
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				if(Utils.log("StorageService")){
					Log.e("StorageService", "error fout");
				}
				e.printStackTrace();
				file.delete();
				return false;
			}
			try {
				// Also publishes the file to the device media store; a failure here is only logged
				// and the method still returns true.
				MediaStore.Images.Media.insertImage((getContentResolver()),
						file.getAbsolutePath(), file.getName(), file.getName());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if(Utils.log("StorageService")){
					Log.e("StorageService", "error Media store");
				}
			}
		} else {
			return false;
		}
		
		return true;
	}

	
	/**
	 * Saves the banner under the fixed name banner.pngrck without decoding. Because the
	 * three-argument downloadFile returns true when that file already exists, an existing file is
	 * kept and only the config entries are updated. BANNER_STORED is broadcast whether or not the
	 * download worked.
	 */
	private void getLoadingBannerOnline() throws IOException, JSONException {
		Model.getInstance().banner.setLoadingBannerImageURL(Model.getInstance().banner.getLoadingBannerImageURL());
		boolean success = downloadFile(Model.getInstance().banner.getLoadingBannerImageURL(),"banner.pngrck", false);
		if (success) {
			Model.getInstance().global.insertConfigWithName("BANNER_URL", Model.getInstance().banner.getLoadingBannerImageURL());
			Model.getInstance().global.updateBanner(Model.getInstance().banner.getLoadingBannerCampaignId(),"banner.pngrck");
		}

		Intent i = new Intent(BANNER_STORED);
		sendBroadcast(i);
	}

	/**
	 * Initialize the storage.
	 */
	protected void initStorage() {
		// Builds <external storage>/<package name>/files/. An existing directory is accepted even
		// on a read-only mount; otherwise it is created only when storage is mounted writable.
		File baseDirectory = Environment.getExternalStorageDirectory();

		String packageName = this.getPackageName();

		String appDataBaseDirectoryPath = baseDirectory.getAbsolutePath()
				+ File.separator + packageName + File.separator + "files"
				+ File.separator;

		File appDataBaseDirectory = new File(appDataBaseDirectoryPath);

		if (!appDataBaseDirectory.exists()) {
			if (storageWriteable()) {
				if (appDataBaseDirectory.mkdirs()) {
					basePath = appDataBaseDirectory;
				} else {

					// Storage available but unable to create directory
					Intent i = new Intent(
							EVENT_STORAGE_COULD_NOT_INITIALIZE);
					// basePath is left unchanged here, so on first creation it stays null and
					// later calls return their failure values.
					sendBroadcast(i);
				}
			} else {
				// Storage not available
				Intent i = new Intent(
						EVENT_STORAGE_COULD_NOT_INITIALIZE);
				sendBroadcast(i);
			}
		} else {
			basePath = appDataBaseDirectory;
		}

	}

	/**
	 * Checks if the path can be written.
	 * 
	 * @return <code>true</code> if the storage is ready to be written otherwise
	 *         <code>false</code>.
	 */
	protected boolean storageWriteable() {
		String state = Environment.getExternalStorageState();

		// Only a fully mounted volume counts as writable.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if the path can be read.
	 * 
	 * @return <code>true</code> if the storage is ready to be read otherwise
	 *         <code>false</code>.
	 */
	protected boolean storageReadable() {
		String state = Environment.getExternalStorageState();

		// Unlike storageWriteable, a read-only mount also counts as readable.
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns free space in MiB. Both factors are cast to float before multiplying, so a large int
	 * block count cannot overflow. For example, 100000 blocks of 4096 bytes give 409600000 bytes,
	 * about 390.6 MiB. Returns 0 when storage was never initialized or its directory is gone.
	 */
	public float getFreeFileSystemSize() {
		if (basePath == null) return 0;
		
		// Re-runs initStorage if the directory disappeared while the service was running, before
		// StatFs reads the path; if it cannot be made again, there is no free space to give.
		if (!basePath.exists()) {
			initStorage();
			if (!basePath.exists()) return 0;
		}
		
		StatFs stats = new StatFs(basePath.getAbsolutePath());
		float freeSize = (float) stats.getAvailableBlocks()
				* (float) stats.getBlockSize();
		freeSize /= 1024;
		freeSize /= 1024;

		return freeSize;
	}
	
	/**
	 * Writes the bitmap as PNG to basePath/path. With encode set, a PNG shorter than 262144 bytes
	 * makes encodeHeader throw, so false is returned while the PNG stays on disk.
	 */
	public boolean saveImageLocal(Bitmap bitmap, String path,
			boolean encode) {
		if (basePath == null) return false;
		
		if (getFreeFileSystemSize() <= Model.getInstance().minAvailableSizeForFileDownload) {
			return false;
		}

		File f = new File(basePath.getAbsolutePath() + File.separator + path);
		OutputStream os;
		try {
			os = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();

		} catch (IOException e) {
			Log.e("combineImages", "problem combining images", e);
			return false;
		}
		if (encode) {
			try {
				encodeHeader(f);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;

	}


	
	/**
    * Stores a file in the base path for this service.
    * @param orig the file to copy
    * @param filePath the name of the copy within the base path
    * @return <code>true</code> if the file was copied, otherwise <code>false</code>.
    */
    public boolean storageFile(File orig, String filePath) {
    	if (basePath == null) return false;
    	boolean errorAcceso = false;
    	// Free space here comes from Utils.getFreeSpace rather than getFreeFileSystemSize, but is
    	// compared with the same minimum.
    	if(Utils.getFreeSpace() <= Model.getInstance().minAvailableSizeForFileDownload) return false;
    	BufferedInputStream input = null;
     	BufferedOutputStream output = null;
     	
    	
    	try {
    		
    		String path = basePath.getAbsolutePath() + File.separator;
    		File pathFile = new File( path );
    		if ( !pathFile.exists() && this.storageWriteable() ) {
    			errorAcceso = !pathFile.mkdirs();
    		}
    		
    		if (!errorAcceso) {
    			
    			// If orig cannot be opened, output is still null, so the catch deletes nothing and
    			// returns false.
    			FileInputStream fis = new FileInputStream(orig);
				input = new BufferedInputStream(fis);
    			File f = new File( path+filePath );
    			output = new BufferedOutputStream( new FileOutputStream(f), BUFFER_SIZE );
    			
    			int sizeReaded = 0;
    			byte[] data = new byte[BUFFER_SIZE];
    			int count;
    			while ((count = input.read(data)) != -1) {
    				sizeReaded+=count;
    				output.write(data, 0, count);
    			}
    			
    			output.flush();
    			
    		} else {
            	return false;
            }
        } catch(Exception e) {
            // A partial file is removed, so that it does not count as stored later.
        	if(output!=null) new File( basePath.getAbsolutePath() + File.separator + filePath ).delete();
        	return false;
        } finally {
            if(output!=null) try {
            	// flush and close the stream
            	output.close();
            } catch(Exception e) {
            }
            if(input!=null) try {
            	// close the stream
            	input.close();
            } catch(Exception e) {
            }
        }

        return true;
    }
    
    /**
     * Lookup order: an existing file under basePath returns true with no network access; a
     * DiskCache entry is copied in through storageFile; only otherwise is the URL read. Unlike the
     * five-argument form, this path does not try to create the directory.
     */
    public boolean downloadFile( String urlPath, String filePath, boolean decode ) {
    	if (basePath == null) return false;
    	File theFile = new File( basePath.getAbsolutePath() + File.separator + filePath );
    	if( theFile.exists() ) {
    		Log.i("StorageService", "Hit cache Files"+filePath);
    		return true;
    	} else {
    		if ( DiskCache.getInstance().existFile( filePath ) ) {
    			Log.i("StorageService", "Hit cache Cache, and moved"+filePath);
    			File origin = DiskCache.getInstance().getObjectWithKey(filePath);
            	// The cached copy is stored as is; encodeHeader is not applied even when decode is
            	// true.
            	return storageFile(origin, filePath);				
			} else {
				if( this.getFreeFileSystemSize() <= Model.getInstance().minAvailableSizeForFileDownload ) {
		    		return false;
		    	}
				
		    	BufferedInputStream input = null;
		     	BufferedOutputStream output = null;
		     	
		    	try {
		            URL url = new URL(urlPath);
		            if(Utils.log("StorageService")){
		                Log.i("StorageService", urlPath );
		            }
		
		            input = new BufferedInputStream(url.openStream(), BUFFER_SIZE);
		            File f = new File( basePath.getAbsolutePath() + File.separator + filePath );
		            output = new BufferedOutputStream( new FileOutputStream(f), BUFFER_SIZE );
		
		            // Now we read from the input stream and write to the output stream.
		            int sizeReaded = 0;
		            byte[] data = new byte[BUFFER_SIZE];
		            int count;
		            while ((count = input.read(data)) != -1) {
		            	sizeReaded+=count;
		            	output.write(data, 0, count);
		            }
		
		            output.flush();
		            if( decode )
		                encodeHeader( f );
		            
		        } catch(Exception e) {
		            // A partial file is removed, so that it does not count as stored later.
		        	theFile.delete();
		        	return false;
		        } finally {
		            if(output!=null) try {
		            	// flush and close the stream
		            	output.close();
		            } catch(Exception e) {
		            }
		            if(input!=null) try {
		            	// close the stream
		            	input.close();
		            } catch(Exception e) {
		            }
		        }
		
		        return true;
			}
    		
    	}
    }
    /**
     * orig is left untouched; dest is overwritten and must hold at least 262144 bytes or
     * encodeHeader throws.
     */
    public void decodeFile( File orig, File dest ) throws Exception {
        this.copyFile( orig, dest );
        this.encodeHeader( dest );
    }

    public File[] listFiles() {
    	// Gives an empty array when storage was never initialized.
    	return ( basePath == null ) ? new File[0] : basePath.listFiles();
    }

	/**
	 * Deletes the given file.
	 */
	public void remove( File file ) {
		// The result of delete is ignored, so callers get no sign of failure.
		file.delete();
	}

	/**
	 * Deletes the path given.
	 * 
	 * @param path
	 *            , the path to be deleted.
	 */
	public void remove(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Concatenates basePath's string form with the relative name, giving the same location that
	 * the other methods build from getAbsolutePath.
	 */
	public String getFullPath(String filePath) {
		return basePath + File.separator + filePath;
	}

    /**
     * Overwrites dst from the start; the input is closed before the output, and errors from either
     * close are swallowed.
     */
    public static void copyFile(File src, File dst) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src), BUFFER_SIZE);
            out = new BufferedOutputStream(new FileOutputStream(dst), BUFFER_SIZE);

            byte[] buf = new byte[BUFFER_SIZE];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Rewrites only the first 262144 bytes in place: they are read, passed through
     * Encoder.transform with offset 0, and written back from position 0, leaving the rest of the
     * file as it was.
     */
    public void encodeHeader( File file ) throws Exception {
        RandomAccessFile handle = null;
        try {
            handle = new RandomAccessFile(file,"rw");
            byte[] buffer = new byte[ 262144 ];
            int read = handle.read( buffer );
            // A file shorter than 262144 bytes fails here before anything is written, so it is
            // left unchanged.
            if( read != 262144 )
                throw new Exception( "No se ha podido codificar el fichero" );

            buffer = Encoder.transform( buffer, 0 );
            handle.seek( 0 );
            handle.write( buffer );

        } catch( Exception e ) {
            throw e;
        } finally {
            if( handle != null )
                try {
                    handle.close();
                } catch ( Exception e ) {}
        }
    }
    
    public void test() {
    	// Logs only when Utils.log enables the "StorageService" tag.
    	if(Utils.log("StorageService")){
			Log.i("Concepto", "Soy Storage Service");
		}
    }

	
}
