/*
 * Downloads a list of files in parallel for the background worker. preProcess reads the timeout
 * lists and connection limit from the data and builds an OkHttp client. download clears the temp
 * folder unless the data marks a retry, then calls execute. execute queues one task per URL, keeps
 * at most maxConnection tasks submitted to a fixed pool of six threads, and blocks until the last
 * task signals the finish. Each task's Downloader fetches into a temp file, moves it to the target
 * path, and retries with the next timeout after a stall. Failed entries become a new
 * BackgroundDownloadData handed to the controller, and postProcess shuts the pool down and fires
 * the completion listener.
 */
package com.mellelia.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

class BulkDownloader extends BackgroundDownloader {

    /**
     * Size of both the thread pool and the OkHttp connection pool, so at most six transfers run at
     * once even when maxConnection is larger.
     */
    private final int DEFAULT_CONNECTION_POOL_SIZE = 6;

    private OkHttpClient httpClient = null;
    /**
     * Guards the downloaderList slots, downloadedFileCount and the cancel path.
     */
    private final Object lockObject = new Object();
    /**
     * Paired with isDownloadsFinished to hand the finish from the last task to the thread waiting
     * in execute.
     */
    private final Object waitLock = new Object();
    private int maxConnection;
    private int[] timeoutList = null;
    private int[] readwriteTimeoutList = null;
    /**
     * Tasks submitted and not yet finished; a new counter is created for each execute call.
     */
    private AtomicInteger downloadingCount = null;
    /**
     * Task id per request index; cancelDownload passes these to Download.cancel.
     */
    private String[] requestTaskIds = null;
    /**
     * Downloader per request index, filled as each task starts and read for progress totals.
     */
    private Downloader[] downloaderList = null;
    /**
     * Tasks not yet submitted; executeDownloads polls from here and a cancel clears it.
     */
    private final Queue<Callable<Long>> requestCalls =
            new ConcurrentLinkedQueue<Callable<Long>>();
    private int downloadFileCount = 0;
    /**
     * Sum of expected sizes; initDownloadData does not reset it, and neither the file count nor
     * the downloaded count.
     */
    private long totalDownloadFileSize = 0l;
    /**
     * Progress total saved by postProcess, returned after downloaderList has been cleared.
     */
    private long prevTotalDownloadedFileSize = 0l;
    private int downloadedFileCount = 0;
    private boolean isDownloadsFinished = false;
    /**
     * Created with the object and shut down in postProcess, so each instance runs a single start.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(DEFAULT_CONNECTION_POOL_SIZE);
    private CompletionListener completionListener;

    public BulkDownloader(BackgroundDownloadData downloadData) {
        super(downloadData);
    }

    public BulkDownloader(BackgroundDownloadData downloadData, CompletionListener completionListener) {
        super(downloadData);
        this.completionListener = completionListener;
    }


    public void preProcess() {
        BackgroundDownloadData downloadData = getBackgroundDownloadData();
        timeoutList = downloadData.getTimeoutList();
        readwriteTimeoutList = downloadData.getReadWriteTimeoutList();
        maxConnection = downloadData.getMaxConnection();

        // Replacing connectionPool
        if (httpClient == null) {
            // Built once and reused. Each Downloader derives a client with its own timeouts
            // through newBuilder, which shares this connection pool, keeping up to six idle
            // connections for five minutes.
            httpClient = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(DEFAULT_CONNECTION_POOL_SIZE, 5, TimeUnit.MINUTES))
                    .build();
        }
    }

    public boolean download() {
        BackgroundDownloadData downloadData = getBackgroundDownloadData();

        // remove temp file if not retry
        if (!downloadData.isRetry()) {
            File tempDir = new File(downloadData.getTempDirPath());
            if (tempDir.exists() && tempDir.isDirectory()) {
                for (File removeFile : tempDir.listFiles()) {
                    removeFile.delete();
                }
            }
        }

        return execute(downloadData.getUrlList(),
                downloadData.getHeaderList(),
                downloadData.getFilePathList(),
                downloadData.getExpectedFileSizeList(),
                downloadData.getTempDirPath());
    }

    protected boolean execute(final String[] urlList,
                              final String[] headerList,
                              final String[] filePathList,
                              final long[] expectedFileSizeList,
                              final String tempDirPath) {

        Logger.d("Start backgroundDownload.");

        // The five arrays are read in step by index; urlList sets the count, so the other lists
        // must be at least as long.
        final int requestCount = urlList.length;
        final ConcurrentLinkedQueue<Integer> errorIdxQueue = new ConcurrentLinkedQueue<Integer>();
        initDownloadData(requestCount);

        // Add downloadFileTotalSize
        for (int i = 0; i < requestCount; i++) {
            downloadFileCount++;
            totalDownloadFileSize += expectedFileSizeList[i];
        }

        for (int i = 0; i < urlList.length; i++) {
            final String url = urlList[i];
            final String header = headerList[i];
            final String filePath = filePathList[i];
            final long expectedFileSize = expectedFileSizeList[i];

            // A random id per task ties progress callbacks and cancel requests to this index.
            final String taskId = UUID.randomUUID().toString();
            final int requestIdx = i;
            requestTaskIds[requestIdx] = taskId;

            requestCalls.add(new Callable<Long>() {
                @Override
                public Long call() {
                    final Downloader requestDownloader = new Downloader(taskId);

                    synchronized (lockObject) {
                        downloaderList[requestIdx] = requestDownloader;
                    }

                    long downloadedFileSize = requestDownloader.download(httpClient,
                            url,
                            header,
                            filePath,
                            expectedFileSize,
                            tempDirPath,
                            0,
                            0);
                    // Only a returned size equal to the expected size counts as success; any other
                    // value, including -1 after a failed copy, records the index as an error.
                    if (downloadedFileSize == expectedFileSize) {
                        // Pool threads finishing together count one at a time.
                        synchronized (lockObject) {
                            downloadedFileCount++;
                        }
                    } else {
                        errorIdxQueue.add(requestIdx);
                    }

                    // Each finishing task lowers the running count; the task that sees zero with
                    // an empty queue ends the run, and the others submit more work. With 3 URLs
                    // and maxConnection 2, two tasks start; the first to end drops the count to 1
                    // and submits the third; the last ends at 0 with an empty queue and calls
                    // finishDownloads.
                    if (downloadingCount.decrementAndGet() <= 0
                            && requestCalls.isEmpty()) {
                        finishDownloads();
                    } else {
                        executeDownloads();
                    }

                    return downloadedFileSize;
                }
            });

            // A cancel during queueing stops adding tasks; cancelDownload clears the ones already
            // queued.
            if (isCanceled()) {
                break;
            }
        }

        try {
            // An empty list starts no task, so executeDownloads finishes at once. The flag keeps
            // a finish that comes before wait() is reached from being lost.
            executeDownloads();

            synchronized (waitLock) {
                // wait finish
                while (!isDownloadsFinished) {
                    waitLock.wait();
                }
            }

            // A cancel takes precedence over errors: no error data is stored and false is
            // returned.
            if (isCanceled()) {
                Logger.d("Call onCancel.");
            } else if (errorIdxQueue.isEmpty()) {
                Logger.d("Call onComplete.");
                // success
                return true;
            } else {
                // call error
                setErrorData(urlList,
                        headerList,
                        filePathList,
                        expectedFileSizeList,
                        tempDirPath,
                        errorIdxQueue);
                Logger.d("Call onError. error count:" + errorIdxQueue.size());
            }
        } catch (InterruptedException e) {
            Logger.e(e);
        } finally {
            // Runs on every exit path, including success.
            Download.getInstance().clearCancelTaskId();
        }

        return false;
    }

    /**
     * Resets the per-run state. The arrays are sized to the request count, and the cancel ids left
     * from earlier runs are dropped.
     */
    private void initDownloadData(int requestCount) {
        downloadingCount = new AtomicInteger(0);
        downloaderList = new Downloader[requestCount];
        requestTaskIds = new String[requestCount];
        requestCalls.clear();
        Download.getInstance().clearCancelTaskId();
        prevTotalDownloadedFileSize = 0;
        isDownloadsFinished = false;
    }

    /**
     * Synchronized so task threads do not interleave submission with the finish check. The count
     * is raised before polling, so a task that ends at the same moment never sees zero while
     * another task is being handed over.
     */
    private synchronized void executeDownloads() {
        while (downloadingCount.get() < maxConnection
                && !requestCalls.isEmpty()) {
            final int runningThreadCount = downloadingCount.incrementAndGet();
            final Callable<Long> requestCall = requestCalls.poll();
            if (requestCall == null) {
                // a cancel emptied the queue after the check
                downloadingCount.decrementAndGet();
                break;
            }
            executorService.submit(requestCall);
            Logger.d("request remain count:%d, downloadRequest:%d, MAX:%d",
                    requestCalls.size(),
                    runningThreadCount,
                    maxConnection);
        }
        // Nothing running and nothing queued: an empty list, or a queue that a cancel emptied
        if (downloadingCount.get() == 0 && requestCalls.isEmpty()) {
            finishDownloads();
        }
    }

    /**
     * The flag is set under waitLock, so the waiting thread cannot miss it. Clearing the queue
     * drops any tasks still pending. A second call only sets the flag again.
     */
    private synchronized void finishDownloads() {
        synchronized (waitLock) {
            isDownloadsFinished = true;
            waitLock.notifyAll();
            requestCalls.clear();
        }
    }

    /**
     * Acts once, and only while a run is in progress. Queued tasks are cleared so they never
     * start; running ones are cancelled by task id through Download, and their Downloader stops
     * retrying once isCanceled is true.
     */
    public void cancelDownload() {
        if (isInProgress() && !isCanceled()) {
            Logger.d("Cancel background download.");
            setCanceled(true);

            synchronized (lockObject) {
                requestCalls.clear();

                ArrayList<String> requestList = new ArrayList<String>();
                if (requestTaskIds != null) {
                    for (String taskId : requestTaskIds) {
                        if (taskId != null) {
                            requestList.add(taskId);
                        }
                    }
                    Download.getInstance().cancel(requestList);
                }
            }
        }
    }

    public int getDownloadCount() {
        return downloadFileCount;
    }

    public int getDownloadedFileCount() {
        // Raised from pool threads under lockObject as each file completes.
        return downloadedFileCount;
    }

    public long getTotalDownloadFileSize() {
        return totalDownloadFileSize;
    }

    public long getTotalDownloadedFileSize() {
        // Copies the field to a local, so a concurrent postProcess that nulls it cannot affect the
        // loop. Sums the live per-file progress; before a run or after postProcess, returns the
        // saved total instead.
        Downloader[] downloaderList = this.downloaderList;
        if (downloaderList != null) {
            long totalDownloadedFileSize = 0;
            for (Downloader downloader : downloaderList) {
                // When the list is being initialized in METHOD execute, it becomes empty temporarily,
                // so it is necessary to check for null.
                if (downloader != null) {
                    totalDownloadedFileSize += downloader.downloadedFileSize;
                }
            }

            return totalDownloadedFileSize;
        } else {
            Logger.d("prevTotalDownloadedFileSize:%d", prevTotalDownloadedFileSize);
            return prevTotalDownloadedFileSize;
        }
    }

    @Override
    public void setBackgroundDownloadMaxConnectionSize(final int maxConnectionSize) {
        // Read by executeDownloads, so the new limit applies from the next submission; tasks
        // already submitted keep running.
        this.maxConnection = maxConnectionSize;
    }

    /**
     * Fires the listener once and then drops it, so a reused instance never wakes the worker
     * twice; the saved total is taken before the list is cleared. The pool's threads end once
     * their tasks are done.
     */
    public void postProcess() {
        executorService.shutdown();
        if (completionListener != null) {
            completionListener.onComplete();
            completionListener = null;
        }
        if (requestTaskIds != null) {
            requestTaskIds = null;
        }
        if (downloaderList != null) {
            prevTotalDownloadedFileSize = getTotalDownloadedFileSize();
            downloaderList = null;
        }
    }

    /**
     * Builds a smaller BackgroundDownloadData holding only the failed entries, in queue order,
     * with the same timeouts, connection limit and temp folder. Failed indices 2 then 0 give lists
     * of [entry 2, entry 0].
     */
    private void setErrorData(final String[] urlList,
                              final String[] headerList,
                              final String[] filePathList,
                              final long[] expectedFileSizeList,
                              final String tempDirPath,
                              final ConcurrentLinkedQueue<Integer> errorIdxQueue) {
        // setter data
        final int errorCount = errorIdxQueue.size();
        String[] errorUrlList = new String[errorCount];
        String[] errorHeaderList = new String[errorCount];
        String[] errorFilePathList = new String[errorCount];
        long[] errorExpectedFileSizeList = new long[errorCount];

        int idx = 0;
        for (int errorIdx : errorIdxQueue) {
            errorUrlList[idx] = urlList[errorIdx];
            errorHeaderList[idx] = headerList[errorIdx];
            errorFilePathList[idx] = filePathList[errorIdx];
            errorExpectedFileSizeList[idx] = expectedFileSizeList[errorIdx];
            idx++;
        }

        BackgroundDownloadData errorDownloadData = new BackgroundDownloadData();
        errorDownloadData.setUrlList(errorUrlList);
        errorDownloadData.setHeaderList(errorHeaderList);
        errorDownloadData.setFilePathList(errorFilePathList);
        errorDownloadData.setExpectedFileSizeList(errorExpectedFileSizeList);
        errorDownloadData.setTimeoutList(timeoutList);
        errorDownloadData.setReadWriteTimeoutList(readwriteTimeoutList);
        errorDownloadData.setMaxConnection(maxConnection);
        errorDownloadData.setTempDirPath(tempDirPath);

        BackgroundDownloadController.getInstance().setErrorData(errorDownloadData);
    }

    /**
     * Fallback for when rename fails, for example across file systems. The output is flushed and
     * closed before the input is closed.
     */
    private void copyFile(final String fromPath, final String toPath) throws IOException {
        OutputStream output = null;
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(fromPath));
            output = new BufferedOutputStream(new FileOutputStream(toPath));
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * One file transfer that escalates through the timeout lists until it succeeds, is cancelled
     * or runs out of timeouts.
     */
    private class Downloader {
        private Downloader(final String taskId) {
            this.taskId = taskId;
        }

        private final String taskId;
        private DownloadPhase phase = DownloadPhase.Init;
        /**
         * Written from the progress callback on the download thread and read by
         * getTotalDownloadedFileSize.
         */
        private long downloadedFileSize = 0l;

        long download(final OkHttpClient httpClient,
                      final String url,
                      final String header,
                      final String filePath,
                      final long expectedFileSize,
                      final String tempDirPath,
                      int timeOutIdx,
                      int readWriteTimeOutIdx) {

            // The indices start at 0 and select timeouts in milliseconds; each retry advances one
            // of them.
            final int timeout = timeoutList[timeOutIdx];
            final int readwriteTimeout = readwriteTimeoutList[readWriteTimeOutIdx];

            ConnectionPool pool = httpClient.connectionPool();
            Logger.d("URL:%s, FilePath:%s, Timeout:%d, ReadWriteTimeout:%d, ConnectionPoolSize:%s, IdleConnection:%s",
                    url,
                    filePath,
                    timeout,
                    readwriteTimeout,
                    pool.connectionCount(),
                    pool.idleConnectionCount());

            // newBuilder shares the base client's connection pool, so only the timeouts differ for
            // this attempt.
            final OkHttpClient tmpHttpClient = httpClient.newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readwriteTimeout, TimeUnit.MILLISECONDS)
                    .build();

            File inputFile = new File(filePath);
            // The temp file is named by the target's base name and a hash of its whole path, so two
            // targets with the same name in different folders have their own temp paths.
            File tmpFile = new File(tempDirPath + File.separator + Integer.toHexString(inputFile.getPath().hashCode()) + "_" + inputFile.getName());

            final DownloadListener downloadListener = new DownloadListener() {
                @Override
                public void notifySendDelegate(String taskId) {
                    // Records how far the attempt got; the switch below uses it to choose which
                    // timeout to advance.
                    phase = DownloadPhase.Requested;
                }

                @Override
                public void notifyReceiveDelegate(String taskId) {
                    phase = DownloadPhase.Downloading;
                }

                @Override
                public void notifyProgressDelegate(String taskId, long postSizeData) {
                    // Only this Downloader's task id updates its counter.
                    if (Downloader.this.taskId.equals(taskId)) {
                        downloadedFileSize = postSizeData;
                    }
                }
            };
            final Download download = Download.getInstance();

            // The body is written to the temp path, and the returned size decides success below.
            long downloadFileSize = download.download(downloadListener,
                    taskId,
                    url,
                    header,
                    tmpFile.getPath(),
                    expectedFileSize,
                    tmpHttpClient);

            if (downloadFileSize != expectedFileSize) {
                Logger.d("File size test failed. expected:%d actual:%d url:%s",
                        expectedFileSize,
                        downloadFileSize,
                        url);
            } else {
                // Removes the old target so the rename can put the new file in its place.
                if (inputFile.exists()) {
                    inputFile.delete();
                }
                if (inputFile.getParentFile().mkdirs()) {
                    Logger.d("mkdirs failed");
                }
                if (tmpFile.renameTo(inputFile)) {
                    Logger.d("tempFile.renameTo ok");
                    phase = DownloadPhase.Completed;
                } else {
                    // tmpFile.renameTo failed.
                    Logger.d("tempFile.renameTo failed");
                    try {
                        copyFile(tmpFile.getPath(), inputFile.getPath());
                        tmpFile.delete();
                        phase = DownloadPhase.Completed;
                    } catch (IOException e) {
                        if (inputFile.exists()) {
                            // delete copy failed file.
                            inputFile.delete();
                        }
                        // the target is missing, so the size no longer counts as a match
                        downloadFileSize = -1;
                    }
                }
            }

            // A stall after the request was sent advances the connect timeout; a stall while
            // receiving advances the read/write timeout. The phase field keeps its value across
            // retries.
            switch (phase) {
                case Requested:
                    timeOutIdx++;
                    break;
                case Downloading:
                    readWriteTimeOutIdx++;
                    break;
                default:
            }

            // Each retry is a nested call. With a timeout list of three entries, connect stalls
            // try indices 0, 1 and 2; then timeOutIdx reaches 3 and the last size is returned.
            if (isCanceled()
                    || phase == DownloadPhase.Completed
                    || timeOutIdx >= timeoutList.length
                    || readWriteTimeOutIdx >= readwriteTimeoutList.length) {
                return downloadFileSize;
            } else {
                return download(httpClient,
                        url,
                        header,
                        filePath,
                        expectedFileSize,
                        tempDirPath,
                        timeOutIdx,
                        readWriteTimeOutIdx);
            }
        }
    }

    /**
     * Progress of one transfer; it stays Init until the first send callback.
     */
    protected enum DownloadPhase {
        Init,
        Requested,
        Downloading,
        Completed
    }

    /**
     * Fired once, from postProcess, and then dropped.
     */
    protected interface CompletionListener {
        void onComplete();
    }
}
