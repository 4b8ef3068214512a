// Replaces Google's APK expansion downloader library (not served by any registry): starts the
// download service and gives the client its end of the connection to it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
	public static final int MSG_ONDOWNLOADPROGRESS = 2;

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/** The extra, in the service's and the alarm's intents, that holds the notification's PendingIntent. */
	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		return new IStub() {
			private boolean m_bound;

			private final Messenger m_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Reads arg1 and obj. Google's marshaller reads state and progress from the
					// message's Bundle.
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					} else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
					}
				}
			});

			private final ServiceConnection m_connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			@Override
			public Messenger getMessenger() {
				return m_messenger;
			}

			@Override
			public void connect(Context c) {
				m_bound = c.bindService(new Intent(c, downloaderService), m_connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c) {
				if (m_bound) {
					c.unbindService(m_connection);
					m_bound = false;
				}
			}
		};
	}

	/**
	 * Starts the service. Only the licence server's answer names the files, so a licence check is
	 * always required before anything can be said to be in place.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		// Google's returns NO_DOWNLOAD_REQUIRED, starting nothing, once its database marks the
		// files complete.
		return LVL_CHECK_REQUIRED;
	}

	/** For the service's alarm: starts the service again with the PendingIntent that the alarm carries. */
	public static int startDownloadServiceIfRequired(Context context, Intent alarmIntent, Class<?> serviceClass) {
		PendingIntent notificationClient = alarmIntent.getParcelableExtra(EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, notificationClient, serviceClass);
	}
}
