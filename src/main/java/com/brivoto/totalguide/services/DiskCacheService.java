package com.brivoto.totalguide.services;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.StatFs;

import com.brivoto.totalguide.utils.DateTimeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Date;

public class DiskCacheService {

	private static String  					cache = null;
	private static long    					maxSize = (1024 * 1024 * 50); // Max - 50 MB
	private static long    					currentSize = 0;
	private static DatabaseService 			dbService = null;
	private static Context                  context = null;
	private static String logTag 			= "DISKCACHESERVICE";
	
	/**
	 * This function updates the total size of the cache currently used.
	 */
	private static void updateCurrentSize() {
	
		// Sums every file in the files directory, including those written by saveSerializable, not
		// just ".cache" files.
		File file = new File(cache);
		File[] filelist = file.listFiles();
		currentSize = 0;
		if(filelist != null)
		{
	  		for (int i=0; i < filelist.length; i++) {
				currentSize += filelist[i].length();
			}
		}
	}
	
	/**
	 * This function should be called only once in application lifecycle. An oppurtunnity to initialize all DiskCache objects.
	 * @param context The application context. Get it from getApplicationContext.
	 */
	public static void initialize( Context context ) {
		dbService    = new DatabaseService(context);
		cache        = context.getFilesDir().getAbsolutePath();
		LogService.i(logTag, "Cache path is: " + cache);
		updateCurrentSize();
		
		StatFs stats = new StatFs(cache);
		// The cast to long comes before the multiply so that blocks times block size cannot
		// overflow int.
		long availablecache = (long) stats.getAvailableBlocks() * stats.getBlockSize();
		// Caps the limit at free space. For example, with 50 MB (52,428,800 bytes) allowed but
		// only 20 MB free, maxSize becomes 20 MB.
		maxSize = (maxSize <= availablecache)?maxSize:availablecache;
		DiskCacheService.context = context;
		try {
			File httpCacheDir = new File(context.getCacheDir(), "image-cache");
			// The HTTP cache goes in the cache directory, apart from the ".cache" files, but it is
			// given the same maxSize limit.
			HttpResponseCache.install(httpCacheDir, maxSize);
		}
		catch (IOException e) {
			LogService.e(logTag,"HttpResponseCache installation failed.");
		}
	}
	
	/**
	 * This function queries the cache for data for a given key.
	 * @param key key for the data that needs to be retrieved.
	 * @return String returns the string value associated with the key. Returns null if key not found.
	 */
	public static String getData(String key) {
		
		try {
			CacheEntity ent = dbService.getEntry(key);
			
			File f = new File(String.format(cache+"/%s.cache", key));
			// An entry needs both its file and an unexpired database row. Otherwise both are
			// dropped, so reading an expired key also removes it.
			if ( f.exists() && ent != null && !ent.isExpired() ) {
				FileInputStream fis = new FileInputStream(f);
				// For a local file, available() gives the bytes left to read, which sizes the
				// buffer. An empty file returns null without being removed.
				int length = fis.available();
				fis.close();
				
				if ( length > 0 ) {
					char[] buf = new char[length];
					FileReader fwr = new FileReader(f);
					int read = 0;
					int res = 0;
					// read may return fewer characters than asked for, so it loops until the
					// buffer is full or end of file is reached.
					while (read < length && ( (res = fwr.read(buf, read, length - read)) != -1 )) {
						read += res;
					}
					fwr.close();
					
					dbService.updateAccessForEntry(key);
					return new String(buf, 0, read);
				}
			}
			else {
				removeData(key);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Evicts the oldest entries until at least size bytes are freed, since removeData lowers
	 * currentSize. It removes at most one entry per file listed. For example, with currentSize at
	 * 50 MB and size at 2 MB, rsize is 48 MB, so it stops once currentSize is 48 MB or less.
	 */
	private static synchronized void cull(long size) {
	
		long rsize = currentSize - size;
		File file = new File(cache);
		File[] filelist = file.listFiles();
		if(filelist != null) {
		
			for (int i=0; (i < filelist.length) && (rsize < currentSize); i++) {
				CacheEntity oldentry = dbService.getOldestEntry();
				if (oldentry == null) break; // the files left are not cache entries
				removeData(oldentry.getKey());
			}
		}
	}
	
	/**
	 * This function checks for data items having inserted key using saveData.
	 * @param key key for the data that needs to be checked.
	 * @return Boolean returns true if key exists and has not expired.
	 */
	public static synchronized Boolean checkData(String key) {
		try {
			CacheEntity ent  = dbService.getEntry(key);
			File        file = new File(String.format(cache+"/%s.cache", key));
			if (file.exists() && ent != null && !ent.isExpired()) {
				return true;
			}
			else {
				// A missing or expired entry is cleared here, so the saves that call this then
				// overwrite it.
				removeData(key);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * This function adds a keyvalue pair to the cache. 
	 * @param key key for the data that needs to be inserted.
	 * @param data Value associated with key
	 * @param cacheupto date when the data can be evicted.
	 */
	public static synchronized void saveData(String key, String data, Date cacheupto) {
		if (data == null) return;
		
		// if key already in cache then ignore.
		if( checkData(key) ) return;
		
		// Sizes are estimated with data.length(); currentSize below adds the file's byte length.
		if ( currentSize + data.length() > maxSize ) {
			cull( (currentSize + data.length()) - maxSize );
		}
		LogService.d(logTag, "Expiry date for "+key+" => "+cacheupto.toString());
		try {
			File fptr = new File(String.format(cache+"/%s.cache", key));
			FileWriter fwr = new FileWriter(fptr);
			try {
				fwr.write(data, 0, data.length());
				fwr.flush();
			} finally {
				fwr.close();
			}
			currentSize += fptr.length();
			
			Date dt = DateTimeUtility.utcNowWithoutOffset();
			CacheEntity ent = new CacheEntity(key, cacheupto, dt);
			dbService.addEntry(ent);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes an entry by key
	 * @param key key of the entry to be removed.
	 */
	public static synchronized void removeData(String key) {
		
		try {
			// The database row goes first, so a failed file delete still leaves the key
			// unreadable.
			dbService.deleteEntry(key);
			
			File file = new File(String.format(cache+"/%s.cache", key));
			if (file.exists()) {
				// The length is taken before deletion because it cannot be read afterwards.
				long length = file.length();
				file.delete();
				currentSize -= length;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * This function queries the cache for data for a given key and returns bytes.
	 * @param key key for the data that needs to be retrieved.
	 * @return byte[] returns the bytes associated with the key. returns null if key not found.
	 */
	public static byte[] getBinaryData(String key) {
		try {
			CacheEntity ent = dbService.getEntry(key);
			
			File f = new File(String.format(cache+"/%s.cache", key));
			// Expiry is not checked here. saveBinaryData stores an expiry equal to the insert
			// time.
			if ( f.exists() && ent != null ) {
				FileInputStream fis = new FileInputStream(f);
				int length = fis.available();
				
				if (length > 0) {
					byte[] buf = new byte[length];
					int read = 0;
					int res = 0;
					while (read < length && (res = fis.read(buf, read, length - read)) != -1) {
						read += res;
					}
					fis.close();
					
					dbService.updateAccessForEntry(key);
					return buf;
				}
				fis.close();
			}
			else {
				removeData(key);
			}
		}
		catch(Exception ex) {
			return null;
		}
		return null;
	}
	
	/**
	 * This function adds a keyvalue pair to the cache. 
	 * @param key key for the data that needs to be inserted.
	 * @param data byte[] to be stored.
	 */
	public static synchronized void saveBinaryData(String key, byte[] data) {
		if (data == null) return;
		
		if (checkData(key)) return;
		
		if (currentSize + data.length > maxSize) {
			cull( (currentSize + data.length) - maxSize );
		}
		
		try {
			File fptr = new File(String.format(cache+"/%s.cache", key));
			FileOutputStream fos = new FileOutputStream(fptr);
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
			currentSize += data.length;
			
			Date dt = new Date();
			// Expiry and access time are both "now". checkData will therefore report this key as
			// expired and let a later save replace it.
			CacheEntity ent = new CacheEntity(key, dt, dt);
			dbService.addEntry(ent);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * This function clears out the whole cache
	 */ 
	public static synchronized void clear()  {
		File file = new File(cache);
		File[] result = file.listFiles();
		if( result != null ) {
			for (int i=0; i < result.length; i++) {
				// Only ".cache" files are deleted. Serialized objects in the same directory
				// survive, and currentSize is recounted afterwards.
				if( result[i].toString().endsWith(".cache") ) {
					result[i].delete();
				}
			}
		}
		dbService.clearEntries();
		updateCurrentSize();
	}
	
	public static synchronized void saveSerializable( Object s, String filename) {
		// Does nothing until initialize has set the context.
		if(context==null) return;
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(s);
				os.close();
			} finally {
				fos.close();
			}
		}
		catch(FileNotFoundException fe) {
			LogService.e(logTag, "File not found while saving - "+filename);
		}
		catch(IOException ioe) {
			LogService.e(logTag, "Some io error ocurred while saving - "+ioe.getMessage());		
		}
	}
	
	public static synchronized Object getSerializable( String filename ) {
		// Stays null on any read failure, so callers cannot tell a missing file from a corrupt
		// one.
		Object s = null;
		try {
			FileInputStream fis = context.openFileInput(filename);
			ObjectInputStream is = new ObjectInputStream(fis);
			s = is.readObject();
			is.close();
		}
		catch (FileNotFoundException fe) {
			LogService.e(logTag, "File not found while retrieveing - "+filename);
		}
		catch (StreamCorruptedException sce) {
			LogService.e(logTag, "Stream corrupted while retrieveing - "+filename);
		}
		catch (IOException ioe) {
			LogService.e(logTag, "Some io error ocurred while retreiving - "+ioe.getMessage());
		}
		catch (ClassNotFoundException cce) {
			LogService.e(logTag, "Class not found while retreiving - "+filename);
		}
		return s;
	}
}
