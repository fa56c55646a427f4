/*
 * Queues JSON report items, keeps unsent ones in a private app file with an in-memory copy, and
 * uploads them in size-limited batches. submit hands items to a ReportTask on a single background
 * thread. sendCached merges new items into the cache, saves them to the file when offline, and
 * otherwise posts one batch at a time through HttpClientUtil. After each post the response code
 * decides whether the cache is shrunk, rewritten whole or cleared. cachedJson is the shared state:
 * removeBatch, retainBatches, updateCache, clearCache and trimCache each replace or null it and
 * then write the file to match.
 */
package cn.jpush.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileCache {
	
	/**
	 * Cap on the summed byte size of cached items: splitIntoBatches stops collecting older items
	 * past it, and trimCache drops the oldest entries to get back under it.
	 */
	private static final int MAX_CACHE_SIZE = 1024 * 200;		// 缓存的最大值（200K）
	/**
	 * splitIntoBatches closes a batch when adding the next item would push the batch's byte total
	 * over this value.
	 */
	private static final int MAX_BATCH_SIZE = 1024 * 20;		// 每次发送最大数据量（20K）
	
	// Masked string table, unmasked once when the class is loaded.
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	private static final String logTag = JsonFileCache.class.getSimpleName();
	private static String _current_report_uri = "";
	private static String _endpoint_suffix = decode("");
	private static String _host = decode("");
	/**
	 * Static fields are initialised in textual order, so the strings table and _endpoint_suffix
	 * must stay declared above this line or this concatenation would read null.
	 */
	private static final String reportUrl = strings[8] + _endpoint_suffix;
	/**
	 * One worker thread, so submitted reports run one at a time in submission order and never
	 * touch the cache at the same moment.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	public static WeakReference<JSONObject> cachedRef = null;
	/**
	 * In-memory copy of the main cache file. sendCached loads it lazily, the batch helpers replace
	 * it, and clearCache and trimCache can set it back to null.
	 */
	public static JSONObject cachedJson = null;
	
	/**
	 * Held by writeCacheFile so that two writes cannot interleave on the same file.
	 */
	private static Object lock = new Object();
	
	// Each character is XOR-ed with a five-value key, cycling by position.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 28;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 46;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static String getCurrentUrl(){
		return _current_report_uri;
	}
	
	/**
	 * Adds the prefix and the suffix only when they are missing, so a second call with the result
	 * returns the same string. A null url throws NullPointerException.
	 */
	public static String setCurrentUrl(String url){
		if (!url.startsWith(strings[10])){
			url = strings[10] + url;
		}
		if (!url.endsWith(_endpoint_suffix)){
			url = url + _endpoint_suffix;
		}
		_current_report_uri = url;
		return _current_report_uri;
	}

	/**
	 * InetAddress.getByName performs a blocking DNS lookup, so this must not run on the Android
	 * main thread. If resolution throws, the last value from setCurrentUrl is returned, which is
	 * "" until that has been called.
	 */
	public static String getServerUrl(int i) {
		try {
			// Falls back to the current report url when the host cannot be resolved.
			InetAddress.getByName(strings[7]);
		} catch (Exception e) {
			return _current_report_uri;
		}
		
		return strings[8] + _host;
	}

	private static String compressAndEncode(String body){
		String ret = null;
		try {
			byte[] rawData = body.getBytes(strings[15]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gout;
			gout = new GZIPOutputStream(out);
			gout.write(rawData);
			// The GZIP stream must be closed before toByteArray so that its trailer is flushed.
			// Otherwise the digest would cover incomplete data.
			gout.close();
			byte[] zipData = out.toByteArray();
			out.close();
			ret = DeviceUtils.hashBytes(zipData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
  /**
   * Build signed string for upload process.
   * Returns null if the body, server time or service string is missing.
   * @param context application context
   * @param body report body json string
   * @param messageId unused
   * @return signed string
   */
  public static String buildSignedPayload(Context context, String body, int messageId){
    //Build signed parameter value.
    if(StringUtil.isEmpty(body)) {
      Logger.debug();
      return null;
    }
    String encoded = compressAndEncode(body);
    // Build time parameter value.
    long serverTime = DeviceUtils.getPushServiceTime(context);
    // A zero time means no server time has been recorded yet, so no signature can be built.
    if(serverTime == 0) {
      Logger.debug();
      return null;
    }
    // Build and generate report token;
    String token = DeviceUtils.getPushServiceString(context);
    if(StringUtil.isEmpty(token)){
      Logger.debug();
      return null;
    }
    token = DeviceUtils.md5(token);
    // The digest input is, in order, the time, the md5 of the service string and the body digest.
    // The result is the time's digits followed directly by the digest, e.g. time 12345 with digest
    // "ab12…" gives "12345ab12…".
    String signedVal = DeviceUtils.md5(serverTime + token + encoded);
    if (StringUtil.isEmpty(signedVal)){
      return null;
    }
    return serverTime + "" + signedVal;
  }
	
  /**
   * Build token string.
   * Returns null if the server time or service string is missing.
   * @param context application context
   * @return token string
   */
  public static String buildToken(Context context){
    //Build time parameter value.
    long serverTime = DeviceUtils.getPushServiceTime(context);
    if(serverTime == 0) {
      Logger.debug();
      return null;
    }
    // Build and generate report token;
    String token = DeviceUtils.getPushServiceString(context);
    if(StringUtil.isEmpty(token)) {
      Logger.debug();
      return null;
    }
    token = DeviceUtils.md5(token);
    // Same scheme as buildSignedPayload, but without the body component.
    String signedVal = DeviceUtils.md5(serverTime + token);
    if (StringUtil.isEmpty(signedVal)) {
      return null;
    }
    return serverTime + "" + signedVal;
  }
	
	/**
   * Encode data.
   * Returns null if encoding fails.
	 * @param body report body json string
	 * @return encoded string
	 */
	public static String encode(String body) {
		String ret = null;
		try {
			// getBytes() uses the platform default charset. Any exception here, including a
			// NullPointerException for a null body, yields null.
			ret = Codec.encodeToString(body.getBytes(), 10);
		} catch (Exception e) {
			Logger.warn();
		}
		return ret;
	}
	
	/**
	 * Walks from the last (newest) item backwards, so batches come out newest-first. Items that
	 * are not JSON objects are skipped. With sizes 12K then 12K from the end, the first goes in
	 * (0+12K ≤ 20K) and the second starts a new batch (24K > 20K), giving two batches.
	 */
	private static ArrayList<JSONArray> splitIntoBatches(JSONArray doing, int limit_size) {
		ArrayList<JSONArray> batches = new ArrayList<JSONArray>();
		int current_size = 0;
		int dropped = 0;
		JSONArray currentBatch = new JSONArray();
		JSONObject item;
		if (doing != null && doing.length() > 0){
			// Walk from the newest item back; stop once the total exceeds MAX_CACHE_SIZE.
			for (int i = doing.length()-1;i >= 0;i--){
				item = doing.optJSONObject(i);
				if (item != null){
					try {
						int size = item.toString().getBytes(strings[15]).length;
						dropped += size;
						// Once the running total passes the cap, older items are dropped. When i >
						// 1 the current item is excluded. When i == 1 it is still included. When i
						// == 0 it is batched normally.
						if (dropped > MAX_CACHE_SIZE){
							if (i > 1){
								if (currentBatch.length() > 0) {
									batches.add(currentBatch);
								}
								return batches;
							}else if (i == 1){
								currentBatch.put(item);
								batches.add(currentBatch);
								return batches;
							}
						}
						if (current_size + size > MAX_BATCH_SIZE){
							current_size = size;
							// If the very first item alone exceeds the batch size, an empty batch
							// is added here. sendCached skips empty batches.
							batches.add(currentBatch);
							currentBatch = new JSONArray();
							currentBatch.put(item);
							continue;
						}
						
						current_size += size;
						currentBatch.put(item);
					} catch (UnsupportedEncodingException e) {
						Logger.warn();
					}
				}
			}

			if (currentBatch.length() > 0 ){
				batches.add(currentBatch);
			}
		}
		return batches;
	}

	/**
	 * Close errors are ignored so that a finally block cannot replace the method's real result or
	 * exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Submit data by application context and JSON array.
	 * Null context or empty array are ignored.
	 * @param context application context
	 * @param newItems current report json array
	 */
	public static void submit(Context context, JSONArray newItems){
		if (context == null) {
			Logger.debug();
			return;
		}
		if (newItems == null || newItems.length() <= 0){
			Logger.debug();
			return;
		}
		
		// Work continues on the executor thread after this returns, so callers get no result or
		// error back.
		executor.execute(new ReportTask(context, newItems));
	}

	/**
	 * Submit data by application context and JSON object.
	 * @param context application context
	 * @param newItem current report json object
	 */
	public static void submit(Context context, JSONObject newItem){
		submit(context, new JSONArray().put(newItem));
	}

	/**
	 * Send report, and on success send the cached reports too.
	 * @param context application context
	 * @param data upload report data
	 */
	public static void sendReport(Context context, JSONObject data) {
		try {
			JSONArray report_data = new JSONArray();
			report_data.put(data);
			JSONObject report_body = new JSONObject();
			report_body.put(strings[0], report_data);
			
			boolean filled = fillCommonFields(report_body, context);
			if (filled){
				Logger.debug();

        int res = HttpClientUtil.postJsonGzip(context, report_body, true);
        switch(res) {
					case 200:
						Logger.debug();
						sendCached(context, null);
						break;
					default:
						break;
				}
			}
		} catch (JSONException e) {
		} catch (Exception ignored) {
		}
	}

	/**
	 * Send cached data.
	 * @param context application context
	 * @param newItems new report data
	 */
	static void sendCached(Context context, JSONArray newItems) {
		if (JsonFileCache.cachedJson == null) {
			JsonFileCache.cachedJson = readCacheFile(context, strings[1]);
		}
		JSONObject cachedJson = JsonFileCache.cachedJson;
		if (cachedJson == null){
			cachedJson = new JSONObject();
		}
		
		JSONArray cachedItems = cachedJson.optJSONArray(strings[0]);
		if (cachedItems == null){
			cachedItems = new JSONArray();
		}
		
		try {
			// 新产生的日志先加入缓存列表；断网时只写入缓存文件。
			if (newItems != null && newItems.length() > 0){
				for (int i = 0;i < newItems.length(); i++){
					cachedItems.put(newItems.get(i));
				}
			}
			// When offline, the merged list is saved to the file and nothing is posted. New items
			// therefore survive until the next connected call.
			if (!DeviceUtils.isNetworkConnected(context)){
				cachedJson.put(strings[0], cachedItems);
				writeCacheFile(context, strings[1], cachedJson);
				return;
			}
		} catch (JSONException e1) {
			// do nothing
		}
		
		if (cachedItems.length() <= 0) return;
		
		ArrayList<JSONArray> batches = splitIntoBatches(cachedItems, MAX_BATCH_SIZE);
		ArrayList<JSONArray> logBatches = new ArrayList<JSONArray>();
		logBatches.addAll(batches);
		JSONArray oneDoing;
		boolean tried = false;
		
		try {
			// the byte size is only measured for the log
			cachedItems.toString().getBytes(strings[11]);
			Logger.debug();
		} catch (UnsupportedEncodingException e) {
		}
		
		Logger.debug();

		for (int i = 0;i < batches.size(); i++){
			oneDoing = batches.get(i);
			if (tried) break;
			if (oneDoing.length() <= 0) {
				logBatches.remove(oneDoing);
				continue;
			}
			try {
				// This replaces the array in cachedJson with the current batch, so the post
				// carries only this batch. The full remaining set lives in logBatches, which
				// removeBatch and retainBatches write back.
				cachedJson.put(strings[0], oneDoing);
			} catch (JSONException e) {
				Logger.debug();
				removeBatch(context, cachedJson, oneDoing, logBatches);
				continue;
			}
			try {
				boolean filled = fillCommonFields(cachedJson, context);
				// With no server time or app key, the object is saved as it stands and the loop
				// stops.
				if(! filled){
					updateCache(context, cachedJson);
					break;
				}
			}catch (Exception ex){
				Logger.debug();
				updateCache(context, cachedJson);
				// 失败时直接退出
				break;
			}
			
			if (cachedJson != null){
				Logger.info();
			}
			
			int res = HttpClientUtil.postJsonGzip(context, cachedJson, true);
			// Each break below only leaves the switch, so the loop moves on to the next batch
			// except after 401. There, tried stops the loop at the top of the next pass.
			switch (res) {
				case 429:
				case 500:
				case 404:
				case -1:
					// These codes keep every remaining batch, including this one, for a later
					// attempt.
					retainBatches(context, cachedJson, logBatches);
					break;
				case -2:
				case -3:
				case -4:
				case -5:
					removeBatch(context, cachedJson, oneDoing, logBatches);
					break;
				case 200:
					removeBatch(context, cachedJson, oneDoing, logBatches);
				break;
				case 401:
					tried = true;
					clearCache(context);
					break;
				default:
				break;
			}
		}
	}

	private static void updateCache(Context c, JSONObject cachedJson) {
		JsonFileCache.cachedJson = cachedJson;
		writeCacheFile(c, strings[1], cachedJson);
	}
	
	/**
	 * writeCacheFile writes empty content for null, so the file is truncated rather than deleted.
	 */
	private static void clearCache(Context c) {
		// nullify cache.
		cachedJson = null;
		// 然后使用 null 去更新cache.
		writeCacheFile(c, strings[1], cachedJson);
	}
	
	/**
	 * needed is the byte count about to be added. The overflow is needed plus the cached bytes
	 * minus the cap. E.g. overflow 200 with leading entries of 150 and 80 bytes: both are dropped
	 * (0<200, 150<200) and later entries are kept because 230 ≥ 200.
	 */
	public static void trimCache(Context c, int needed){
		if (null == cachedJson) return;
		if (needed >= MAX_CACHE_SIZE){
			clearCache(c);
			return;
		}
		int cachedTotal = 0;
		try {
			// 先获得缓存的日志的字节数，然后加上 needed，得出总的字节数。
			cachedTotal = cachedJson.toString().getBytes(strings[11]).length;
		} catch (UnsupportedEncodingException e) {
		}
		
		// 实际超出了多少? 
		needed = (needed + cachedTotal) - MAX_CACHE_SIZE;
		
		if (needed <= 0){
			// no need to trim cache
			return ;
		}
		
		JSONArray reports = cachedJson.optJSONArray(strings[0]);
		if(reports != null && reports.length() > 0){
			try{
			int cachedBytes = 0;
			JSONObject json;
			JSONArray newReports = new JSONArray();
			
			for (int i = 0;i < reports.length();i++){
				
				json = reports.getJSONObject(i);
				if (json != null){
					// 当 cachedBytes 不小于 needed 时，保留这个日志及之后的所有日志，剪掉之前的日志。
					if(cachedBytes >= needed){
						newReports.put(json);
					}
					
					cachedBytes += json.toString().getBytes(strings[11]).length;
				}
			}
			
			if (newReports.length() > 0){
				cachedJson.put(strings[0], newReports);
			}else{
				// Every entry was dropped, so the whole cache object is discarded and the file
				// emptied.
				cachedJson = null;
			}
			
			writeCacheFile(c, strings[1], cachedJson);
			}catch (JSONException e) {
				return;
			}catch(UnsupportedEncodingException e){
				return;
			}
		}
	}

	/**
	 * Flattens all remaining batches into one array in batch order, so the rewritten file lists
	 * items newest-first. It then stores that array as both the in-memory and the file copy.
	 */
	private static void retainBatches(Context context, JSONObject obj, ArrayList<JSONArray> logBatches) {
		if (logBatches == null || logBatches.size() <= 0){
			clearCache(context);
		}
		JSONArray item;
		JSONObject itemObj;
		JSONArray present = new JSONArray();
		for (int i = 0; i < logBatches.size(); i++){
			item = logBatches.get(i);
			for (int j = 0; j < item.length(); j++){
				itemObj = item.optJSONObject(j);
				if (itemObj != null){
					present.put(item.optJSONObject(j));
				}
			}
		}
		try {
			obj.put(strings[0], present);
		} catch (JSONException e) {
		}
		cachedJson = obj;
		writeCacheFile(context, strings[1], obj);
	}

	/**
	 * With three batches, the first success leaves two in the file and the second leaves one. The
	 * third then sees size 1 and clears the cache entirely.
	 */
	private static void removeBatch(Context context, JSONObject obj, JSONArray batchDone, ArrayList<JSONArray> logBatches) {
		if (logBatches == null ){
			return;
		}
		if (logBatches.size() == 1){
			cachedJson = null;
			clearCache(context);
			return;
		}
		if (batchDone == null) return;
		if (logBatches.size() > 1){
			logBatches.remove(batchDone);
			JSONArray present = new JSONArray();
			JSONArray batch;
			JSONObject item;
			for (int i = 0; i < logBatches.size(); i++){
				batch = logBatches.get(i);
				for (int j = 0; j < batch.length(); j++){
					item = batch.optJSONObject(j);
					if (item != null){
						present.put(batch.optJSONObject(j));
					}
				}
			}
			try {
				obj.put(strings[0], present);
			} catch (JSONException e) {}
			cachedJson = obj;
			writeCacheFile(context, strings[1], cachedJson);
		}
	}
	
	  /**
	   * Fill common fields.
	   * @param obj report json object
	   * @param context application context
	   * @return whether the fields were filled
	   * @throws JSONException JSONObject exception
	   */
	private static boolean fillCommonFields(JSONObject obj, Context context) throws JSONException{
		obj.put(strings[5], "");
		
		long pushServiceTime = DeviceUtils.getPushServiceTime(context);
		if(pushServiceTime == 0){
			Logger.warn();
			return false;
		}
		
		obj.put(strings[3], pushServiceTime);
		String appKey = DeviceUtils.getAppKey(context);
		if(StringUtil.isEmpty(appKey)){
			Logger.warn();
			return false;
		}
		obj.put(strings[2], appKey);
		obj.put(strings[4], strings[6]);
		
		return true;
	}
	
	public static boolean writeCacheFile(Context context, String fileName, JSONObject jsonObj) {
		if (StringUtil.isEmpty(fileName)) {
			Logger.debug();
			return false;
		}

		String title = fileName.equals(strings[1]) ? strings[21] : strings[19];
		if (context == null){
			Logger.debug();
			return false;
		}

		// With a null object the content stays "", and MODE_PRIVATE overwrites the file, which
		// empties it.
		synchronized (lock) {
			String content = "";
			if (jsonObj != null) {
				content = jsonObj.toString();
                if(fileName.equals(strings[1])){
                    try {
                        Logger.verbose();
                    } catch (Exception e) {
                        Logger.verbose();
                    }
                }
			}
		
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				fileOutputStream.write(content.getBytes(strings[15]));
				return true;
			} catch (FileNotFoundException e) {
                Logger.debug();
				return false;
			} catch (UnsupportedEncodingException e) {
                Logger.debug();
				return false;
			} catch (IOException e) {
                Logger.debug();
				return false;
			} finally {
				closeQuietly(fileOutputStream);
			}
		}
	}
	
	/**
   * Read cached data from cache file.
   * Returns null if the file cannot be read or parsed.
	 * @param context application context
	 * @param fileName cache file name
	 * @return json object
	 */
	public static JSONObject readCacheFile(Context context, String fileName){
		if (fileName == null || fileName.length() <= 0){
			Logger.debug();
			return null;
		}
		
		String title = fileName.equals(strings[1]) ? strings[21] : strings[19];
		
		if (context == null){
			Logger.debug();
			return null;
		}

		FileInputStream fileInputStream = null;
		byte[] data = null;
		try {
			fileInputStream = context.openFileInput(fileName);
			int available = fileInputStream.available();
			// The buffer is sized from available() and filled by a single read call.
			data = new byte[available + 1];
			fileInputStream.read(data);
		} catch (FileNotFoundException e) {
            Logger.debug();
			// A missing file is the normal case before the first write. sendCached replaces the
			// resulting null with a fresh object.
			return null;
		} catch (IOException e) {
            Logger.debug();
			return null;
		} finally {
			closeQuietly(fileInputStream);
		}

		try {
			String str = new String(data, strings[15]);
			if (StringUtil.isEmpty(str)){
				Logger.debug();
				return null;
			}
			
			return new JSONObject(str);
		} catch (UnsupportedEncodingException e) {
			Logger.debug();
			return null;
		} catch (JSONException e) {
			Logger.debug();
			return null;
		}
	}
	
	  /**
	   * Reset cache information.
	   * @param context application context
	   */
	  public static void reset(Context context){
		    Logger.debug();
		    // Empties a second cache file, then empties the main cache file and its in-memory
		    // copy.
		    writeCacheFile(context, strings[24], null);
		    clearCache(context);
		  }
	
}
