// Replaces Google's APK expansion downloader library (not served by any registry): the download
// service. Only the licence server's answer names the files to fetch, and its stand-in always
// refuses, so every start ends in STATE_FAILED_UNLICENSED and nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service {
	/** How long after the system stops an unfinished service its alarm starts it again. */
	private static final long RESTART_DELAY_MILLIS = 60 * 1000;

	private Messenger m_client;
	private int m_state = IDownloaderClient.STATE_IDLE;
	private PendingIntent m_notificationClient;
	private boolean m_aborted;

	private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
				m_aborted = true;
				stopSelf();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				checkLicence();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				m_client = msg.replyTo;
				setState(m_state);
				break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return m_messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			m_notificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		}
		checkLicence();
		return START_NOT_STICKY;
	}

	/** Unless the client aborted it, the alarm receiver starts the service again later. */
	@Override
	public void onDestroy() {
		if (!m_aborted) {
			Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
			alarm.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, m_notificationClient);
			PendingIntent operation = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_DELAY_MILLIS, operation);
		}
		super.onDestroy();
	}

	/**
	 * When the licence check passes, this stub starts nothing and leaves the state as it was,
	 * whereas the library goes on to fetch the file list and download the expansion files.
	 */
	private void checkLicence() {
		if (!LicenseChecker.isLicensed(this, getPublicKey(), getSALT())) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
	}

	/** Keeps the state and tells the registered client. */
	private void setState(int state) {
		m_state = state;
		if (m_client != null) {
			try {
				m_client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
