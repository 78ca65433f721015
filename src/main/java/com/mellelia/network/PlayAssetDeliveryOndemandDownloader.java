/*
 * A BackgroundDownloader subclass whose overrides take no action: download returns false, every
 * count and size getter returns 0, and the remaining hooks have empty bodies.
 */
package com.mellelia.network;

import java.util.ArrayList;
import java.util.List;

public class PlayAssetDeliveryOndemandDownloader extends BackgroundDownloader {
    public PlayAssetDeliveryOndemandDownloader(BackgroundDownloadData downloadData) {
        super(downloadData);
    }

    /**
     * Returns a new, empty list whatever names are passed, including null.
     */
    public static List<String> getAssetPackLocations(String[] assetPackNames) {
        return new ArrayList<>();
    }

    @Override
    public void preProcess() {
    }

    /**
     * False is the only outcome, for any download data passed to the constructor.
     */
    @Override
    public boolean download() {
        return false;
    }

    @Override
    public void postProcess() {
    }

    @Override
    public void cancelDownload() {
    }

    @Override
    public int getDownloadCount() {
        return 0;
    }

    @Override
    public int getDownloadedFileCount() {
        return 0;
    }

    @Override
    public long getTotalDownloadFileSize() {
        return 0;
    }

    @Override
    public long getTotalDownloadedFileSize() {
        return 0;
    }

    @Override
    public void setBackgroundDownloadMaxConnectionSize(int nMaxConnectionSize) {
    }
}
