/*
 * Drives the device list, the temperature screen and the alarm dialogs of the activity held in
 * main, against DeviceStub devices whose commands list the tests read. A typical test registers
 * stub devices and starts polling. It then clicks a button on a row built by the list adapter,
 * edits the view of the dialog that opens and confirms it. Last, it checks the saved preferences,
 * the stub's commands, the log file or the rows of fragmentWendu. Background work is awaited with
 * Phone.waitFor, which keeps idling the main looper, so posted UI updates land before the
 * assertions read the views.
 */
package com.pritavia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pritavia.w340d.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DeviceStub;

/** Device list editing (rename, offset, swipe) and the probe alarm settings. */
public class EditTest extends AppCase {

	/**
	 * Looked up on each call rather than cached, so it reads whichever list is in main's layout at
	 * that moment.
	 */
	private ExpandableListView list() {
		return (ExpandableListView) main.findViewById(R.id.expandableListView1);
	}

	/** Presses a button of a port's row in the device list. */
	private AlertDialog press(int group, int child, int button) {
		// getChildView with no convert view builds a fresh row, so the row does not have to be on
		// screen; the click runs whatever handler the adapter attached to that button for this
		// group and child.
		View row = list().getExpandableListAdapter().getChildView(group, child, false, null, list());
		row.findViewById(button).performClick();
		// Robolectric's latest alert dialog is taken as the one the click opened, so this relies
		// on the button opening one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		// The positive button's handler runs synchronously; the 100 ms pass that follows lets
		// posted work and background threads finish before the caller asserts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.pass(100);
	}

	@Test
	public void renamedPortIsSavedListedAndShown() throws Exception {
		device("127.0.0.2", "B0=25.5", "B1=30");
		startPolling("127.0.0.2#");
		// Child 1 of group 0 is port B1, so "B0#B1#" is expected to become "B0#Kitchen#", with the
		// new name taking the renamed port's slot.
		AlertDialog dialog = press(0, 1, R.id.imageButton1);
		((EditText) shadowOf(dialog).getView()).setText("Kitchen");
		ok(dialog);
		assertEquals("B0#Kitchen#", app().getPre().getString("ports", ""));
		assertEquals("B0#Kitchen#!", app().getPre().getString("tempport", ""));
		assertEquals("Kitchen", ((java.util.Map<?, ?>) list().getExpandableListAdapter().getChild(0, 1)).get("NAME"));
		// Row 1 of fragmentWendu must also show the new name, so the rename has to reach that
		// screen as well as the preferences.
		item(3);
		View row = main.fragmentWendu.getListAdapter().getView(1, null, main.fragmentWendu.getListView());
		assertEquals("Kitchen", ((TextView) row.findViewById(R.id.port)).getText().toString());
	}

	@Test
	public void offsetIsAddedToReadingsLogAndScreen() throws Exception {
		device("127.0.0.2", "B0=25.5", "B1=30");
		startPolling("127.0.0.2#");
		// The offset goes to child 0, port B0. "updown" keeps one value per port in port order, so
		// B1 stays 0, and B0's 25.5 + 2 gives 27.5 in the log and "27.50" on screen.
		AlertDialog dialog = press(0, 0, R.id.imageButtonUpdown);
		((EditText) shadowOf(dialog).getView()).setText("2");
		ok(dialog);
		assertEquals("2#0#", app().getPre().getString("updown", ""));
		File log = new File(MainActivity.getSDPath() + "/pritavia/127.0.0.2.txt");
		Phone.waitFor("a corrected row", 5000, () -> {
			try {
				// readAllBytes throws while the file does not exist yet; the lambda then returns
				// false and the wait goes on until the 5 s limit.
				return new String(Files.readAllBytes(log.toPath())).contains(",27.5,30.0,");
			} catch (Exception e) {
				return false;
			}
		});
		item(3);
		View row = main.fragmentWendu.getListAdapter().getView(0, null, main.fragmentWendu.getListView());
		assertEquals("27.50", ((TextView) row.findViewById(R.id.temp)).getText().toString());
	}

	/**
	 * Fakes a horizontal drag at height y: a down at x 5, moves in 20-pixel steps while x stays
	 * under 90% of the width, then an up at 90%. For a width of 600, moves go out at x 20, 40, and
	 * so on up to 520, which is 26 moves, and the up comes at 540.
	 */
	private void swipe(View list, float y) {
		long t = SystemClock.uptimeMillis();
		float w = list.getWidth();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		for (float x = 20; x < w * 0.9f; x += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.9f, y, 0));
	}

	@Test
	public void swipedDeviceIsRemovedAndTheOthersPolled() throws Exception {
		device("127.0.0.2", "B0=25.5");
		DeviceStub other = device("127.0.0.3", "B0=30");
		startPolling("127.0.0.2#127.0.0.3#");
		// The first child of the list is group 0's header, a TextView that shows the device
		// address.
		View first = list().getChildAt(0);
		assertEquals("127.0.0.2", ((TextView) first).getText().toString());
		// The swipe runs through the vertical middle of that header so it lands on the first
		// device.
		swipe(list(), first.getTop() + first.getHeight() / 2f);
		// Polling restarting after the removal is seen through MainActivity.isConnecting turning
		// true.
		Phone.waitFor("polling again", 10000, () -> MainActivity.isConnecting);
		assertEquals("127.0.0.3#", app().getPre().getString("ips", ""));
		assertEquals(1, list().getExpandableListAdapter().getGroupCount());
		// The count is taken before waiting, so only commands that arrive after the removal are
		// counted; more than four new ones show that the remaining device is still polled.
		int polled = other.commands.size();
		Phone.waitFor("the other device polled", 5000, () -> other.commands.size() > polled + 4);
	}

	/** Opens an alarm dialog and waits until the device's answer fills it. */
	private AlertDialog alarm(int button) {
		AlertDialog dialog = press(0, 0, button);
		// Hiding fragmentip's progress bar is taken as the signal that the device's answer has
		// filled the fields.
		Phone.waitFor("the device's answer", 5000,
				() -> main.fragmentip.bar.getVisibility() == View.GONE);
		return dialog;
	}

	private void fill(String up1, String up2, String down1, String down2) {
		main.fragmentip.up1.setText(up1);
		main.fragmentip.up2.setText(up2);
		main.fragmentip.down1.setText(down1);
		main.fragmentip.down2.setText(down2);
	}

	@Test
	public void soundAlarmIsReadWrittenAndReadBack() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5");
		startPolling("127.0.0.2#");
		AlertDialog dialog = alarm(R.id.imageButtonWarn);
		// Before anything is written, the stub answers with a value that fills up1 as "0.0".
		assertEquals("0.0", main.fragmentip.up1.getText().toString());
		fill("35.5", "40", "-5.5", "10");
		main.fragmentip.times.setText("3");
		main.fragmentip.swWarn.setChecked(true);
		ok(dialog);
		// Completion is detected by the hardsucc toast rather than by the commands, since the
		// writes run in the background.
		Phone.waitFor("saved", 5000, () -> text(R.string.hardsucc).equals(toast()));
		assertTrue(d.commands.contains("bb81111300000301630190ffc90064"));
		assertTrue(d.commands.contains("bb8311060103"));

		// Reopening the dialog reads the values back from the stub; limits come back as decimals
		// ("40" shows "40.0"), while times stays a whole number.
		alarm(R.id.imageButtonWarn);
		assertEquals("35.5", main.fragmentip.up1.getText().toString());
		assertEquals("40.0", main.fragmentip.up2.getText().toString());
		assertEquals("-5.5", main.fragmentip.down1.getText().toString());
		assertEquals("10.0", main.fragmentip.down2.getText().toString());
		assertEquals("3", main.fragmentip.times.getText().toString());

		// an empty field sends nothing
		dialog = alarm(R.id.imageButtonWarn);
		// With up1 empty, confirming sends no write. After more than eight further commands,
		// isfinish is still false, and only the first save's command carries that prefix.
		main.fragmentip.up1.setText("");
		ok(dialog);
		int sent = d.commands.size();
		Phone.waitFor("polls", 5000, () -> d.commands.size() > sent + 8);
		assertFalse(main.fragmentip.isfinish);
		assertEquals(1, d.commands.stream().filter(c -> c.startsWith("bb8111")).count());
	}

	@Test
	public void lightAlarmIsReadWrittenAndReadBack() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5");
		startPolling("127.0.0.2#");
		AlertDialog dialog = alarm(R.id.imageButtonLight);
		// A negative limit round-trips too: "-1" is read back as "-1.0".
		fill("30", "35", "5", "-1");
		ok(dialog);
		Phone.waitFor("saved", 5000, () -> text(R.string.hardsucc).equals(toast()));
		assertTrue(d.commands.contains("bb81040c0000fff6012c015e00320000ff"));
		assertTrue(d.commands.contains("bb83020100"));

		alarm(R.id.imageButtonLight);
		assertEquals("30.0", main.fragmentip.up1.getText().toString());
		assertEquals("35.0", main.fragmentip.up2.getText().toString());
		assertEquals("5.0", main.fragmentip.down1.getText().toString());
		assertEquals("-1.0", main.fragmentip.down2.getText().toString());
	}
}
