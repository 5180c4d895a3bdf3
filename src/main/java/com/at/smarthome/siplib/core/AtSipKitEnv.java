/*
 * Stores and reads the SIP call settings as strings in the atsipkit SharedPreferences file, and
 * reads app_id and app_key from the separate at file; each setter commits synchronously, so a
 * getter called right after sees the new value.
 */
package com.at.smarthome.siplib.core;

import android.content.Context;
import android.content.SharedPreferences;

import at.smarthome.AT_RoleFinalManager;

/**
 * SIP 账号与控制设备的设置, 保存在 SharedPreferences
 */
public class AtSipKitEnv {

	private static final String PREFS = "atsipkit";

	/** ATSmarthome.init 写入的 app_id / app_key */
	private static final String AT_PREFS = "at";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** 云服务器上的账号 */
	public static String getSip(Context context) {
		// Returns null until setSip has run.
		return prefs(context).getString("sip", null);
	}

	public static void setSip(Context context, String sip) {
		prefs(context).edit().putString("sip", sip).commit();
	}

	public static void setSipPasswd(Context context, String passwd) {
		prefs(context).edit().putString("sip_passwd", passwd).commit();
	}

	/** 控制的设备: 协调器的mac 或 网关的sip地址 */
	public static String getDeviceAccount(Context context) {
		return prefs(context).getString("device_account", null);
	}

	public static String getDeviceType(Context context) {
		return prefs(context).getString("device_type", null);
	}

	public static void setDeviceAccount(Context context, String account, String type) {
		// Account and type go in one commit, so a reader never sees one of them updated without
		// the other.
		prefs(context).edit().putString("device_account", account).putString("device_type", type).commit();
	}

	public static String getAPPID(Context context) {
		return context.getSharedPreferences(AT_PREFS, Context.MODE_PRIVATE).getString("app_id", null);
	}

	public static String getAPPKEY(Context context) {
		return context.getSharedPreferences(AT_PREFS, Context.MODE_PRIVATE).getString("app_key", null);
	}

	public static String getRole(Context context) {
		return prefs(context).getString("role", AT_RoleFinalManager.PHONE);
	}

	/** 云服务器地址 */
	public static String getServerHost(Context context) {
		return prefs(context).getString("server_host", "127.0.0.1");
	}

	public static void setServerHost(Context context, String host) {
		prefs(context).edit().putString("server_host", host).commit();
	}
}
