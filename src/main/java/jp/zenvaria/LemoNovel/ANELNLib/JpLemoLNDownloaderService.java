/*
 * Supplies the expansion-file download service with its licensing public key, a random salt and
 * the alarm receiver class that restarts it.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.security.SecureRandom;

public class JpLemoLNDownloaderService extends DownloaderService {
	private static final int SALTVAL_NUM = 20;
	private byte[] m_salt;
	private String m_pubKey;
	
	public JpLemoLNDownloaderService() {
		// The key is read from the static field at construction, so it must be set before this
		// service is created.
		m_pubKey = DownAPKExpansionFile.m_pubKey;
		SecureRandom rnd = new SecureRandom();
		m_salt = new byte[SALTVAL_NUM];
		for (int ii = 0; ii < SALTVAL_NUM; ii++) {
			// Each draw in 0..255 maps onto the full signed byte range -128..127.
			m_salt[ii] = (byte) (rnd.nextInt(256) - 128) ;
		}
	}

	@Override
	public String getPublicKey() {
		return m_pubKey;
	}

	@Override
	public byte[] getSALT() {
		return m_salt;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return JpLemoLNAlarmReceiver.class.getName();
	}
}
