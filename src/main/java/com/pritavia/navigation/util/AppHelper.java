/*
 * Process-wide mutable static fields that screens share: login and registration details, default
 * network settings, open connections, and flags that pause sending or mark refreshes.
 */
package com.pritavia.navigation.util;

import java.io.BufferedInputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class AppHelper {

	public static boolean isSuccess = false;// 判断操作是否成功
	public static String loginName = "";
	public static String loginPass = "";
	public static String defaultNet = "";// 默认的网络地址
	public static String defaultMask = "";// 默认的子网掩码
	public static boolean isShow = false;// 控制再获取了已经存在的IP地址之后提醒用户是否要保存
	public static String netIp = "";// 扫描到的可用的网络IP
	/**
	 * Three string-keyed maps hold sockets and their buffered input and print output streams.
	 */
	public static Map<String, Socket> socketMap = new HashMap<String, Socket>();
	public static Map<String, BufferedInputStream> inputMap = new HashMap<String, BufferedInputStream>();
	public static Map<String, PrintStream> outputMap = new HashMap<String, PrintStream>();
	public static String currIp = "";
	public static String registName = "";
	public static String registPass = "";

	public static boolean close = true; // 控制主页面的线程是否暂停(true代表暂停，false代表正常发送数据)
	public static boolean isRemote = false; //判断是否远程录入地址
	public static boolean isFlush = false;//判断是否下拉框刷新了
	public static boolean isSet = false;//控制配置函数是否设置成功
	/** The maker's server (web service and relay); the JVM property pritavia.server points it elsewhere. */
	public static String server = System.getProperty("pritavia.server", "203.0.113.10");
}
