/*
 * Callback through which the socket server passes each JSON report up to the app.
 */
package com.at.smarthome.siplib.server;

import org.json.JSONObject;

/**
 * SocketServer 上报给应用的数据
 */
public interface IDataUpCallBack {

	void atSmarthomeBackCall(JSONObject json);
}
