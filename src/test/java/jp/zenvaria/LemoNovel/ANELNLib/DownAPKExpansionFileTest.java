/*
 * Drives DownAPKExpFile through the function map on two paths. On one, expansion zips are already
 * in place: they are checked, unzipped into the external files directory and, when the last
 * argument is true, deleted. On the other, a missing file starts the download service behind a
 * progress dialog. Robolectric's bind for that service returns a Messenger defined here, which
 * catches the client's reply Messenger and queues messages until a test builds the service and
 * hands it to deliverTo. Tests then answer the client directly with state messages, as the service
 * would.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Button;

import com.adobe.fre.FREObject;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DownAPKExpansionFileTest extends AirHostTestBase {
	private Application application;
	/**
	 * The built service's Messenger; it stays null until a test creates the service, and while it
	 * is null bound messages wait in pending.
	 */
	private Messenger service;
	/**
	 * The client's reply Messenger, taken from messages that carry replyTo; tests send download
	 * states to it.
	 */
	private Messenger client;
	/**
	 * Messages that arrived before the service existed, kept in arrival order.
	 */
	private final List<Message> pending = new ArrayList<Message>();

	/**
	 * Android's part. Robolectric binds at once, before the service that the call starts exists, so
	 * the binder registered here keeps the client's Messenger and holds each message until
	 * {@link #deliverTo} hands it on to the service.
	 */
	@Before
	public void registerServiceBinder() {
		application = RuntimeEnvironment.getApplication();
		Messenger binder = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A message without replyTo keeps the client caught earlier.
				client = msg.replyTo != null ? msg.replyTo : client;
				// The message is copied because it may be held past handleMessage, after which the
				// looper recycles the original.
				pending.add(Message.obtain(msg));
				// Passing the current service back flushes the queue at once when the service
				// already exists; otherwise the message waits.
				deliverTo(service);
			}
		});
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, JpLemoLNDownloaderService.class), binder.getBinder());
	}

	/**
	 * Records the service and sends it every queued message in order; with null nothing is sent
	 * and the queue is kept.
	 */
	private void deliverTo(Messenger created) {
		service = created;
		while (service != null && !pending.isEmpty()) {
			send(service, pending.remove(0));
		}
	}

	private static void send(Messenger to, Message msg) {
		try {
			to.send(msg);
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * One file description as ActionScript passes it; the size is sent as a double, matching an
	 * ActionScript Number.
	 */
	private static FREObject fileInfo(boolean main, int version, long size) {
		FREObject info = FREObject.newObject("Object", null);
		info.setProperty("mainFlg", FREObject.newObject(main));
		info.setProperty("version", FREObject.newObject(version));
		info.setProperty("size", FREObject.newObject((double) size));
		return info;
	}

	/** Writes a zip of name and content pairs, stored uncompressed or deflated, where GetPath puts it. */
	private File writeObb(String pathName, int version, int method, String... namesAndContents) throws IOException {
		// Asks GetPath for the location, so the zip lands exactly where DownAPKExpFile will look
		// for it.
		File file = new File(call("GetPath", pathName, Integer.toString(version)).getAsString());
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry entry = new ZipEntry(namesAndContents[i]);
				entry.setMethod(method);
				// ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry;
				// for DEFLATED entries it works them out itself.
				if (method == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return file;
	}

	private String extracted(String name) throws IOException {
		return new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void filesInPlaceAreCheckedAndUnzipped() throws Exception {
		// The "sub/" and "" pair writes a directory entry, so the unzip must handle directory
		// entries alongside sub/b.txt.
		File main = writeObb("ApkExpFile_Main", 3, ZipEntry.DEFLATED, "a.txt", "alpha", "sub/", "", "sub/b.txt", "beta");
		File patch = writeObb("ApkExpFile_Patch", 4, ZipEntry.DEFLATED, "c.txt", "gamma", "deep/d.txt", "delta");
		Object[] files = { fileInfo(true, 3, main.length()), fileInfo(false, 4, patch.length()) };

		// False leaves both zips in place after extraction; the second call, with true, extracts
		// again and deletes them.
		assertTrue(call("DownAPKExpFile", "KEY", files, "en", false).getAsBool());
		awaitEvent("ANEEV_DOWNEXPFILE_COMP", 1);
		assertEquals("alpha", extracted("a.txt"));
		assertEquals("beta", extracted("sub/b.txt"));
		assertEquals("gamma", extracted("c.txt"));
		assertEquals("delta", extracted("deep/d.txt"));
		assertTrue(main.exists() && patch.exists());
		// Both files were found, so no download service is started.
		assertNull(shadowOf(application).getNextStartedService());

		assertTrue(call("DownAPKExpFile", "KEY", files, "en", true).getAsBool());
		awaitEvent("ANEEV_DOWNEXPFILE_COMP", 2);
		assertFalse(main.exists() || patch.exists());
		assertFalse(hasEvent("ANEEV_DOWNEXPFILE_NG"));
	}

	@Test
	public void damagedFilesGiveNG() throws Exception {
		File main = writeObb("ApkExpFile_Main", 3, ZipEntry.STORED, "a.txt", "expansion data");
		byte[] bytes = Files.readAllBytes(main.toPath());
		// STORED keeps the text as raw bytes, and ISO-8859-1 maps each byte to one char, so
		// indexOf gives the byte offset.
		int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("expansion data");
		try (RandomAccessFile file = new RandomAccessFile(main, "rw")) {
			file.seek(at);
			// One byte changes while the length stays the same, so the size given below still
			// matches and only the data check can catch the damage.
			file.write('E');
		}
		Object[] files = { fileInfo(true, 3, main.length()) };
		assertTrue(call("DownAPKExpFile", "KEY", files, "en", true).getAsBool());
		awaitEvent("ANEEV_DOWNEXPFILE_NG", 1);

		// Zero bytes of the same length are not a zip at all, which must also give NG.
		Files.write(main.toPath(), new byte[bytes.length]);
		assertTrue(call("DownAPKExpFile", "KEY", files, "en", true).getAsBool());
		awaitEvent("ANEEV_DOWNEXPFILE_NG", 2);
		assertFalse(hasEvent("ANEEV_DOWNEXPFILE_COMP"));
		// The damaged file is kept even though deletion was asked for.
		assertTrue(main.exists());
	}

	@Test
	public void badArgumentsGiveFalse() {
		// The first call has three arguments instead of four, the second an empty file list; each
		// gives false, one error event and no dialog.
		assertFalse(call("DownAPKExpFile", "KEY", new Object[] { fileInfo(true, 3, 10) }, "en").getAsBool());
		assertFalse(call("DownAPKExpFile", "KEY", new Object[0], "en", true).getAsBool());
		assertEquals(2, count("ANEEV_LOG_ERROR"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void missingFileIsDownloadedOnlyBehindTheLicence() {
		// Size 10 with no file at the GetPath location, so the call takes the download path.
		assertTrue(call("DownAPKExpFile", "KEY", new Object[] { fileInfo(true, 3, 10) }, "en", false).getAsBool());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Button first = progress.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Pause", first.getText().toString());

		Intent started = shadowOf(application).getNextStartedService();
		// The service is built from the intent the call started, so it carries the notification
		// extra.
		ServiceController<JpLemoLNDownloaderService> controller = Robolectric.buildService(JpLemoLNDownloaderService.class, started);
		assertEquals("KEY", controller.get().getPublicKey());
		// After create and startCommand, the bind Messenger goes to deliverTo, which flushes the
		// client's queued messages to the service.
		deliverTo(new Messenger(controller.create().startCommand(0, 0).get().onBind(started)));
		idle();
		assertEquals("Retry", first.getText().toString());
		assertTrue(first.isEnabled());

		// Clicking Retry shows Pause and disables the button until the service answers on the next
		// idle.
		first.performClick();
		assertEquals("Pause", first.getText().toString());
		assertFalse(first.isEnabled());
		idle();
		assertEquals("Retry", first.getText().toString());
		assertTrue(first.isEnabled());

		// Cancel first asks for confirmation and hides the progress dialog; the negative answer
		// shows it again.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(progress, confirm);
		assertFalse(progress.isShowing());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(progress.isShowing());

		// Confirming dispatches ANEEV_DOWNEXPFILE_CANCEL and stops the service, and after destroy
		// no alarm is left scheduled.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(hasEvent("ANEEV_DOWNEXPFILE_CANCEL"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertNull(shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void completionFromTheServiceLeadsToTheUnzip() throws Exception {
		File main = writeObb("ApkExpFile_Main", 3, ZipEntry.DEFLATED, "a.txt", "alpha");
		// With the zip renamed away, the file counts as missing, so the call takes the download
		// path while its bytes are kept for later.
		File held = new File(main.getPath() + ".part");
		assertTrue(main.renameTo(held));
		assertTrue(call("DownAPKExpFile", "KEY", new Object[] { fileInfo(true, 3, held.length()) }, "ja", true).getAsBool());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The "ja" language argument gives Japanese button labels.
		assertEquals("一時停止", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		idle();

		// A completion while the file is still missing neither closes the dialog nor dispatches
		// NG.
		send(client, Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_COMPLETED, 0));
		idle();
		assertTrue(progress.isShowing());
		assertEquals(0, count("ANEEV_DOWNEXPFILE_NG"));

		// With the file back, the same message leads to the unzip and, since true was passed, to
		// its removal.
		assertTrue(held.renameTo(main));
		send(client, Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_COMPLETED, 0));
		awaitEvent("ANEEV_DOWNEXPFILE_COMP", 1);
		assertEquals("alpha", extracted("a.txt"));
		assertFalse(main.exists());
	}

	@Test
	public void alarmStartsTheServiceAgain() {
		assertTrue(call("DownAPKExpFile", "KEY", new Object[] { fileInfo(true, 3, 10) }, "en", false).getAsBool());
		Intent started = shadowOf(application).getNextStartedService();
		// Runs the service through one full life cycle; the assertions below rely on an alarm
		// still being scheduled after destroy.
		Robolectric.buildService(JpLemoLNDownloaderService.class, started).create().startCommand(0, 0).destroy();

		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(JpLemoLNAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
		// Cleared so that the next started service can only be the one the receiver starts.
		shadowOf(application).clearStartedServices();
		new JpLemoLNAlarmReceiver().onReceive(application, alarm);
		Intent restarted = shadowOf(application).getNextStartedService();
		assertEquals(started.getComponent(), restarted.getComponent());
		// The receiver must pass the notification PendingIntent on unchanged.
		assertEquals(started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT),
				restarted.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
	}
}
