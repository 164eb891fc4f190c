/*
 * Runs the account flows against a ServerStub. They cover registering, logging in with each reply
 * the service can give, and the logged-in popup with its logout. They also cover uploading the
 * saved devices' settings for remote use and connecting to the account's devices through the
 * relay. Each test resets the static login state through popup or the base class, and the server
 * stub is started and stopped around every test.
 */
package com.pritavia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pritavia.navigation.util.AppHelper;
import com.pritavia.w340d.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DeviceStub;
import stubs.ServerStub;

/** Register and log in against the server's web service; the logged-in popup; upload and remote. */
public class AccountTest extends AppCase {

	ServerStub server;

	@Before
	public void server() throws Exception {
		server = new ServerStub("127.0.0.1", "alice=127.0.0.2,127.0.0.3");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Opens the register screen the way the login screen's menu does: it takes the intent the menu
	 * started and builds RegistActivity from it.
	 */
	private RegistActivity regist(ActivityController<LoginActivity> login) {
		shadowOf(login.get()).clickMenuItem(R.id.registMenu);
		Intent intent = shadowOf(login.get()).getNextStartedActivity();
		return Robolectric.buildActivity(RegistActivity.class, intent).setup().get();
	}

	/**
	 * Types the same password into both password fields, so the only checks that can fail are the
	 * length rule and the server's reply.
	 */
	private void register(RegistActivity r, String user, String pass) {
		type(r, R.id.registUser, user);
		type(r, R.id.registPass, pass);
		type(r, R.id.registRePass, pass);
		type(r, R.id.registName, "Alice");
		type(r, R.id.registPhone, "13800000000");
		type(r, R.id.registCompany, "Lab");
		r.findViewById(R.id.registBtn).performClick();
	}

	private void login(LoginActivity l, String user, String pass) {
		type(l, R.id.userName, user);
		type(l, R.id.passWord, pass);
		l.findViewById(R.id.loginBtn).performClick();
	}

	@Test
	public void registerThenLogIn() throws Exception {
		start();
		main.onOptionsItemSelected(main.curentMenu.findItem(R.id.loginMenu));
		ActivityController<LoginActivity> login = Robolectric
				.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		RegistActivity r = regist(login);
		register(r, "alice", "abc");
		// "abc" is refused locally for its length, so the toast shows at once without waiting.
		assertEquals(text(R.string.passlength), toast());
		register(r, "alice", "secret1");
		Phone.waitFor("registered", 10000, () -> text(R.string.registsucc).equals(toast()));
		assertTrue(r.isFinishing());
		// Pausing and resuming the login screen runs its onResume, which copies the registered
		// name and password back into its fields.
		login.pause().resume();
		assertEquals("alice", ((EditText) login.get().findViewById(R.id.userName)).getText().toString());
		assertEquals("secret1", ((EditText) login.get().findViewById(R.id.passWord)).getText().toString());
		// A second registration of the same name must be refused by the server.
		register(regist(login), "alice", "secret1");
		Phone.waitFor("known user", 10000, () -> text(R.string.registrept).equals(toast()));

		// An empty password is caught before any request, so the toast is checked at once.
		login(login.get(), "alice", "");
		assertEquals(text(R.string.notnull), toast());
		login(login.get(), "alice", "wrong12");
		Phone.waitFor("wrong password", 10000, () -> text(R.string.errpass).equals(toast()));
		login(login.get(), "bob", "secret1");
		Phone.waitFor("no such user", 10000, () -> text(R.string.noexsit).equals(toast()));
		// The wrong password and the unknown user each leave the login state unset.
		assertFalse(AppHelper.isSuccess);
		login(login.get(), "alice", "secret1");
		Phone.waitFor("logged in", 10000, () -> login.get().isFinishing());
		assertTrue(AppHelper.isSuccess);
		// The main screen's menu only changes on resume, after which it shows the logged-in item
		// in place of the login item.
		controller.pause().resume();
		assertNotNull(main.curentMenu.findItem(R.id.loginSuccess));
	}

	/**
	 * Fakes a logged-in user, resumes the main screen so its menu shows the logged-in item, and
	 * opens the popup that item shows.
	 */
	private View popup() {
		AppHelper.isSuccess = true;
		AppHelper.loginName = "alice";
		AppHelper.loginPass = "secret1";
		controller.pause().resume();
		main.onOptionsItemSelected(main.curentMenu.findItem(R.id.loginSuccess));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void popupShowsTheNameAndLogsOut() {
		start();
		View pop = popup();
		assertEquals("alice", ((TextView) pop.findViewById(R.id.popText)).getText().toString());
		pop.findViewById(R.id.zhuxiao).performClick();
		assertFalse(AppHelper.isSuccess);
		assertNotNull(main.curentMenu.findItem(R.id.loginMenu));
	}

	@Test
	public void localUploadConfiguresEachSavedDeviceForRemoteUse() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5");
		d.config.put("device netmask", "255.255.0.0");
		d.config.put("device gateway", "0.0.0.0");
		// The device must have been polled once so the main screen has read its netmask into
		// AppHelper.defaultMask before upload is tapped.
		startPolling("127.0.0.2#");
		View pop = popup();
		Phone.waitFor("netmask read", 5000, () -> "255.255.0.0".equals(AppHelper.defaultMask));
		pop.findViewById(R.id.locate).performClick();
		Phone.waitFor("uploaded", 20000, () -> text(R.string.uploaded).equals(toast()));
		// The upload points the device's gateway and host address at the server, keeps the netmask
		// read from it and stores the account name.
		assertEquals("127.0.0.1", d.config.get("device gateway"));
		assertEquals("255.255.0.0", d.config.get("device netmask"));
		assertEquals("127.0.0.1", d.config.get("host ipaddress"));
		assertEquals("alice", d.config.get("user name"));
		assertTrue(d.commands.contains("save configs!"));
		assertTrue(d.commands.contains("device reset!"));

		d.stop();
		// With the device gone the upload fails, and its progress dialog must be closed
		// afterwards.
		pop.findViewById(R.id.locate).performClick();
		Phone.waitFor("failed", 10000, () -> text(R.string.add_ip_fail).equals(toast()));
		assertFalse(main.pd.isShowing());
	}

	@Test
	public void remoteConnectReadsAndPollsTheAccountsDevicesThroughTheRelay() throws Exception {
		device("127.0.0.2", "B0=25.5");
		device("127.0.0.3", "B0=31", "B1=20");
		start();
		popup().findViewById(R.id.internet).performClick();
		// The remote devices are polled like local ones once connected, so the test waits for the
		// same polling signs.
		Phone.waitFor("remote devices polled", 20000, () -> MainActivity.isConnecting
				&& main.fragmentWendu != null && DrawerFragmentWendu.count > 3);
		// Addresses reached through the relay are saved with a "Remote-" prefix.
		assertEquals("Remote-127.0.0.2#Remote-127.0.0.3#", app().getPre().getString("ips", ""));
		ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.expandableListView1))
				.getExpandableListAdapter();
		assertEquals("Remote-127.0.0.3", list.getGroup(1));
		assertEquals(2, list.getChildrenCount(1));
		// Opens the temperature screen, whose rows run over both devices: B0 of the first device,
		// then B0 and B1 of the second.
		item(3);
		int[] expected = { 0, 1, 2 };
		String[] values = { "25.50", "31.00", "20.00" };
		for (int i : expected) {
			View row = main.fragmentWendu.getListAdapter().getView(i, null, main.fragmentWendu.getListView());
			assertEquals(values[i], ((TextView) row.findViewById(R.id.temp)).getText().toString());
		}
	}
}
