/*
 * Downloads one URL to a local file over OkHttp on the calling thread, resuming a partial file
 * with a Range header when its size is below the expected size. A single shared instance holds the
 * base client, a map from in-flight task ids to target files so getCurrentFileSize can report
 * progress from another thread, and a list of cancelled task ids. cancel marks ids, and download
 * checks them before the request, after the response and between chunks; clearCancelTaskId resets
 * the list. The returned value is the file's length on disk at the end, so callers judge success
 * by comparing it with what they expected.
 */
package com.mellelia.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class Download {
    private static Download sInstance;

    /**
     * Keyed by task id; an entry exists only while one download call runs, and getCurrentFileSize
     * reads it from other threads, hence the concurrent map.
     */
    private final Map<String, File> mDownloadFileList = new ConcurrentHashMap<>();
    private final OkHttpClient httpClient;
    private List<String> cancelTaskIdList = null;

    private Download() {
        this.httpClient = new OkHttpClient();
    }

    static synchronized Download getInstance() {
        if (sInstance == null) {
            sInstance = new Download();
        }
        return sInstance;
    }

    protected long download(DownloadListener listener, String taskId, String strUrl, String strHeaders, String strLocalFilePath, String strProxyUrl, int nProxyPort, long nExpectedFileSize, int nConnectTimeout, int nReadWriteTimeout) {
        // Derives a per-call client from the shared one with the given millisecond timeouts and
        // optional HTTP proxy, then delegates.
        return download(listener, taskId, strUrl, strHeaders, strLocalFilePath, nExpectedFileSize, getHttpClient(strProxyUrl, nProxyPort, nConnectTimeout, nReadWriteTimeout));
    }

    protected long download(DownloadListener listener, String taskId, String strUrl, String strHeaders, String strLocalFilePath, long nExpectedFileSize, OkHttpClient client) {

        File saveFile = new File(strLocalFilePath);

        // Resume offset: with an expected size of 1000, an existing 400-byte file gives 400 and a
        // request for bytes=400-, while a 1000-byte or empty file gives 0 and a full download.
        long nFileSize = getActualFileSize(saveFile, nExpectedFileSize);

        // A cancelled id returns the resume offset without any request; the id stays cancelled
        // until clearCancelTaskId, so reusing it also returns at once.
        if(isCancel(taskId)) {
            return nFileSize;
        }

        boolean isRange = nFileSize != 0;
        Request request = getRequest(strUrl, strHeaders, nFileSize, isRange);

        // Registered before the request and removed in the finally block, so getCurrentFileSize
        // reports only while this call is running.
        mDownloadFileList.put(taskId, saveFile);
        InputStream is = null;
        BufferedOutputStream bos = null;
        Response response = null;
        try {
            listener.notifySendDelegate(taskId);
            response = client.newCall(request).execute();
            int statusCode = response.code();
            // Any other status writes nothing and falls through to return whatever file length is
            // already on disk.
            if(statusCode == 200 || statusCode == 206) {
                listener.notifyReceiveDelegate(taskId);
                if(isCancel(taskId)) {
                    return nFileSize;
                }
                // A server that ignores the Range header answers 200 with the whole file, which
                // then replaces the partial one instead of being appended to it.
                if(statusCode == 200) {
                    isRange = false;
                    nFileSize = 0;
                }

                File dir = new File(saveFile.getParent());
                boolean bResult = dir.isDirectory();
                if(!bResult) {
                    // mkdirs returns false when the directory already exists, so isDirectory is
                    // checked again and a directory created concurrently still counts as success.
                    bResult = dir.mkdirs() || dir.isDirectory();
                    if(!bResult) {
                        throw new FileNotFoundException();
                    }
                }
                if(!isRange) {
                    bResult = saveFile.exists();
                    if(!bResult) {
                        bResult = saveFile.createNewFile();
                        if(!bResult) {
                            throw new FileNotFoundException();
                        }
                    }
                }

                ResponseBody body = response.body();
                if(body != null) {
                    is = new BufferedInputStream(body.byteStream());
                    // A 206 answer appends after the resume offset; otherwise the file is
                    // truncated and written from byte zero.
                    bos = new BufferedOutputStream(new FileOutputStream(saveFile, isRange));
                    byte[] byteBuffer = new byte[8192];
                    int nLen;
                    // Cancellation is checked after each read, so the chunk just read when a
                    // cancel lands is dropped, and the file keeps what was written so far.
                    while ((nLen = is.read(byteBuffer)) != -1 && !isCancel(taskId)) {
                        bos.write(byteBuffer, 0, nLen);
                        nFileSize += nLen;

                        // Progress is cumulative and includes the resume offset: resuming at 400
                        // with a first 8192-byte chunk reports 8592.
                        listener.notifyProgressDelegate(taskId, nFileSize);
                    }
                    bos.flush();
                }
            }
        } catch (IOException e) {
            // Failures are only logged; the caller sees them as a returned length short of the
            // expected size.
            Logger.e(e);
        } finally {
            try {
                if(response != null) {
                    response.close();
                }
                if(bos != null) {
                    bos.close();
                }
                if(is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
                Logger.e(ioe.getLocalizedMessage(), ioe);
            }

            mDownloadFileList.remove(taskId);
        }

        // The result is the on-disk length after the streams are closed, or 0 if the file does not
        // exist, not the count of bytes received.
        File completeFile = new File(strLocalFilePath);
        long length = 0;
        if(completeFile != null && completeFile.exists()) {
            length = completeFile.length();
        }
        Logger.d("End of download filePath:%s fileSize:%d", strLocalFilePath, length);
        return length;
    }

    /**
     * Returns 0 when no download with this id is in flight or its file is missing.
     */
    long getCurrentFileSize(String taskId) {
        if(mDownloadFileList.containsKey(taskId)) {
            File saveFile = mDownloadFileList.get(taskId);
            if(saveFile != null && saveFile.exists()) {
                return saveFile.length();
            }
        }
        return 0;
    }

    private long getActualFileSize(File saveFile, long expectedFileSize) {
        long fileSize = 0;
        if(saveFile != null && saveFile.exists()) {
            fileSize = saveFile.length();
        }

        // 0バイト・・・差分ダウンロードをしない
        // 期待サイズ以上ダウンロード済み・・・0バイトとして最初からダウンロードし直す
        // それ以外・・・現状のファイルサイズ分ダウンロード済みと判付与する
        if (fileSize <= 0 || fileSize >= expectedFileSize) {
            fileSize = 0;
        }
        return fileSize;
    }

    private OkHttpClient getHttpClient(String strProxyUrl, int nProxyPort, int nConnectTimeout, int nReadWriteTimeout) {
        OkHttpClient.Builder builder = httpClient.newBuilder();
        builder.connectTimeout(nConnectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(nReadWriteTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(nReadWriteTimeout, TimeUnit.MILLISECONDS);
        if (strProxyUrl != null && strProxyUrl.length() > 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(strProxyUrl, nProxyPort));
            builder.proxy(proxy);
        }
        return builder.build();
    }

    /**
     * strHeaders must be non-null; it is split on newlines, each line is split at its first colon
     * into name and value, and lines without a colon are skipped, so the empty string passed by
     * UnityBridge adds no headers.
     */
    private Request getRequest(String uri, String strHeaders, long nFileSize, boolean isRange) {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        if (isRange) {
            builder.addHeader("Range", "bytes=" + nFileSize + "-");
        }
        for (String strHeader : strHeaders.split("\n")) {
            int nIndex = strHeader.indexOf(':');
            if(nIndex >= 0) {
                builder.addHeader(strHeader.substring(0, nIndex), strHeader.substring(nIndex + 1));
            }
        }
        return builder.build();
    }

    /**
     * The list is created lazily; the three methods that touch it are synchronized, so a cancel
     * from another thread is seen by a running download.
     */
    protected synchronized void cancel(List<String> callerIdList) {
        if(cancelTaskIdList == null) {
            cancelTaskIdList = Collections.synchronizedList(new ArrayList<>());
        }
        cancelTaskIdList.addAll(callerIdList);
    }

    private synchronized boolean isCancel(String taskId) {
        return (cancelTaskIdList != null && cancelTaskIdList.contains(taskId));
    }

    protected synchronized void clearCancelTaskId() {
        if(cancelTaskIdList != null) {
            cancelTaskIdList.clear();
        }
        cancelTaskIdList = null;
    }
}
