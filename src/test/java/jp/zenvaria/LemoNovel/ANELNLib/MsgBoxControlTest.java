/*
 * Tests MsgBoxControl. Each accepted call shows an AlertDialog and later reports the choice as
 * ANEEV_MSGBOX_END with the chosen index, or as ANEEV_MSGBOX_CANCEL -1 when the dialog is
 * cancelled. A new call replaces the dialog still showing.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MsgBoxControlTest extends AirHostTestBase {

	/**
	 * Most recent event; throws IndexOutOfBoundsException when none has been dispatched.
	 */
	private String lastEvent() {
		List<String> events = context.getStatusEvents();
		return events.get(events.size() - 1);
	}

	@Test
	public void plainDialogButtonsGiveTheirIndex() {
		// Three labels become the positive, neutral and negative buttons, reported as 0, 1 and 2
		// in that order.
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(call("MsgBoxControl", "Title", "Message", false, new Object[] { "A", "B", "C" }).getAsBool());
			ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
			idle();
			assertEquals("ANEEV_MSGBOX_END " + i, lastEvent());
		}
	}

	@Test
	public void listDialogGivesTheItemIndex() {
		// Four labels do not fit three buttons and show as a list, so item 3 gives 3; a single
		// label with an empty message is also shown as a list.
		assertTrue(call("MsgBoxControl", "Title", "Message", false, new Object[] { "A", "B", "C", "D" }).getAsBool());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle();
		assertEquals("ANEEV_MSGBOX_END 3", lastEvent());
		assertTrue(call("MsgBoxControl", "Title", "", false, new Object[] { "A" }).getAsBool());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("ANEEV_MSGBOX_END 0", lastEvent());
	}

	@Test
	public void cancelGivesMinusOne() {
		// An empty title and no labels still give a dialog that can be cancelled.
		assertTrue(call("MsgBoxControl", "", "Message", false, new Object[0]).getAsBool());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertEquals("ANEEV_MSGBOX_CANCEL -1", lastEvent());
	}

	@Test
	public void newCallReplacesTheDialogBeforeIt() {
		assertTrue(call("MsgBoxControl", "First", "Message", true, new Object[] { "A" }).getAsBool());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The second call closes the first dialog without dispatching a cancel for it.
		assertTrue(call("MsgBoxControl", "Second", "Message", true, new Object[] { "A", "B" }).getAsBool());
		idle();
		assertFalse(first.isShowing());
		assertFalse(context.getStatusEvents().contains("ANEEV_MSGBOX_CANCEL -1"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("ANEEV_MSGBOX_END 1", lastEvent());
	}

	@Test
	public void badInputGivesFalse() {
		// Each of these gives false and shows no dialog: empty title and message, empty message
		// with no labels, and no label array.
		assertFalse(call("MsgBoxControl", "", "", true, new Object[0]).getAsBool());
		assertFalse(call("MsgBoxControl", "Title", "", true, new Object[0]).getAsBool());
		assertFalse(call("MsgBoxControl", "Title", "Message", true).getAsBool());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
