/*
 * Sends a byte array as an application/json POST asynchronously through OkHttp and hands the
 * outcome to a listener on the thread that owns the handler. A shared instance keeps the base
 * client and a map from task id to the pending Call; postJson adds the entry, cancel cancels and
 * removes it, and the callback removes it after posting the result. ERROR_CODE turns a failure's
 * IOException into a numeric code whose string form becomes the error message, and classifies it
 * as a timeout or a network error.
 */
package com.mellelia.network;

import android.os.Handler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

class PostJson {
    private static PostJson sInstance;
    /**
     * Used only so cancel can find a call by task id; a second postJson with the same id replaces
     * the entry, and cancel can then no longer reach the earlier call.
     */
    private final Map<String, Call> mRequestList = new ConcurrentHashMap<>();
    private final OkHttpClient mHttpClient;
    private final Handler mHandler;

    static class ResultData {
        byte[] result;

        private ResultData(byte[] result) {
            this.result = result;
        }
    }

    private PostJson() {
        mHttpClient = new OkHttpClient();
        // Handler() binds to the looper of the thread that first calls getInstance, so that thread
        // needs a Looper, and every listener callback runs on it.
        mHandler = new Handler();
    }

    static synchronized PostJson getInstance() {
        if (sInstance == null) {
            sInstance = new PostJson();
        }
        return sInstance;
    }

    void postJson(PostJsonListener listener, String taskId, String strUrl, byte[] requestData, String strProxyUrl, int nProxyPort, int nTimeout) {

        // nTimeout is in seconds, unlike the millisecond timeouts Download takes, and the same
        // value applies to connect, read and write.
        OkHttpClient.Builder builder = mHttpClient.newBuilder();

        // タイムアウト処理を設定
        builder.connectTimeout(nTimeout, TimeUnit.SECONDS);
        builder.readTimeout(nTimeout, TimeUnit.SECONDS);
        builder.writeTimeout(nTimeout, TimeUnit.SECONDS);

        // Proxyを設定
        if (strProxyUrl != null && strProxyUrl.length() > 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(strProxyUrl, nProxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder
                .build();

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestData);

        Call call = client.newCall(new Request.Builder().url(strUrl).post(body).build());
        mRequestList.put(taskId, call);
        // enqueue returns at once; OkHttp runs the call on its dispatcher threads and invokes
        // PostJsonCallback there.
        call.enqueue(new PostJsonCallback(taskId, listener));
    }

    void cancel(String callerId) {
        Call call = mRequestList.get(callerId);
        if (call != null) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
        // The entry is removed even when no call was found or it had already finished; the
        // callback's later removal is then a no-op.
        removeRequestList(callerId);
    }

    private void removeRequestList(String strMessageId) {
        mRequestList.remove(strMessageId);
    }

    protected enum ERROR_CODE {
        NOT_ERROR(0),                       // 正常
        TIMEOUT(1001),                      // タイムアウト
        CANCEL(1002),                       // キャンセル
        UNKNOWN_HOST(1003),                 // 名前解決に失敗
        PROTOCOL(1004),                     // 不正なHTTPレスポンス
        CONNECTION_SHUTDOWN(1005),          // コネクションがシャットダウン状態
        INTERRUPTED(1006),                  // 割り込みによる停止
        EOF(1007),                          // 予定外のEOF
        STREAM_RESET(1008),                 // ストリームエラー
        CONNECTION_FAILED(1009),            // 接続できない状態
        OTHER(1100);                        // その他の結果
        private final int code;
        private Exception exception;

        ERROR_CODE(int code) {
            this.code = code;
        }

        String getErrorMessage() {
            return getCodeString();
        }

        String getCodeString() {
            return String.valueOf(code);
        }

        void setException(Exception exception) {
            this.exception = exception;
        }

        String getMessage() {
            if (exception != null && exception.getMessage() != null) {
                return exception.getMessage();
            }
            return "";
        }

        boolean isTimeoutError() {
            return this == ERROR_CODE.TIMEOUT;
        }

        boolean isNetworkError() {
            // getErrorCode never returns NOT_ERROR, so every failure except a timeout counts as a
            // network error, including CANCEL and OTHER.
            return (this != ERROR_CODE.NOT_ERROR) && (this != ERROR_CODE.TIMEOUT);
        }

        static ERROR_CODE getErrorCode(IOException exception) {
            // Starts as OTHER and is replaced by the first matching case below.
            ERROR_CODE errorCode = OTHER;
            errorCode.setException(exception);
            // The message is read from this call's own exception, not from the shared constant;
            // only a message of exactly "Canceled" maps to CANCEL.
            String strMessage = exception.getMessage();

            // Order matters: SocketTimeoutException is a subclass of InterruptedIOException, so it
            // must be tested first to yield TIMEOUT (1001) rather than INTERRUPTED (1006).
            if (exception instanceof SocketTimeoutException) {
                errorCode = ERROR_CODE.TIMEOUT;
            } else if (exception instanceof UnknownHostException) {
                errorCode = UNKNOWN_HOST;
            } else if (exception instanceof ProtocolException) {
                errorCode = PROTOCOL;
            } else if (exception instanceof ConnectionShutdownException) {
                errorCode = CONNECTION_SHUTDOWN;
            } else if (exception instanceof InterruptedIOException) {
                errorCode = INTERRUPTED;
            } else if (exception instanceof EOFException) {
                errorCode = EOF;
            } else if (exception instanceof StreamResetException) {
                errorCode = STREAM_RESET;
            } else if (exception instanceof ConnectException) {
                errorCode = CONNECTION_FAILED;
            } else if (strMessage != null) {
                if (strMessage.equals("Canceled")) {
                    errorCode = ERROR_CODE.CANCEL;
                }
            }
            return errorCode;
        }
    }

    class PostJsonCallback implements Callback {
        private final String taskId;
        private final PostJsonListener listener;
        private int statusCode;
        private boolean isTimeout;
        private boolean isNetworkError;
        private String errorMessage;

        PostJsonCallback(String taskId, PostJsonListener listener) {
            this.taskId = taskId;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException exception) {
            // A failed call reports status 0 and an empty body; a socket timeout, for example,
            // gives isTimeout true, isNetworkError false and the message "1001".
            statusCode = 0;
            ERROR_CODE errorCode = ERROR_CODE.getErrorCode(exception);
            isTimeout = errorCode.isTimeoutError();
            isNetworkError = errorCode.isNetworkError();
            errorMessage = errorCode.getErrorMessage();
            final ResultData resultData = new ResultData(new byte[0]);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.postJsonCallback(taskId, statusCode, resultData, isTimeout, isNetworkError, errorMessage);
                }
            });
            // Removal happens right after posting, possibly before the listener runs on the
            // handler thread.
            removeRequestList(taskId);
        }

        @Override
        public void onResponse(Call call, Response response) {
            statusCode = response.code();
            isTimeout = false;
            isNetworkError = false;
            // Any HTTP status counts as a response here: a 500 arrives with isNetworkError false
            // and the message "500"; only a failure while reading the body switches to an
            // ERROR_CODE message, and the status code is kept.
            errorMessage = String.valueOf(statusCode);
            byte[] byteData = new byte[0];
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    // bytes() reads the whole body into memory and closes it.
                    byteData = body.bytes();
                }
            } catch (IOException exception) {
                ERROR_CODE errorCode = ERROR_CODE.getErrorCode(exception);
                isTimeout = errorCode.isTimeoutError();
                isNetworkError = errorCode.isNetworkError();
                errorMessage = errorCode.getErrorMessage();
            }
            final ResultData resultData = new ResultData(byteData);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.postJsonCallback(taskId, statusCode, resultData, isTimeout, isNetworkError, errorMessage);
                }
            });

            removeRequestList(taskId);
        }
    }
}
