/*
 * Wraps one HTTP call made through OkHttp's asynchronous API. A constructor fixes the URL, method
 * and optional cookies, which become a Cookie header. An execute variant then builds the request
 * body, and request enqueues it on a freshly built client with TLS and configured timeouts. The
 * reply reaches one of three listener interfaces, picked at run time by instanceof, with a Result
 * code (0 on success) and either the body text, a decoded Bitmap, or the status code plus body.
 * url, startTime and latency are overwritten during a call, so reusing an instance carries those
 * changes into the next call.
 */
package com.ralralor.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralralor.RalralorConfiguration;
import com.ralralor.Result;
import com.ralralor.util.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Request.Builder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class HttpAsyncTask {
	private static final String TAG = HttpAsyncTask.class.getName();

	public static final String GET = "GET";
    public static final String PUT = "PUT";
	public static final String METHOD_DEFAULT = "POST";
	public static final String ENCODING_DEFAULT = "UTF-8";
	public static final String POST = "POST";
	public static final String DELETE = "DELETE";

	protected String url;
	/**
	 * Filled by addHeader and by the constructor's Cookie header, then copied into each Request by
	 * setHeader; a repeated key replaces the earlier value.
	 */
	protected Map<String, String> headers = new HashMap<String, String>();
	protected String method;
	protected String encoding;
	/**
	 * startTime is taken just before enqueue; latency, in milliseconds, is computed only when a
	 * response arrives, not on failure.
	 */
	protected long startTime;
	protected long latency;

	/**
	 * With only a URL, the method defaults to POST with UTF-8 encoding and no cookies.
	 */
	public HttpAsyncTask(String url) {
		initialize(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
	}

	public HttpAsyncTask(String url, String method) {
		initialize(url, method, ENCODING_DEFAULT, null);
	}

	public HttpAsyncTask(String url, String method, String encoding) {
		initialize(url, method, encoding, null);
	}

	public HttpAsyncTask(String url, String method, Map<String, String> cookies) {
		initialize(url, method, ENCODING_DEFAULT, cookies);
	}

	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	/**
	 * An empty URL or an unrecognised method gives Result 65538, delivered directly on the
	 * caller's thread; otherwise the listener is called later from OkHttp's callback thread.
	 */
	public void executeBitmap(final HttpAsyncTaskBitmapListener listener) {
		if (TextUtils.isEmpty(url)) {
			final String errorMessage = "url is null or empty";
			final Result result = new Result(65538, errorMessage);
			listener.onReceive(result, null);
			return;
		}
		final Builder builder = new Builder();

		setHeader(builder);
		Request request;
		// switch on a String calls hashCode on method, so a null method throws
		// NullPointerException here instead of reaching default.
		switch (method) {
		case GET:
			request = builder.url(url).build();
			request(request, listener);
			break;
		case PUT:
			request = builder.url(url).build();
			request(request, listener);
			break;
		case POST:
			request = builder.url(url).build();
			request(request, listener);
			break;
        case DELETE:
                request = builder.url(url).build();
                request(request, listener);
                break;

		default: {
				final String errorMessage = "wrong method :  " + method;
				Log.e(TAG, errorMessage);
			
			final Result result = new Result(65538, errorMessage);
			listener.onReceive(result, null);
			break;
		}
		}
	}
	
	/**
	 * Always sends a multipart POST, whatever method was set. params must be non-null, since its
	 * keySet is read, and each value is passed through String.valueOf, so a null value is sent as
	 * the text "null".
	 */
	public void executeUpload(String imagePath, Map<String, Object> params, final HttpAsyncTaskUploadListener listener) {
		if (TextUtils.isEmpty(url)) {
			final String errorMessage = "url is null or empty";
			final Result result = new Result(65538, errorMessage);
			listener.onReceive(result, null, null);
			return;
		}

		File file = new File(imagePath);
		// For "/sdcard/a.png" the extension is "png", which maps to "image/png"; no extension
		// gives a null MIME type and the octet-stream fallback.
		String extension = MimeTypeMap.getFileExtensionFromUrl(imagePath);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		MediaType mediaType = MediaType.parse(mimeType != null ? mimeType : "application/octet-stream");
		
		MultipartBuilder multbuilder = new MultipartBuilder();
		multbuilder.type(MultipartBuilder.FORM);
		// The file goes in a part named "files", with its MIME type taken from the extension
		// (application/octet-stream when the extension is missing or unknown).
		multbuilder.addFormDataPart("files", file.getName(), RequestBody.create(mediaType, file));
		
		Set<String> set = params.keySet();
		for (String key : set) {
			multbuilder.addFormDataPart(key, String.valueOf(params.get(key)));
		}
		
		final Builder builder = new Builder();
		setHeader(builder);
		Request request = builder
				.url(url)
				.post(multbuilder.build())
				.build();

		request(request, listener);
	}
	
	/**
	 * Delegates with null params: GET keeps the URL as is, and PUT, POST and DELETE send an empty
	 * form body.
	 */
	public void execute(final HttpAsyncTaskListener listener) {
		execute((Map<String, String>)null, listener);
	}

    /**
     * A null array falls back to the map overload, so the method's form or query handling applies
     * instead of a raw body.
     */
    public void execute(byte[] body, final HttpAsyncTaskListener listener) {
        if (body == null) {
            execute((Map<String, String>) null, listener);
            return;
        }

        final MediaType MEDIA_TYPE_FILE = MediaType.parse("application/octet-stream; charset=utf-8");
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_FILE, body);
        execute(requestBody, listener);
    }

    /**
     * The JSON is serialized with toString and sent as UTF-8 application/json; null JSON falls
     * back like the byte overload.
     */
    public void execute(JSONObject json, final HttpAsyncTaskListener listener) {
        if (json == null) {
            execute((Map<String, String>) null, listener);
            return;
        }
        
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json.toString());
        execute(body, listener);
    }
	
	/**
	 * GET ignores the body; PUT, POST and DELETE attach it through builder.method, with method as
	 * the verb.
	 */
	public void execute(RequestBody body, final HttpAsyncTaskListener listener) {
		if (TextUtils.isEmpty(url)) {
			final String errorMessage = "url is null or empty";
			final Result result = new Result(65538, errorMessage);
			listener.onReceive(result, null);
			return;
		}

		final Builder builder = new Builder();

		setHeader(builder);
		Request request;
		switch (method) {
		case GET:
			request = builder.url(url).build();
			request(request, listener);
			break;
		case PUT:
            builder.method(method, body);
			request = builder.url(url).build();
			request(request, listener);
			break;
		case POST:
            builder.method(method, body);
			request = builder.url(url).build();
			request(request, listener);
			break;
		case DELETE:
                builder.method(method, body);
                request = builder.url(url).build();
                request(request, listener);
            break;

		default: {
                final String errorMessage = "wrong method :  " + method;
                Log.e(TAG, errorMessage);

                final Result result = new Result(65538, errorMessage);
                listener.onReceive(result, null);
                break;
            }
		}
	}

	/**
	 * Only this overload checks the listener for null on its error paths; once a request is sent,
	 * the callbacks also return early when listener is null.
	 */
	public void execute(Map<String, String> params, final HttpAsyncTaskListener listener) {
		if (TextUtils.isEmpty(url)) {
			final String errorMessage = "url is null or empty";
			if (listener != null) {
				final Result result = new Result(65538, errorMessage);
				listener.onReceive(result, null);
			}
			return;
		}

		final Builder builder = new Builder();

		setHeader(builder);
		Request request;
		switch (method) {
		case GET:
			// This changes this.url for good, so a second execute on the same instance appends the
			// params again.
			makeUrl(params);
			request = builder.url(url).build();
			request(request, listener);
			break;
		case PUT:
			// The params are form-urlencoded into the body; see setFormBody.
			setFormBody(method, builder, params);
			request = builder.url(url).build();
			request(request, listener);
			break;
		case POST: 
			setFormBody(method, builder, params);
			request = builder.url(url).build();
			request(request, listener);
			break;
		case DELETE:
			setFormBody(method, builder, params);
			request = builder.url(url).build();
			request(request, listener);
			break;

		default: {
				final String errorMessage = "wrong method :  " + method;
				Log.e(TAG, errorMessage);
			
			if (listener != null) {
				final Result result = new Result(65538, errorMessage);
				listener.onReceive(result, null);
			}
			break;
		}
		}
	}

	private void setTimeOut(OkHttpClient client) {
		if (client == null) {
			Log.e(TAG, "okHttpClient is null");
			return;
		}
		
		// The configured value is in seconds and is used for connect, read and write alike, e.g.
		// 15 becomes 15000 ms for each.
		int timeoutMilliseconds = RalralorConfiguration.getHttpTimeOutSec() * 1000;

		client.setConnectTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS);
		client.setReadTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS);
	}
	private void setStartTime() {
		startTime = System.nanoTime();
	}
	
	private void setLatency() {
		long endTime = System.nanoTime();
		// The nanoTime difference is divided by 1,000,000 to get milliseconds, e.g. 250,000,000 ns
		// gives 250 ms.
		latency = (endTime - startTime) / (1000 * 1000);
		Log.v(TAG, "" + url + " : " + latency + "ms");
	}

	private void setSslSocketFactory(OkHttpClient okHttpClient) {
		if (okHttpClient == null) {
			Log.e(TAG, "okHttpClient is null");
			return;
		}

		// If building the TLS context throws, the exception is only printed and the client keeps
		// its default socket factory.
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// default trust managers verify the server certificate chain
			sslcontext.init(null, null, null);

			okHttpClient.setSslSocketFactory(sslcontext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void request(final Request request, final Object listener) {
		// Each call builds and configures its own client, so timeouts and TLS set here apply only
		// to this request.
		final OkHttpClient okHttpClient = new OkHttpClient();

		setSslSocketFactory(okHttpClient);
		setTimeOut(okHttpClient);
		
		Callback callback = new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {

				e.printStackTrace();
				if (listener == null)
					return;

				Result result;
				// Matches the exact class only: SocketTimeoutException gives 65540, while every
				// other IOException, subclasses of it included, gives 65539.
				if (e.getClass() == SocketTimeoutException.class)
					result = new Result(65540, e.getMessage());
				else
					result = new Result(65539, e.getMessage());

				// On failure the text and Bitmap listeners get a null payload, and the upload
				// listener gets null for both code and body.
				if (listener instanceof HttpAsyncTaskListener) {
					((HttpAsyncTaskListener) listener).onReceive(result, null);
				} else if (listener instanceof HttpAsyncTaskBitmapListener) {
					((HttpAsyncTaskBitmapListener) listener).onReceive(result, null);
				} else if (listener instanceof HttpAsyncTaskUploadListener) {
					((HttpAsyncTaskUploadListener) listener).onReceive(result, null, null);
				} else {
					Log.e(TAG, "wrong listner " + listener);
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {

				// OkHttp calls onResponse for any HTTP status, so a 404 also reaches the listeners
				// below with Result 0; only the upload listener is given the status code to tell
				// them apart.
				setLatency();

				// With no listener the body is closed straight away, so the unread response does
				// not hold the connection open.
				if (listener == null) {
					response.body().close();
					return;
				}

				if (listener instanceof HttpAsyncTaskListener) {

					String responseString = "";

					String contentEncoding = response.header("Content-Encoding");

					// Only an exact lowercase "deflate" header triggers inflation; any other
					// value, or none, is read with body().string().
					if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.equals("deflate")) {
						BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int readLen;
						byte[] buffer = new byte[1024];

						// The whole compressed body is first buffered in 1 KB reads, then inflated
						// in one write.
						while ((readLen = bis.read(buffer)) != -1) {
						    baos.write(buffer, 0, readLen);
						}
						bis.close();

						baos.flush();
						ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

						// Passing true reads raw deflate data with no zlib header. If inflating
						// fails, the listener gets the failure as onFailure reports it.
						Inflater inf = new Inflater(true);
						InflaterOutputStream inos = new InflaterOutputStream(byteOutputStream, inf);
						try {
							inos.write(baos.toByteArray());
							inos.close();

							// The inflated bytes are decoded with the platform default charset,
							// not the encoding field.
							responseString = new String(byteOutputStream.toByteArray());
							
						} catch (IOException e) {
							onFailure(response.request(), e);
							return;
						} finally {
							// end releases the Inflater's native memory on success and on failure
							// alike.
							inf.end();
						}
					} else {
						responseString = response.body().string();
					}

					final Result result = new Result(0, "Success");
					((HttpAsyncTaskListener) listener).onReceive(result, responseString);

				} else if (listener instanceof HttpAsyncTaskBitmapListener) {
					// decodeStream returns null for bytes it cannot decode, so the listener can
					// get Success together with a null bitmap.
					final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
					response.body().close();
					final Result result = new Result(0, "Success");
					((HttpAsyncTaskBitmapListener) listener).onReceive(result, bitmap);
				} else if (listener instanceof HttpAsyncTaskUploadListener) {
					// Upload replies pass the HTTP status as text, e.g. "200", alongside the body
					// string.
					String responseCode = String.valueOf(response.code());
					String responseBody = response.body().string();
					
					final Result result = new Result(0, "Success");
					((HttpAsyncTaskUploadListener) listener).onReceive(result, responseCode, responseBody);
					
				} else {

					Log.e(TAG, "wrong listner " + listener);
				}
			}

		};

		setStartTime();
		okHttpClient.newCall(request).enqueue(callback);

	}

	/**
	 * Builds "key=value" entries, skipping empty keys and, ignoring case, NS_Lang and NS_Region. A
	 * null value becomes empty, so {"a": null} yields "a=".
	 */
	private void setCookies(Map<String, String> cookies, List<String> list) {
		if (cookies == null) {
			return;
		}
		
		Set<String> set = cookies.keySet();
		for (String key: set) {
			if (TextUtils.isEmpty(key)) {
				Log.w(TAG, "key is null or empty");
				continue;
			}
			
			if (key.equalsIgnoreCase("NS_Lang")) {
				Log.v(TAG, "already contains : " + "NS_Lang");
				continue;
			}
			if (key.equalsIgnoreCase("NS_Region")) {
				Log.v(TAG, "already contains : " + "NS_Region");
				continue;
			}
			String value = cookies.get(key);
			if (value == null) {
				value = new String();
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			sb.append("=");
			sb.append(value);
			list.add(sb.toString());
		}
	}
	
	/**
	 * Joins the entries with a trailing "; ", e.g. ["a=1", "b=2"] gives "a=1; b=2; ". An empty
	 * list gives "", and setHeader then skips that empty value, so no Cookie header is sent.
	 */
	private void addCookie(List<String> cookiesList) {
		if (cookiesList != null) {
			StringBuilder cookieStr = new StringBuilder();
			for (String cookie : cookiesList) {
				cookieStr.append(cookie.concat("; "));
			}
			addHeader("Cookie", cookieStr.toString());
		}
	}

	/**
	 * Every constructor runs this, so a Cookie header entry is always stored, even when it is
	 * empty.
	 */
	protected void initialize(String url, String method, String encoding, Map<String, String> cookies) {
		this.url = url;
		this.method = method;
		this.encoding = encoding;

		List<String> cookiesList = new ArrayList<String>();
		
		setCookies(cookies, cookiesList);
		addCookie(cookiesList);
	}

	protected void makeUrl(Map<String, String> params) {
		if (params == null) {
			return;
		}

		Set<String> set = params.keySet();
		for (String key : set) {
			Object rawValue = params.get(key);
			String value;
			if (rawValue instanceof String) {
				value = (String) rawValue;
			} else {
				value = String.valueOf(rawValue);
			}
			;

			if (this.url.contains("?") == false) {
				this.url += "?" + Uri.encode(key) + "=" + Uri.encode(value);
			} else {
				this.url += "&" + Uri.encode(key) + "=" + Uri.encode(value);
			}

		}
	}

	/**
	 * Params are sent as a form-urlencoded body. Null params send an empty body with the method.
	 */
	private void setFormBody(String method, Builder builder, Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}

		FormEncodingBuilder feb = new FormEncodingBuilder();

		Set<String> set = params.keySet();
		for (String key : set) {
			Object rawValue = params.get(key);
			String value;
			if (rawValue instanceof String) {
				value = (String) rawValue;
			} else {
				value = String.valueOf(rawValue);
			}
			;
			feb.add(key, value);
		}

		builder.method(method, feb.build());
	}

	/**
	 * Headers whose value is null or empty are dropped rather than sent blank.
	 */
	protected void setHeader(Builder builder) {
		Set<String> set = headers.keySet();
		for (String key : set) {
			String value = headers.get(key);
			if (TextUtils.isEmpty(value) == false) {
				builder.addHeader(key, value);
			}
		}
	}

	// 현재 url을 parsing해서 domain 명만 리턴
	protected String getDomain() {

		if (TextUtils.isEmpty(url)) {
			return null;
		}

		String result = null;
		String subStr = "://"; // protocol뒤에 이어지는 내용부터 유효

		// url에서 protocal 부분 이후 내용부터 가져오기 위함
		int pos = url.indexOf(subStr);
		if (-1 != pos) {
			pos += subStr.length();
			result = url.substring(pos);
			// 그뒤 "/" 없는 부분 다음 "?"를 찾음

			pos = result.indexOf("/");
			if (-1 == pos) {
				pos = result.indexOf("?");
				if (-1 != pos) {
					result = result.substring(0, pos);
				}
			} else {
				result = result.substring(0, pos);
			}
		}

		return result;
	}

	/**
	 * Called with a null bitmap on every error path; the bitmap may also be null on Success when
	 * decoding fails.
	 */
	public interface HttpAsyncTaskBitmapListener {
		public void onReceive(final Result result, final Bitmap bitmap);
	}
	
	public interface HttpAsyncTaskListener {
		public void onReceive(final Result result, final String response);
	}
	/**
	 * responseCode is the HTTP status as a string and is null, like responseBody, when the call
	 * fails.
	 */
	public interface HttpAsyncTaskUploadListener {
		public void onReceive(final Result result, final String responseCode, final String responseBody);
	}
}
