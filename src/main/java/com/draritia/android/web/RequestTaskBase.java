/*
 * Base AsyncTask for every HTTP request. doInBackground checks connectivity, signals onStart, runs
 * the subclass's doBackgroundWork, and turns every outcome into either a response string or
 * errorMessage. onPostExecute then shows a toast where needed and calls onError or onComplete with
 * requestKey. Subclasses either POST through doPostSimple, which uses HttpManager's shared client
 * and handles gzip, or GET through doGetSimple. The token and device parameters are static and
 * shared by all tasks; request keeps the current HttpPost so cancel and abort checks can see it.
 */
package com.draritia.android.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.draritia.android.DraritiaApplication;
import com.draritia.android.utils.HttpManager;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.TokenException;
import com.draritia.android.utils.UserInitException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestTaskBase extends AsyncTask<String, String, String> implements IRequestTaskBase {
	private static final String NO_INTERNET = "no_internet";
	/**
	 * Static, so one value is shared by every task; subclasses insert it into request bodies as
	 * is.
	 */
	protected static String tokenValue;
	/**
	 * Request keys are passed back to callbacks so that one callback can tell its requests apart.
	 */
	public static final int KEY_GUEST_INIT = 256;
	public static final int KEY_GET_NEWS = 512;
	public static final int KEY_GET_DATA = 768;
	public static final int KEY_GET_TRACK = 1024;
	public static final int KEY_GET_AIRPORT_EVENTS = 2048;
	public static final int KEY_GET_SEARCH = 1536;
	public static final int KEY_GET_INFO = 1280;
	public static final int KEY_GET_AUTOCOMPLETE = 1792;
	public static final int KEY_SEND_FEEDBACK = 272;
	public static final int KEY_SIGNUP = 288;
	public static final int KEY_ELITE_AUTH = 304;
	public static final int KEY_GET_NEARBY = 2304;
	public static final String RB24_HOST = "http://www.flight-service.example/APIv1/";
	public static final String RB24_HOST_SSL = "https://www.flight-service.example/APIv1/";

	/**
	 * Null means success: onPostExecute picks onError or onComplete from this field, not from the
	 * result. Errors take the form "code - message", with "::internal" marking local failures.
	 */
	protected String errorMessage = null;
	/**
	 * Set only for UserInitException; it suppresses the generic server-error toast.
	 */
	private boolean userInitResponseError;
	protected static final String PREF_SUCCESS = "0 - ok";
	/**
	 * Set in doInBackground's finally block; cancel() uses it to skip tasks that have already
	 * finished.
	 */
	protected boolean requestDone;

	protected int requestKey;
	protected HttpPost request;
	protected byte[] sBuffer = new byte[512];
	protected IRequestCallbackSimple callback;

	/**
	 * Built once at class load and appended to every doPostSimple body.
	 */
	protected static String mobileParams = "client=AndroidApp" +
			"&device=" + StringUtils.getDeviceName() +
			"&version=" + StringUtils.getDeviceVersion();

	static {
		Logger.debug("LOG", "Basic params=" + mobileParams);
	}

	/**
	 * With this constructor, setCallback must be called before execution, because doInBackground
	 * calls callback.onStart without a null check.
	 */
	public RequestTaskBase(int requestKey) {
		this.requestKey = requestKey;
		request = null;
	}

	public RequestTaskBase(int requestKey, IRequestCallbackSimple callback) {
		this(requestKey);
		this.callback = callback;		
		request = null;
	}
	
	public void setCallback(IRequestCallbackSimple callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		String responseString = null;
		requestDone = false;
		userInitResponseError = false;
		try {			
			// With no network, onStart is never called; the NO_INTERNET sentinel tells
			// onPostExecute to show the connectivity toast.
			if (!isNetworkConnected()) {
				Logger.debug("WEB", "No connection!");
				errorMessage = "900 - no internet connection::internal";
				return NO_INTERNET;
			}
			
			callback.onStart(requestKey);
			errorMessage = null;
			responseString = doBackgroundWork(params);
			// If cancel was requested during the work, the result is blanked and marked
			// "--cancelled--"; AsyncTask then calls onCancelled rather than onPostExecute.
			if (isCancelled()) {
				errorMessage = "--cancelled--";
				responseString = "";
			} 
		} catch (UserInitException re) {
			errorMessage = re.getMessage();
			userInitResponseError = true;
			Logger.debug("WEB", errorMessage);
		} catch (TokenException e) {
			errorMessage = e.getMessage();
			Logger.debug("WEB", errorMessage);
		} catch (Exception e) {
			Logger.debug("WEB", Log.getStackTraceString(e));
			errorMessage = "900 - " + e.getMessage() + "::internal";
		} finally {
			requestDone = true;
		}
		return responseString;
	}

	/**
	 * Progress reaches the callback only when it implements IRequestCallback.
	 */
	protected void onProgressUpdate(String... values) {
		if (callback instanceof IRequestCallback) 
			((IRequestCallback)callback).onProgress(values);

		super.onProgressUpdate(values);
	}		
	
	@Override
	protected void onPostExecute(String result) { 
		super.onPostExecute(result);
		
		// While HttpManager reports shutdown, neither onError nor onComplete runs.
		if (HttpManager.isShut()) {
			Logger.debug("LOG", "Ignoring response - application stopping");
			return;
		}
		
		// onError is called for every error. The generic toast appears only when a POST was built
		// and was neither aborted nor cancelled, and the error is not a UserInitException; an
		// exception thrown before doPost leaves request null, so there is no toast.
		if (errorMessage != null) {
			if (NO_INTERNET.equals(result)) {
				Toast.makeText(DraritiaApplication.getAppContext(), "Not connected to Internet", Toast.LENGTH_LONG).show();
			} else 
			if (request != null && !request.isAborted() && !isCancelled() && !userInitResponseError) {
				Toast.makeText(DraritiaApplication.getAppContext(), "Error connecting to server, please try later", Toast.LENGTH_LONG).show();
			}
			callback.onError(requestKey, errorMessage);	
		} else {
			callback.onComplete(requestKey, result);
		}
	}
	
	/**
	 * Stores the HttpPost in request so getResponseString and onPostExecute can check isAborted,
	 * sets fixed headers, and executes it on HttpManager's shared client.
	 */
	protected HttpResponse doPost(String url, String referer, String cookie, HttpEntity postData) throws Exception {
		request = new HttpPost(url);
		
		if (postData != null)
			request.setEntity(postData);
		// Because gzip is requested, getResponseString must inflate compressed bodies.
		request.setHeader("Accept-Encoding", "gzip, deflate");
		request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		request.setHeader("Pragma", "no-cache");
		request.setHeader("Cache-Control", "no-cache");

		return HttpManager.getClient().execute(request);
	}

	/**
	 * Returns "" with no error when there is no shared client, so the callback gets onComplete
	 * with an empty string. A non-200 status closes the body and throws IOException with the
	 * reason phrase.
	 */
	protected String doPostSimple(String url, String postData) throws Exception {
		if (HttpManager.getClient() == null) return "";
		
		String s = "";
		// the common device parameters are appended to every request body
		if (!StringUtils.isEmpty(postData))
			s = postData + "&" + mobileParams;
		else
			s = mobileParams;

		Log.d("ARD", "URL: " + url);
		HttpResponse response = doPost(url, null, null, new StringEntity(s));
		StatusLine statusLine = response.getStatusLine();
		if(statusLine.getStatusCode() == 200) {
			return getResponseString(response);
		} else {
			try { 
				Logger.debug("LOG", "doPostSimple error " + statusLine.getStatusCode());
			} catch (Exception e) {
			}
			try {
				response.getEntity().getContent().close();
			} catch (Exception e) {
			}
			throw new IOException(statusLine.getReasonPhrase());
		}
	}

	/**
	 * Connect timeout is 3 seconds and no read timeout is set. Lines are joined without
	 * separators, so "[1,\n2]" arrives as "[1,2]". Exceptions are printed and rethrown to
	 * doInBackground.
	 */
	protected String doGetSimple(String getData) throws Exception {
		String result = "";
		URL urls;
		try {
			urls = new URL(getData);
			HttpURLConnection conn = (HttpURLConnection) urls.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3000);
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				result += line;
			}
			rd.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Reads the whole entity into memory first. A body marked gzip is inflated 32 bytes at a time
	 * with a cancel check on each step; an uncompressed body yields "" if the request was aborted
	 * or the task cancelled.
	 */
	protected String getResponseString(HttpResponse response) throws Exception {
		HttpEntity entity = response.getEntity();

		final byte[] content = EntityUtils.toByteArray(entity);
		final Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			// inflate in small chunks so that cancellation is noticed early
			final ByteArrayInputStream is = new ByteArrayInputStream(content);
			final GZIPInputStream gis = new GZIPInputStream(is, 32);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int bytesRead;
			final byte[] data = new byte[32];
			while ((bytesRead = gis.read(data)) != -1) {
				if (isCancelled()) {
					entity.consumeContent();
					return "";
				}
				bytes.write(data, 0, bytesRead);
			}
			gis.close();
			is.close();
			return new String(bytes.toByteArray());
		}

		entity.consumeContent();
		return (request.isAborted() || isCancelled()) ? "" : new String(content);
	}

    /**
     * Strips thousands separators, e.g. "1,234,567" becomes "1234567".
     */
    protected String getNumeric(String value) {
        return value.replaceAll(",", "");
    }

	protected String formatError(Integer error_code, String error_message) {
		return formatError(error_code, error_message, "");
	}

	/**
	 * Example: (404, "Not found", "retry") gives "404 - Not found - retry"; a null or empty action
	 * leaves just "404 - Not found".
	 */
	protected String formatError(Integer error_code, String error_message, String action) {
		String res = String.format("%d - %s", error_code, error_message);
		if (action != null && action.length() > 0)
			res += " - " + action;
		return res;
	}
	
	/**
	 * org.json's put removes the key for a null value, so "token" is absent while tokenValue is
	 * null.
	 */
	protected JSONObject getObjectWithToken() throws JSONException {
		JSONObject json = new JSONObject();		
		json.put("token", tokenValue);
		return json;
	}
	
	/**
	 * Does nothing once the task has finished or was already cancelled; cancel(true) also
	 * interrupts the worker thread.
	 */
	public void cancel() {
		if (!requestDone && !isCancelled()) {
			Logger.debug("LOG", "Cancelling task " + getClass().getName());
			cancel(true);
		}
	}

	/**
	 * Returns true when no app context exists, so the request is still attempted; otherwise any
	 * non-null active network counts.
	 */
	public static boolean isNetworkConnected() {
		if (DraritiaApplication.getAppContext() != null) {
			ConnectivityManager cm = (ConnectivityManager)DraritiaApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo() != null;
		}
		return true;
	}
}
