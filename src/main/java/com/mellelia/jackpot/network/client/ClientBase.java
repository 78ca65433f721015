/*
 * Shared base for asynchronous OkHttp clients. Subclasses derive a per-call client with timeouts,
 * an optional HTTP proxy and an optional network interceptor, and build a request whose headers
 * come from a keys/values JSON. They then call call(), which stores the task's ClientData under
 * its task id and enqueues the request. Subclasses supply the Callback, cancel and
 * getCurrentBytes; that callback reads the body through getResultBytes and reports through the
 * notify methods. All notify methods end in one private notifyComplete that replaces nulls with
 * defaults before calling the NetworkListener.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.client.data.ClientData;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* クライアントの非同期通信の共通処理 */
abstract class ClientBase {
	/**
	 * Base client that every per-call client is derived from via newBuilder, so derived clients
	 * share its connection pool and dispatcher.
	 */
	private OkHttpClient httpClient = null;
	/**
	 * Task registry keyed by task id and written from the enqueuing thread and read from OkHttp
	 * callback threads, hence the concurrent map; a second call with the same id replaces the
	 * earlier entry.
	 */
	private Map<String, ClientData> clientDataList = new ConcurrentHashMap<String, ClientData>();

	ClientBase() {
		this.httpClient = new OkHttpClient();
	}

	OkHttpClient getHttpClient(String proxyServerAddress, int proxyServerPort, int timeoutMillis) {
		return getHttpClient(proxyServerAddress, proxyServerPort, timeoutMillis, null);
	}

	/**
	 * timeoutMillis is applied separately to connect, read and write; OkHttp treats 0 as no
	 * timeout. A null or empty proxy address leaves the builder's proxy setting as inherited from
	 * the base client.
	 */
	OkHttpClient getHttpClient(String proxyServerAddress, int proxyServerPort, int timeoutMillis, Interceptor interceptor) {
		OkHttpClient.Builder builder = httpClient.newBuilder()
			.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
			.readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
			.writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
		if (interceptor != null) {
			builder.addNetworkInterceptor(interceptor);
		}

		OkHttpClient httpClient;
		if (proxyServerAddress != null && proxyServerAddress.length() > 0) {
			httpClient = builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServerAddress, proxyServerPort))).build();
		} else {
			httpClient = builder.build();
		}
		return httpClient;
	}

	Request getRequest(String url, String requestHeadersJson) throws JSONException {
		return getRequest(url, "GET", null, requestHeadersJson);
	}

	/**
	 * A null or empty method keeps the builder's default GET and ignores requestBody. Otherwise
	 * OkHttp throws IllegalArgumentException for a body on GET or a missing body on POST.
	 */
	Request getRequest(String url, String method, RequestBody requestBody, String requestHeadersJson) throws JSONException {
		Request.Builder builder = new Request.Builder()
				.url(url);
		if (method != null && !method.isEmpty()) {
			builder.method(method, requestBody);
		}
		Headers headers = getRequestHeadersFromJson(requestHeadersJson);
		// headers() replaces every header set on the builder so far, so the JSON is the complete
		// header set.
		builder.headers(headers);
		return builder.build();
	}

	Callback getCallback(String taskId, NetworkListener networkListener) {
		return getCallback(taskId, networkListener, null);
	}

	abstract Callback getCallback(String taskId, NetworkListener networkListener, String filePath);
	abstract public void cancel(String taskId);
	abstract public long getCurrentBytes(String taskId);

	/**
	 * The Call is attached to clientData and the entry stored before enqueue, so cancel can reach
	 * it and even a fast callback finds it through getClientData.
	 */
	void call(OkHttpClient client, Request request, Callback callback, ClientData clientData) {
		// A task with no id or listener cannot be stored or reported, so it is rejected before any
		// Call is created.
		if (clientData == null || clientData.getTaskId() == null || clientData.getNetworkListener() == null) {
			throw new IllegalArgumentException();
		}
		String taskId = clientData.getTaskId();
		Call call = client.newCall(request);
		clientData.setRequestCall(call);
		clientDataList.put(taskId, clientData);
		call.enqueue(callback);
	}

	ClientData getClientData(String taskId) {
		return clientDataList.get(taskId);
	}

	void removeClientData(String taskId) {
		clientDataList.remove(taskId);
	}

	boolean existsClientData(String taskId) {
		return clientDataList.containsKey(taskId);
	}

	/**
	 * Reads parallel "keys" and "values" arrays and throws JSONException if either is absent.
	 * Pairs are taken by index up to the shorter length, so 3 keys with 2 values add only 2
	 * headers. Null or empty input yields no headers.
	 */
	private Headers getRequestHeadersFromJson(String requestHeaders) throws JSONException {
		Headers.Builder builder = new Headers.Builder();
		if (requestHeaders != null && !requestHeaders.isEmpty()) {
			// {"keys":["User-Agent","Host"],"values":["okhttp/[version]","[API Hostname]"]}
			JSONObject json = new JSONObject(requestHeaders);
			JSONArray keys = json.getJSONArray("keys");
			JSONArray values = json.getJSONArray("values");
			int length = Math.min(keys.length(), values.length());
			for (int i = 0; i < length; ++i) {
				builder.add(keys.getString(i), values.getString(i));
			}
		}
		Headers headers = builder.build();
		return headers;
	}

	/**
	 * Groups repeated header names in name-sorted order. For example, Set-Cookie: a, Set-Cookie: b
	 * and Content-Type: text give keys ["Content-Type","Set-Cookie"] and values
	 * ["text",["a","b"]], so a value may be a string or an array. Null headers give "{}".
	 */
	private static String getResponseHeadersJson(Headers headers) {
		JSONObject json = new JSONObject();
		if (headers != null) {
			Map<String, List<String>> headerMap = new TreeMap<>();
			int headerCount = headers.size();
			for (int i = 0; i < headerCount; ++i) {
				String key = headers.name(i);
				List<String> value = headerMap.get(key);
				if (value == null) {
					value = new ArrayList<>();
					headerMap.put(key, value);
				}
				value.add(headers.value(i));
			}
			JSONArray keysJson = new JSONArray();
			JSONArray valuesJson = new JSONArray();
			Iterator<String> iterator = headerMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				keysJson.put(key);
				List<String> value = headerMap.get(key);
				if (value.size() > 1) {
					// 複数の要素がある場合はJSON配列にする
					valuesJson.put(new JSONArray(value));
				} else {
					// 要素が1つの場合はそのまま指定
					valuesJson.put(value.get(0));
				}
			}
			try {
				json.putOpt("keys", keysJson);
				json.putOpt("values", valuesJson);
			} catch (JSONException e) {
				// 例外は発生しない
			}
		}
		return json.toString();
	}

	/**
	 * Reads the whole body into memory. With Content-Encoding exactly "deflate" it is inflated in
	 * 1024-byte steps; otherwise the raw bytes are returned, or an empty array when there is no
	 * body.
	 */
	protected byte[] getResultBytes(Response response) throws IOException, DataFormatException {
		byte[] resultBytes = new byte[0];
		String contentEncoding = response.header("Content-Encoding");
		if (contentEncoding != null && contentEncoding.equals("deflate")) {
			// deflate で圧縮されたデータを解凍する
			byte[] resultBuffer = new byte[1024];
			Inflater decompresser = new Inflater();
			try {
				decompresser.setInput(response.body().bytes());
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				while (!decompresser.finished()) {
					int decompressSize = decompresser.inflate(resultBuffer);
					// Truncated input or a required preset dictionary makes inflate return 0
					// without finishing. Without this break the loop would spin forever; the bytes
					// decoded so far are kept.
					if (decompressSize == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
						// 入力が途中で終わっている場合はそれ以上解凍できない
						break;
					}
					outputStream.write(resultBuffer, 0, decompressSize);
				}
				resultBytes = outputStream.toByteArray();
			} finally {
				// Releases the Inflater's native memory even when inflate throws
				// DataFormatException.
				decompresser.end();
			}
		} else {
			ResponseBody resultBody = response.body();
			if (resultBody != null) {
				resultBytes = resultBody.bytes();
			}
		}
		return resultBytes;
	}

	/**
	 * Only a SocketTimeoutException counts as a timeout. call must be non-null whenever the error
	 * has a message, because isCanceled is evaluated first.
	 */
	void notifyError(NetworkListener networkListener, String taskId, Call call, Exception error) {
		// エラー報告のみ
		boolean timeout = (error instanceof SocketTimeoutException);
		String errorMessage = "";
		boolean cancelled = false;
		if (error != null) {
			errorMessage = error.getMessage();
			// 接続途中でのキャンセルはエラーとなる
			if (error.getMessage() != null) {
				// "Socket closed" counts as a cancellation only if the call was cancelled, while
				// "Canceled" always counts.
				if ((call.isCanceled() && error.getMessage().equals("Socket closed")) || error.getMessage().equals("Canceled")) {
					cancelled = true;
				}
			}
		}
		// No response or result is passed, so the listener receives status 0, empty headers and an
		// empty ResultData.
		notifyComplete(networkListener, taskId, null, null, errorMessage, timeout, cancelled);
	}

	void notifyReceived(NetworkListener networkListener, String taskId, Response response) {
		// ステータスコードとレスポンスヘッダの通知
		int statusCode = response.code();
		// Status and headers are sent as soon as the response arrives, ahead of the body and the
		// completion report.
		networkListener.notifyReceived(taskId, statusCode, getResponseHeadersJson(response.headers()));
	}

	void notifyError(NetworkListener networkListener, String taskId, String errorMessage) {
		// エラー報告のみ
		notifyComplete(networkListener, taskId, null, null, errorMessage, false, false);
	}

	void notifyError(NetworkListener networkListener, String taskId, String errorMessage, boolean timeout, boolean cancelled) {
		// エラー報告のみ
		notifyComplete(networkListener, taskId, null, null, errorMessage, timeout, cancelled);
	}

	void notifyErrorWithResponse(NetworkListener networkListener, String taskId, Response response, String errorMessage) {
		// 異常ステータスの場合(ResultDataなし)
		notifyComplete(networkListener, taskId, response, null, errorMessage, false, false);
	}

	void notifyComplete(NetworkListener networkListener, String taskId, Response response, ResultData resultData) {
		// HTTPステータス判断以外でエラーが発生しなかった
		notifyComplete(networkListener, taskId, response, resultData, null, false, false);
	}

	void notifyComplete(NetworkListener networkListener, String taskId, Response response, ResultData resultData, String errorMessage) {
		// HTTPステータス判断以外でエラーが発生した
		notifyComplete(networkListener, taskId, response, resultData, errorMessage, false, false);
	}

	/**
	 * Normalises every value before reporting. A null error message becomes "", a null result
	 * becomes a new ResultData, and a missing response gives status 0 with "" headers. A negative
	 * byte count from the subclass, such as -1, is reported as 0.
	 */
	private void notifyComplete(NetworkListener networkListener, String taskId, Response response, ResultData resultData, String errorMessage, boolean timeout, boolean cancelled) {
		// レスポンスの通知
		String safeErrorMessage = (errorMessage != null && !errorMessage.isEmpty()) ? errorMessage : "";
		ResultData safeResultData = resultData != null ? resultData : new ResultData();
		String responseHeaders = "";
		int statusCode = 0;
		if (response != null) {
			statusCode = response.code();
			responseHeaders = getResponseHeadersJson(response.headers());
		}
		final long currentBytes = getCurrentBytes(taskId);
		long safeCurrent = 0;
		if (currentBytes >= 0) {
			safeCurrent = currentBytes;
		}
		networkListener.notifyComplete(taskId, statusCode, safeResultData, responseHeaders, safeCurrent, timeout, cancelled, safeErrorMessage);
	}
}
