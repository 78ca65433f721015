/*
 * Holds the parameters of a download batch: URLs, headers, file paths, expected sizes and timeouts
 * as arrays, plus a connection limit, a temp directory, asset pack names and a retry flag.
 * mergeData folds another instance's non-empty fields into this one, which lets the controller
 * gather several error reports into one object before passing its fields to onError.
 */
package com.mellelia.network;

public class BackgroundDownloadData {
    /**
     * Arrays are stored and returned as given, not copied, so changes a caller makes after a set
     * show through here.
     */
    private String[] urlList;

    private String[] headerList;

    private String[] filePathList;

    private long[] expectedFileSizeList;

    private int[] timeoutList;

    private int[] readWriteTimeoutList;

    /**
     * Zero until set; mergeData treats values of zero or less as unset.
     */
    private int maxConnection;

    private String tempDirPath;

    /**
     * Not touched by mergeData; the controller sets it when it creates its error aggregate.
     */
    private boolean isRetry;

    private String[] assetPackNames;

    @SuppressWarnings("unused")
    public String[] getUrlList() {
        return urlList;
    }

    @SuppressWarnings("unused")
    public void setUrlList(String[] urlList) {
        this.urlList = urlList;
    }
    @SuppressWarnings("unused")
    public String[] getHeaderList() {
        return headerList;
    }
    @SuppressWarnings("unused")
    public void setHeaderList(String[] headerList) {
        this.headerList = headerList;
    }

    @SuppressWarnings("unused")
    public String[] getFilePathList() {
        return filePathList;
    }

    @SuppressWarnings("unused")
    public void setFilePathList(String[] filePathList) {
        this.filePathList = filePathList;
    }

    @SuppressWarnings("unused")
    public long[] getExpectedFileSizeList() {
        return expectedFileSizeList;
    }

    @SuppressWarnings("unused")
    public void setExpectedFileSizeList(long[] expectedFileSizeList) {
        this.expectedFileSizeList = expectedFileSizeList;
    }

    @SuppressWarnings("unused")
    public int[] getTimeoutList() {
        return timeoutList;
    }

    @SuppressWarnings("unused")
    public void setTimeoutList(int[] timeoutList) {
        this.timeoutList = timeoutList;
    }

    @SuppressWarnings("unused")
    public int[] getReadWriteTimeoutList() {
        return readWriteTimeoutList;
    }

    @SuppressWarnings("unused")
    public void setReadWriteTimeoutList(int[] readWriteTimeoutList) {
        this.readWriteTimeoutList = readWriteTimeoutList;
    }

    @SuppressWarnings("unused")
    public int getMaxConnection() {
        return maxConnection;
    }

    @SuppressWarnings("unused")
    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    @SuppressWarnings("unused")
    public String getTempDirPath() {
        return tempDirPath;
    }

    @SuppressWarnings("unused")
    public void setTempDirPath(String tempDirPath) {
        this.tempDirPath = tempDirPath;
    }
    @SuppressWarnings("unused")
    public String[] getAssetPackNames() {
        return assetPackNames;
    }
    @SuppressWarnings("unused")
    public void setAssetPackNames(String[] assetPackNames) {
        this.assetPackNames = assetPackNames;
    }
    @SuppressWarnings("unused")
    public boolean isRetry() {
        return isRetry;
    }
    @SuppressWarnings("unused")
    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    /**
     * Each field is replaced, not appended, and only when the source value is non-null and
     * non-empty. Example: with urlList {a, b}, merging {} keeps {a, b}, while merging {c} leaves
     * {c}. The argument must not be null.
     */
    @SuppressWarnings("unused")
    public void mergeData(BackgroundDownloadData mergeData) {
        if (mergeData.getUrlList() != null && mergeData.getUrlList().length > 0) {
            setUrlList(mergeData.getUrlList());
        }

        if (mergeData.getHeaderList() != null && mergeData.getHeaderList().length > 0) {
            setHeaderList(mergeData.getHeaderList());
        }

        if (mergeData.getFilePathList() != null && mergeData.getFilePathList().length > 0) {
            setFilePathList(mergeData.getFilePathList());
        }

        if (mergeData.getExpectedFileSizeList() != null && mergeData.getExpectedFileSizeList().length > 0) {
            setExpectedFileSizeList(mergeData.getExpectedFileSizeList());
        }

        if (mergeData.getTimeoutList() != null && mergeData.getTimeoutList().length > 0) {
            setTimeoutList(mergeData.getTimeoutList());
        }

        if (mergeData.getReadWriteTimeoutList() != null && mergeData.getReadWriteTimeoutList().length > 0) {
            setReadWriteTimeoutList(mergeData.getReadWriteTimeoutList());
        }

        // A zero or negative maxConnection in the source keeps the current value.
        if (mergeData.getMaxConnection() > 0) {
            setMaxConnection(mergeData.getMaxConnection());
        }

        // An empty temp path counts as unset, like an empty array.
        if (mergeData.getTempDirPath() != null && mergeData.getTempDirPath().length() > 0) {
            setTempDirPath(mergeData.getTempDirPath());
        }

        if (mergeData.getAssetPackNames() != null && mergeData.getAssetPackNames().length > 0) {
            setAssetPackNames(mergeData.getAssetPackNames());
        }
    }
}
