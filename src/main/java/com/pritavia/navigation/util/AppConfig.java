/*
 * Application subclass that installs the crash handler at startup and opens one private
 * preferences file with a single shared editor. Its static helpers convert between strings, hex
 * text and bytes, turn big-endian byte pairs into scaled numbers, and round doubles to two
 * decimals.
 */
package com.pritavia.navigation.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AppConfig extends Application {

	private SharedPreferences pre;
	private SharedPreferences.Editor editor;

	public SharedPreferences getPre() {
		return pre;
	}

	public SharedPreferences.Editor getEditor() {
		return editor;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crash = CrashHandler.getInstance();
		crash.init(getApplicationContext());
		pre = getSharedPreferences("position", Context.MODE_PRIVATE);// 数据存在本地文件
		// One editor is created here and returned by getEditor, so every caller shares its pending
		// edits.
		editor = pre.edit();
	}

	/**
	 * Reads hex digit pairs after an optional 0x prefix, e.g. "0x1A2B" gives {0x1A, 0x2B}. An odd
	 * last digit is dropped, and a bad pair leaves its byte 0. Null input, or input under two
	 * characters, yields {0x00}.
	 */
	public static byte[] toStringHex(String s) {
		byte[] baKeyword = null;
		try {
			if ("0x".equals(s.substring(0, 2)))
				s = s.substring(2);
			baKeyword = new byte[s.length() / 2];
			for (int i = 0; i < baKeyword.length; i++)
				try {
					baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(
							i * 2, i * 2 + 2), 16));
				} catch (Exception e) {
					e.printStackTrace();
				}
		} catch (Exception e) {
			baKeyword = new byte[] { 0x00 };
		}
		return baKeyword;
	}

	/***
	 * string to hex character codes
	 * 
	 * @param value
	 * @return
	 */
	public static String stringToAscii(String value) {
		// Chars above 0xFF give three or four digits, so the output is not fixed width; "A1" gives
		// "4131".
		StringBuffer sbu = new StringBuffer();
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			String s = Integer.toHexString(chars[i]);
			if (s.length() == 1) {
				s = "0" + s;
			}
			sbu.append(s);
		}
		return sbu.toString();
	}

	/**
	 * Two lowercase hex digits per byte, e.g. {0xAB, 0x05} gives "ab05"; a null array gives an
	 * empty string.
	 */
	public static String printHexString(byte[] b) {
		String a = "";
		String hex = "";
		try {
			for (int i = 0; i < b.length; i++) {
				hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() == 1) {
					hex = '0' + hex;
				}
				a = a + hex;

			}

		} catch (Exception e) {
			a = "";
		}
		return a;
	}

	public static String printString(byte[] b) {
		String result = "";
		try {
			for (int i = 0; i < b.length; i++) {
				result += (char) b[i];
			}

		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	public static double getVoltage(byte tempH, byte tempL) {
		String g1 = "";
		String g2 = "";
		int high = tempH;
		if (high < 0)
			high += 256;
		g1 = Integer.toHexString(high).toUpperCase();
		if (g1.length() == 1)
			g1 = "0" + g1;

		int low = tempL;
		if (low < 0)
			low += 256;
		g2 = Integer.toHexString(low).toUpperCase();
		if (g2.length() == 1)
			g2 = "0" + g2;
		double t = 0;
		String temp = Integer.toBinaryString(Integer.parseInt(g1 + g2, 16));
		// a 16-bit value with the top bit set is read as signed
		if (temp.length() == 16) {
			if (temp.subSequence(0, 1).equals("1"))
				t = (double) (Integer.parseInt(g1 + g2, 16) - 65536) / 100;
		} else {
			t = Integer.parseInt(g1 + g2, 16) / 100.0;
		}
		return t;
	}

	public static double calA(byte tempH, byte tempL) {
		int g3 = tempH;
		int g4 = tempL;
		if (g3 < 0)
			g3 += 256;

		if (g4 < 0)
			g4 += 256;
		// Unsigned big-endian value: 0x04,0x00 is 1024, giving 2.4*0.707*20 = 33.936.
		double tem = g3 * 256 + g4;
		tem = tem / 1024 * 2.4 * 0.707 * 20;
		return tem;
	}

	public static double calVoltage(byte tempH, byte tempL) {
		int g3 = tempH;
		int g4 = tempL;
		if (g3 < 0)
			g3 += 256;

		if (g4 < 0)
			g4 += 256;
		// Same as calA but scaled by 220, so 1024 gives 373.296.
		double tem = g3 * 256 + g4;
		tem = tem / 1024 * 2.4 * 0.707 * 220;
		return tem;
	}

	// Make it accurate to two decimals
	public static String makeTwoDoubleString(double a) {
		// Uses default-locale symbols and no leading zero, so 0.5 becomes ".50".
		DecimalFormat df = new DecimalFormat("#.00");
		return df.format(a);

	}
	
	public static double makeTwoDouble(double a) {
		// A decimal point in every locale, so that parseDouble can read the formatted text back.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		a=Double.parseDouble(df.format(a));
		return a;
		
	}
}
