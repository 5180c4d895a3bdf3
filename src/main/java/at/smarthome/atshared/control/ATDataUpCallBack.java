/*
 * Receiver for data the library pushes up; SmartHomeExample reads device lists from
 * dataCallBackByDevices and replies from resultCallBackByDevicectrl and dataCallBackByState.
 */
package at.smarthome.atshared.control;

import org.json.JSONObject;

/**
 * 应用通过 ATSmarthome.setCallBack 接收网关与协调器的数据
 */
public interface ATDataUpCallBack {

	void changeDesHostSmart();

	void upConnectState(String devType, String mac, boolean state, JSONObject json);

	void dataCallBackByOther(JSONObject json);

	void dataCallBackByDevices(JSONObject json);

	void dataCallBackByScenes(JSONObject json);

	void dataCallBackByState(JSONObject json);

	void resultCallBackByDevicectrl(JSONObject json);
}
