/*
 * Exercises the screens reached from main through item(n): the file list, the device network form,
 * the settings, the website and help entries, and the back and menu keys, and Wi-Fi changes.
 * Activities that main starts are taken from Robolectric's shadow and built by hand with
 * buildActivity, because nothing launches them here. Checks read views, toasts, preferences, files
 * on external storage, and the DeviceStub's commands and config. MainActivity's static fields
 * (leftList, isConnecting, wifi) and Device_Change_Activity's static streams outlive a single
 * activity, so a test resets them where it needs a fresh start.
 */
package com.pritavia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritavia.w340d.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.DeviceStub;

/** Files, device network settings, settings, website and help, back, menu key and Wi-Fi. */
public class ScreensTest extends AppCase {

	@Test
	public void filesAreListedOpenedAndDeleted() throws Exception {
		start();
		File dir = new File(MainActivity.getSDPath(), "pritavia");
		// Of the three files, only the .txt and the .csv are expected in the list, which is why
		// the count is 2 and notes.log is left out.
		assertTrue(new File(dir, "127.0.0.2.txt").createNewFile());
		assertTrue(new File(dir, "127.0.0.3.csv").createNewFile());
		assertTrue(new File(dir, "notes.log").createNewFile());
		item(5);
		ListView list = (ListView) main.mContent.getView().findViewById(R.id.listView_file);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		TextView name = (TextView) row.findViewById(R.id.textViewfile);
		// Tapping a name does not open the file in the app; it starts an ACTION_VIEW intent of
		// type text/plain for that file's path.
		name.performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertTrue(view.getData().getPath().endsWith("/pritavia/" + name.getText()));

		row.findViewById(R.id.imageButtondel).performClick();
		// The delete takes effect only after the confirmation's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.pass(100);
		assertFalse(new File(dir, name.getText().toString()).exists());
		// The list is fetched again from mContent's current view before counting, rather than
		// reusing the earlier reference.
		list = (ListView) main.mContent.getView().findViewById(R.id.listView_file);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void deviceNetworkSettingsAreReadAndWritten() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5");
		device("127.0.0.23", "B0=20");
		app().getEditor().putString("ips", "127.0.0.2#127.0.0.23#").commit();
		start();
		item(2);
		// item(2) starts the network form for a result; the intent is replayed into a hand-built
		// activity so that it gets the same extras.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Device_Change_Activity change = Robolectric.buildActivity(Device_Change_Activity.class, intent)
				.setup().get();
		EditText ip = (EditText) change.findViewById(R.id.edittextip);
		EditText mask = (EditText) change.findViewById(R.id.editText_code);
		EditText gateway = (EditText) change.findViewById(R.id.editText_gateway);
		EditText host = (EditText) change.findViewById(R.id.editText_new_host);
		// The device's config arrives on a background thread, so the form is read only once the ip
		// field has text.
		Phone.waitFor("the device's config", 5000, () -> ip.getText().length() > 0);
		assertEquals("127.0.0.2", ip.getText().toString());
		assertEquals("255.255.255.0", mask.getText().toString());
		assertEquals("127.0.0.1", gateway.getText().toString());
		assertEquals("0.0.0.0", host.getText().toString());

		// 300 is outside 0 to 255, so the form must show the change_invalid_ip toast and send no
		// command starting with "set ".
		ip.setText("300.0.0.2");
		change.findViewById(R.id.bt_change).performClick();
		Phone.pass(100);
		assertEquals(text(R.string.change_invalid_ip), toast());
		assertFalse(d.commands.stream().anyMatch(c -> c.startsWith("set ")));

		ip.setText("127.0.0.4");
		mask.setText("255.255.0.0");
		host.setText("127.0.0.1");
		change.findViewById(R.id.bt_change).performClick();
		// Up to 20 s is allowed, since the write, the save and the reset run in turn before the
		// activity finishes.
		Phone.waitFor("written and back", 20000, change::isFinishing);
		assertEquals("127.0.0.4", d.config.get("device ipaddress"));
		assertEquals("255.255.0.0", d.config.get("device netmask"));
		assertEquals("127.0.0.1", d.config.get("host ipaddress"));
		assertTrue(d.commands.contains("save configs!"));
		assertTrue(d.commands.contains("device reset!"));
		// only the changed device's address changes
		assertEquals("127.0.0.4#127.0.0.23#", app().getPre().getString("ips", ""));
	}

	/** the live threads that run the device settings screen's code */
	private static Set<Thread> settingsThreads() {
		// A thread counts if any frame of its stack runs in a nested or anonymous class of
		// Device_Change_Activity (a name with "$"); the set keeps a thread once even when several
		// frames match.
		Set<Thread> found = new HashSet<>();
		Thread.getAllStackTraces().forEach((t, stack) -> {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(Device_Change_Activity.class.getName() + "$")) {
					found.add(t);
				}
			}
		});
		return found;
	}

	@Test
	public void deviceSettingsWithoutAConnectionEndTheReaderAndTellTheFailure() throws Exception {
		app().getEditor().putString("ips", "127.0.0.9#").commit();
		// as at a fresh start, no connection is left from an earlier screen
		for (String name : new String[] { "mPrintStream", "mBufferedInputClient" }) {
			// The fields are static, so set(null, null) clears them for the class and not for one
			// instance.
			Field stream = Device_Change_Activity.class.getDeclaredField(name);
			stream.setAccessible(true);
			stream.set(null, null);
		}
		Set<Thread> earlier = settingsThreads();
		Device_Change_Activity change = Robolectric.buildActivity(Device_Change_Activity.class).setup().get();
		Phone.pass(1000);
		Set<Thread> reading = settingsThreads();
		reading.removeAll(earlier);
		assertTrue(reading.isEmpty());

		((EditText) change.findViewById(R.id.edittextip)).setText("127.0.0.4");
		((EditText) change.findViewById(R.id.editText_code)).setText("255.255.255.0");
		((EditText) change.findViewById(R.id.editText_gateway)).setText("127.0.0.1");
		((EditText) change.findViewById(R.id.editText_new_host)).setText("127.0.0.1");
		// With no connection, the change must fail with the add_ip_fail toast, close its dialog
		// and leave the button clickable for another try.
		change.findViewById(R.id.bt_change).performClick();
		Phone.pass(500);
		assertEquals(change.getString(R.string.add_ip_fail), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(change.findViewById(R.id.bt_change).isClickable());
	}

	@Test
	public void settingsShowEveryValueAndConvertTheUnit() {
		settings().edit().putString("highest", "30").putString("lowest", "10").commit();
		start();
		item(6);
		assertTrue(main.isFinishing());
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// keys and shown are paired by index; the key is the failure message, so a mismatch names
		// the preference.
		String[] keys = { "file_type", "maxrecord", "interval", "wendu", "highest", "lowest", "language", "theme" };
		String[] shown = { "txt", "10000", "1", "℃", "30", "10", "English", "Black" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], shown[i], settings.findPreference(keys[i]).getSummary().toString());
		}
		for (String key : new String[] { "sound", "sound_file", "error", "wensms", "phone1", "phone2", "phone3", "scroll" }) {
			assertTrue(key, settings.findPreference(key).isEnabled());
		}
		ListPreference unit = (ListPreference) settings.findPreference("wendu");
		// The listener only converts; setValue stores the choice. For example, 30 ℃ becomes 30 ×
		// 9/5 + 32 = 86.00, 10 ℃ becomes 50.00, and changing back turns 86.00 into 30.00.
		assertTrue(change(unit, "℉"));
		unit.setValue("℉");
		assertEquals("86.00", settings().getString("highest", ""));
		assertEquals("50.00", settings().getString("lowest", ""));
		assertEquals("86.00", settings.findPreference("highest").getSummary().toString());
		change(unit, "℃");
		assertEquals("30.00", settings().getString("highest", ""));
	}

	/** What choosing a value does: the change listener, as the preference calls it. */
	private static boolean change(Preference pref, Object value) {
		// The listener is called directly, as the preference would call it before storing a value;
		// the return value tells whether the change is accepted, and nothing is stored here.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	private MainActivity restartWith(String key, String value) {
		start();
		item(6);
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// main is destroyed before the change, because the change is expected to finish Settings
		// and start a new MainActivity.
		controller.destroy();
		Preference pref = settings.findPreference(key);
		assertTrue(change(pref, value));
		((ListPreference) pref).setValue(value);
		assertTrue(settings.isFinishing());
		// The new MainActivity replaces both controller and main, so later calls and other helpers
		// use the restarted screen.
		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup();
		main = controller.get();
		return main;
	}

	@Test
	public void chineseRestartsTheMainScreenInChinese() {
		restartWith("language", "Chinese");
		// The left list is read through its adapter, which builds row 0 again with the restarted
		// activity's language.
		View first = MainActivity.leftList.getAdapter().getView(0, null, MainActivity.leftList);
		assertEquals("搜索", ((TextView) first.findViewById(R.id.items)).getText().toString());
	}

	@Test
	public void whiteRestartsTheMainScreenLight() {
		restartWith("theme", "White");
		assertEquals(android.R.style.Theme_Holo_Light, (int) shadowOf(main).callGetThemeResId());
	}

	@Test
	public void websiteAndHelp() {
		start();
		item(7);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example/", web.getDataString());
		item(8);
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(text(R.string.help), shadowOf(help).getTitle().toString());
	}

	/** Lets the drawer's slide finish: Robolectric does not draw, and the slide moves as it is drawn. */
	private void settle() {
		// Twenty rounds of 20 ms let about 400 ms of slide pass; each computeScroll advances the
		// drawer the way a drawn frame would.
		for (int i = 0; i < 20; i++) {
			Phone.pass(20);
			main.drawerLayout.computeScroll();
		}
	}

	@Test
	public void backTwiceQuitsAndTheMenuKeyTogglesTheDrawer() {
		start();
		settle();
		// On a first launch the drawer starts open; each menu key press then toggles it.
		assertTrue(main.drawerLayout.isDrawerOpen(MainActivity.leftList));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settle();
		assertFalse(main.drawerLayout.isDrawerOpen(MainActivity.leftList));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settle();
		assertTrue(main.drawerLayout.isDrawerOpen(MainActivity.leftList));

		// The first back only shows the back toast; the second finishes the activity and kills the
		// process, which ShadowProcess records.
		main.onBackPressed();
		assertEquals(text(R.string.back), toast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void wifiLossIsToldAndItsReturnRestartsPolling() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5");
		app().getEditor().putString("ips", "127.0.0.2#").commit();
		Phone.wifi(false);
		start();
		// Without Wi-Fi at start, nothing is polled and the stub receives no command.
		Phone.pass(500);
		assertFalse(MainActivity.isConnecting);
		assertTrue(d.commands.isEmpty());

		Phone.wifi(true);
		// Phone.wifi only changes the shadow state, so the connectivity broadcast is sent by hand
		// for the app to notice the change.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.waitFor("polling", 10000, () -> d.commands.contains("bb8000"));
		assertTrue(MainActivity.isConnecting);

		Phone.wifi(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.pass(100);
		assertEquals(text(R.string.tip_wifi), toast());
		// assertNotEquals with true accepts any value of wifi except true.
		assertNotEquals(true, MainActivity.wifi);
	}
}
