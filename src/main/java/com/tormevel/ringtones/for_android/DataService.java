/*
 * Fetches ringtone search results, suggestions, notifications and trending keywords from the
 * server and parses the replies with Gson. Every public method builds a request with URLBuilder
 * and passes it to getSource. getSource picks cached or direct HTTP and retries directly once on
 * failure. Each caller then parses the reply as ObjectJson and copies its data list into a fresh
 * result. Errors are logged and end in an empty result instead of being thrown. Keywords are
 * cached in the shared static list, so later calls return it without a request once it holds
 * anything.
 */
package com.tormevel.ringtones.for_android;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DataService {

	private static final String TAG = DataService.class.getName();
	public static String urlCountry = ""; 
	public static String urlServerInfo = "";
 	public static List<Ringtone> keywords = new ArrayList<Ringtone>();

	/**
	 * Cached fetch: same as passing useCache = true.
	 */
	public static String getSource(AbstractURL url){
		return getSource(url, true);
	}
	/**
	 * Returns the response body, or an empty string when every attempt fails. useCache picks
	 * HttpRequest.sendGet rather than sendGetServer. Any exception from the first attempt leads to
	 * one more sendGetServer call, even when that first attempt was already sendGetServer.
	 */
	public static String getSource(AbstractURL url, boolean useCache) {
		String source = "" ; 
		try { 
			Utils.LOG("url.url()","url.url() " + url.url());
			
			if (useCache){ 
				source = HttpRequest.sendGet(url.url()); 
			}else { 
				source = HttpRequest.sendGetServer(url.url()); 
			}
			 
			
		} catch (Exception e) {
			
			Utils.LOG(e, TAG,"Exception");
			try { 
				source = HttpRequest.sendGetServer(url.url()); 
			} catch (Exception e1) {
				Utils.LOG(e1, TAG,"Exception");
			}
		}
		return source;
	}
	
	public static List<Ringtone> searchRingtone(String q, int p) {
		List<Ringtone> results = new ArrayList<Ringtone>();
		try { 
			// The trimmed query is URL-encoded as UTF-8 before it is added, so spaces and
			// non-ASCII text survive in the query string.
			String source = getSource(URLBuilder.getInstance()
				.search()
				.with(URLEncoder.encode(q.trim(), "UTF-8"))
				.page(p)
			);
			// Parsing is skipped for an empty body, for example when both fetch attempts failed,
			// and the empty list is returned.
			if (source != null && source.isEmpty() == false){
				Gson gson = new Gson();
				ObjectJson<Ringtone> data = gson
					.fromJson(source, ObjectJson.getType(Ringtone.class));
					results.addAll(data.getData());
			}
		} catch (Exception e) {
			Utils.LOG(e, TAG,"Exception");
		} 
		return results;
	}
	

	public static List<Ringtone> getSuggestion(String q, int size) {
		List<Ringtone> results = new ArrayList<Ringtone>();
		try { 
			String source = getSource(URLBuilder.getInstance()
				.suggestion()
				.with(URLEncoder.encode(q.trim(), "UTF-8"))
				.size(size)
			);
			if (source != null && source.length() > 0 ){
				Gson gson = new Gson();
				ObjectJson<Ringtone> data = gson
					.fromJson(source, ObjectJson.getType(Ringtone.class));
					results.addAll(data.getData());
			}
		} catch (Exception e) {
			Utils.LOG(e, "getSuggestion","Exception");
		} 
		return results;
	}

 
	/**
	 * The ignored ids are sent to the server as one comma-joined value and also filtered out here.
	 * A notification the server still returns with an ignored id is therefore dropped. This fetch
	 * bypasses the cache.
	 */
	public static List<Notify> getNotifies(String version
											, String region
											, Set<String> ignore) {
		List<Notify> results = new ArrayList<Notify>();
		try { 
			String source = getSource(URLBuilder.getInstance()
								.notifies()
								.from(version)
								.to(region)
								.sent(Utils.join(",", ignore))
								.end()
							, false
			);
			if (source != null && source.length() > 0 ){
				Gson gson = new Gson();
				ObjectJson<Notify> data = gson
					.fromJson(source, ObjectJson.getType(Notify.class));
				 
				// Example: with ignore = {"3"} and server ids 1, 3 and 5, only 1 and 5 are kept.
				if (ignore.isEmpty() == false){
					List<Notify> copyData = data.getData();
					for (Notify n : copyData){
						if (ignore.contains(n.getId()) == false){
							results.add(n);
						}
					}
				}else { 
					results.addAll(data.getData());
				}
			}
		} catch (Exception e) {
			Utils.LOG(e, "getNotifies","Exception");
		} 
		return results;
	}
	
 
	/**
	 * Runs at most one successful fetch per process. After the static list holds anything, it is
	 * returned as is. If it is still empty, every call requests again.
	 */
	public static List<Ringtone> getKeywords() {
		
		if (keywords != null && keywords.size() > 0)  return keywords;

		try {
			String source = getSource(URLBuilder
				.getInstance()
				.keywords()
			);
			
			if (source != null && source.length() > 0 ){
				Gson gson = new Gson();
				ObjectJson<LinkedTreeMap<String, String>> data = gson
					.fromJson(source, ObjectJson.getType(LinkedTreeMap.class));
				
				// Only the first data record's "keyword" field is used. It holds a comma-separated
				// string, for example "rock, pop", which becomes three entries: a leading
				// "search_trends" entry with a null third argument, then "rock" and "pop" after
				// trimming.
				if (data.getData().size() > 0){
					LinkedTreeMap<String, String> first = data.getData().get(0);
					String key = first.get("keyword");
					// The list is replaced only once a record exists, so a failed or empty reply
					// leaves the earlier list in place.
					keywords = new ArrayList<Ringtone>();
					keywords.add(Ringtone.newRingtone("", "search_trends", null));
					String[] split = key.split(",");
					
					for (int i = 0; i < split.length; i++) {
						String object = split[i].trim();
						keywords.add(Ringtone.newRingtone("", object, ""));
						
					}
				}
				
			}
		} catch (Exception e) {
			Utils.LOG(e,"getKeywords","Exception");
		}
		 
		return keywords;
	}
}
