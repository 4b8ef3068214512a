/*
 * Checks GetPath's answer for each path name against Android's own directories, and checks that
 * bad requests give null with one logged error each.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class GetPathTest extends AirHostTestBase {

	@Test
	public void resolvesEachPathName() {
		String storage = Environment.getExternalStorageDirectory().toString();
		// Expansion files sit under Android/obb/<package>, named main.<version>.<package>.obb or
		// patch.<version>.<package>.obb; for example, version 3 of package p gives main.3.p.obb.
		String obbDir = storage + "/Android/obb/" + activity.getPackageName();
		assertEquals(activity.getExternalFilesDir(null).toString(), call("GetPath", "ExternalFileDir").getAsString());
		assertEquals(storage, call("GetPath", "ExternalStorageDir").getAsString());
		assertEquals(obbDir, call("GetPath", "ApkExpFileDir").getAsString());
		assertEquals(obbDir + "/main.3." + activity.getPackageName() + ".obb", call("GetPath", "ApkExpFile_Main", "3").getAsString());
		assertEquals(obbDir + "/patch.3." + activity.getPackageName() + ".obb", call("GetPath", "ApkExpFile_Patch", "3").getAsString());
		assertEquals(0, context.getStatusEvents().size());
	}

	@Test
	public void givesNullAndLogsForBadRequests() {
		assertNull(call("GetPath"));
		// Four failures with one error event each: no name, a file name without its version, an
		// unknown name, and storage not mounted.
		assertNull(call("GetPath", "ApkExpFile_Main"));
		assertNull(call("GetPath", "TempDir", "3"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(call("GetPath", "ExternalStorageDir"));
		assertEquals(4, context.getStatusEvents().size());
		for (String event : context.getStatusEvents()) {
			assertTrue(event, event.startsWith("ANEEV_LOG_ERROR "));
		}
	}
}
