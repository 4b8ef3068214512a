/*
 * Ensures an app's expansion (OBB) files are on the device for an AIR native extension. When files
 * are missing it downloads them through the expansion downloader service, then CRC-checks and
 * unzips them into the app's external files directory. call reads the arguments, builds the file
 * list and two dialogs, and either goes straight to VerifyZipFiles when every file is already
 * present or starts the downloader service and connects a client stub. Downloader callbacks drive
 * the shared progress dialog and, once all files exist with their declared sizes, hand off to
 * VerifyZipFiles, whose success chains into ExtractZipFiles. Results reach AIR only as status
 * events, and EndProc tears everything down and sets m_cancelFlg, which the background loops and
 * callbacks poll.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.View;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Download apk expansion file.
 *
 */
public class DownAPKExpansionFile implements FREFunction, IDownloaderClient, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * event code(download expansion file complete).
	 */
	private static final String EVCODE_DOWNEXPFILE_COMP      = "ANEEV_DOWNEXPFILE_COMP";
	
	/**
	 * event code(download expansion file NG).
	 */
	private static final String EVCODE_DOWNEXPFILE_NG        = "ANEEV_DOWNEXPFILE_NG";
	
	/**
	 * event code(download expansion file stopped).
	 */
	private static final String EVCODE_DOWNEXPFILE_CANCEL    = "ANEEV_DOWNEXPFILE_CANCEL";
	
	/**
	 * The smoothing factor is used for adjusting a verification speed estimation based on a
	 * weighted average of the previous estimation and the new sample.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;
	
	/**
	 * Public key(BASE64) text.
	 */
	public static String m_pubKey;
	
	/**
	 * AIR context.
	 */
	public static FREContext      m_context;
	
	/**
	 * Application context.
	 */
	private static Context m_appContext;
	
	/**
	 * Language code("ja" or other).
	 */
	private String                             m_langCd;
	
	/**
	 * AlertDialog for stop confirmation.
	 */
	private AlertDialog.Builder                m_confirmDlgB;
	
	/**
	 * AlertDialog for stop confirmation.
	 */
	private AlertDialog                        m_confirmDlg;
	
	/**
	 * ProgressDialog for download.
	 */
	private ProgressDialog                     m_progDlg;
	
	/**
	 * Download dir.
	 */
	private String                             m_downDir;
	
	/**
	 * Extract dir.
	 */
	private String                             m_extractDir;
	
	/**
	 * Download file information.
	 */
	private DownFileData[]                     m_downFileInfo;
	
	/**
	 * Flag indicating if expansion files are downloaded.
	 */
	private boolean                            m_downCompFlg;
	
	/**
	 * Remote service(for downloading).
	 */
	private IDownloaderService                 m_remoteService;
	
	/**
	 * Downloader client stub.
	 */
	private IStub                              m_dwnLdrClientStub;
	
	/**
	 * Download status.
	 */
	private int                                m_downSts;
	
	/**
	 * Pause status.(The pause button was pressed?)
	 */
	private boolean                            m_pauseSts;
	
	/**
	 * Pause button status.(To be press the 'Pause' button?/To be press the 'Resume' button?)
	 */
	private boolean                            m_pauseBtnSts;
	
	/**
	 * Delete OBB or not.
	 */
	private boolean                            m_delObb;
	
	/**
	 * Cancel flag.
	 */
	private boolean                            m_cancelFlg;
	
	/**
	 * Process file name(display at dialog).
	 */
	private String                             m_procFName;
	
	/**
	 * Execute function.<br>
	 * args[0] : [String]The base64-encoded RSA public key to use for verifying downloads.<br>
	 * args[1] : [Array]The list of data of each file<br>
	 *       [Hash key:mainFlg] [Boolean]Indicates whether the file is a main or patch. true:main, false:patch<br>
	 *       [Hash key:version] [int]The version of the APK that the file was uploaded against.<br>
	 *       [Hash key:size]    [double]File size(byte).<br>
	 * args[2] : [String]The language code to be displayed to the dialog.("ja" or other)<br>
	 * args[3] : [Boolean]Should be deleted OBB if decompression is completed?<br>
	 */
	@Override
	public FREObject call(FREContext arg_context, FREObject[] arg_params) {
		
		// ret stays null if FREObject.newObject throws, so each failure path hands AIR either a
		// false Boolean or null; true is returned only after verification has been started or the
		// downloader service has been connected.
		FREObject ret = null;
		
		// All four arguments are read by position below, so fewer than four ends the call before
		// any state is touched, and the error log event carries the count received.
		if (arg_params.length < 4) {
			arg_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのパラメータ数(" + Integer.toString(arg_params.length) + ")が不正のため処理を中止しました。");
			try {
				ret = FREObject.newObject(false);
			} catch(Exception exp) {
			}
			return ret;
		}
		
		int needDownNum;
		FREArray fileDataList;
		
		// Initialize setting.
		needDownNum      = 0;
		// These flags are instance state shared with the dialog listeners and downloader
		// callbacks, so each call resets them; m_pauseBtnSts true means the first button currently
		// acts as Pause.
		m_downCompFlg    = false;
		m_pauseSts       = false;
		m_pauseBtnSts    = true;
		m_cancelFlg      = false;
		m_procFName      = "";
		
		Activity atv;
		atv = arg_context.getActivity();

		try {
			// Stored in a static field, so code outside this instance can read it; nothing else in
			// this class reads it.
			m_pubKey         = arg_params[0].getAsString();
			m_langCd         = arg_params[2].getAsString();
			m_delObb         = arg_params[3].getAsBool();
			// The cast throws ClassCastException if the second argument is not an array; that
			// lands in the outer catch, which logs it, calls EndProc and returns false.
			fileDataList     = (FREArray)arg_params[1];
			
			// If file is not specified
			if (fileDataList == null || fileDataList.getLength() == 0) {
				arg_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードで、ファイルの情報が空のため処理を中止しました。");
				try {
					ret = FREObject.newObject(false);
				} catch(Exception exp) {
				}
				return ret;
			}
			
			// Check downloaded files
			m_downDir = Helpers.getSaveFilePath(atv) + "/";
			m_extractDir = atv.getExternalFilesDir(null).getPath() + "/";
			
			int ii, ii_ed;
			// The array length fixes m_downFileInfo's size, and the verify, extract and completion
			// checks all iterate this same array, so its order is the order files are processed
			// and reported.
			ii_ed = (int)fileDataList.getLength();
			m_downFileInfo = new DownFileData[ii_ed];
			for (ii = 0; ii < ii_ed; ii++) {
				FREObject tmpObj;
				String tmpFName;
				tmpObj = fileDataList.getObjectAt(ii);
				// A null element aborts with false before any dialog exists, leaving
				// m_downFileInfo only partly filled; the next call builds a new array.
				if (tmpObj == null) {
					arg_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードで、ファイル情報(" + Integer.toString(ii) + "が空のため処理を中止しました。");
					try {
						return FREObject.newObject(false);
					} catch(Exception exp) {
						return null;
					}
				}
				// The file name comes from the main/patch flag and the APK version; the size
				// arrives as a double, as AIR numbers do, and is truncated to long for the
				// exact-length comparison.
				tmpFName = Helpers.getExpansionAPKFileName(atv, tmpObj.getProperty("mainFlg").getAsBool(), tmpObj.getProperty("version").getAsInt());
				m_downFileInfo[ii] = new DownFileData(
					tmpFName,
					(long)tmpObj.getProperty("size").getAsDouble()
				);
				
				// Check if file exists
				if (ChkExistFile(m_downDir + tmpFName, m_downFileInfo[ii].m_size, false) == false) {
					// A file counts as present only when it exists with exactly the declared byte
					// length; a mismatched file is left on disk here because the delete flag is
					// false.
					needDownNum++;
					arg_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル[" + tmpFName + "]は未ダウンロードです。");
				}
				else {
					arg_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル[" + tmpFName + "]は既にダウンロード済みです。");
				}
			}
			
			// The builder is kept rather than a built dialog, because onCancel creates a fresh
			// AlertDialog from it each time the user asks to cancel.
			m_confirmDlgB = new AlertDialog.Builder(atv);
			// Any language code other than "ja" gets the English texts; the same test is repeated
			// wherever a caption changes.
			if (m_langCd.equals("ja")) {
				m_confirmDlgB.setTitle("キャンセル確認");
				m_confirmDlgB.setMessage("ダウンロードをキャンセルします。\nよろしいですか？");
				// Both buttons report to this object's onClick, which tells them apart from the
				// progress dialog's buttons by comparing the dialog against m_confirmDlg.
				m_confirmDlgB.setPositiveButton("はい", this);
				m_confirmDlgB.setNegativeButton("いいえ", this);
			}
			else {
				m_confirmDlgB.setTitle("Cancellation confirmation");
				m_confirmDlgB.setMessage("I want to cancel the download.\nWould you like?");
				m_confirmDlgB.setPositiveButton("Yes", this);
				m_confirmDlgB.setNegativeButton("No", this);
			}
			// Backing out of the confirmation reaches onCancel, which reopens the progress dialog
			// just as the negative button does.
			m_confirmDlgB.setCancelable(true);
			m_confirmDlgB.setOnCancelListener(this);

			// One progress dialog serves the download, the CRC check and the extraction; only its
			// title, message, max and progress change between phases.
			m_progDlg = new ProgressDialog(atv);
			m_progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (m_langCd.equals("ja")) {
				m_progDlg.setTitle("ダウンロード進捗");
				m_progDlg.setMessage("準備中...");
				// setButton and setButton2 register the positive and negative buttons; the
				// negative one reaches onClick as BUTTON_NEGATIVE and opens the cancel
				// confirmation, while the positive one gets a view-level listener below.
				m_progDlg.setButton("一時停止", this);
				m_progDlg.setButton2("キャンセル", this);
			}
			else {
				m_progDlg.setTitle("Download Progress");
				m_progDlg.setMessage("It is under preparation.");
				m_progDlg.setButton("Pause", this);
				m_progDlg.setButton2("Cancel", this);
			}
			m_progDlg.setCancelable(true);
			m_progDlg.setOnCancelListener(this);
			m_progDlg.setIndeterminate(true);
			// show comes before getButton because AlertDialog creates its buttons only once shown.
			m_progDlg.show();
			m_progDlg.setMax(0);
			m_progDlg.setProgress(0);
			// Replacing the button's own View listener keeps the dialog from dismissing itself on
			// each press, so it stays up while the button toggles between pause and resume.
			m_progDlg.getButton(Dialog.BUTTON1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg_v) {
					// True means the caption currently reads Pause: pressing sends a pause request
					// and relabels it for resuming, and the else branch does the reverse with a
					// continue request.
					if (m_pauseBtnSts) {
						// Send pause or resume to download service.
						if (m_langCd.equals("ja")) {
							m_progDlg.getButton(Dialog.BUTTON1).setText("再開");
						}
						else {
							m_progDlg.getButton(Dialog.BUTTON1).setText("Restart");
						}
						// m_remoteService is null until onServiceConnected runs, so a press before
						// the service connects only changes the caption and the flag.
						if (m_remoteService != null) {
							m_remoteService.requestPauseDownload();
						}
					}
					else {
						// Send pause or resume to download service.
						if (m_langCd.equals("ja")) {
							m_progDlg.getButton(Dialog.BUTTON1).setText("一時停止");
						}
						else {
							m_progDlg.getButton(Dialog.BUTTON1).setText("Pause");
						}
						if (m_remoteService != null) {
							m_remoteService.requestContinueDownload();
						}
					}
					
					// Lock pause button while waiting response of service.
					m_progDlg.getButton(Dialog.BUTTON1).setEnabled(false);
					
					// The flag flips at once, while the button stays disabled until
					// onDownloadStateChanged re-enables it from the service's next reported state.
					m_pauseBtnSts = !m_pauseBtnSts;
				}
			});
			
			// The static AIR context is set only here, after argument parsing; the async tasks and
			// callbacks dispatch events through it, and EndProc clears it.
			m_context    = arg_context;
			m_appContext = arg_context.getActivity().getApplicationContext();
			// With every file already present, both buttons are disabled and cancelling is turned
			// off so the CRC check and extraction run uninterrupted, and true returns at once
			// while that work continues on background tasks.
			if (needDownNum <= 0) {
				m_downCompFlg = true;
				arg_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ダウンロードするファイルがないため、解凍処理に移行します。");
				m_progDlg.getButton(Dialog.BUTTON1).setEnabled(false);
				m_progDlg.getButton(Dialog.BUTTON2).setEnabled(false);
				m_progDlg.setOnCancelListener(null);
				m_progDlg.setCancelable(false);
				m_progDlg.setIndeterminate(false);
				VerifyZipFiles();
				try {
					return FREObject.newObject(true);
				} catch(Exception exp) {
					return null;
				}
			}
			
			// The stub routes downloader-service messages to this object's IDownloaderClient
			// methods; it is connected only when a download is actually started.
			m_dwnLdrClientStub = DownloaderClientMarshaller.CreateStub(this, JpLemoLNDownloaderService.class);
			
			// Tapping the download notification brings the user back to the launching activity.
			Intent launchIntent;
			Intent                          toLaunch;
			// The pending intent relaunches the current activity class with the original action
			// and categories; CLEAR_TOP brings an existing instance forward rather than stacking
			// another.
			launchIntent = atv.getIntent();
			toLaunch = new Intent(atv, atv.getClass());
			toLaunch.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP
			);
			toLaunch.setAction(launchIntent.getAction());
			// getCategories returns null when the launch intent has none, hence the guard.
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					toLaunch.addCategory(category);
				}
			}
			PendingIntent pendInt;
			// FLAG_UPDATE_CURRENT updates any existing pending intent with request code 0 instead
			// of creating a second one.
			pendInt = PendingIntent.getActivity(atv, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

			int rslt;
			// Any result other than NO_DOWNLOAD_REQUIRED connects the stub and returns true;
			// NO_DOWNLOAD_REQUIRED falls through, logs the result code, and ends with EndProc and
			// false.
			rslt = DownloaderClientMarshaller.startDownloadServiceIfRequired(atv, pendInt, JpLemoLNDownloaderService.class);
			if (rslt != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				arg_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイルのダウンロードを開始します。");
				// Connecting with the application context; the service messenger then arrives in
				// onServiceConnected.
				m_dwnLdrClientStub.connect(m_appContext);
				try {
					return FREObject.newObject(true);
				} catch(Exception exp) {
					return null;
				}
			}
			arg_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ダウンロードサービスが開始されませんでした。 (rslt=[" + Integer.toString(rslt) + "])");
		} catch (Exception exp) {
			// Any setup exception, such as a missing property or a bad cast, ends here; EndProc
			// null-checks each dialog and service reference before releasing it.
			arg_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードで例外(" + exp.toString() + ")が発生したため処理を中止しました。");
			EndProc();
			try {
				return FREObject.newObject(false);
			} catch(Exception exp2) {
				return null;
			}
		}
		
		// Reached only when the downloader service was not started.
		arg_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルのダウンロードが開始できなかったため処理を中止しました。");
		EndProc();
		try {
			ret = FREObject.newObject(false);
		} catch(Exception exp) {
		}
		return ret;
	}
	
	/** Method for utility */
	/**
	 * Change download status.
	 * @param arg_newSts  New status value.
	 */
	private void SetDownloadSts(int arg_newSts) {
		// The message is rewritten only on a real state change, and the status text is looked up
		// with the language code so it follows the dialog language.
		if (m_downSts != arg_newSts) {
			m_downSts = arg_newSts;
			m_progDlg.setMessage(Helpers.getDownloaderStatusNameFromState(arg_newSts, m_langCd));
		}
	}
	
	/**
	 * Change pause status.
	 * @param arg_sts Flag indicating the status. TRUE:pause, FALSE:resume
	 */
	private void ChgPauseSts(boolean arg_sts) {
		m_pauseSts = arg_sts;
	}
	
	/**
	 * End function.
	 */
	private void EndProc() {
		// Setting m_cancelFlg first makes the background loops stop at their next check and makes
		// the downloader callbacks ignore later messages.
		m_cancelFlg = true;
		
		if (m_confirmDlg != null) {
			m_confirmDlg.dismiss();
			m_confirmDlg = null;
		}
		m_confirmDlgB = null;
		
		if (m_progDlg != null) {
			m_progDlg.dismiss();
			m_progDlg = null;
		}
		
		// The abort goes through the proxy, so it happens only when onServiceConnected has already
		// run.
		if (m_remoteService != null) {
			m_remoteService.requestAbortDownload();
			m_remoteService = null;
		}
		
		// The stub reference itself is kept; the next call that needs a download creates a new
		// one.
		if (m_dwnLdrClientStub != null) {
			m_dwnLdrClientStub.disconnect(m_appContext);
		}
		
		// Clearing both contexts ends event delivery, so any event has to be dispatched before
		// this call, as both onPostExecute methods do.
		m_appContext = null;
		m_context    = null;
	}
	
	/**
	 * Check if file exists.<br>
	 * @param arg_fPath        File full path.
	 * @param arg_size         Correct file size.
	 * @param arg_delFlgOnMismatch Delete flag if file is not correct.
	 * @return true:exists and same size, false:not exists or size mismatched.
	 */
	boolean ChkExistFile(String arg_fPath, long arg_size, boolean arg_delFlgOnMismatch) {
		// Only existence and exact length are checked; content is checked later by the CRC pass.
		// For example a 1000-byte file with a declared size of 1000 returns true, while a 999-byte
		// one returns false and is deleted only when the flag is set.
		File          chkFile;
		
		chkFile = new File(arg_fPath);
		
		// Check if same size file exists
		if (chkFile.exists()) {
			if (chkFile.length() == arg_size) {
				return true;
			}
			if (arg_delFlgOnMismatch) {
				chkFile.delete();
			}
		}
		return false;
	}
	
	/**
	 * Proc to uncompress zip file.
	 */
	void ExtractZipFiles() {
		
		// Called only from VerifyZipFiles' successful onPostExecute, so every file has already
		// passed its size and CRC checks before extraction starts.
		m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ZIPファイルの解凍を開始します。");
		
		// Extract zip file
		AsyncTask<Object, DownloadProgressInfo, Boolean> extractTask;
		
		// onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and touch the
		// dialog; doInBackground does the file work and reports through publishProgress.
		extractTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				if (m_langCd.equals("ja")) {
					m_progDlg.setTitle("ZIPファイルを解凍中...");
				}
				else {
					m_progDlg.setTitle("Extract zip files...");
				}
				// Max and progress of zero blank the bar until the first report supplies the
				// total.
				m_progDlg.setMax(0);
				m_progDlg.setProgress(0);
				super.onPreExecute();
			}
		
			@Override
			protected Boolean doInBackground(Object... params) {
				Boolean rslt;
				ZipInputStream inStream;
				FileOutputStream outStream;
				
				byte[] buffer;
				// One 32 KB buffer is reused for every entry of every file.
				buffer = new byte[32768];
				
				// Setup unzip progress
				inStream  = null;
				outStream = null;
				
				int ii, ii_ed;
				
				rslt   = true;
				// Files are extracted in array order; a missing or wrong-sized file stops the loop
				// and the task reports failure.
				ii_ed  = m_downFileInfo.length;
				for (ii = 0; ii < ii_ed; ii++) {
					String      tmpFPath;
					tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;
					if (ChkExistFile(tmpFPath, m_downFileInfo[ii].m_size, false) == false) {
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードの解凍処理で、ファイル(" + tmpFPath + ")がダウンロードされていないため処理を中止しました。");
						rslt = false;
						break;
					}
					
					// m_procFName is shared with onProgressUpdate, which shows it as the dialog
					// message; the zero report switches the label before any bytes are counted.
					m_procFName = m_downFileInfo[ii].m_fName;
					publishProgress(new DownloadProgressInfo(0, 0, 0, 0));
					try {
						long    totalUncompressedLength;
						long    totalProgress;
						
						ZipEntry entry;
						
						// Calculation total size, from the central directory, which holds every
						// entry's size without its data being read
						totalUncompressedLength = 0;
						totalProgress           = 0;
						
						try {
							// A failure reading the directory returns false at once rather than
							// breaking out, so no later file is tried and onPostExecute reports
							// failure.
							for (ZipResourceFile.ZipEntryRO sizeEntry : new ZipResourceFile(tmpFPath).getAllEntries()) {
								totalUncompressedLength += sizeEntry.mUncompressedLength;
							}
						} catch (Exception exp) {
							m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードの解凍処理で例外(" + exp.toString() + ")が発生しました。");
							return false;
						}
						
						// Read files
						String extractPath;
						// Canonical paths resolve ".." and symbolic links, so comparing each
						// entry's canonical path plus a separator against this prefix rejects
						// names such as "../x"; the trailing separator also keeps a sibling such
						// as "files2" from matching "files". The IOException is caught below and
						// fails the task.
						extractPath = new File(m_extractDir).getCanonicalPath() + File.separator;
						inStream = new ZipInputStream(new FileInputStream(tmpFPath));
						while((entry = inStream.getNextEntry()) != null) {
							String fileName; 
							fileName = entry.getName();
							File outputFile;
							outputFile = new File(m_extractDir, fileName);
							// Every entry stays inside the extract directory.
							if (!(outputFile.getCanonicalPath() + File.separator).startsWith(extractPath)) {
								throw new IOException("ZIP entry outside the extract directory: " + fileName);
							}
							if (entry.isDirectory()) {
								// Make directry
								outputFile.mkdirs();
								continue;
							}
							
							// An existing file is replaced, and parent directories are created
							// here because an archive need not list directory entries before the
							// files inside them.
							if (outputFile.exists()){
								outputFile.delete();
							}
							outputFile.getParentFile().mkdirs();
							outStream = new FileOutputStream(outputFile);
							
							// Bytes are counted as they are written, against the uncompressed
							// total: three entries of 100, 200 and 300 bytes give a total of 600,
							// and the bar stands at 300 after the second entry.
							while (true) {
								int bytesRead;
								
								bytesRead = inStream.read(buffer);
								if (bytesRead == -1) {
									break;
								}
								outStream.write(buffer, 0, bytesRead);
								totalProgress += bytesRead;
								publishProgress(new DownloadProgressInfo(totalUncompressedLength, totalProgress, 0, 0));
							}
							// Each entry's output stream is closed and nulled, so the finally
							// block only closes a stream left open by an exception.
							outStream.close();
							outStream = null;
							// Cancellation is checked between entries, so the entry in progress is
							// finished first; the early return still runs the finally block, which
							// closes the input stream.
							if (m_cancelFlg) {
								return false;
							}
						}
						
						inStream.close();
						inStream = null;
						// This report fills the bar for the current file; the next file's zero
						// report resets it.
						publishProgress(new DownloadProgressInfo(totalUncompressedLength, totalUncompressedLength, 0, 0));
					} catch (Exception exp) {
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードの解凍処理で例外(" + exp.toString() + ")が発生しました。");
						rslt = false;
						break;
					} finally {
						// finally runs on success, exception and early return alike; streams
						// already closed normally are null and are skipped.
						if (inStream != null) {
							try {
								inStream.close();
							} catch (Exception exp) {
							}
						}
						if (outStream != null) {
							try {
								outStream.close();
							} catch (Exception exp) {
							}
						}
					}
				}
				return rslt;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				// The file name replaces the status text, and the numbers go through
				// onDownloadProgress, which draws nothing after cancellation, so both background
				// phases drive the bar the same way as the download.
				m_progDlg.setMessage(m_procFName);
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ZIPファイルの解凍処理が完了しました。");
					
					// Delete unnecessary files
					if (m_delObb) {
						int ii, ii_ed;
						ii_ed = m_downFileInfo.length;
						for (ii = 0; ii < ii_ed; ii++) {
							String      tmpFPath;
							tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;
							File        chkFile;
							chkFile = new File(tmpFPath);
							if (chkFile.exists()) {
								chkFile.delete();
							}
						}
					}
					// The completion event is sent before EndProc clears m_context.
					m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_COMP, "");
				}
				else {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] ZIPファイルの解凍処理に失敗しました。");
					m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_NG, "");
				}
				// Both result paths end here, so the dialogs close and the service connection is
				// released whether extraction succeeded or failed.
				EndProc();
				super.onPostExecute(result);
			}
		};
		extractTask.execute(new Object());
	}
	
	/**
	 * Proc to verifycation zip file.
	 */
	void VerifyZipFiles() {
		
		// Started either from call when nothing had to be downloaded or from
		// onDownloadStateChanged once every file is complete.
		m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ベリファイ処理を開始します。");
		
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask;
		
		validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				if (m_langCd.equals("ja")) {
					m_progDlg.setTitle("CRCチェック中...");
				}
				else {
					m_progDlg.setTitle("Checking CRC...");
				}
				m_progDlg.setMax(0);
				m_progDlg.setProgress(0);
				super.onPreExecute();
			}
			
			@Override
			protected Boolean doInBackground(Object... params) {
				Boolean rslt;
				rslt = true;
				
				int ii, ii_ed;
				// Files are checked in array order; the first missing file, exception or CRC
				// mismatch ends the whole task with false.
				ii_ed = m_downFileInfo.length;
				for (ii = 0; ii < ii_ed; ii++) {
					String tmpFPath;
					tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;
					if (ChkExistFile(tmpFPath, m_downFileInfo[ii].m_size, false) == false) {
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのベリファイ処理で、ファイル(" + tmpFPath + ")がダウンロードされていないため処理を中止しました。");
						rslt = false;
						break;
					}
					
					m_procFName = m_downFileInfo[ii].m_fName;
					publishProgress(new DownloadProgressInfo(0, 0, 0, 0));
					
					long totalVerifyRemainingBytes;
					float averageVerifySpeed;
					byte[] buf;
					// A 256 KB buffer is allocated per file and reused for all its entries.
					buf = new byte[1024 * 256];
					
					try {
						ZipResourceFile zrf;
						ZipResourceFile.ZipEntryRO[] entries;
						long totalCompressedLength;
						zrf = new ZipResourceFile(tmpFPath);
						entries = zrf.getAllEntries();
						
						// Calculation total size
						totalCompressedLength = 0;
						// The total is the sum of compressed lengths, and
						// totalVerifyRemainingBytes counts down from it by each chunk read.
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							totalCompressedLength += entry.mCompressedLength;
						}
						
						averageVerifySpeed             = 0;
						totalVerifyRemainingBytes      = totalCompressedLength;
						
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							// An entry whose stored CRC equals -1 is skipped without being read.
							if (-1 != entry.mCRC32) {
								long startTime;
								long remainingLength;
								CRC32 crc;
								remainingLength = entry.mUncompressedLength;
								crc = new CRC32();
								DataInputStream dis = null;
								try {
									dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
									startTime = SystemClock.uptimeMillis();
									while (remainingLength > 0) {
										int readLength;
										// Reads are capped at the buffer size, so a 600 KB entry
										// is read as 256 KB, 256 KB and 88 KB.
										readLength = remainingLength > buf.length ? buf.length : (int) remainingLength;
										// readFully either fills the requested length or throws
										// EOFException, which is caught below and fails the check.
										dis.readFully(buf, 0, readLength);
										crc.update(buf, 0, readLength);
										remainingLength -= readLength;
										long currentTime = SystemClock.uptimeMillis();
										long timePassed = currentTime - startTime;
										// A sample is taken only when at least a millisecond has
										// passed; a chunk read within the same millisecond updates
										// neither the speed nor the remaining byte count.
										if (timePassed > 0) {
											float currentSpeedSample = (float)readLength / timePassed;
											if (0 != averageVerifySpeed) {
												// With a factor of 0.005, an average of 10 bytes/ms
												// and a sample of 20 give 0.005*20 + 0.995*10 =
												// 10.05; the first sample seeds the average directly
												// because zero means no estimate yet.
												averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
											} else {
												averageVerifySpeed = currentSpeedSample;
											}
											totalVerifyRemainingBytes -= readLength;
											// Remaining time in milliseconds is remaining bytes
											// over bytes per millisecond, so 1,000,000 bytes at
											// 100 bytes/ms gives 10,000.
											long timeRemaining = (long)(totalVerifyRemainingBytes / averageVerifySpeed);
											publishProgress(new DownloadProgressInfo(totalCompressedLength, totalCompressedLength - totalVerifyRemainingBytes, timeRemaining, averageVerifySpeed));
										}
										// startTime moves to the end of each chunk, so each sample
										// times one read rather than the whole entry.
										startTime = currentTime;
										// Cancellation is polled after every chunk; returning from
										// inside the try still runs the finally that closes the
										// stream.
										if (m_cancelFlg) {
											return false;
										}
									}
									// getValue yields the unsigned 32-bit checksum as a long for
									// the comparison; a mismatch logs the archive and entry names
									// and breaks out of the entry loop.
									if (crc.getValue() != entry.mCRC32) {
										m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのベリファイ処理で、[" + entry.getZipFileName() + "]におけるエントリ「" + entry.mFileName + "」のCRCが一致していません。");
										rslt = false;
										break;
									}
								} finally {
									if (dis != null) {
										dis.close();
									}
								}
							}
						}
						// The inner break only leaves the entry loop, so this second check stops
						// the file loop too.
						if (rslt == false) {
							break;
						}
					} catch (Exception exp) {
						m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] 拡張ファイルダウンロードのベリファイ処理で例外(" + exp.toString() + ")が発生しました。");
						rslt = false;
						break;
					}
				}
				return rslt;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				m_progDlg.setMessage(m_procFName);
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Only a clean verification moves on to extraction; a failure reports NG and tears
				// down, leaving the files on disk.
				if (result) {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] ベリファイ処理が完了しました。(異常なし)");
					ExtractZipFiles();
				}
				else {
					m_context.dispatchStatusEventAsync("ANEEV_LOG_ERROR", "[ANE] ベリファイ処理に失敗しました。");
					m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_NG, "");
					EndProc();
				}
				super.onPostExecute(result);
			}
		};
		validationTask.execute(new Object());
	}
	
	/** Callback methods of the IDownloaderClient(Google)/OnCancelListener(Android SDK)/OnClickListener(Android SDK) interface */
	@Override
	public void onServiceConnected(Messenger arg_m) {
		// Ignored after EndProc; otherwise the proxy is built and given the stub's messenger so
		// the service can send state and progress back to this object.
		if (m_cancelFlg == false) {
			m_remoteService = DownloaderServiceMarshaller.CreateProxy(arg_m);
			m_remoteService.onClientUpdated(m_dwnLdrClientStub.getMessenger());
		}
	}
	
	@Override
	public void onDownloadStateChanged(int arg_newSts) {
		// Callbacks that arrive after EndProc are dropped, since the dialogs they would update are
		// gone.
		if (m_cancelFlg == false) {
			SetDownloadSts(arg_newSts);
			boolean indeterminate;
			boolean paused;
			boolean capChg;
			boolean pauseEnabled;
			// capChg records that the caption was already set to Retry, so the common paused
			// handling below does not overwrite it with Restart.
			capChg = false;
			switch (arg_newSts) {
				case IDownloaderClient.STATE_IDLE:
					paused          = false;
					indeterminate   = true;
					pauseEnabled    = false;
					break;
				case IDownloaderClient.STATE_CONNECTING:
				case IDownloaderClient.STATE_FETCHING_URL:
					paused          = false;
					indeterminate   = true;
					pauseEnabled    = false;
					break;
				
				case IDownloaderClient.STATE_DOWNLOADING:
					paused          = false;
					indeterminate   = false;
					pauseEnabled    = true;
					break;
				
				// Failure states count as paused, so the next button press sends
				// requestContinueDownload, and the Retry caption therefore acts as a resume.
				case IDownloaderClient.STATE_FAILED_CANCELED:
				case IDownloaderClient.STATE_FAILED:
				case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				case IDownloaderClient.STATE_FAILED_UNLICENSED:
					paused          = true;
					indeterminate   = false;
					pauseEnabled    = true;
					if (m_langCd.equals("ja")) {
						m_progDlg.getButton(Dialog.BUTTON1).setText("リトライ");
					}
					else {
						m_progDlg.getButton(Dialog.BUTTON1).setText("Retry");
					}
					capChg = true;
					break;
				case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
					paused          = true;
					indeterminate   = false;
					pauseEnabled    = true;
					break;
				
				case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
					paused = true;
					indeterminate   = false;
					pauseEnabled    = true;
					break;
				
				case IDownloaderClient.STATE_PAUSED_ROAMING:
				case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
					paused        = true;
					indeterminate = false;
					pauseEnabled  = true;
					break;
				
				case IDownloaderClient.STATE_COMPLETED:
					// Completion is accepted only when every listed file exists with its declared
					// size, and the flag ensures verification starts at most once even if
					// COMPLETED arrives again.
					if (m_downCompFlg == false) {
						int ii;
						String tmpFPath;
						// Scanning from the last file back stops at the highest-index missing file
						// and logs the one before it as finished: with three files and only the
						// third missing, the second is reported and the method waits for another
						// COMPLETED.
						for (ii = m_downFileInfo.length - 1; 0 <= ii; ii--) {
							tmpFPath = m_downDir + m_downFileInfo[ii].m_fName;
							if (ChkExistFile(tmpFPath, m_downFileInfo[ii].m_size, false) == false) {
								if (0 < ii) {
									// Report the preceding file as finished; later files are still pending
									m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル[" + m_downFileInfo[ii - 1].m_fName + "]のダウンロードが完了しました。");
								}
								return;
							}
						}
						
						// Decide download complete, proc to validation
						m_downCompFlg = true;
						m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] 拡張ファイル[" + m_downFileInfo[m_downFileInfo.length - 1].m_fName + "]のダウンロードが完了しました。");
						// An open cancel confirmation is closed and the progress dialog reshown,
						// because cancelling is turned off from here on.
						if (m_confirmDlg != null) {
							m_confirmDlg.dismiss();
							m_confirmDlg = null;
							m_progDlg.show();
						}
						// The bar is filled, buttons disabled and cancelling turned off before
						// verification, matching the path in call where nothing needed
						// downloading.
						m_progDlg.setProgress(m_progDlg.getMax());
						m_progDlg.getButton(Dialog.BUTTON1).setEnabled(false);
						m_progDlg.getButton(Dialog.BUTTON2).setEnabled(false);
						m_progDlg.setOnCancelListener(null);
						m_progDlg.setCancelable(false);
						VerifyZipFiles();
					}
					return;
				default:
					// Unknown states are logged and treated as paused, with an indeterminate bar
					// and the button disabled.
					m_context.dispatchStatusEventAsync("ANEEV_LOG_NORMAL", "[ANE] onDownloadStateChanged -> UNKNOWN(" + Integer.toString(arg_newSts) + ")");
					paused          = true;
					indeterminate   = true;
					pauseEnabled    = false;
					break;
			}
			
			// Any paused state sets m_pauseBtnSts false so the next press sends a continue
			// request; other states leave the flag as the click handler set it.
			if (paused) {
				if (capChg == false) {
					if (m_langCd.equals("ja")) {
						m_progDlg.getButton(Dialog.BUTTON1).setText("再開");
					}
					else {
						m_progDlg.getButton(Dialog.BUTTON1).setText("Restart");
					}
				}
				m_pauseBtnSts = false;
			}
			// This is what unlocks the button after the click handler disabled it.
			m_progDlg.getButton(Dialog.BUTTON1).setEnabled(pauseEnabled);
			m_progDlg.setIndeterminate(indeterminate);
			ChgPauseSts(paused);
		}
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo arg_progress) {
		if (m_cancelFlg == false) {
			// Shared by the downloader and, through onProgressUpdate, by both background tasks;
			// the long totals are narrowed to int for the dialog.
			m_progDlg.setMax((int)arg_progress.mOverallTotal);
			m_progDlg.setProgress((int)arg_progress.mOverallProgress);
		}
	}
	
	@Override
	public void onClick(DialogInterface arg_dialog, int arg_btnId) {
		
		// Dialogs are told apart by identity; only the progress dialog's negative (Cancel) button
		// acts here, as the positive one has its own View listener.
		if (arg_dialog == m_progDlg) {
			switch (arg_btnId) {
				case DialogInterface.BUTTON_NEGATIVE:
					onCancel(arg_dialog);
					break;
				
				default:
					break;
			}
		}
		else if (arg_dialog == m_confirmDlg) {
			// Yes sends the cancel event and tears everything down; No drops the confirmation and
			// shows again the progress dialog that its Cancel button had dismissed.
			if (arg_btnId == DialogInterface.BUTTON_POSITIVE) {
				m_context.dispatchStatusEventAsync(EVCODE_DOWNEXPFILE_CANCEL, "");
				EndProc();
			}
			else if (arg_btnId == DialogInterface.BUTTON_NEGATIVE) {
				m_confirmDlg = null;
				m_progDlg.show();
			}
		}
	}
	
	// Android DialogInterface.OnCancelListener interface method
	@Override
	public void onCancel(DialogInterface arg_dialog) {
		// Reached from the back key on either dialog or from the Cancel button through onClick;
		// each time, a fresh confirmation is built from the stored builder.
		if (arg_dialog == m_progDlg) {
			m_confirmDlg = m_confirmDlgB.create();
			m_confirmDlg.show();
		}
		else if (arg_dialog == m_confirmDlg) {
			m_confirmDlg = null;
			m_progDlg.show();
		}
	}
	
	/** Inner class */
	/**
	 * Downloaded file information.
	 *
	 */
	private static class DownFileData {
		/** File name */
		public final String m_fName;
		
		/** File size */
		public final long   m_size;
		
		/**
		 * Holds one expansion file's name and its exact byte size, the pair that ChkExistFile
		 * compares against on disk.
		 */
		public DownFileData(String arg_fName, long arg_size) {
			m_fName = arg_fName;
			m_size  = arg_size;
		}
	}
}
