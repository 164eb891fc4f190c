/*
 * Pins the conversions from device bytes to values with worked numbers. They cover probe
 * temperatures in Celsius and Fahrenheit, SHT humidity with its temperature compensation and
 * clamping, and signed alarm limits. They also cover current and voltage channels, rounding to two
 * decimals under a comma locale, and the hex-to-bytes rule for commands. The last test checks that
 * the crash handler installs once and passes crashes on to the handler that was there before it.
 */
package com.pritavia.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pritavia.navigation.util.AppConfig;
import com.pritavia.navigation.util.CrashHandler;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that turn the devices' bytes into values, and the commands' hex into bytes. */
@RunWith(RobolectricTestRunner.class)
public class DecodeTest {

	/**
	 * Lets byte values above 0x7F be written as plain hex literals.
	 */
	private static byte b(int value) {
		return (byte) value;
	}

	@Test
	public void probeTemperaturesInCelsiusAndFahrenheit() {
		MainActivity.temptype = "℃";
		// 0x0190 is 400, and 400 sixteenths of a degree is 25.0; the largest pair, 0xFFFF, gives
		// 65535 / 16 = 4095.9375.
		assertEquals(25.0, MainActivity.getTemp(b(0x01), b(0x90)), 1e-9);
		assertEquals(4095.9375, MainActivity.getTemp(b(0xFF), b(0xFF)), 1e-9);
		// The asserted values fit whole degrees in the first byte plus the second byte's high four
		// bits in sixteenths: 0x80 adds 0.5, while 0x0F adds nothing.
		assertEquals(25.5, MainActivity.getFmTem(b(25), b(0x80)), 1e-9);
		assertEquals(200.0, MainActivity.getFmTem(b(200), b(0x0F)), 1e-9);
		// 0x1A0A is 6666, and 6666 hundredths less 40 gives 26.66.
		assertEquals(26.66, MainActivity.getReadSht10T(b(0x1A), b(0x0A)), 1e-9);
		MainActivity.temptype = "℉";
		// 25 degrees Celsius is 25 * 1.8 + 32 = 77 in Fahrenheit.
		assertEquals(77.0, MainActivity.getTemp(b(0x01), b(0x90)), 1e-9);
		assertEquals(77.9, MainActivity.getFmTem(b(25), b(0x80)), 1e-9);
		// the SHT temperature for the humidity formula stays in Celsius
		assertEquals(26.66, MainActivity.getSht10T(b(0x1A), b(0x0A)), 1e-9);
		assertEquals(26.66 * 1.8 + 32, MainActivity.getReadSht10T(b(0x1A), b(0x0A)), 1e-9);
		MainActivity.temptype = "";
		// Even with the unit setting empty, huaorshe still turns 25 into 77.
		assertEquals(77.0, MainActivity.huaorshe(25), 1e-9);
	}

	@Test
	public void humidityIsCompensatedAndClamped() {
		// raw 1500 = 0x05DC
		assertEquals(50.45, MainActivity.getSht10H(25, b(0x05), b(0xDC)), 1e-9);
		// At 35 degrees the reading gains (35 - 25) * (0.01 + 0.00008 * raw).
		assertEquals(50.45 + 10 * (0.01 + 0.00008 * 1500), MainActivity.getSht10H(35, b(0x05), b(0xDC)), 1e-9);
		// 0x0DAC is 3500, which by the same formula gives 103.45, so it is capped at 100.
		assertEquals(100.0, MainActivity.getSht10H(25, b(0x0D), b(0xAC)), 1e-9);
		// Raw 0 would be -4, so it is raised to the floor of 0.1.
		assertEquals(0.1, MainActivity.getSht10H(25, b(0x00), b(0x00)), 1e-9);
	}

	@Test
	public void alarmLimitsAreSignedTenths() {
		DrawerFragmentIp ip = new DrawerFragmentIp();
		// The limits are signed 16-bit tenths: 0x0163 is 355, so 35.5. 0xFFC9 is -55, so -5.5, and
		// 0x8000 is -32768, the lowest value.
		assertEquals(35.5, ip.gethard(b(0x01), b(0x63)), 1e-9);
		assertEquals(-5.5, ip.gethard(b(0xFF), b(0xC9)), 1e-9);
		assertEquals(-3276.8, ip.gethard(b(0x80), b(0x00)), 1e-9);
		assertEquals(0.0, ip.gethard(b(0x00), b(0x00)), 1e-9);
	}

	@Test
	public void currentAndVoltageChannels() {
		// 512 / 1024 * 2.4 * 0.707 * 20 = 16.968. The voltage channel uses 220 in place of 20,
		// giving 186.648.
		assertEquals(16.968, AppConfig.calA(b(0x02), b(0x00)), 1e-9);
		assertEquals(186.648, AppConfig.calVoltage(b(0x02), b(0x00)), 1e-9);
		assertEquals(65535 / 1024.0 * 2.4 * 0.707 * 20, AppConfig.calA(b(0xFF), b(0xFF)), 1e-9);
		// Signed hundredths: 0x012C is 300, giving 3.0, and 0xFF9C is -100, giving -1.0.
		assertEquals(3.0, AppConfig.getVoltage(b(0x01), b(0x2C)), 1e-9);
		assertEquals(-1.0, AppConfig.getVoltage(b(0xFF), b(0x9C)), 1e-9);
	}

	@Test
	public void twoDecimalsInACommaLocale() {
		Locale before = Locale.getDefault();
		// The German locale formats decimals with a comma, which Double.parseDouble cannot read
		// back.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(25.46, AppConfig.makeTwoDouble(25.456), 1e-9);
			assertEquals(25.46, DrawerFragmentWendu.makeTwoDouble(25.456), 1e-9);
			// the limits are stored in this form and read back with parseDouble
			assertEquals(86.0, Double.parseDouble(DrawerFragmentWendu.makeTwoDoubleString(86)), 1e-9);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void commandsAreSentAsTheirHexBytes() {
		// Each pair of hex digits becomes one byte, in either letter case.
		assertArrayEquals(new byte[] { b(0xBB), b(0x80), 0x10, 0x01 }, AppConfig.toStringHex("bb801001"));
		// A leading "0x" is skipped.
		assertArrayEquals(new byte[] { 0x1A, b(0xFF) }, AppConfig.toStringHex("0x1aFF"));
		// The asserts pin how input with non-hex characters or an odd number of digits comes out.
		assertArrayEquals(new byte[] { b(0xBB), 0 }, AppConfig.toStringHex("bbzz1"));
		assertArrayEquals(new byte[] { 0 }, AppConfig.toStringHex("b"));
		// MainActivity has its own toStringHex, and it must agree with AppConfig's.
		assertArrayEquals(AppConfig.toStringHex("bb81040C0000"), MainActivity.toStringHex("bb81040C0000"));
	}

	@Test
	public void crashesAreHandedOnToTheHandlerBefore() {
		Throwable[] seen = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		try {
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			// The second init finds the handler already installed and leaves the earlier one
			// recorded; otherwise the handler would pass crashes on to itself.
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
			assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
			RuntimeException crash = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, seen[0]);
		} finally {
			// Puts back the handler that was there before the test, since the default handler is
			// shared by the whole run.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
