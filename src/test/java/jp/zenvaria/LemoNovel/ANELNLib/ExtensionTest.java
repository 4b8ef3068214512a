/*
 * Checks the function map against IsSupported_Func, and checks that GetVersionCode prints the
 * version.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.kmsmyohane.GetVersionCode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ExtensionTest extends AirHostTestBase {

	@Test
	public void contextHandsOverTheFiveFunctions() {
		assertEquals(new HashSet<String>(Arrays.asList("GetPath", "DownAPKExpFile", "IsSupported_Func", "MsgBoxControl", "VibeControl")),
				functions.keySet());
	}

	@Test
	public void isSupportedAnswersForEachListedNameOnly() {
		// Every map key must be reported as supported; the match is case-sensitive, so getPath is
		// not.
		for (String name : functions.keySet()) {
			assertTrue(name, call("IsSupported_Func", name).getAsBool());
		}
		assertFalse(call("IsSupported_Func", "getPath").getAsBool());
		assertFalse(hasEvent("ANEEV_LOG_ERROR"));
		// With no argument the answer is false and an error event is logged.
		assertFalse(call("IsSupported_Func").getAsBool());
		assertTrue(hasEvent("ANEEV_LOG_ERROR"));
	}

	@Test
	public void getVersionCodePrintsTheVersion() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured and restored in finally, so later tests still print.
		System.setOut(new PrintStream(printed));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("1.00", printed.toString().trim());
	}
}
