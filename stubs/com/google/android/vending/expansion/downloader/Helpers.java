// Replaces Google's APK expansion downloader library (not served by any registry): where expansion
// files lie, their names, and a text for each download state.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

public class Helpers {
	// Indexed by IDownloaderClient.STATE_ value - 1: English, then Japanese.
	private static final String[][] STATUS_NAMES = {
		{ "Waiting for the download to start", "ダウンロードの開始を待っています" },
		{ "Connecting to the download server", "ダウンロードサーバーに接続しています" },
		{ "Looking for the files to download", "ダウンロードするファイルを確認しています" },
		{ "Downloading", "ダウンロード中です" },
		{ "Download cancelled", "ダウンロードがキャンセルされました" },
		{ "Download failed", "ダウンロードに失敗しました" },
		{ "Download failed: the files were not found", "ファイルが見つからないためダウンロードに失敗しました" },
		{ "Download failed: this app is not licensed", "ライセンスが確認できないためダウンロードに失敗しました" },
		{ "Paused: mobile data needs your permission", "一時停止中: モバイルデータ通信の許可が必要です" },
		{ "Paused: Wi-Fi is off and mobile data needs your permission", "一時停止中: Wi-Fiが無効でモバイルデータ通信の許可が必要です" },
		{ "Paused", "一時停止中です" },
		{ "Paused while roaming", "ローミング中のため一時停止しています" },
		{ "Paused: external storage is unavailable", "外部ストレージが使えないため一時停止しています" },
		{ "Download complete", "ダウンロードが完了しました" },
	};

	public static String getSaveFilePath(Context c) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * The texts are built in here, while the library's helper gives a string resource ID for each
	 * state instead.
	 */
	public static String getDownloaderStatusNameFromState(int state, String langCd) {
		int lang = "ja".equals(langCd) ? 1 : 0;
		if (state < 1 || state > STATUS_NAMES.length) {
			return lang == 1 ? "不明な状態" : "Unknown state";
		}
		return STATUS_NAMES[state - 1][lang];
	}
}
