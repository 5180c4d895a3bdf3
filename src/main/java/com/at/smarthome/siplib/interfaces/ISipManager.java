/*
 * Call-screen callbacks: the screen supplies an Intent through getSipIntent, which in
 * SipCallExample carries the call_cmd, call_mode and call_sip_addr extras, and receives call
 * events on the rest.
 */
package com.at.smarthome.siplib.interfaces;

import android.content.Intent;

/**
 * 通话界面实现, AtSipKitMgr 回调
 */
public interface ISipManager {

	Intent getSipIntent();

	void onCallNow(String sipAddr);

	void onCallIncoming(String sipAddr);

	void notifyMsg(int code, String msg);

	void onPeerPreviewSize(int width, int height);

	void onTimeTick(int type, int time);

	void onHangup();

	void onSubCall(int index);

	void onCallAccepted();

	void onSubCallAccepted();

	void askForRecord(int index);

	void onRecordReceive();
}
