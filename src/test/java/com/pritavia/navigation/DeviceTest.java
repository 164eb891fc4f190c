/*
 * Runs the device flows against DeviceStub devices on loopback addresses. These are scanning a
 * range, adding one address, and the temperature screen's values, offsets and limit colours. They
 * also cover the per-device log files with header, CSV choice and renaming when full, an
 * over-limit alarm that notifies and texts, and a device that stops answering. Each test saves its
 * settings before start or startPolling, because the main screen reads them when polling begins.
 */
package com.pritavia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pritavia.w340d.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.DeviceStub;

/** Scan, add, live values, logging and alarms, against device stand-ins. */
public class DeviceTest extends AppCase {

	/**
	 * Types both ends of the range and taps search, then lets the UI thread run the queued work.
	 */
	private void scan(String from, String to) {
		((EditText) main.findViewById(R.id.edit_start_ip)).setText(from);
		((EditText) main.findViewById(R.id.edit_end_ip)).setText(to);
		main.findViewById(R.id.search_ip).performClick();
		Phone.pass(100);
	}

	@Test
	public void scanFindsTheDevicesInTheRangeAndPollsThem() throws Exception {
		device("127.0.0.2", "B0=25.5", "H1=24/55");
		// B8 is past the one-byte port mask: the device counts it with an empty mask, so no B port
		device("127.0.0.3", "F0=30", "A1=512", "V2=300", "B8=20");
		start();
		scan("127.0.0.1", "127.0.0.5");
		Phone.waitFor("scan and polling", 20000, () -> MainActivity.isConnecting);
		assertEquals("127.0.0.2#127.0.0.3#", app().getPre().getString("ips", ""));
		assertEquals("B0#H1-T#H1-H%#F0-1#A1#V2#", app().getPre().getString("ports", ""));
		// Three entries for each device, in the same order as "ips".
		assertEquals("3#3#", app().getPre().getString("portNumber", ""));
		ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.expandableListView1))
				.getExpandableListAdapter();
		assertEquals("127.0.0.3", list.getGroup(1));
		// Each child row is a map whose "NAME" is the port's label.
		assertEquals("V2", ((java.util.Map<?, ?>) list.getChild(1, 2)).get("NAME"));
	}

	@Test
	public void scanRefusesABadRangeAndNoWifi() {
		start();
		// Each bad range is refused with its own toast before anything is scanned.
		scan("127.0.0", "127.0.0.5");
		assertEquals(text(R.string.find_start_ip), toast());
		scan("127.0.0.1", "127.0.0.x");
		assertEquals(text(R.string.find_end_ip), toast());
		scan("127.0.0.5", "127.0.0.1");
		assertEquals(text(R.string.find_err), toast());
		// Without wifi, no scan is made and polling never starts.
		MainActivity.wifi = false;
		scan("127.0.0.1", "127.0.0.5");
		assertEquals(text(R.string.tip_wifi), toast());
		assertFalse(MainActivity.isConnecting);
	}

	/**
	 * Opens the add-device dialog from the drawer, types the address into its only field and
	 * confirms.
	 */
	private void add(String ip) {
		item(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(ip);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void addDeviceTestsTheConnectionAndRefusesDuplicates() throws Exception {
		device("127.0.0.2", "B0=25.5");
		device("127.0.0.22", "B0=20");
		start();
		add("127.0.0.22");
		Phone.waitFor("added", 10000, () -> text(R.string.add_ip_succ).equals(toast()));
		Phone.waitFor("listed and polled", 10000, () -> MainActivity.isConnecting);
		// an address that begins another saved one is not that one
		add("127.0.0.2");
		Phone.waitFor("added", 10000, () -> "127.0.0.22#127.0.0.2#".equals(app().getPre().getString("ips", "")));
		Phone.waitFor("listed and polled", 10000, () -> MainActivity.isConnecting);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView1);
		assertEquals("127.0.0.2", list.getExpandableListAdapter().getGroup(1));

		add("127.0.0.2");
		Phone.waitFor("duplicate", 10000, () -> text(R.string.add_ip_exist).equals(toast()));
		add("127.0.0.9");
		Phone.waitFor("unreachable", 10000, () -> text(R.string.add_ip_fail).equals(toast()));
		assertEquals("127.0.0.22#127.0.0.2#", app().getPre().getString("ips", ""));
	}

	/** The row of one port on the Temperature screen: port, current, max, min, avg. */
	private String[] row(int position) {
		// Builds a fresh row view for the position from the screen's adapter, without needing the
		// list on screen.
		ListAdapter adapter = main.fragmentWendu.getListAdapter();
		View v = adapter.getView(position, null, main.fragmentWendu.getListView());
		int[] ids = { R.id.port, R.id.temp, R.id.max, R.id.min, R.id.avg };
		String[] texts = new String[5];
		for (int i = 0; i < 5; i++) {
			texts[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
		}
		return texts;
	}

	/**
	 * The port label's colour marks a reading past a limit.
	 */
	private int portColour(int position) {
		View v = main.fragmentWendu.getListAdapter().getView(position, null, main.fragmentWendu.getListView());
		return ((TextView) v.findViewById(R.id.port)).getCurrentTextColor();
	}

	@Test
	public void temperatureScreenShowsEachPortWithItsOffsetAndLimits() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5", "B5=60", "F1=15", "H2=24/55", "A3=512", "V4=300");
		// With a low limit of 20 and a high limit of 50, B5 at 60 is too high and F1 at 15 is too
		// low.
		settings().edit().putString("lowest", "20").putString("highest", "50").commit();
		// ports read before, with an offset of 1 on B0
		String ports = "B0#B5#F1-1#H2-T#H2-H%#A3#V4#";
		app().getEditor().putString("portNumber", "7#").putString("ports", ports).putString("tempport", ports + "!")
				.putString("updown", "1#0#0#0#0#0#0#").commit();
		startPolling("127.0.0.2#");
		// With the offset of 1, the old 25.5 was 26.5 and the new 27.5 is 28.5, which is why 26.50
		// is the minimum and 28.50 both the current value and the maximum.
		d.set("B0=27.5");
		int polled = DrawerFragmentWendu.count;
		// At least two more polls, so that at least one complete poll has read the new value.
		Phone.waitFor("new value", 10000, () -> DrawerFragmentWendu.count > polled + 1);
		item(3);
		assertTrue(main.fragmentWendu.isVisible());
		String[] b0 = row(0);
		assertEquals("B0", b0[0]);
		assertEquals("28.50", b0[1]);
		assertEquals("28.50", b0[2]);
		assertEquals("26.50", b0[3]);
		assertTrue(Double.parseDouble(b0[4]) > 26.5 && Double.parseDouble(b0[4]) < 28.5);
		assertEquals("60.00", row(1)[1]);
		assertEquals("15.00", row(2)[1]);
		assertEquals("24.00", row(3)[1]);
		assertEquals(55, Double.parseDouble(row(4)[1]), 0.1);
		assertEquals("H2-H%", row(4)[0]);
		// A3 at 512 is 16.968, shown as 16.97. V4 at 300 is 300 / 1024 * 2.4 * 0.707 * 220 =
		// 109.364, shown as 109.36.
		assertEquals("16.97", row(5)[1]);
		assertEquals("109.36", row(6)[1]);
		assertEquals(Color.RED, portColour(1));
		assertEquals(Color.YELLOW, portColour(2));
		assertFalse(portColour(0) == Color.RED || portColour(0) == Color.YELLOW);

		// readings that come while the screen's view is gone are still counted
		main.getFragmentManager().beginTransaction().detach(main.fragmentWendu).commit();
		int detached = DrawerFragmentWendu.count;
		Phone.waitFor("polled without a view", 10000, () -> DrawerFragmentWendu.count > detached + 1);
	}

	private File log(String name) {
		return new File(MainActivity.getSDPath() + "/pritavia/" + name);
	}

	@Test
	public void eachPollIsLoggedWithAHeaderAndFullFilesAreRenamed() throws Exception {
		device("127.0.0.2", "B0=25.5", "H1=24/55");
		device("127.0.0.3", "B0=20");
		// A four-line limit, so the log files fill within a few polls.
		settings().edit().putString("maxrecord", "4").commit();
		startPolling("127.0.0.2#127.0.0.3#");
		List<String> lines = Files.readAllLines(log("127.0.0.2.txt").toPath(), StandardCharsets.UTF_8);
		assertEquals("time,B0,H1-T,H1-H%,", lines.get(0));
		// A time stamp of six dash-separated fields, then one value per port in header order, each
		// line ending with a comma.
		assertTrue(lines.get(1).matches("\\d{4}(-\\d\\d){5},25.5,24.0,5\\d\\.\\d+,"));

		// both devices' files fill up before the next reconnect
		Phone.waitFor("renamed", 20000, () -> {
			String[] names = log("").list();
			// More than three entries in the log folder means that at least one full file has been
			// renamed beside the live ones.
			return names.length > 3;
		});
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager snm = shadowOf(nm);
		assertEquals(text(R.string.txt_line_tolarge),
				shadowOf(snm.getNotification(0)).getContentText().toString());
		boolean renamed = false;
		for (String name : log("").list()) {
			// A full file is renamed with the date and hour added to its address.
			renamed |= name.matches("127\\.0\\.0\\.2-\\d{4}-\\d\\d-\\d\\d \\d\\d\\.txt");
		}
		assertTrue(renamed);
		// polling stops for the device settings, with the chart already gone with the old file
		item(2);
		assertFalse(MainActivity.isConnecting);
	}

	@Test
	public void csvLogWhenChosen() throws Exception {
		device("127.0.0.2", "B0=25.5");
		// With "csv" chosen, the log gets a .csv name and no .txt file is made.
		settings().edit().putString("file_type", "csv").commit();
		startPolling("127.0.0.2#");
		assertTrue(log("127.0.0.2.csv").exists());
		assertFalse(log("127.0.0.2.txt").exists());
	}

	@Test
	public void aProbeAboveTheLimitNotifiesAndThenTexts() throws Exception {
		// B1 at 60 should be past the limit that applies here, since the test waits for a text
		// about it.
		device("127.0.0.2", "B0=25.5", "B1=60");
		settings().edit().putString("phone1", "13800000000").putString("phone2", "1234").commit();
		startPolling("127.0.0.2#");
		Phone.waitFor("text", 10000,
				() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertEquals("13800000000",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		// The text names the device, the port and the reading.
		assertTrue(sms, sms.contains("127.0.0.2:B1:60.0"));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void aDeviceThatStopsAnsweringTimesOutIsReconnectedAndTexted() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5");
		// The "error" setting turns on texts for devices that stop answering.
		settings().edit().putBoolean("error", true).putString("phone1", "13800000000").commit();
		startPolling("127.0.0.2#");
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// The stub still accepts the connection but sends no reply, so each read times out.
		d.answering = false;
		Phone.waitFor("text after repeated timeouts", 30000,
				() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()
				.contains("127.0.0.2" + text(R.string.allerror)));
		// After the text, polling goes on and the temperature screen still exists.
		assertTrue(MainActivity.isConnecting);
		assertNotNull(main.fragmentWendu);

		// switched off, the device refuses the reconnect; back on, it is polled again
		d.stop();
		Thread polling = polling();
		// With the stub stopped, the reconnect is refused and the polling thread ends.
		Phone.waitFor("timed out", 10000, () -> !polling.isAlive());
		Phone.pass(500);
		DeviceStub back = device("127.0.0.2", "B0=25.5");
		// A new stub on the same address receives the poll command again, which shows the app
		// reconnected by itself.
		Phone.waitFor("polled again", 10000, () -> back.commands.contains("bb8000"));
	}
}
