/*
 * Fetches API responses through a cache kept in the Room feed table, keyed by the URL plus the
 * sorted parameters. getApi and postApi resolve a relative endpoint against app.baseUrl, add the
 * stored language id unless already present, and look the key up in RoomDb. A cached feed is
 * returned as it is when offline or still fresh. Otherwise, or when none exists, an HTTP request
 * is made, and its JSON body replaces the cached response and updates the load time. The listener
 * has only onSuccess: failures arrive there too, with the cached feed or null.
 */
package com.bradabex.ttb.codebase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.room.RoomDb;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager 
{
	/** Default lifetime for the cache system **/
	public static final int DEFAULT_LIFETIME = 3600;
	
	private final String METHOD_POST = "POST";
	private final String METHOD_GET = "GET";
	
	private static CacheManager instance;
	protected Context context;
	
	private CacheManager(Context c)
	{
		this.context = c;
	}
	
	/**
	 * Built on the first call with that Context; later calls get the same instance and ignore the
	 * Context they pass.
	 */
	public static CacheManager getInstance(Context c)
	{
		if(instance == null)
		{
			instance = new CacheManager(c);
		}
		return instance;
	}
	
	/**
	 * Example: "base/api" with {lang=1, id=7} gives "base/api:id=7:lang=1". Keys are sorted, so
	 * map order never changes the key; a null map gives the URL alone.
	 */
	private String makeCacheKey(String endpoint, Map<String, String> parameters)
	{
		String cacheKey = endpoint;
		
		if(parameters != null)
		{
			ArrayList<String> keys = new ArrayList<String>();
			keys.addAll(parameters.keySet());
			Collections.sort(keys);
			
			for(String key : keys)
			{
				String value = parameters.get(key);
				cacheKey += ":" + key + "="+ value;
			}
		}
		return cacheKey;
	}
	
	public void getApi(String endpoint, Map<String, String> parameters, int cacheLifetime, CacheManagerListener listener)
	{
		this.callApi(endpoint, parameters, METHOD_GET, cacheLifetime, listener);
	}
	
	public void postApi(String endpoint, Map<String, String> parameters, int cacheLifetime, CacheManagerListener listener)
	{
		this.callApi(endpoint, parameters, METHOD_POST, cacheLifetime, listener);
	}
	
	private void callApi(final String endpoint, Map<String, String> parameters, final String method, final int cacheLifetime, 
			final CacheManagerListener listener)
	{
		// A null endpoint returns without calling the listener at all.
		if(endpoint == null)
		{
			return;
		}
		
		final String url;
		
		// Anything not starting with "http", which covers "https" too, is treated as relative and
		// appended to app.baseUrl with no separator added.
		if(!endpoint.startsWith("http"))
		{
			url = new StringBuilder().append(AppConfig.getInstance().getString("app.baseUrl")).append(endpoint).toString();
		}
		else
		{
			url = endpoint;
		}

		if(parameters == null)
		{
			// A map is needed because the language id may be put into it below; a caller's map
			// gets that entry added in place.
			parameters = new HashMap<>();
		}

		SharedPreferences translations = this.context.getSharedPreferences("translations", Context.MODE_PRIVATE);
		// "1" is used when no language has been stored yet.
		String lang_id = translations.getString("lang", "1");

		String langParameter = AppConfig.getInstance().getString("app.languageParameter");
		// url.contains is a plain substring test, so the parameter name appearing anywhere in the
		// URL, such as in its query string, stops it from being added.
		if(!parameters.containsKey(langParameter) && !url.contains(langParameter)){
			parameters.put(langParameter, lang_id);
		}

		// Built after the language id is added, so each language is cached under its own key.
		final String cacheKey = makeCacheKey(url, parameters);
		Log.i("feed", "cache key = "+cacheKey);
		final RequestParams requestParams = new RequestParams(parameters);

		// check the cache
		RoomDb.Companion.getInstance().findBySlug(cacheKey, new RoomDb.FindResponse(){

			@Override
			public void feedFound(Feed feed) {
				// Offline, even a stale feed is returned from the cache. Online, needsRefresh with
				// cacheLifetime decides whether to fetch again.
				if(NetworkHelper.isOnline(context) && feed.needsRefresh(cacheLifetime)){
					// The cached feed is passed on, so a success updates that same object and a
					// failure can still return it.
					makeApiCall(method, feed, url, requestParams, cacheKey, listener);
				}
				else{
					if(listener != null){
						listener.onSuccess(feed, true);
					}
				}
			}

			@Override
			public void feedNotFound() {

				// first call
				makeApiCall(method, null, url, requestParams, cacheKey, listener);
			}
		});

	}


	private void makeApiCall(String method, Feed feed, String endpoint, RequestParams requestParams, String cacheKey, CacheManagerListener listener){
		if(method.equalsIgnoreCase("POST")){
			this.makePOSTCall(feed, endpoint, requestParams, cacheKey, listener);
		}
		else{
			this.makeGETCall(feed, endpoint, requestParams, cacheKey, listener);
		}
	}
	
	private void makeGETCall(final Feed feed, String endpoint, RequestParams requestParams, final String cacheKey, 
			final CacheManagerListener listener)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		// 30 seconds.
		client.setTimeout(30*1000);
		
		client.get(endpoint, requestParams, new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response)
			{
				// On a first fetch there is no cached feed, so a new one is created under the
				// cache key; the set calls below then apply to both cases.
				Feed feedObj = feed;
				if(feedObj == null){
					feedObj = new Feed(cacheKey, response.toString(), System.currentTimeMillis());
				}
				feedObj.setResponse(response.toString());
				feedObj.setLastLoad(System.currentTimeMillis());
				// The feed is saved under its slug, the cache key, so the next call with the same
				// URL, parameters and language finds it.
				RoomDb.Companion.getInstance().insert(feedObj);
				if(listener != null)
				{
					listener.onSuccess(feedObj, false);
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Feed feedObj = feed;
				if(feedObj == null){
					feedObj = new Feed(cacheKey, response.toString(), System.currentTimeMillis());
				}
				feedObj.setResponse(response.toString());
				feedObj.setLastLoad(System.currentTimeMillis());
				RoomDb.Companion.getInstance().insert(feedObj);
				if(listener != null)
				{
					listener.onSuccess(feedObj, false);
				}
			}
			
			// On failure, whatever the error body, the old cached feed is delivered with
			// isFromCache true. With no cached feed, the listener gets null.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				 Log.e("main", "error api", throwable);
				 if(listener != null) {
				 	listener.onSuccess(feed, feed != null);
				 }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
			{
				// Array and plain-string error bodies are funnelled into the JSONObject variant,
				// so every failure reaches the listener the same way.
				this.onFailure(statusCode, headers, throwable, (JSONObject)null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				this.onFailure(statusCode, headers, throwable, (JSONObject)null);
			}
		});
	}
	
	private void makePOSTCall(final Feed feed, String endpoint, RequestParams requestParams, final String cacheKey,
							  final CacheManagerListener listener)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30*1000);
				
		// Success handling matches GET; here the failure overloads funnel into the String variant
		// instead.
		client.post(endpoint, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response)
			{
				Feed feedObj = feed;
				if(feedObj == null){
					feedObj = new Feed(cacheKey, response.toString(), System.currentTimeMillis());
				}
				feedObj.setResponse(response.toString());
				feedObj.setLastLoad(System.currentTimeMillis());
				RoomDb.Companion.getInstance().insert(feedObj);
				if(listener != null)
				{
					listener.onSuccess(feedObj, false);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Feed feedObj = feed;
				if(feedObj == null){
					feedObj = new Feed(cacheKey, response.toString(), System.currentTimeMillis());
				}
				feedObj.setResponse(response.toString());
				feedObj.setLastLoad(System.currentTimeMillis());
				RoomDb.Companion.getInstance().insert(feedObj);
				if(listener != null)
				{
					listener.onSuccess(feedObj, false);
				}

			}
			
			// As for GET: the old cached feed marked as from the cache, or null.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				 Log.e("main", "error api", throwable);
				 if(listener != null) {
				 	listener.onSuccess(feed, feed != null);
				 }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				this.onFailure(statusCode, headers, (String)null, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
			{
				this.onFailure(statusCode, headers, (String)null, throwable);
			}
		});
	}
	
	public interface CacheManagerListener
	{
		void onSuccess(Feed feedData, boolean isFromCache);
	}
}
