/*
 * Checks the main activity at its first and second launch, and checks that saved devices are
 * polled as soon as it starts. It relies on AppCase's start and startPolling helpers, and on a
 * DeviceStub whose received commands are inspected.
 */
package com.pritavia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.pritavia.w340d.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceStub;

public class StartTest extends AppCase {

	@Test
	public void firstLaunchOpensTheDrawerOverTheDeviceScreen() {
		start();
		Phone.pass(300);
		assertTrue(main.drawerLayout.isDrawerOpen(MainActivity.leftList));
		// The left list is expected to hold exactly 9 entries.
		assertEquals(9, MainActivity.leftList.getAdapter().getCount());
		assertTrue(main.fragmentip.isVisible());
		assertTrue(main.findViewById(R.id.search_ip).isShown());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("lab"));
		assertTrue(app().getPre().getString("ips", "").isEmpty());

		// the second launch leaves the drawer closed
		controller.pause().stop().destroy();
		start();
		Phone.pass(300);
		assertFalse(main.drawerLayout.isDrawerOpen(MainActivity.leftList));
	}

	@Test
	public void savedDevicesAreReadAndPolledAtOnce() throws Exception {
		DeviceStub d = device("127.0.0.2", "B0=25.5", "B2=20");
		startPolling("127.0.0.2#");
		// The port list follows the stub's readings in order: B0 and B2 give "B0#B2#".
		assertEquals("B0#B2#", app().getPre().getString("ports", ""));
		assertTrue(d.commands.contains("bb8400"));
		assertTrue(d.commands.contains("bb8000"));
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView1);
		assertEquals("127.0.0.2", list.getExpandableListAdapter().getGroup(0));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
	}
}
