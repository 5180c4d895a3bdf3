/*
 * Keeps an HTTP session with a Zigbee coordinator at a given IP: it logs in, pushes queued JSON
 * commands by POST and pulls events by repeated GET, handing decoded replies to a CallBack.
 * Outgoing commands wait in the shared commands queue, and one send task on a single-thread
 * executor drains it head first. The login reply supplies the dynamic key and token that the poll
 * URL and later commands need. A successful login starts the poll loop on a second executor, and a
 * 30-second timer, reset by each good poll, ends the session through onDestroy when polling goes
 * quiet.
 */
package at.smarthome.atshared.control;

import at.smarthome.AT_Aes;
import at.smarthome.HttpUtils2;

import com.xhc.sbh.tool.lists.logcats.LogUitl;
import com.xhc.sbh.tool.lists.utils.StringUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZigbeeCoordinCommunication {

	String getHttp;
	String postHttp;
	String mac;
	/**
	 * Loop flag for the poll task; volatile because onDestroy clears it from the send, poll or
	 * timer thread or from the caller while the poll thread reads it.
	 */
	volatile boolean get = true;

	/**
	 * Outgoing queue whose index 0 is the command in flight; it is removed only after its reply is
	 * handled, so a failed send retries the same command. login inserts at index 0 so it goes
	 * before anything already queued.
	 */
	Vector<JSONObject> commands = new Vector<JSONObject>();
	/**
	 * Back-to-back send failures plus one; reset to 1 after each handled reply.
	 */
	int sendNum = 1;

	String appKey;
	String appId;
	String token;
	String dynamic_key;
	String dev_class_b_type;
	JSONObject dev_state;
	String ip = null;
	/**
	 * Timer ticks since the last decoded poll reply; the poll task zeroes it and the timer ends
	 * the session once it passes 2.
	 */
	int hearError = 0;
	long currTime = System.currentTimeMillis();
	String fromAccount;
	CallBack mCallBack = null;
	int model = 0;
	String password = null;

	public interface CallBack {

		void upMsg(String dev_class_b_type, JSONObject json);

		void upConnectState(int model, String mac, String dev_class_b_type, boolean result);

		void syncData(String mac, String data);

	}

	/**
	 * The poll URL is built only after login, since it carries the token from the login reply. If
	 * the IP fails the format check, no session starts and the callback is told at once that the
	 * link is down.
	 */
	public ZigbeeCoordinCommunication(int model,String from_account,String mpassword, String appId, String app_key, String mip,
			String mmac, String mdev_class_b_type, CallBack mmCallBack) {
		this.ip = mip;
		this.postHttp = "http://" + ip + "/lua";
		this.mac = mmac;
		this.fromAccount=from_account;
		this.appId = appId;
		this.appKey = app_key;
		this.dev_class_b_type = mdev_class_b_type;
		this.mCallBack = mmCallBack;
		this.model=model;
		this.password=mpassword;
		if (ip != null && StringUtils.checkIpFormat(ip)) {
			LogUitl.d("zigbee data sync=======1======1");
			// First tick after 30 s, then every 30 s; three ticks with no good poll, about 90 s,
			// trigger onDestroy.
			timer.schedule(timerTask, 30000, 30000);
			login();
		}else {
			timer.cancel();
			if(mCallBack!=null){
				mCallBack.upConnectState(model, mac, dev_class_b_type, false);
			}
		}
	}

	/**
	 * Only appends the state query; it is called inside the send loop, whose while check picks it
	 * up without a new sendToRiu.
	 */
	private void requestState() {
		JSONObject jsonObject = new JSONObject();
		try {
			 jsonObject.put("msg_type", "module_state_info");
			 jsonObject.put("from_role","gateway");
			 jsonObject.put("from_account", fromAccount);
			 jsonObject.put("command", "query");
			commands.add(jsonObject);
		} catch (Exception e) {
		}
	}

	private void getHttpsByGetAddr(String token) {
		this.token = token;
		this.getHttp = String.format("http://%s/lua/getall?tok=%s&id=%s", ip, token, appId);
	}

	private void login() {
		try {
			JSONObject jsonO = new JSONObject();
			jsonO.put("msg_type", "gateway_manager");
			jsonO.put("from_role", "shared_company");
			jsonO.put("command", "login");
			jsonO.put("app_id", appId);
			jsonO.put("from_account", fromAccount);
			// A null password is sent as an empty string.
			jsonO.put("password", password==null?"":password);
			commands.add(0,jsonO);
			sendToRiu(null);
		} catch (Exception e) {
			LogUitl.d(e.getMessage());
		}
	}

	/**
	 * Posts synchronously on the calling thread, encrypted with the dynamic key; the reply is
	 * decrypted with appKey only to log it.
	 */
	private void loginOut() {
		try {
			JSONObject jsonO = new JSONObject();
			jsonO.put("msg_type", "gateway_manager");
			jsonO.put("from_role", "shared_company");
			jsonO.put("command", "loginout");
			jsonO.put("from_account", fromAccount);
			jsonO.put("token", token);
			JSONObject jsonOO = new JSONObject();
			jsonOO.put("encrypt", "dynamic");
			jsonOO.put("msg", AT_Aes.setEncodeByKey(jsonO.toString(), dynamic_key));
			jsonOO.put("app_id", appId);
			LogUitl.d("postHttp=======" + postHttp);
			String result = HttpUtils2.doHttpPost(postHttp, jsonOO.toString());
			LogUitl.d("result loginout===" + AT_Aes.getDecodeByKey(result, appKey));
		} catch (Exception e) {
			LogUitl.d(e.getMessage());
		}
	}

	/**
	 * Notifies first and then clears the callback, so a later call from another path no longer
	 * reports the state. The cleared queue and the false flag end the send and poll loops after
	 * their current pass.
	 */
	public void onDestroy() {
		if(mCallBack!=null){
			mCallBack.upConnectState(model, mac, dev_class_b_type, false);
		}
		get = false;
		synchronized (commands) {
			commands.clear();
		}
		mCallBack=null;
		loginOut();
		timer.cancel();
		SingleThreadSend.shutdown();
		SingleThreadRecv.shutdown();
		LogUitl.d("http======onDestroy===" + mac);
	}

	Runnable sendThread = new Runnable() {

		@Override
		public void run() {
			while (commands.size() > 0) {
				try {
					LogUitl.d(System.currentTimeMillis() + "send   to  http===" + commands.get(0).optString("msg_type") + " " + commands.get(0).optString("command"));
					JSONObject jsonOut = new JSONObject();
					JSONObject tempJson = commands.get(0);
					// Login goes out under appKey ("private"); every other command, logout
					// included, needs the dynamic key from the login reply.
					if (tempJson.getString("msg_type").equals("gateway_manager")
							&& (!tempJson.getString("command").equals("loginout"))) {
						jsonOut.put("encrypt", "private");
						jsonOut.put("msg", AT_Aes.setEncodeByKey(tempJson.toString(), appKey));
					} else {
						// Without a dynamic key no login has succeeded, so the command is dropped
						// and the session closed; onDestroy clears the queue, which ends this
						// loop.
						if (dynamic_key == null) {
							synchronized (commands) {
								if (commands.size() > 0) {
									commands.remove(0);
								}
							}
							onDestroy();
							continue;
						}
						jsonOut.put("encrypt", "dynamic");
						jsonOut.put("msg", AT_Aes.setEncodeByKey(tempJson.toString(), dynamic_key));
					}
					jsonOut.put("app_id", appId);
					jsonOut.put("token", token);
					LogUitl.d("postHttp=======" + postHttp);
					String result = HttpUtils2.doHttpPost(postHttp, jsonOut.toString());
					LogUitl.d(mac + " send   to  http==result=" + result);

					if (result != null) {
						jsonOut = new JSONObject(result);
					} else {
						throw new IOException("no answer");
					}
					if (jsonOut != null) {
						LogUitl.d(" result=========" + jsonOut.getString("msg"));
						LogUitl.d("jsonOut.getString(encrypt).equals(AT_Business.PRIVATE)==="
								+ (jsonOut.getString("encrypt").equals("private")));
						// The reply names its own key: "private" means appKey, anything else the
						// dynamic key.
						if (jsonOut.getString("encrypt").equals("private")) {
							result = AT_Aes.getDecodeByKey(jsonOut.getString("msg"), appKey);
						} else {
							result = AT_Aes.getDecodeByKey(jsonOut.getString("msg"), dynamic_key);
						}

						if (result == null) {
							onDestroy();
						}

						JSONObject jsonResult = new JSONObject(result);
						LogUitl.d("send success " + result);
						String msg_type = jsonResult.getString("msg_type");

						if (msg_type.equals("gateway_manager")) {
							if (jsonResult.getString("command").equals("login")) {
								// On success the dynamic key and token are kept, polling starts
								// and a state query is queued behind the login; the loop goes on
								// to send it.
								if (jsonResult.getString("result").equals("success")) {
									dynamic_key = jsonResult.getString("dynamic_key");
									getHttpsByGetAddr(jsonResult.getString("token"));
									SingleThreadRecv.execute(getThread);
									requestState();
									jsonResult.remove("dynamic_key");
									if(mCallBack!=null)
									mCallBack.upConnectState(model, mac, dev_class_b_type, true);
								} else {
									if(mCallBack!=null)
									mCallBack.upMsg(dev_class_b_type, jsonResult);
									onDestroy();
								}
							} else if (!jsonResult.getString("command").equals("loginout")) {
								if (mCallBack != null)
									mCallBack.upMsg(dev_class_b_type, jsonResult);
							}
						} else if (msg_type.equals("device_control")) {
							if (mCallBack != null)
								mCallBack.upMsg(dev_class_b_type, jsonResult);
						} else if (msg_type.equals("device_manager")) {
							if (mCallBack != null)
								mCallBack.upMsg(dev_class_b_type, jsonResult);
							// A non-empty device list triggers a combination query with an empty
							// control name, queued for this same loop.
							if (jsonResult.has("devices") && jsonResult.getJSONArray("devices").length() > 0) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("from_role","business");
								jsonObject.put("from_account", fromAccount);
								jsonObject.put("command", "query");
								jsonObject.put("msg_type", "combination_control_manager");
								jsonObject.put("control_name", "");
								commands.add(jsonObject);								
							}
						} else if (msg_type.equals("combination_control_manager")) {
							if (jsonResult.has("combs")) {
								if (mCallBack != null)
									mCallBack.upMsg(dev_class_b_type, jsonResult);
								// With model above 0, each returned combination gets its own query
								// by control name and scene image; an entry missing either field
								// is skipped.
								if(model>0){
								JSONArray jsonA = jsonResult.getJSONArray("combs");
								for (int i = 0; i < jsonA.length(); i++) {
									JSONObject jsonObject = new JSONObject();
									try {
										jsonObject.put("from_role", "business");
										jsonObject.put("from_account", fromAccount);
										jsonObject.put("command", "query");
										jsonObject.put("msg_type", "combination_control_manager");
										jsonObject.put("control_name", jsonA.getJSONObject(i).getString("control_name"));
										jsonObject.put("scene_image", jsonA.getJSONObject(i).getString("scene_image"));
										commands.add(jsonObject);
									} catch (Exception e) {
									}
								}
								}
							} else if (jsonResult.has("singles") && jsonResult.getJSONArray("singles").length() > 0
									&& jsonResult.getJSONArray("singles").toString().length() > 5) {
								// Singles are passed on only when the array's text is longer than
								// 5 characters, or, in the next branch, when the reply has no
								// singles at all; a short singles array is dropped.
								if (mCallBack != null)
									mCallBack.upMsg(dev_class_b_type, jsonResult);
							}else if (!jsonResult.has("singles")) {
								if (mCallBack != null)
									mCallBack.upMsg(dev_class_b_type, jsonResult);
							}
						} else {
							// Heartbeat replies are consumed here and not forwarded.
							if (!jsonResult.getString("msg_type").equals("heartbeat") && mCallBack != null) {
								mCallBack.upMsg(dev_class_b_type, jsonResult);
							}

						}

					}
					// Reached only when no exception was thrown, so a failed command stays at the
					// head for a retry.
					synchronized (commands) {
						if (commands.size() > 0) {
							commands.remove(0);
						}
					}
					sendNum = 1;
				} catch (Exception e) {
					LogUitl.d("http post error==" + e.getMessage());
					// Trace: failures move sendNum from 1 to 2, 3 and 4; the fourth failure in a
					// row finds 4 > 3 and closes the session.
					if (sendNum > 3) {
						sendNum = 1;
						onDestroy();
					} else {
						sendNum++;
					}

				}
			}
		}
	};

	/**
	 * Queues a device query and starts sending; the device_manager reply then chains to the
	 * combination queries.
	 */
	private void initDevice() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("msg_type", "device_manager");
			jsonObject.put("from_role", "gateway");
			jsonObject.put("from_account", fromAccount);
			jsonObject.put("command", "query");
			commands.add(jsonObject);
			sendToRiu(null);
		} catch (Exception e) {
		}
	}

	int getError = 0;
	Runnable getThread = new Runnable() {

		@Override
		public void run() {

			// Each pass blocks on one GET; a timeout just starts the next pass and does not count
			// as an error.
			while (get) {
				try {
					JSONObject jsonOut = null;
					LogUitl.d(" do get wait==url==" + getHttp);
					String result = HttpUtils2.doHttpGet(getHttp);
					LogUitl.d("currTime====" + currTime);
					if (result != null) {
						jsonOut = new JSONObject(result);
					}
					if (jsonOut != null) {
						if (jsonOut.getString("encrypt").equals("private")) {
							result = AT_Aes.getDecodeByKey(jsonOut.getString("msg"), appKey);
						} else {
							result = AT_Aes.getDecodeByKey(jsonOut.getString("msg"), dynamic_key);
						}
						LogUitl.d("get zigbee= " + result);
						// A decoded reply counts as a heartbeat for the timer.
						hearError = 0;
						JSONArray jsonA = new JSONArray(result);
						for (int i = 0; i < jsonA.length(); i++) {
							JSONObject jsonO = jsonA.getJSONObject(i);
							String msg_type = jsonO.getString("msg_type");
							LogUitl.d("msg_type======" + msg_type);
							// A failed heartbeat with reason token_error ends the session; other
							// heartbeats are ignored.
							if (msg_type.equals("heartbeat")) {
								if (jsonO.getString("result").equals("faild")
										&& jsonO.getString("reason").equals("token_error")) {
									onDestroy();
								}
							} else if (msg_type.equals("zigbee_data_sync")) {// 数据同步
								// The device list is fetched again, which also refreshes the
								// combinations through the send loop.
								initDevice();
							} else if (mCallBack != null) {
								mCallBack.upMsg(dev_class_b_type, jsonO);
							}
							getError = 0;
						}
					}
				} catch (SocketTimeoutException e) {
					LogUitl.d(getHttp + " http get timeout==" + e.getMessage());
				} catch (Exception e) {
					// Three non-timeout errors with no decoded message in between (getError 1, 2,
					// 3) report the link down and end the session.
					getError++;
					if (getError > 2) {
						if(mCallBack!=null){
							mCallBack.upConnectState(model, mac, dev_class_b_type, false);
						}
						onDestroy();
					}
					LogUitl.d(getHttp + "  http get error==" + e.getMessage());
				}
			}
		}
	};

	/**
	 * Each call may submit another run of the send task, but the single-thread executor runs them
	 * in turn and a run that finds the queue empty returns at once. A null command only starts
	 * draining what is already queued.
	 */
	public synchronized void sendToRiu(JSONObject command) {
		if (command != null) {
			commands.add(command);
		}
		if (commands.size() > 0) {
			LogUitl.d("SingleThreadSend.isShutdown()======" + SingleThreadSend.isShutdown());
			// After onDestroy the executor is shut down, so commands may still be added but are no
			// longer sent.
			if (!SingleThreadSend.isShutdown()) {
				SingleThreadSend.execute(sendThread);
			}
		}
	}

	Timer timer = new Timer();
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			LogUitl.d(mac+"  hearError=  " + hearError);
			hearError++;
			if (hearError > 2) {
				onDestroy();
			}
		}
	};

	/**
	 * One thread each for sending and polling, so POSTs go out strictly one at a time while a poll
	 * is blocked.
	 */
	ExecutorService SingleThreadSend = Executors.newSingleThreadExecutor();
	ExecutorService SingleThreadRecv = Executors.newSingleThreadExecutor();

}
