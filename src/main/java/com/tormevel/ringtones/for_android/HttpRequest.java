/*
 * Fetches text over HTTP GET and keeps recent responses in a static in-memory map. sendGet looks
 * the URL up in getCache, which on a miss calls sendGetServer; that opens the stream with
 * sendGetInputStream and reads it into a string. cleanCache empties the map and the DataService
 * keyword list.
 */
package com.tormevel.ringtones.for_android;

import android.util.SparseArray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpRequest {
	private static final String USER_AGENT = "TPcomv2/2.0 ";
	private static final SparseArray<String> cacheData;

	static {
		cacheData = new SparseArray<String>();
	}

	public static String sendGet(String url) {
		return HttpRequest.getCache(url);
	}

	public static String sendGetServer(String strURL) {
		// Null, empty and loopback URLs give null without a request; any failure after that gives
		// an empty string.
		if (strURL == null || strURL.isEmpty() || strURL.contains("/localhost") || strURL.contains("/127.0.0.1"))
			return null;

		String result = "";

			InputStream in = null;
			try {
				in = HttpRequest.sendGetInputStream(strURL);

				if (in != null) {
					result = Utils.getString(in);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
	}

	public static InputStream sendGetInputStream(String url) throws Exception {
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		con.setRequestMethod("GET");
		con.setRequestProperty("User-Agent", USER_AGENT + System.getProperty("http.agent"));
		con.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");

		String enc = "";
		try {
			enc = con.getContentEncoding();
		} catch (Exception e) {
			System.out.println("Error: ==============================================");
			e.printStackTrace();
		}
		// Only a gzip Content-Encoding is unwrapped; if reading the header failed, enc stays empty
		// and the raw stream is returned.
		return (enc != null && enc.contains("gzip")) ? new GZIPInputStream(con.getInputStream()) : con.getInputStream();
	}
	
	// Caches responses keyed by the URL without its mobileid parameter and domain.
	private static final int CACHE_SIZE = 10;
	private static String getCache(String url) {
		String shortURL;
		// The key drops everything from mobileid= on and then the domain, e.g. path?q=a&mobileid=5
		// becomes path?q=a& ; a match at index 0 strips nothing.
		if(url.indexOf("mobileid=") > 0) {
			shortURL = url.substring(0, url.indexOf("mobileid="));
		}
		else {
			shortURL = url;
		}
		int hashKey = shortURL.replace(URLBuilder.getInstance().getDomain(), "").hashCode();
		
		String data;
		if(HttpRequest.cacheData.indexOfKey(hashKey) >= 0) {
			data = HttpRequest.cacheData.get(hashKey);
		}
		else {
			// With more than 10 entries the whole map is emptied before a new key is added, so it
			// holds at most 11.
			if(HttpRequest.cacheData.size() > CACHE_SIZE) {
				HttpRequest.cacheData.clear();
			}
			HttpRequest.cacheData.put(hashKey, "");
			data = HttpRequest.sendGetServer(url);
			// A failed request, null or empty, is not kept, so the next call for that key asks
			// again.
			if (data == null || data.isEmpty()) {
				HttpRequest.cacheData.remove(hashKey);
			} else {
				HttpRequest.cacheData.put(hashKey, data);
			}
		}
		
		return data;
	}
	
	public static void cleanCache() {
		HttpRequest.cacheData.clear();
		if(DataService.keywords != null && DataService.keywords.size() > 0)
			DataService.keywords.clear();
		System.gc();
	}
}
