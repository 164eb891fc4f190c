/*
 * Checks the curve screen after two devices have been polled. It expects one tab per device tagged
 * with its address, a chart per tab with the first hidden, and series named after the ports. It
 * checks that readings carry the port's offset, that switching tabs swaps which chart is visible,
 * and that a chart really paints its lines into a bitmap.
 */
package com.pritavia.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.pritavia.w340d.R;

import java.lang.reflect.Field;
import java.util.List;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Robolectric draw real pixels, which the bitmap check at the end depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurveTest extends AppCase {

	/**
	 * Reads a chart's data through reflection, because the dataset is a private field.
	 */
	private static List<TimeSeries> series(Fragment chart) throws Exception {
		Field f = XYChartBuilder.class.getDeclaredField("mDataset");
		f.setAccessible(true);
		return ((XYMultipleSeriesDataset) f.get(chart)).getSeries();
	}

	@Test
	public void aTabPerDeviceChartsItsFirstFourPorts() throws Exception {
		// Four ports on the first device, so its chart has exactly the four series checked below,
		// with H3 giving its temperature as H3-T.
		device("127.0.0.2", "B0=25.5", "B1=30", "F2=20", "H3=24/55");
		device("127.0.0.3", "B0=40");
		// Gives the second port, B1, an offset of 1, so its 30 is charted as 31.
		app().getEditor().putString("updown", "0#1#0#0#0#0#").commit();
		startPolling("127.0.0.2#127.0.0.3#");
		// the offset is set after the ports are read
		DrawerFragmentIp.oldupdown = "0#1#0#0#0#0#".split("#");
		// Leaves time for more polls, so the last point of B1 is one taken after the offset was
		// set.
		Phone.pass(2500);
		item(4);
		assertTrue(main.fragmentxy.isVisible());
		TabHost tabs = (TabHost) main.fragmentxy.getView().findViewById(android.R.id.tabhost);
		// Robolectric keeps the tabs in its shadow of TabHost
		assertNotNull(shadowOf(tabs).getSpecByTag("127.0.0.2"));
		assertNotNull(shadowOf(tabs).getSpecByTag("127.0.0.3"));
		assertEquals(0, tabs.getCurrentTab());
		List<Fragment> charts = main.fragmentxy.getChildFragmentManager().getFragments();
		// One child fragment per saved device.
		assertEquals(2, charts.size());
		assertTrue(charts.get(0).isVisible());
		assertFalse(charts.get(1).isVisible());

		List<TimeSeries> first = series(charts.get(0));
		assertEquals("B0", first.get(0).getTitle());
		assertEquals("H3-T", first.get(3).getTitle());
		// The newest point on B1's curve is 30 plus the offset of 1.
		double[] last = first.get(1).getPoints().get(first.get(1).getPoints().size() - 1);
		assertEquals(31.0, last[1], 0.001);
		assertEquals(24.0, first.get(3).getPoints().get(0)[1], 0.001);
		assertEquals("B0", series(charts.get(1)).get(0).getTitle());
		assertEquals(40.0, series(charts.get(1)).get(0).getPoints().get(0)[1], 0.001);
		// The second device has only B0, so its second series stays empty.
		assertTrue(series(charts.get(1)).get(1).getPoints().isEmpty());

		tabs.setCurrentTab(1);
		Phone.pass(100);
		assertTrue(charts.get(1).isVisible());
		assertFalse(charts.get(0).isVisible());

		// the chart draws its lines: pixels of the first series' colour
		View chart = ((ViewGroup) charts.get(1).getView().findViewById(R.id.chart)).getChildAt(0);
		chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 400, 300);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		int lit = 0;
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 300; y++) {
				lit += bitmap.getPixel(x, y) == XYChartBuilder.WHITE ? 1 : 0;
			}
		}
		// More than 20 pixels of that colour shows that lines were drawn, not just a blank
		// background.
		assertTrue(lit > 20);
	}
}
