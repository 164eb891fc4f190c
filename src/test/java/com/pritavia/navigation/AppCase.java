package com.pritavia.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.navigation.util.AppHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceStub;

/** Each test: a ready phone, the app's static state as at a fresh start, stand-ins stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	ActivityController<MainActivity> controller;
	MainActivity main;
	final List<DeviceStub> devices = new ArrayList<>();

	@Before
	public void phone() {
		Phone.ready("lab");
		MainActivity.isConnecting = false;
		MainActivity.flag = 0;
		DrawerFragmentWendu.count = 2;
		AppHelper.isSuccess = false;
		AppHelper.loginName = "";
		AppHelper.loginPass = "";
		AppHelper.defaultMask = "";
		AppHelper.isShow = false;
		AppHelper.netIp = "";
		AppHelper.socketMap.clear();
		AppHelper.registName = "";
		AppHelper.registPass = "";
		AppHelper.close = true;
		AppHelper.isRemote = false;
		AppHelper.isFlush = false;
		AppHelper.isSet = false;
		settings().edit().putString("interval", "1").commit();
		// SmsManager.getDefault() is one instance for the whole run
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@After
	public void stop() throws Exception {
		if (main != null) {
			controller.pause().stop().destroy();
			Thread polling = polling();
			if (polling != null) {
				polling.join(5000);
			}
			// a timeout's reconnect, posted before the thread ended, must not reach the next test
			main.mHandler.removeCallbacksAndMessages(null);
		}
		for (DeviceStub d : devices) {
			d.stop();
		}
	}

	/** the main screen's polling thread */
	Thread polling() throws ReflectiveOperationException {
		Field thread = MainActivity.class.getDeclaredField("mThreadClient");
		thread.setAccessible(true);
		return (Thread) thread.get(main);
	}

	DeviceStub device(String ip, String... probes) throws IOException {
		DeviceStub d = new DeviceStub(ip, probes);
		devices.add(d);
		return d;
	}

	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** the app's own store ("ips", "ports", ...) */
	static AppConfig app() {
		return (AppConfig) RuntimeEnvironment.getApplication();
	}

	/** Taps an item of the drawer list, as the user would. */
	void item(int position) {
		MainActivity.leftList.performItemClick(main.drawerLayout, position, position);
		Phone.pass(100);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String text(int id) {
		return main.getString(id);
	}

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		return main;
	}

	/** Starts with these devices saved, and waits until their readings have been polled twice. */
	MainActivity startPolling(String ips) {
		app().getEditor().putString("ips", ips).commit();
		start();
		Phone.waitFor("polling", 20000, () -> MainActivity.isConnecting && main.fragmentWendu != null
				&& DrawerFragmentWendu.count > 3);
		return main;
	}
}
