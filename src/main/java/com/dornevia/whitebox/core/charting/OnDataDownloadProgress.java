package com.dornevia.whitebox.core.charting;

/**
 * Told, on the main thread, how many blocks of history a download has and how many are done.
 */
public interface OnDataDownloadProgress {
    void onDataDownloadProgress(int max, int progress);
}
