// Replaces Google's APK expansion zip_file library (not served by any registry): reads the entries
// of an expansion zip file; java.util.zip does the work.
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private final ZipFile m_zip;

	public static final class ZipEntryRO {
		public final String mZipFileName;
		public final String mFileName;
		public final long mCompressedLength;
		public final long mUncompressedLength;
		/** The CRC the zip stores for the entry, or -1 where it stores none. */
		public final long mCRC32;

		ZipEntryRO(String zipFileName, ZipEntry entry) {
			mZipFileName = zipFileName;
			mFileName = entry.getName();
			mCompressedLength = entry.getCompressedSize();
			mUncompressedLength = entry.getSize();
			mCRC32 = entry.getCrc();
		}

		public String getZipFileName() {
			return mZipFileName;
		}
	}

	public ZipResourceFile(String zipFileName) throws IOException {
		m_zip = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries() {
		List<? extends ZipEntry> entries = Collections.list(m_zip.entries());
		ZipEntryRO[] result = new ZipEntryRO[entries.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new ZipEntryRO(m_zip.getName(), entries.get(i));
		}
		return result;
	}

	/** The entry's uncompressed bytes, or null where the zip holds no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = m_zip.getEntry(assetPath);
		return entry == null ? null : m_zip.getInputStream(entry);
	}
}
