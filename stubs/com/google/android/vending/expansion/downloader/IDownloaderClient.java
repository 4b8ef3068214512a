// Replaces Google's APK expansion downloader library (not served by any registry): what the
// download service tells its client.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
	// Numbered from 1 in the order of Helpers' status texts.
	int STATE_IDLE = 1;
	int STATE_CONNECTING = 2;
	int STATE_FETCHING_URL = 3;
	int STATE_DOWNLOADING = 4;
	int STATE_FAILED_CANCELED = 5;
	int STATE_FAILED = 6;
	int STATE_FAILED_FETCHING_URL = 7;
	int STATE_FAILED_UNLICENSED = 8;
	int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
	int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 10;
	int STATE_PAUSED_BY_REQUEST = 11;
	int STATE_PAUSED_ROAMING = 12;
	int STATE_PAUSED_SDCARD_UNAVAILABLE = 13;
	int STATE_COMPLETED = 14;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
