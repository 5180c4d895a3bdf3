/*
 * Writes debug messages under one fixed tag; a null message is logged as the text null.
 */
package com.xhc.sbh.tool.lists.logcats;

import android.util.Log;

/**
 * 调试日志, 同一个标签
 */
public class LogUitl {

	public static final String TAG = "atsmarthome";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
