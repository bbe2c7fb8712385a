package com.dornevia.whitebox.core.charting;

/**
 * Told, on the main thread, that a history download has ended and whether it succeeded.
 */
public interface OnDataDownloadFinishListener {
    void onDataDownloadFinish(boolean success);
}
