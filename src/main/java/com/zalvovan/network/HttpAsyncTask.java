/*
 * Wraps OkHttp to send one HTTP request at a time and report the outcome asynchronously.
 * Construction runs initialize, which gathers session, device, network-cache and cookie values
 * into the headers map that setHeader copies onto every request. The execute variants turn their
 * argument into a query string or a body according to method, then hand off to request. request
 * builds a client with a timeout from getTimeOut, enqueues the call and reports back through
 * whichever of the three listener interfaces the caller passed. Requests to the session's log host
 * share one adaptive timeout in the static logTimeoutMilliseconds field, and responses from the
 * latency host are turned into a latency record.
 */
package com.zalvovan.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps one url, method and header set, and each execute call builds a new Request
 * from them.
 */
public class HttpAsyncTask {
	private static final String TAG = HttpAsyncTask.class.getName();

	public static final String METHOD_DEFAULT = "POST";
	public static final String ENCODING_DEFAULT = "UTF-8";

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";

	/**
	 * Static and shared by every instance that talks to the log host. A value of 0 means it has
	 * not been seeded yet, and getTimeOut then seeds it.
	 */
	public static volatile int logTimeoutMilliseconds = 0;
	/**
	 * Upper bound in milliseconds for the log timeout, enforced by getTimeOut and
	 * checkLogTimeOutIncrease.
	 */
	public static int MAX_LOG_TIMEOUT_MILLISECONDS = 120 * 1000;

	protected String url;
	protected String method;
	protected String encoding;
	/**
	 * Filled by initialize through addHeader. A later put with the same key replaces the earlier
	 * value, and keys are matched case-sensitively.
	 */
	protected Map<String, String> headers = new HashMap<String, String>();
	protected int timeOutSec;
	/**
	 * Taken from System.nanoTime just before enqueue. setLatency turns the difference into
	 * milliseconds and stores it in latency.
	 */
	protected long startTime;
	protected long latency;

	public HttpAsyncTask(final String url) {
		this.initialize(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
	}

	public HttpAsyncTask(final String url, final String method) {
		this.initialize(url, method, ENCODING_DEFAULT, null);
	}

	public HttpAsyncTask(final String url, final String method, final String encoding) {
		this.initialize(url, method, encoding, null);
	}

	public HttpAsyncTask(final String url, final String method, final Map<String, String> cookies) {
		this.initialize(url, method, ENCODING_DEFAULT, cookies);
	}

	public void addHeader(String key, String value) {
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			if (c <= '\037' || c >= '\177') {
				return;
			}
		}
		headers.put(key, value);
	}

	public void setTimeOutSec(int timeOutSec) {
		this.timeOutSec = timeOutSec;
	}

	/**
	 * Sends no body for any of the four accepted methods. Code 65538 is the same result used for
	 * an empty url or an unknown method.
	 */
	public void executeBitmap(HttpAsyncTaskBitmapListener listener) {
		if (TextUtils.isEmpty(url)) {
			Result result = new Result(65538, "url is null or empty");
			listener.onReceive(result, null);
			return;
		}

		Request.Builder builder = new Request.Builder();

		this.setHeader(builder);

		switch (method) {
		case GET:
		case PUT:
		case POST:
		case DELETE:
			if (!isGameLogUrl())
				Log.HttpStart(this.hashCode(), method, url, headers, null);

			Request request = builder.url(url).build();
			this.request(request, listener);
			break;

		default:
			String msg = "wrong method :  " + method;

			Log.e(TAG, msg);
			Result result = new Result(65538, msg);
			listener.onReceive(result, null);
			break;
		}
	}

	/**
	 * Builds a multipart form with the file in the part named "files", followed by each param
	 * entry turned into text with String.valueOf. Unlike the other execute methods, it does not
	 * call Log.HttpStart. On success, the upload listener gets the HTTP status code as text.
	 */
	public void executeUpload(String path, Map<String, Object> param, HttpAsyncTaskUploadListener listener) {
		if (TextUtils.isEmpty(url)) {
			Result result = new Result(65538, "url is null or empty");
			listener.onReceive(result, null, null);
			return;
		}

		File f = new File(path);

		// The MIME type comes from the file extension alone (application/octet-stream when it is
		// missing or unknown).
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		MediaType fileType = MediaType.parse(mimeType != null ? mimeType : "application/octet-stream");

		MultipartBody.Builder mb = new MultipartBody.Builder();
		mb.setType(MultipartBody.FORM);

		mb.addFormDataPart("files", f.getName(), RequestBody.create(fileType, f));

		// add key value param
		for (String key : param.keySet()) {
			mb.addFormDataPart(key, String.valueOf(param.get(key)));
		}

		// The default headers and cookies go as with every request, and Accept-Encoding is added.
		Request.Builder builder = new Request.Builder();
		this.setHeader(builder);
		Request request = builder.addHeader("Accept-Encoding", "gzip, deflate").url(url).post(mb.build()).build();

		this.request(request, listener);
	}

	/**
	 * With a null map, GET adds no query and POST, PUT and DELETE send an empty form body.
	 */
	public void execute(HttpAsyncTaskListener listener) {
		this.execute((Map<String, String>) null, listener);
	}

	/**
	 * Logs the raw bytes as the start entry, then sends them as an octet-stream body. A null array
	 * falls back to the form path.
	 */
	public void execute(byte[] param, HttpAsyncTaskListener listener) {
		if (param == null) {
			this.execute((Map<String, String>) null, listener);
		} else {
			if (!isGameLogUrl())
				Log.HttpStart(this.hashCode(), method, url, headers, param);

			MediaType MEDIA_TYPE_FILE = MediaType.parse("application/octet-stream; charset=utf-8");
			RequestBody body = RequestBody.create(MEDIA_TYPE_FILE, param);

			this.execute(body, listener);
		}
	}

	public void execute(JSONObject param, HttpAsyncTaskListener listener) {
		if (param == null) {
			this.execute((Map<String, String>) null, listener);
		} else {
			if (!isGameLogUrl())
				Log.HttpStart(this.hashCode(), method, url, headers, param);

			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, param.toString());

			this.execute(body, listener);
		}
	}

	/**
	 * Does not log a start entry, because the byte[] and JSONObject overloads log before calling
	 * it. For GET the body is not attached.
	 */
	public void execute(RequestBody body, HttpAsyncTaskListener listener) {
		if (TextUtils.isEmpty(url)) {
			Result result = new Result(65538, "url is null or empty");
			listener.onReceive(result, null);
			return;
		}

		Request.Builder builder = new Request.Builder();

		this.setHeader(builder);

		switch (method) {
		case GET:
			break;

		case POST:
		case PUT:
		case DELETE:
			builder.method(method, body);
			break;

		default:
			String msg = "wrong method :  " + method;

			Log.e(TAG, msg);
			Result result = new Result(65538, msg);
			listener.onReceive(result, null);
			return;
		}

		Request request = builder.url(url).build();
		this.request(request, listener);
	}

	/**
	 * This is the only overload that accepts a null listener. With a null listener the request is
	 * still sent, and the body is read only so it can be logged.
	 */
	public void execute(Map<String, String> param, HttpAsyncTaskListener listener) {
		if (TextUtils.isEmpty(url)) {
			if (null != listener) {
				Result result = new Result(65538, "url is null or empty");
				listener.onReceive(result, null);
			}
			return;
		}

		Request.Builder builder = new Request.Builder();

		this.setHeader(builder);

		switch (method) {
		case GET:
			// makeUrl changes the url field, so it must run before builder.url(url) below. The
			// start log then shows the URL with the parameters already appended.
			this.makeUrl(param);
			break;

		case POST:
		case PUT:
		case DELETE:
			this.setFormBody(method, builder, param);
			break;

		default:
			String msg = "wrong method :  " + method;

			Log.e(TAG, msg);
			if (null != listener) {
				Result result = new Result(65538, msg);
				listener.onReceive(result, null);
			}
			return;
		}

		if (!isGameLogUrl())
			Log.HttpStart(this.hashCode(), method, url, headers, param);

		Request request = builder.url(url).build();
		this.request(request, listener);
	}

	/**
	 * Called only on a SocketTimeoutException. Below the cap the value doubles, then it is clamped
	 * to the cap. For example, 80000 becomes 160000 and is then clamped to 120000. A value of 0
	 * stays 0, and the next getTimeOut seeds it again.
	 */
	private void checkLogTimeOutIncrease() {
		if (isGameLogUrl()) {
			int timeout = this.logTimeoutMilliseconds;
			if(MAX_LOG_TIMEOUT_MILLISECONDS > timeout) {
				timeout = timeout * 2;
				this.logTimeoutMilliseconds = timeout;
			}

			if(MAX_LOG_TIMEOUT_MILLISECONDS < timeout) {
				this.logTimeoutMilliseconds = MAX_LOG_TIMEOUT_MILLISECONDS;
			}
		}
	}

	/**
	 * Called after each successful response. It pulls the shared timeout back down to twice
	 * timeOutSec and never raises it. For example, with timeOutSec 10 a stored value of 80000
	 * becomes 20000.
	 */
	private void checkLogTimeOutDecrease() {
		if (isGameLogUrl()) {
			int timeout = logTimeoutMilliseconds;
			int defaultTimeOutMilliseconds = this.timeOutSec * 1000 * 2;
			if (defaultTimeOutMilliseconds < timeout)
				this.logTimeoutMilliseconds = defaultTimeOutMilliseconds;
		}
	}

	/**
	 * Ordinary URLs get timeOutSec in milliseconds. For the log host, an unset shared value is
	 * seeded with twice that and then capped. For example, timeOutSec 30 gives 60000, and
	 * timeOutSec 90 gives 180000, which is clamped to 120000 with a warning.
	 */
	private int getTimeOut() {
		int timeOut = this.timeOutSec * 1000;

		if (isGameLogUrl()) {
			timeOut = this.logTimeoutMilliseconds;
			if (timeOut == 0) {
				timeOut = this.timeOutSec * 1000 * 2;
				this.logTimeoutMilliseconds = timeOut;
			}

			if(MAX_LOG_TIMEOUT_MILLISECONDS < timeOut) {
				Log.w(TAG, "log timeout too long " + timeOut);
				timeOut = MAX_LOG_TIMEOUT_MILLISECONDS;
				this.logTimeoutMilliseconds = timeOut;
			}

			Log.v(TAG, "gameLog timeout " + timeOut);
		}

		return timeOut;
	}

	private void setStartTime() {
		startTime = System.nanoTime();
	}

	private void setLatency() {
		long end = System.nanoTime();
		// Integer division drops the fraction, so 1,234,567,890 ns becomes 1234 ms.
		latency = (end - startTime) / (1000 * 1000);
		Log.v(TAG, url + " : " + latency + "ms");
	}

	private void httpEndSuccess(String response) {
		if (!isGameLogUrl()) {
			Log.HttpEndSuccess(this.hashCode(), method, url, response);
		}
	}

	/**
	 * Builds a new client for each call, with the same limit for connect, read and write. OkHttp
	 * runs the callback on its own worker thread, so listeners are called off the calling thread.
	 */
	private void request(Request request, final Object listener) {
		final int currentTimeOut = this.getTimeOut();

		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(currentTimeOut, TimeUnit.MILLISECONDS)
				.readTimeout(currentTimeOut, TimeUnit.MILLISECONDS) 
				.writeTimeout(currentTimeOut, TimeUnit.MILLISECONDS) 
				.build(); 

		Callback callback = new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// A non-2xx status discards the body. The listener then gets a failure that
				// carries the HTTP status code, instead of 0.
				if (!response.isSuccessful()) {
					response.close();
					onFailure(call, new IOException("http response failure: " + response.code()), response.code());

				} else {
					// Latency is recorded before sendGlobalLatencyLog, because that method puts
					// the value into the latency record.
					setLatency();

					checkLogTimeOutDecrease();
					// When this returns true, the body has already been read for the latency
					// record and no listener is notified.
					boolean isSendGlobalLatencyLog = sendGlobalLatencyLog(response);
					if (isSendGlobalLatencyLog) {
						Log.v(TAG, "isSendGlobalLatencyLog true. return");
						return;
					}

					if (listener == null) {
						String body = response.body().string();
						httpEndSuccess(body);

					} else if (listener instanceof HttpAsyncTaskListener) {
						String responseString = "";

						// Only "deflate" is unpacked here, and any other encoding is read as text
						// unchanged. new String(byte[]) uses the platform default charset. If
						// inflating fails, the listener gets the failure as onFailure reports it.
						String contentEncodingHeaderValue = response.header("Content-Encoding");
						if (false == TextUtils.isEmpty(contentEncodingHeaderValue) &&
								contentEncodingHeaderValue.equals("deflate")) {
							// Buffers the whole compressed body before inflating it.
							BufferedInputStream inputStream = new BufferedInputStream(response.body().byteStream());
							ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
							byte[] raw = new byte[1024];
							for (int c = inputStream.read(raw); c != -1; c = inputStream.read(raw)) {
								outputStream.write(raw, 0, c);
							}
							inputStream.close();
							outputStream.flush();

							// raw deflate stream without zlib header
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// The true flag makes Inflater expect a raw deflate stream. end() in
							// the finally block frees its native memory, because closing the
							// stream does not release an inflater that was passed in.
							Inflater inflater = new Inflater(true);
							InflaterOutputStream ios = new InflaterOutputStream(baos, inflater);
							try {
								ios.write(outputStream.toByteArray());
								ios.close();
								responseString = new String(baos.toByteArray());
							} catch (IOException e) {
								onFailure(call, e);
								return;
							} finally {
								inflater.end();
							}
						} else {
							responseString = response.body().string();
						}

						httpEndSuccess(responseString);
						Result result = new Result(0, "Success");
						((HttpAsyncTaskListener) listener).onReceive(result, responseString);
						
					} else if (listener instanceof HttpAsyncTaskBitmapListener) {
						// BitmapFactory returns null for data it cannot decode. The listener still
						// gets a Success result, but with a null bitmap.
						Bitmap response_bitmap = BitmapFactory.decodeStream(response.body().byteStream());
						response.close();
						httpEndSuccess("bitmap");
						Result result = new Result(0, "Success");
						((HttpAsyncTaskBitmapListener) listener).onReceive(result, response_bitmap);
						
					} else if (listener instanceof HttpAsyncTaskUploadListener) {
						// status is the numeric HTTP code as text, for example "200".
						Result result = new Result(0, "Success");
						((HttpAsyncTaskUploadListener) listener).onReceive(result, Integer.toString(response.code()), response.body().string());
						
					} else {
						Log.e(TAG, "wrong listner " + listener);
						
					}
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				onFailure(call, e, 0);
			}

			// statusCode is 0 for transport failures and the HTTP code for non-2xx responses. Only
			// an exception whose exact class is SocketTimeoutException gets code 65540 and grows
			// the shared log timeout; any subclass gets 65539. On failure the response, status and
			// bitmap arguments are all null.
			private void onFailure(Call call, IOException e, int statusCode) {
				e.printStackTrace();

				if (!isGameLogUrl())
					Log.HttpEndFail(HttpAsyncTask.this.hashCode(), method, url, e.getMessage());

				if (listener == null)
					return;
				
				Result result = null;
				if (e.getClass() == SocketTimeoutException.class) {
					checkLogTimeOutIncrease();
					result = new Result(65540, e.getMessage(), statusCode);
				} else {
					result = new Result(65539, e.getMessage(), statusCode);
				}

				if (listener instanceof HttpAsyncTaskListener) {
					((HttpAsyncTaskListener) listener).onReceive(result, null);
					
				} else if (listener instanceof HttpAsyncTaskBitmapListener) {
					((HttpAsyncTaskBitmapListener) listener).onReceive(result, null);
					
				} else if (listener instanceof HttpAsyncTaskUploadListener) {
					((HttpAsyncTaskUploadListener) listener).onReceive(result, null, null);
					
				} else {
					Log.e(TAG, "wrong listener " + listener);
				}
			}
		};

		setStartTime();
		client.newCall(request).enqueue(callback);
	}

	/**
	 * Appends the caller's cookies after the defaults as "key=value". Keys that are empty, or that
	 * equal NS_Lang or NS_Region in any case, are skipped so the defaults win. A null value gives
	 * "key=".
	 */
	private void setCookies(final Map<String, String> customCookies, List<String> cookies) {
		if(customCookies != null) {
			Set<String> keys = customCookies.keySet();
			for(String key : keys) {
				if(TextUtils.isEmpty(key)) {
					Log.w(TAG, "key is null or empty");
					continue;
				}

				if(key.equalsIgnoreCase("NS_Lang")) {
					Log.v(TAG, "already contains : NS_Lang");
					continue;
				}

				if (key.equalsIgnoreCase("NS_Region")) {
					Log.v(TAG, "already contains : NS_Region");
					continue;
				}

				String value = customCookies.get(key);
				if(value == null) {
					value = new String();
				}

				cookies.add(key + "=" + value);
			}
		}
	}

	/**
	 * Joins the entries as "a=1; b=2; ", ending with a trailing separator. The value goes through
	 * addHeader, so one non-ASCII character anywhere drops the whole Cookie header.
	 */
	private void addCookie(List<String> cookies) {
		if(cookies != null) {
			StringBuilder cookie = new StringBuilder();
			for(String c : cookies) {
				cookie.append(c.concat("; "));
			}
			this.addHeader("Cookie", cookie.toString());
		}
	}

	/**
	 * Order matters because addHeader overwrites equal keys. Entries from sDeviceInfo can replace
	 * the device headers added before them, network-cache entries can replace any header added
	 * before them, and the Cookie header is written last.
	 */
	protected void initialize(String url, String method, String encoding, Map<String, String> cookies) {
		this.url = url;
		this.method = method;
		this.encoding = encoding;
		this.timeOutSec = Configuration.getHttpTimeOutSec();

		SessionImpl session = SessionImpl.getInstance();
		Context context = ActivityManager.getInstance().getApplicationContext();

		// country code
		String countryCode = session.getCountryCode();
		if(countryCode != null) {
			this.addHeader("countryCode", countryCode);
			this.addHeader("GeoLocation", countryCode);
		} else {
			// An empty value is stored here, but setHeader skips empty values, so GeoLocation is
			// not sent. The same applies to an empty NMRegion below.
			this.addHeader("GeoLocation", new String());
		}

		// device info
		this.addHeader("DeviceModel", Utils.getDeviceModelName());
		this.addHeader("TimeZone", Utils.getTimeZoneOnLog());
		this.addHeader("NetworkStatus", Utils.getNetwork(context));
		this.addHeader("ScreenSize", Utils.getScreenSize(context));
		String locale = Locale.getDefault().toString();
		this.addHeader("locale", locale);

		// platform
		this.addHeader("platform", "android");

		// sdk version
		this.addHeader("version", Configuration.getSDKVersion());

		// module
		this.addHeader("module", "sdk");

		// region
		String region = session.getRegion();

		// SDevice Info
		Map<String, String> sDeviceInfo = session.getZalvovanSDeviceInfo();
		if(sDeviceInfo != null) {
			Set<String> keys = sDeviceInfo.keySet();
			for (String key : keys) {
				String value = sDeviceInfo.get(key);
				if (value == null) {
					value = new String();
				}
				this.addHeader(key, value);
			}
		}
		// language code
		this.addHeader("NMLanguage", locale);

		// region
		if (region != null) {
			this.addHeader("NMRegion", region);
		} else {
			this.addHeader("NMRegion", new String());
		}

		// network
		NetworkExtensionCache cache = NetworkExtensionCache.getInstance();
		Set<String> keys = cache.keySet();
		if(keys != null){
			for(String key : keys){
				String value = NetworkExtensionCache.getInstance().get(key);
				// Empty cache values are skipped, so a cache entry can only override an earlier
				// header with non-empty text.
				if(!TextUtils.isEmpty(value))
					this.addHeader(key, value);
			}
		}

		// cookies
        List<String> cookies_tmp = new ArrayList<String>();
        cookies_tmp.add("NS_Lang=" + locale);

        if (region != null) {
            cookies_tmp.add("NS_Region=" + region);
		} else {
            cookies_tmp.add("NS_Region=");
		}

        this.setCookies(cookies, cookies_tmp);
		this.addCookie(cookies_tmp);
	}

	/**
	 * Appends to the url field itself, so later calls on this instance see these parameters
	 * already present. Keys and values are URL-encoded, and non-String values go through
	 * String.valueOf.
	 */
	protected void makeUrl(final Map<String, String> param) {
		if (param != null) {
			Set<String> keys = param.keySet();

			for (String key : keys) {
				Object value = param.get(key);
				if (!(value instanceof String)) {
					value = String.valueOf(value);
				}
				if (!url.contains("?")) {
					url = url + "?" + Uri.encode(key) + "=" + Uri.encode((String) value);
				} else {
					url = url + "&" + Uri.encode(key) + "=" + Uri.encode((String) value);
				}
			}
		}
	}

	/**
	 * A null map sends an empty form body with the method.
	 */
	private void setFormBody(String method, Request.Builder builder, final Map<String, String> param) {
		if(param != null) {
			FormBody.Builder post = new FormBody.Builder();
			Set<String> keys = param.keySet();

			for(String key : keys) {
				Object value = param.get(key);
				if(!(value instanceof String)) {
					value = String.valueOf(value);
				}

				post = post.add(key, (String)value);
			}

			RequestBody body = post.build();
			builder.method(method, body);
		} else {
			builder.method(method, new FormBody.Builder().build());
		}
	}

	/**
	 * Null and empty values are left out, so storing "" for a key leaves that header unsent.
	 */
	protected void setHeader(Request.Builder builder) {
		Set<String> keys = headers.keySet();
		for(String key : keys) {
			String value = headers.get(key);

			if(!TextUtils.isEmpty(value))
				builder.addHeader(key, value);
		}
	}

	protected String getDomain() {
		String domain = null;

		if( ! TextUtils.isEmpty(url)) {
			int pos = url.indexOf("://");
			if(-1 != pos) {
				domain = url.substring(pos + 3);
				pos = domain.indexOf("/");
				if(-1 == pos) {
					pos = domain.indexOf("?");
					if(-1 != pos)
						domain = domain.substring(0, pos);
				} else {
					domain = domain.substring(0, pos);
				}
			}
		}
		
		return domain;
	}

	/**
	 * Uses a plain substring test of the host against the session's "logUrl". It re-parses url on
	 * every call and is called several times per request.
	 */
	protected boolean isGameLogUrl() {
		boolean isGameLog = false;

		String domain = getDomain();
		if(! TextUtils.isEmpty(domain)) {
			String logUrl = SessionImpl.getInstance().getUrl("logUrl");

			if(logUrl != null && logUrl.contains(domain)) {
				isGameLog = true;
			}
		}

		return isGameLog;
	}

	/**
	 * Returns the path without the query, e.g. "/a" for "http://host/a?b=1". Returns "" when there is no
	 * "/" after the host.
	 */
	private String getUri() {
		String uri = null;

		if (!TextUtils.isEmpty(url)) {
			int pos = url.indexOf("://");
			if (-1 != pos) {
				String value = url.substring(pos + 3);
				pos = value.indexOf("/");
				if (-1 == pos) {
					uri = "";
				} else if (pos >= value.length()) {
					uri = "";
				} else {
					int queryPos = value.indexOf("?");
					if (-1 == queryPos) {
						uri = value.substring(pos);
					} else {
						uri = value.substring(pos, queryPos);
					}
				}
			}
		}

		return uri;
	}

	/**
	 * Returns the text before "://", for example "https", or null when the url has no scheme
	 * separator.
	 */
	private String getProtocol() {
		String protocol = null;

		int pos = url.indexOf("://");
		if (-1 == pos)
			return protocol;

		protocol = url.substring(0, pos);
		return protocol;
	}

	/**
	 * Returns true when the response was consumed here, even if its body could not be read or
	 * parsed as JSON. It returns false, leaving the body untouched, when there is no latency URL,
	 * when the host is not part of it, or when there is no application context.
	 */
	private boolean sendGlobalLatencyLog(Response response) {
		SessionImpl session = SessionImpl.getInstance();
		String latencyUrl = session.getUrl("latencyUrl");

		if (TextUtils.isEmpty(latencyUrl)) {
			Log.v(TAG, "latencyUrl is null or empty");
			return false;
		}

		String domain = getDomain();

		if (!latencyUrl.contains(domain)) {
			Log.v(TAG, "Url is not latencyUrl.");
			return false;
		}

		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.v(TAG, "Activity is null. don't send");
			return false;
		}

		// "0" is used when the body has no serverIp field. An empty client IP is replaced with "0"
		// in the same way.
		String serverIP = "0";

		try {
			JSONObject json = new JSONObject(response.body().string());
			serverIP = json.optString("serverIp", "0");
		} catch (JSONException e) {
			e.printStackTrace();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}

		Map<String, Object> property = new HashMap<String, Object>();
		property.put("serverIp", serverIP);
		String clientIP = session.getClientIP();
		if (TextUtils.isEmpty(clientIP))
			clientIP = "0";

		property.put("clientIp", clientIP);
		// The timestamp is wall-clock milliseconds at the moment of sending, and latency is the
		// nanoTime-based value set in setLatency.
		property.put("decimalTimestamp", System.currentTimeMillis());
		property.put("latency", latency);
		property.put("networkKind", Utils.getNetwork(context));

		String carrier = Utils.getNetworkOperator(context);

		if (!TextUtils.isEmpty(carrier))
			property.put("carrier", carrier);
		else
			property.put("carrier", "NONE");

		ZalvovanLog.sendLatency(3, property);
		return true;
	}

	/**
	 * On failure, response is null.
	 */
	public interface HttpAsyncTaskListener {
		void onReceive(Result result, String response);
	}

	public interface HttpAsyncTaskBitmapListener {
		void onReceive(Result result, Bitmap response);
	}

	/**
	 * On success, status holds the HTTP code as text. On failure, both status and response are
	 * null.
	 */
	public interface HttpAsyncTaskUploadListener {
		void onReceive(Result result, String status, String response);
	}
}
