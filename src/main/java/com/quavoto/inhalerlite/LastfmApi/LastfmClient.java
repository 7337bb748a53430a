/*
 * Wraps Last.fm web-service calls: each public method fills an ApiRequest with the call's fields,
 * then passes it to fetch for read calls sent by GET, or straight to execute for signed write and
 * login calls sent by POST. execute places the fields in the URL or in the body, and httpRequest
 * performs the HTTP exchange, tried up to three times on SSL or socket errors. The reply is parsed
 * into a JSONObject. The list methods unwrap a named container object whose item field may hold an
 * array or a single object. apiKey, language and baseUrl are fixed at construction and shared by
 * every call.
 */
package com.quavoto.inhalerlite.LastfmApi;

import android.content.Context;
import android.util.Log;

import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.Utils;
import com.perm.utils.NetworkException;
import com.perm.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Java client api for Last.fm
 *
 * via https://ws.audioscrobbler.com/2.0/
 * Always use https calls
 */
public class LastfmClient {
	final String baseUrl = System.getProperty("inhaler.lastfm.host", "https://ws.audioscrobbler.com") + "/2.0/";
	final String logTag="LastFM.Api";
	/**
	 * When true, requests only ask for gzip; httpRequest decompresses according to the reply's
	 * Content-Encoding header, not this flag.
	 */
	boolean useGzip = true;
	private String language;
	private String apiKey;
	private Context context;



	public LastfmClient(String apiKey, Context context, Locale locale) {
		this.context = context;
		this.apiKey = apiKey;
		// With a null locale, language stays null and fetch sends no lang field.
		if (locale != null) language = locale.getLanguage();
	}

	private JSONObject fetch(ApiRequest request) throws IOException, JSONException {
		// This changes the caller's request object itself, so a reused request keeps the lang
		// field.
		if (language != null) request.addParam("lang", language);
		boolean isPost = false;
		return execute(request, isPost);
	}

	/**
	 * With sendInput true, the fields, method and key travel in a POST body and the URL holds only
	 * the format flag; otherwise buildUrl puts everything in the query. Only SSLException and
	 * SocketException are retried; any other IOException, and a non-JSON reply (JSONException),
	 * reach the caller at once.
	 */
	private JSONObject execute(ApiRequest request, boolean sendInput) throws IOException, JSONException {
		String body="";
		String url;
		if (sendInput) {
			//POST requests carry their parameters in the body
			body = request.encodeParams(sendInput)+ "&method="+request.method +"&api_key="+apiKey;
			url = baseUrl + "?format=json";
		}
		else {
			url = buildUrl(request, sendInput);
		}
		// For POST calls this logs only the bare endpoint; the body is never logged.
		Log.i(logTag, "url="+url);

		String response ="";
		// A success breaks out of the loop, and the first two failures return from retryOnError so
		// the next attempt starts at once; the third rethrows, so after the loop response always
		// comes from a successful attempt.
		for(int attempt=1; attempt<=3; attempt++){//3 attempts
			try{
				if(attempt != 1) Log.i(logTag, "try "+attempt);
				response = httpRequest(url, body, sendInput);
				break;
			}catch(SSLException e) {
				retryOnError(attempt, e);
			} catch (SocketException e) {
				retryOnError(attempt, e);
			}
		}
		// POST replies, including a session from getMobileSession, are kept out of the log.
		if (!sendInput) Log.i(logTag, "response="+response);

		JSONObject json = new JSONObject(response);
		checkError(json, url, request);

		return json;
	}

	/**
	 * No delay is added between attempts; the same exception object is rethrown on attempt 3.
	 */
	private void retryOnError(int attempt, IOException e) throws IOException {
		e.printStackTrace();
		if (attempt==3) throw e; //do not retry after third error
	}

	private void checkError(JSONObject json, String url, ApiRequest request) {
		if (!json.isNull("error")) {
		}
	}

	/**
	 * Example: method artist.getinfo with {artist=Cher, autocorrect=1} and key K gives
	 * baseUrl?format=json&method=artist.getinfo&artist=Cher&autocorrect=1&api_key=K.
	 */
	private String buildUrl(ApiRequest request, boolean sendInput) {
		String params = "";
		if (!sendInput) params = request.encodeParams(sendInput);
		if (params.length()!=0) params+="&";
		if (!sendInput) params+="api_key="+apiKey;
		// The method name is appended without encoding, so it must be a plain name such as
		// "user.getInfo".
		return baseUrl+"?format=json"+ "&method="+ request.method+"&"+params;
	}

	public Album getAlbumInfo(String artist, String album, String mbid) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("album.getinfo");

		// Only the " - " separator is collapsed: "A - B" becomes "A-B", while "A-B" and "A B" stay
		// as they are.
		artist = artist.replace(" - ","-");
		request.addParam("artist", artist);
		request.addParam("album",album);
		// addParam also drops an empty mbid, so "" behaves like null.
		if(mbid!=null) request.addParam("mbid", mbid);
		request.addParam("autocorrect", 1);
		// getJSONObject throws a JSONException when the reply has no "album" object, for instance
		// when it carries an error object instead.
		return Album.fromJson(fetch(request).getJSONObject("album"));
	}

	public Artist getArtistInfo(String artist, String mbid) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("artist.getinfo");

		artist = artist.replace(" - ","-");
		request.addParam("artist", artist);//name
		if(mbid!=null) request.addParam("mbid", mbid);
		request.addParam("autocorrect", 1);

		return Artist.fromJson(fetch(request).getJSONObject("artist"));
	}

	public Track getTrackInfo(String track, String artist, String mbid, boolean autocorrect) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("track.getinfo");

		artist = artist.replace(" - ","-");
		request.addParam("artist", artist);
		request.addParam("track",track);
		if(mbid!=null) request.addParam("mbid", mbid);
		// When autocorrect is false the field is left out, not sent as 0.
		if(autocorrect) request.addParam("autocorrect", 1);

		return Track.fromJson(fetch(request).getJSONObject("track"));
	}

	/**
	 * For a status of 400 or above, HttpURLConnection.getInputStream throws an IOException; such
	 * replies therefore surface as exceptions, and execute does not retry them.
	 */
	public String httpRequest(String url, String body, boolean post) throws IOException {
		java.net.HttpURLConnection connection=null;
		try {
			// This is a process-wide JVM property, so it also turns off keep-alive for every later
			// HttpURLConnection in the app.
			System.setProperty("http.keepAlive", "false");
			URL u = new URL(url);
			connection = (java.net.HttpURLConnection) u.openConnection();

			// Connect and read each wait up to 30 seconds, so three failed attempts can block the
			// calling thread for minutes; call this off the UI thread.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			connection.setUseCaches(false);
			// Output is enabled only for POST, since a connection with output enabled is sent as a
			// POST.
			connection.setDoOutput(post);
			connection.setDoInput(true);
			String method = post? "POST" : "GET";
			connection.setRequestMethod(method);

			if(useGzip) connection.setRequestProperty("Accept-Encoding", "gzip");

			String agt = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
			connection.setRequestProperty("User-Agent", agt);
			Utils.logError(connection.getRequestProperty("User-Agent"));

			// The body must be written before getResponseCode, which completes the request.
			if (post) {
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
			}

			int code = connection.getResponseCode();
			Log.i(logTag, "code="+code);

			// HttpURLConnection reports -1 when the reply is not valid HTTP.
			if (code == -1) {
				throw new NetworkException("Network error");
			}

			InputStream is = connection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is,8192);
			// The header is compared case-insensitively, so "GZIP" also triggers decompression; a
			// missing header means the stream is read as it is.
			String encoding = connection.getHeaderField("Content-Encoding");
			return StreamUtils.convertStreamToString(encoding!=null && encoding .equalsIgnoreCase("gzip")
					? new GZIPInputStream (bis)
					: bis);

		} finally {
			// The return expression, including reading the whole stream, is evaluated before this
			// finally block runs, so disconnecting here does not cut the read short.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Requests a single page of up to 100 entries; when "artist" is neither an array nor an
	 * object, Artist.fromJson is handed null.
	 */
	public ArrayList<Artist> getChartTopArtists() throws IOException, JSONException{
		ApiRequest request = new ApiRequest("chart.getTopArtists");
		request.addParam("limit", 100);

		ArrayList<Artist> list = new ArrayList<Artist>();
		JSONObject o = fetch(request).getJSONObject("artists");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("artist");
		if (array != null ) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Artist.fromJson(((JSONObject) array.get(i))));
			}
		} else list.add(Artist.fromJson(o.optJSONObject("artist")));
		return list;
	}


	/**
	 * A null or non-positive page becomes 1, so page 0 or -3 both request "1"; a null limit or
	 * user is simply left out.
	 */
	public ArrayList<Track> getRecentTracks(Integer limit, String user, Integer page)  throws IOException, JSONException{
		ApiRequest request = new ApiRequest("user.getRecentTracks");
		if (limit != null) request.addParam("limit", limit);
		if(page!=null && page>0) request.addParam("page", page);
		else request.addParam("page", 1);
		request.addParam("extended", 1);
		request.addParam("user", user);
		ArrayList<Track> list = new ArrayList<Track>();
		JSONObject o = fetch(request).getJSONObject("recenttracks");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("track");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Track.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Track.fromJson(o.optJSONObject("track")));
		}
		return list;
	}

	public ArrayList<Artist> searchArtist(String name) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("artist.search");
		// Every hyphen is removed here, so "A-ha" is searched as "Aha", unlike the other methods,
		// which only collapse " - ".
		name = name.replace("-","");
		request.addParam("artist", name);
		request.addParam("limit", 30);
		ArrayList<Artist> list = new ArrayList<Artist>();
		// Both nested objects are required; a missing "results" or "artistmatches" throws a
		// JSONException.
		JSONObject o = (fetch(request).getJSONObject("results")).getJSONObject("artistmatches");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("artist");
		if (array != null ) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Artist.fromJson(((JSONObject) array.get(i))));
			}
		} else list.add(Artist.fromJson(o.optJSONObject("artist")));
		return list;
	}

	/**
	 * A null tag is dropped by addParam, leaving the request without a tag field.
	 */
	public ArrayList<Artist> getTagTopArtists(String tag, Integer limit, Integer page) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("tag.getTopArtists");
		request.addParam("tag", tag);
		if (limit != null) request.addParam("limit", limit);
		if (limit != null) request.addParam("page", page);
		ArrayList<Artist> list = new ArrayList<Artist>();
		JSONObject o = fetch(request).getJSONObject("topartists");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("artist");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Artist.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Artist.fromJson(o.optJSONObject("artist")));
		}
		return list;
	}
	/**
	 * limit is a primitive here, so it is always sent, even when it is 0.
	 */
	public ArrayList<Track> getArtistTopTracks(String artist, String mbid, int limit) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("artist.gettoptracks");
		artist = artist.replace(" - ","-");
		request.addParam("artist", artist);
		if(mbid!=null) request.addParam("mbid", mbid);
		request.addParam("autocorrect", 1);
		request.addParam("limit", limit);
		ArrayList<Track> list = new ArrayList<Track>();
		JSONObject o = fetch(request).getJSONObject("toptracks");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("track");
		if (array != null ) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Track.fromJson(((JSONObject) array.get(i))));
			}
		} else list.add(Track.fromJson(o.optJSONObject("track")));
		return list;
	}

	/**
	 * A null or empty period is left out, and page follows the same default-to-1 rule as
	 * getRecentTracks.
	 */
	public ArrayList<Artist> getUserTopArtists(String user, String period, Integer limit, Integer page) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("user.getTopArtists");
		request.addParam("user", user);
		if(limit!=null) request.addParam("limit", limit);
		if(page!=null && page>0) request.addParam("page", page);
		else request.addParam("page", 1);
		request.addParam("limit", limit);
		request.addParam("period", period);
		ArrayList<Artist> list = new ArrayList<Artist>();
		JSONObject o = fetch(request).getJSONObject("topartists");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("artist");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Artist.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Artist.fromJson(o.optJSONObject("artist")));
		}
		return list;
	}

	/**
	 * Sent as a signed POST that needs a session key sk; the signature is computed on the raw,
	 * unencoded values.
	 */
	public boolean updateNowPlaying(String track, String artist, String sk, int duration) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("track.updateNowPlaying");
		request.addParam("artist", artist);
		request.addParam("track", track);
		request.addParam("sk", sk);
		// Passing duration as a string means 0 is still sent as "0", which matches the "duration0"
		// fragment that the signature always includes.
		request.addParam("duration", String.valueOf(duration));
		// The signature concatenates name+value pairs in key order (api_key, artist, duration,
		// method, sk, track), then the secret. A new parameter must go into this string at its sorted place.
		request.addParam("api_sig",md5("api_key"+apiKey+"artist"+artist+"duration"+String.valueOf(duration)+"methodtrack.updateNowPlayingsk"+sk+"track"+track+AppConfig.appSecret));
		// The parsed reply is not inspected; true is returned whenever execute completes without
		// throwing.
		execute(request, true);
		return true;
	}

	public Track getTrack(String track, String artist, String mbid) throws IOException, JSONException{
		// Always asks the service to autocorrect the names.
		return getTrackInfo(track, artist, mbid, true);
	}

	/**
	 * Returns the digest as lowercase hex, or null if creating the digest throws, since every
	 * exception is caught and only printed.
	 */
	public String md5(String str) {
		MessageDigest digest;
		String hashtext = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(str.getBytes());
			byte[] bytes = digest.digest();
			// Signum 1 makes the number non-negative, so a first byte of 0x80 or more yields no
			// minus sign.
			BigInteger bigInt = new BigInteger(1,bytes);
			hashtext = bigInt.toString(16);
			// BigInteger drops leading zeros: a digest starting with byte 0x0a produces 31 hex
			// digits, and one "0" is prepended to reach 32.
			while(hashtext.length() < 32 ){
				hashtext = "0"+hashtext;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashtext;
	}

	/**
	 * The reply's container here is "tracks", not "toptracks" as in getArtistTopTracks.
	 */
	public ArrayList<Track> getTagTopTracks(String tag, Integer limit, Integer page) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("tag.getTopTracks");
		request.addParam("tag", tag);
		if (limit != null) request.addParam("limit", limit);
		if (limit != null) request.addParam("page", page);
		ArrayList<Track> list = new ArrayList<Track>();

		JSONObject o = fetch(request).getJSONObject("tracks");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("track");
		if (array != null ) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Track.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Track.fromJson(o.optJSONObject("track")));
		}
		return list;
	}

	/**
	 * Requests up to 100 albums from a single page.
	 */
	public ArrayList<Album> getArtistTopAlbums(String artist, String mbid) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("artist.gettopalbums");
		artist = artist.replace(" - ","-");
		request.addParam("artist", artist);
		if(mbid!=null) request.addParam("mbid", mbid);
		request.addParam("autocorrect", 1);
		request.addParam("limit", 100);


		ArrayList<Album> list = new ArrayList<Album>();
		JSONObject o = fetch(request).getJSONObject("topalbums");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("album");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Album.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Album.fromJson(o.optJSONObject("album")));
		}
		return list;
	}

	/**
	 * A null period, or a null limit, is simply left out.
	 */
	public ArrayList<Album> getUserTopAlbums(String user, String period, Integer limit, Integer page) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("user.getTopAlbums");
		request.addParam("user", user);
		if (limit != null) request.addParam("limit", limit);
		if (limit != null) request.addParam("page", page);
		request.addParam("limit", limit);
		request.addParam("period", period);

		ArrayList<Album> list = new ArrayList<Album>();
		JSONObject o = fetch(request).getJSONObject("topalbums");

		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("album");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Album.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Album.fromJson(o.optJSONObject("album")));
		}

		return list;
	}

	/**
	 * A null or empty name is dropped, leaving the request without a user field.
	 */
	public User getUser(String name) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("user.getInfo");
		request.addParam("user", name);

		return User.fromJson(fetch(request).getJSONObject("user"));
	}

	/**
	 * The items are read from the "albums" container.
	 */
	public ArrayList<Album> getTagTopAlbums(String tag, Integer limit, Integer page) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("tag.getTopAlbums");
		request.addParam("tag", tag);
		if (limit != null) request.addParam("limit", limit);
		if (limit != null) request.addParam("page", page);

		ArrayList<Album> list = new ArrayList<Album>();

		JSONObject o = fetch(request).getJSONObject("albums");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("album");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Album.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Album.fromJson(o.optJSONObject("album")));
		}
		return list;
	}




	/**
	 * The service's default count applies, since no limit is sent.
	 */
	public ArrayList<Artist> getSimilarArtists(String artist, String mbid) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("artist.getsimilar");

		artist = artist.replace(" - ","-");
		request.addParam("artist", artist);
		if(mbid!=null) request.addParam("mbid", mbid);
		request.addParam("autocorrect", 1);

		ArrayList<Artist> list = new ArrayList<Artist>();
		JSONObject o = fetch(request).getJSONObject("similarartists");
		//a single result is not returned as an array
		JSONArray array = o.optJSONArray("artist");

		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Artist.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Artist.fromJson(o.optJSONObject("artist")));
		}
		return list;
	}

	/**
	 * A signed POST; the timestamp is the current time in whole seconds since the epoch.
	 */
	public boolean scrobble(String track, String artist, String sk) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("track.scrobble");
		request.addParam("artist", artist);
		request.addParam("track", track);
		request.addParam("sk", sk);
		// The timestamp is computed once, so the sent field and the signed text hold the same
		// value.
		long timestamp = System.currentTimeMillis()/1000;

		request.addParam("timestamp", String.valueOf(timestamp));
		request.addParam("api_sig",md5("api_key"+apiKey+"artist"+artist+"methodtrack.scrobblesk"+sk+"timestamp"+String.valueOf(timestamp)+"track"+track+AppConfig.appSecret));

		execute(request, true);
		return true;
	}

	/**
	 * The password travels in the POST body and is signed along with the username; the signed text
	 * lists password before username, matching the sorted field order.
	 */
	public Session getMobileSession(String userName, String password) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("auth.getMobileSession");
		request.addParam("password", password);
		request.addParam("username", userName);

		request.addParam("api_sig",md5("api_key"+apiKey+"methodauth.getMobileSessionpassword"+password+"username"+userName+AppConfig.appSecret));
		JSONObject json = execute(request, true);
		return Session.fromJson(json.getJSONObject("session"));

	}

	/**
	 * page is null, and addParam(Integer) ignores null, so only the first page is requested.
	 */
	public ArrayList<Artist> getTagArtists(String tag) throws IOException, JSONException{
		return getTagTopArtists(tag, 100, null);
	}

	/**
	 * The text in artistname, with every hyphen removed, is sent as the album search term, limited
	 * to 100 results.
	 */
	public ArrayList<Album> searchAlbum(String artistname) throws IOException, JSONException{
		ApiRequest request = new ApiRequest("album.search");
		artistname = artistname.replace("-","");
		request.addParam("album", artistname);

		request.addParam("limit", 100);
		ArrayList<Album> list = new ArrayList<Album>();
		JSONObject o = fetch(request).getJSONObject("results");
		JSONObject o2 = o.getJSONObject("albummatches");
		//a single result is not returned as an array
		JSONArray array = o2.optJSONArray("album");

		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(Album.fromJson((JSONObject) array.get(i)));
			}
		} else {
			list.add(Album.fromJson(o2.optJSONObject("album")));
		}
		return list;
	}





}
