package com.dornevia.whitebox.core.charting;

/**
 * Progress type of DeviceDataHelper's background download. The download reports its progress
 * through OnDataDownloadProgress, so this carries nothing.
 */
public class ProgressUpdateInfo {
}
