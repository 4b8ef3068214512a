/*
 * Tests VibeControl's modes, picked by the first argument: 0 vibrates for a duration, 1 plays a
 * pattern that may repeat from an index, and 2 stops. A vibration that finishes on its own
 * dispatches ANEEV_VIBE_END from a timer; one that is stopped does not.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

public class VibeControlTest extends AirHostTestBase {
	private ShadowVibrator vibrator;

	@Before
	public void findVibrator() {
		vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void timeStartVibratesThenEnds() throws Exception {
		assertTrue(call("VibeControl", 0, 200).getAsBool());
		assertTrue(vibrator.isVibrating());
		assertEquals(200, vibrator.getMilliseconds());
		// The end event comes from a timer, so it cannot be there at once.
		assertFalse(hasEvent("ANEEV_VIBE_END"));
		awaitEvent("ANEEV_VIBE_END", 1);
	}

	@Test
	public void patternWithoutRepeatEndsAfterItsTotal() throws Exception {
		// Pattern 0, 30, 20, 30 means wait 0, on 30, off 20, on 30, about 80 ms before the end
		// event.
		assertTrue(call("VibeControl", 1, new Object[] { 0, 30, 20, 30 }).getAsBool());
		assertArrayEquals(new long[] { 0, 30, 20, 30 }, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
		awaitEvent("ANEEV_VIBE_END", 1);
	}

	@Test
	public void repeatedPatternLoopsUntilStopped() throws Exception {
		// Repeat index 1 loops from the first 30 onward, so the vibration never ends on its own.
		assertTrue(call("VibeControl", 1, new Object[] { 0, 30, 20, 30 }, 1).getAsBool());
		assertEquals(1, vibrator.getRepeat());
		Thread.sleep(300);
		assertTrue(vibrator.isVibrating());
		assertTrue(call("VibeControl", 2).getAsBool());
		assertFalse(vibrator.isVibrating());
		assertFalse(hasEvent("ANEEV_VIBE_END"));
	}

	@Test
	public void badRequestsGiveFalse() {
		// Zero duration, unknown mode 3, and a missing duration, pattern or mode each give false
		// and log one event, five in all.
		assertFalse(call("VibeControl", 0, 0).getAsBool());
		assertFalse(call("VibeControl", 3).getAsBool());
		assertFalse(call("VibeControl", 0).getAsBool());
		assertFalse(call("VibeControl", 1).getAsBool());
		assertFalse(call("VibeControl").getAsBool());
		assertFalse(vibrator.isVibrating());
		assertEquals(5, context.getStatusEvents().size());
	}
}
