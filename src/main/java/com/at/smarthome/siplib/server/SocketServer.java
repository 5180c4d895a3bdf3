/*
 * Keeps a phone's smart-home session alive over two paths: a cloud link through HttpConnectServer,
 * and a LAN link to either a Zigbee coordinator or a gateway, chosen by the stored target device
 * type. A Handler loop fires two seconds after onCreate and then every thirty seconds. On Wi-Fi
 * without a connected cloud link, it builds the LAN object from a remembered IP or starts a device
 * search, whose callback builds it when the reply matches the target account. Messages from the
 * cloud, the coordinator and the gateway all end in up(), which hands them to the single static
 * IDataUpCallBack. Connections, target identity and IP sit in static fields so the static command
 * methods can reach them, and the loss callbacks clear these fields so the next tick rebuilds
 * them.
 */
package com.at.smarthome.siplib.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.sip.atsipstack;
import android.text.TextUtils;
import android.util.Log;

import at.smarthome.AT_PortFinalManager;
import at.smarthome.IHttpConnectServer;
import at.smarthome.atshared.control.GatewayCommtion;
import at.smarthome.atshared.control.SearchDeviceByUi;
import at.smarthome.atshared.control.ZigbeeCoordinCommunication;

import com.at.smarthome.siplib.core.AtSipKitEnv;
import com.xhc.sbh.tool.lists.logcats.LogUitl;
import com.xhc.sbh.tool.lists.utils.StringUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Vector;

import org.json.JSONObject;

public class SocketServer extends Service {

	/**
	 * Set true by connectSuccess and false on disconnect, someone_login and onDestroy;
	 * connectState() reports it upward.
	 */
	boolean isConnection_remote = false;

	Vector<String> commands = new Vector<String>();

	StringBuffer strBuffer = new StringBuffer();

	/**
	 * Cached by getRole on first non-null read; loginOut does not reset it.
	 */
	public static String ROLE = null;

	static IDataUpCallBack mDataUpCallBack;
	/**
	 * Filled from a gateway search reply; a gateway is only built from it when it is above zero.
	 */
	static int serverPort;
	static int httpGetError = 0;
	static final int PORT = AT_PortFinalManager.UDP_BROADKEST_PORT;
	/**
	 * Loaded lazily by getTargetAccount, overwritten by changeDevice and cleared by loginOut.
	 */
	static String targetAccount = null; // 目标主控的mac 地址
	static String targetType = null; // 设备类型, 如 coordin_zigbee, gateway

	/**
	 * Mirrors the last upConnectState value; while true, the timer does not try to build a
	 * coordinator.
	 */
	static boolean coordinIsConnect = false;
	static ZigbeeCoordinCommunication mZigbeeCoordinCommunication;
	static GatewayCommtion mGatewayCommtion;
	static SearchDeviceByUi mSearchDeviceByUi;

	public static String mAPPID;
	public static String mAPPKEY;
	static String device_password;
	static String ip;

	static HttpConnectServer mhConnectServer;
	static Context mContext; // the service's, for the LAN gateway while there is no cloud link
	static long devstateTime = 0;
	/**
	 * Frame length passed to GatewayCommtion; it stays 0 in this instance until a search reply
	 * sets it, and 4 is used when the reply omits it.
	 */
	int data_length;

	/**
	 * what 1 is the periodic tick and what 3 is a one-shot search plus cloud connect; any other
	 * value is ignored.
	 */
	Handler handlerConnect = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// 如果当前网络为wifi状态
				// 控制设备
				int netType = getNetworkType();
				LogUitl.d(netType + " mhConnectServer is null="
						+ (mhConnectServer == null));
				// Codes come from getNetworkType: 1 Wi-Fi, 2 mobile, 0 none or other, and on 0 the
				// tick only reschedules.
				if (netType == 1) // wifi
				{
					// 尝试连接远程服务器
					if (mhConnectServer == null
							|| !mhConnectServer.isConnect()) {

						if ("coordin_zigbee".equals(getTargetType())) {
							if (!coordinIsConnect) {
								// 如果当前还没连接上协议网关
								if (mZigbeeCoordinCommunication == null) {
									// A remembered valid IP lets the coordinator be rebuilt
									// directly, with model 0 and an empty password, instead of
									// searching again.
									if (ip != null
											&& StringUtils
													.checkIpFormat(ip)) { // 说明之前已经发现设备，但是没连接上
										mZigbeeCoordinCommunication = new ZigbeeCoordinCommunication(
												0,
												AtSipKitEnv.getSip(SocketServer.this), // sip
												"", // 密码
												getAPPID(),
												getAPPKEY(),
												ip,
												getTargetAccount(), // 设备mac
												"coordin_zigbee",
												mCallBack);
									} else {
										searchDevice();
									}
								}
							}
						} else if ("gateway".equals(getTargetType())) {
							if (mGatewayCommtion == null) {

								if (ip != null
										&& StringUtils.checkIpFormat(ip)
										&& serverPort > 0) {

									mGatewayCommtion = new GatewayCommtion(
											getApplicationContext(),
											getAPPID(),
											getAPPKEY(),
											ip,
											serverPort,
											AtSipKitEnv
													.getSip(SocketServer.this),
											mAtGatewayDataBackCall, data_length);
								} else
									searchDevice();
							} else {
								LogUitl.d("mGatewayCommtion not null");
							}
						}
						// HttpServerConnect does nothing when a link object already exists, so
						// calling it every tick is harmless.
						HttpServerConnect();
					}
				} else if (netType == 2) { // moblie
					HttpServerConnect();
				}
				// Rescheduled on every tick whatever happened above, so the loop runs until
				// onDestroy removes all messages.
				handlerConnect.sendEmptyMessageDelayed(1, 30000);
			} else if (msg.what == 3) {
				searchMainControl();
				HttpServerConnect();
			}
		}
	};

	/**
	 * Both null and empty trigger a reload, so a blank stored account is re-read on every call.
	 */
	public String getTargetAccount() {

		if (targetAccount == null || targetAccount.length() == 0)
			targetAccount = AtSipKitEnv.getDeviceAccount(getApplicationContext());
		return targetAccount;
	}

	/**
	 * Maps the current type to a product id, "0003" for coordinator and "0002" for gateway, and
	 * returns null for any other type.
	 */
	private String getPid() {
		Log.e("xhc", "getTargetType ----> " + getTargetType());
		if ("coordin_zigbee".equals(getTargetType())) {
			return "0003";
		} else if ("gateway".equals(getTargetType())) {
			return "0002";
		}
		return null;
	}

	/**
	 * Static twin of getPid used by setVidPid, because changeDevice is static and has no instance
	 * to ask.
	 */
	private static String getPid(String deviceType) {

		if ("coordin_zigbee".equals(deviceType)) {
			return "0003";
		} else if ("gateway".equals(deviceType)) {
			return "0002";
		}
		return null;
	}

	private static String getVid() {
		return "0000";
	}

	/**
	 * Only a non-null result is kept, so a missing stored type is re-read on the next call.
	 */
	private String getTargetType() {
		if (targetType == null) {
			targetType = AtSipKitEnv.getDeviceType(getApplicationContext());
		}
		return targetType;
	}

	private String getAPPID() {
		if (mAPPID == null)
			mAPPID = AtSipKitEnv.getAPPID(getApplicationContext());
		return mAPPID;
	}

	private String getAPPKEY() {
		if (mAPPKEY == null)
			mAPPKEY = AtSipKitEnv.getAPPKEY(getApplicationContext());
		return mAPPKEY;
	}

	/**
	 * Searches only on Wi-Fi and only when the LAN object for the current type is absent.
	 */
	private void searchMainControl() {
		if (getNetworkType() == 1) {
			if ((mZigbeeCoordinCommunication == null && "coordin_zigbee"
					.equals(getTargetType()))
					|| (mGatewayCommtion == null && "gateway"
							.equals(getTargetType())))
				searchDevice();
		} else
			LogUitl.d("netType !=1");
	}

	public static String getRole(Context context) {
		if (ROLE == null) {
			ROLE = AtSipKitEnv.getRole(context);
		}
		return ROLE;
	}

	/**
	 * Returning null makes this a started-only service that cannot be bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before anything else because the static sendControlCmdToDevice reads mContext.
		mContext = getApplicationContext();
		handlerConnect.sendEmptyMessageDelayed(1, 2000);
		HttpServerConnect();
		LogUitl.d("onCreate");
	}

	/**
	 * One static searcher is shared with searchDevice(Context), so the callback is set again here
	 * to take back replies that the static variant redirected.
	 */
	public void searchDevice() {
		if (mSearchDeviceByUi == null) {
			mSearchDeviceByUi = new SearchDeviceByUi(AtSipKitEnv
					.getSip(SocketServer.this), mSearchBack, getAPPID());
		}
		mSearchDeviceByUi.setCallBack(mSearchBack);
		mSearchDeviceByUi.searchServer();
	}

	/**
	 * Checks each search reply against the target account: server_mac for a coordinator and
	 * sip_addr for a gateway. Both need a SIP account and a valid server_ip. Only the first match
	 * builds a connection, because later replies see the field set.
	 */
	SearchDeviceByUi.SearchBack mSearchBack = new SearchDeviceByUi.SearchBack() {
		public void searchBack(String device_type, JSONObject json) {
			try {
				LogUitl.d("getDeviceType()======="
						+ getTargetType());
				LogUitl.d("getDeviceMac()======="
						+ getTargetAccount());
				if ("coordin_zigbee".equals(getTargetType())) {
					if (mZigbeeCoordinCommunication == null) { // 如果当前还没连接上协议网关
						if (json.getString("server_mac").equals(
								getTargetAccount())
								&& AtSipKitEnv.getSip(SocketServer.this) != null
								&& StringUtils.checkIpFormat(json
										.getString("server_ip"))) { // 如果mac匹配上
							ip = json.getString("server_ip");
							mZigbeeCoordinCommunication = new ZigbeeCoordinCommunication(
									0,
									AtSipKitEnv.getSip(SocketServer.this), // sip
									"", // 密码
									getAPPID(),
									getAPPKEY(),
									json.getString("server_ip"), // 设备ip
									getTargetAccount(), // 设备mac
									getTargetType(),
									mCallBack);
						}
					}
				} else if ("gateway".equals(getTargetType())) {
					LogUitl.d("getTargetAccount()="+getTargetAccount());
					if (mGatewayCommtion == null) { // 如果当前还没连接上协议网关
						if (json.getString("sip_addr").equals(
								getTargetAccount())
								&& AtSipKitEnv.getSip(SocketServer.this) != null
								&& StringUtils.checkIpFormat(json
										.getString("server_ip"))) { // 如果sip匹配上
							ip = json.getString("server_ip");
							serverPort = json.getInt("server_port");
							data_length = json.has("data_length") ? json
									.getInt("data_length") : 4;
							mGatewayCommtion = new GatewayCommtion(
									getApplicationContext(),
									getAPPID(),
									getAPPKEY(),
									ip,
									serverPort,
									AtSipKitEnv.getSip(SocketServer.this),
									mAtGatewayDataBackCall, data_length);
						}
					}
				}

			} catch (Exception exp) {
				// A missing key makes getString or getInt throw, which drops this one reply after
				// logging.
				LogUitl.d("searchback error=="+exp.getMessage());
			}
		}
	};

	ZigbeeCoordinCommunication.CallBack mCallBack = new ZigbeeCoordinCommunication.CallBack() {
		@Override
		public void upMsg(String deviceType, JSONObject json) {
			try {
				LogUitl.d("zigbee  =="
						+ json.toString());
				up(json);
			} catch (Exception exp) {

			}
		}

		@Override
		public void upConnectState(int model, String mac,
				String dev_class_b_type, boolean state) {
			// A coordinator reporting false clears ip and the object so the next tick searches
			// again, and true starts the initial sync.
			coordinIsConnect = state;

			if (dev_class_b_type.equals("coordin_zigbee") && !state) {
				ip = null;
				mZigbeeCoordinCommunication = null;
			}
			if (state) {
				initDefaultZigbeeByin();
			}
		}

		@Override
		public void syncData(String mac, String dev_class_b_type) {
			initDefaultZigbeeByin();
		}
	};

	// 初始化之后,请同步,设备
	private void initDefaultZigbeeByin() {
		// Sends five queries in order: devices, rooms, combination controls, multi-control devices
		// and security mode. Replies come back through upMsg into up(), and an exception skips the
		// remaining queries silently.
		try {
			if (mZigbeeCoordinCommunication != null) {
				JSONObject jsonO = new JSONObject();
				jsonO.put("msg_type", "device_manager"); // 同步设备
				jsonO.put("command", "query");
				jsonO.put("from_role", "phone");
				jsonO.put("from_account", AtSipKitEnv.getSip(SocketServer.this));
				mZigbeeCoordinCommunication.sendToRiu(jsonO);

				jsonO = new JSONObject();
				jsonO.put("command", "query");
				jsonO.put("from_role", "phone");
				jsonO.put("from_account", AtSipKitEnv.getSip(SocketServer.this));
				jsonO.put("msg_type", "room_manager");
				mZigbeeCoordinCommunication.sendToRiu(jsonO);

				jsonO = new JSONObject();
				jsonO.put("command", "query");
				jsonO.put("from_role", "phone");
				jsonO.put("from_account", AtSipKitEnv.getSip(SocketServer.this));
				jsonO.put("msg_type", "combination_control_manager");
				jsonO.put("control_name", "");
				jsonO.put("command", "query");
				mZigbeeCoordinCommunication.sendToRiu(jsonO);

				jsonO = new JSONObject();
				jsonO.put("command", "query");
				jsonO.put("from_role", "phone");
				jsonO.put("from_account", AtSipKitEnv.getSip(SocketServer.this));
				jsonO.put("msg_type", "more_control_device");
				jsonO.put("m_c_name", "");
				mZigbeeCoordinCommunication.sendToRiu(jsonO);

				jsonO = new JSONObject();
				jsonO.put("command", "query");
				jsonO.put("from_role", "phone");
				jsonO.put("from_account", AtSipKitEnv.getSip(SocketServer.this));
				jsonO.put("msg_type", "security_mode_change");
				jsonO.put("m_c_name", "");
				mZigbeeCoordinCommunication.sendToRiu(jsonO);
			}

		} catch (Exception exp) {

		}
	}

	/**
	 * A mobile network counts only when it has extra info; any type other than mobile or Wi-Fi
	 * yields 0.
	 */
	public int getNetworkType() {
		int netType = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = networkInfo.getExtraInfo();
			if (extraInfo != null)
				netType = 2;
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = 1;
		}
		LogUitl.d(nType + " netType====" + netType);
		return netType;
	}

	public String getCurrConnectDeviceIp() {
		return ip;
	}

	/**
	 * Only a loss is acted on: clearing the gateway and ip lets the next tick search and rebuild,
	 * while a true state changes nothing.
	 */
	GatewayCommtion.AtGatewayDataBackCall mAtGatewayDataBackCall = new GatewayCommtion.AtGatewayDataBackCall() {

		@Override
		public void dataBackCall(JSONObject jsonStr) {
			up(jsonStr);
		}

		@Override
		public void connectState(boolean state) {
			if (!state) {
				LogUitl.d("mGatewayCommtion=null");
				mGatewayCommtion = null;
				ip = null;
			}
		}

	};

	/**
	 * Null arguments are ignored. A new mac tears down the existing gateway and coordinator links,
	 * and the cloud is then told the vid/pid, e.g. "gateway" gives vid "0000" and pid "0002".
	 */
	public static void changeDevice(String devMac, String devType) {
		if (devMac == null || devType == null)
			return;
		if (!devMac.equals(targetAccount)) {
			// 设备发生改变时,释放之前的连接
			if (mGatewayCommtion != null) {
				mGatewayCommtion.distory();
			}

			if (mZigbeeCoordinCommunication != null) {
				mZigbeeCoordinCommunication.onDestroy();
			}
		}
		targetAccount = devMac;
		targetType = devType;
		setVidPid(targetType);
	}

	/**
	 * Sent only when a cloud link exists; any failure is swallowed.
	 */
	private static void setVidPid(String deviceType) {
		try {
			JSONObject jsonO = new JSONObject();
			jsonO.put("cmd", "set_dev_id");
			jsonO.put("vid", getVid());
			jsonO.put("pid", getPid(deviceType));
			sendCmdToServer(jsonO);
		} catch (Exception exp) {

		}
	}

	/**
	 * Points the shared searcher at a callback that forwards every raw reply upward with no
	 * matching. The service's own matching callback comes back on its next searchDevice(). Returns
	 * false only when an exception is thrown.
	 */
	public static boolean searchDevice(Context context) {
		try {
			SearchDeviceByUi.SearchBack mSearchBack = new SearchDeviceByUi.SearchBack() {
				@Override
				public void searchBack(String device_type, JSONObject json) {
					if (mDataUpCallBack != null)
						mDataUpCallBack.atSmarthomeBackCall(json);
				}
			};
			if (mSearchDeviceByUi == null) {
				mSearchDeviceByUi = new SearchDeviceByUi(AtSipKitEnv
						.getSip(context), mSearchBack, AtSipKitEnv
						.getAPPID(context));
			} else {
				mSearchDeviceByUi.setCallBack(mSearchBack);
			}
			mSearchDeviceByUi.searchServer();
			return true;
		} catch (Exception e1) {
			return false;
		}
	}

	/**
	 * True means the object was handed to send without an exception, and false means there is no
	 * cloud link or send threw.
	 */
	public static boolean sendCmdToServer(JSONObject jsonO) {
		if (mhConnectServer != null) {
			try {
				mhConnectServer.send(jsonO);
				return true;
			} catch (Exception exp) {

			}
		}
		return false;
	}

	/**
	 * Needs the service created, for mContext, and a msg_type key, or it returns false. With a
	 * gateway, all but the three door commands go straight to it. Otherwise the JSON is wrapped as
	 * {"cmd":"send_msg","to_username":device account,"msg":json text,"subject":"control"} and sent
	 * through the cloud.
	 */
	public static boolean sendControlCmdToDevice(JSONObject jsonO) {
		try {
			jsonO.put("from_account", AtSipKitEnv
					.getSip(mContext));
			jsonO.put("from_role", SocketServer.getRole(mContext));
			LogUitl.d("SocketServer sendMsg");
			String msg_type = jsonO.getString("msg_type");
			// 门禁相关的三个命令走远程服务器,其余命令在有网关连接时直接发给网关
			if (mGatewayCommtion != null && !msg_type.equals("get_door_list") 
					&& !msg_type.equals("get_temp_pwd")&& !msg_type.equals("open_door"))
				mGatewayCommtion.sendDataToMainControl(jsonO.toString());
			else if (mhConnectServer != null) {
				JSONObject remote = new JSONObject();
				remote.put("cmd", "send_msg");
				remote.put("to_username", AtSipKitEnv
						.getDeviceAccount(mhConnectServer.context));
				remote.put("msg", jsonO.toString());
				remote.put("subject", "control");
				mhConnectServer.send(remote);
			} else
				return false; // neither gateway nor cloud link: nothing sent
			return true;
		} catch (Exception exp) {
			return false;
		}
	}

	/**
	 * Clears the stored SIP and device accounts before stopping the service, because onDestroy
	 * restarts itself only when a SIP account is still stored.
	 */
	public static void loginOut(Context context) {

		if (mGatewayCommtion != null) {
			mGatewayCommtion.distory();
		}

		if (mZigbeeCoordinCommunication != null) {
			mZigbeeCoordinCommunication.onDestroy();
		}

		if (mhConnectServer != null) {
			mhConnectServer.close();
		}
		AtSipKitEnv.setSip(context, null);
		AtSipKitEnv.setDeviceAccount(context, null, null);
		targetAccount = null;
		targetType = null;
		ip = null;
		context.stopService(new Intent(context, SocketServer.class));
	}

	/**
	 * Returns whether a cloud link existed to ask; the answer arrives later through serverResult.
	 */
	public static boolean getAllFriend() {
		if (mhConnectServer != null) {
			mhConnectServer.getAllFriend();
			return true;
		}
		return false;
	}

	public static boolean getUnFriend() {
		if (mhConnectServer != null) {
			mhConnectServer.getUnFriend();
			return true;
		}
		return false;
	}

	public static void setDataUpCallBack(IDataUpCallBack mmDataUpCallBack) {
		mDataUpCallBack = mmDataUpCallBack;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping every pending message ends the thirty-second loop for this instance.
		handlerConnect.removeCallbacksAndMessages(null);
		if (mhConnectServer != null) {
			mhConnectServer.close();
		}
		mhConnectServer = null;
		isConnection_remote = false;
		// Stopping the service while a SIP account is still stored starts it again, along with a
		// fresh loop.
		if(!TextUtils.isEmpty(AtSipKitEnv.getSip(this)))
			this.startService(new Intent(this, SocketServer.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUitl.d("onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reports e.g. {"cmd":"connect_state","remote":true} upward.
	 */
	private void connectState() {
		try {
			JSONObject jsonO = new JSONObject();
			jsonO.put("cmd", "connect_state");
			jsonO
					.put("remote", // 手机到远程服务器的连接状态
							isConnection_remote);
			up(jsonO);
		} catch (Exception exp) {

		}
	}

	private void someLogin() {
		try {
			JSONObject jsonO = new JSONObject();
			jsonO.put("cmd", "login_out");
			jsonO.put("result", "someone_login");
			up(jsonO);
		} catch (Exception exp) {

		}
	}

	/**
	 * Output is silently dropped when no IDataUpCallBack is registered.
	 */
	private void up(JSONObject jsonObject) {
		if (mDataUpCallBack != null)
			mDataUpCallBack.atSmarthomeBackCall(jsonObject);
	}

	IHttpConnectServer mihttpConnectServer = new IHttpConnectServer() {

		@Override
		public void serverResult(JSONObject jsonObject) {
			try {
				LogUitl.d("remote get =="
						+ jsonObject.toString());
				// A missing result becomes "", so only an explicit recv_timeout reply is dropped.
				String result = jsonObject.has("result") ? jsonObject
						.getString("result") : "";
				if (result.equals("recv_timeout"))
					return;

				String cmd = jsonObject.getString("cmd");
				LogUitl.d("cmd====" + cmd);

				if (cmd.equals("register")) {
					// Any register reply, whatever its result, leads straight to a login attempt.
					mhConnectServer.login();
				} else if (cmd.equals("login_nopasswd")) {
					// An unknown account is registered with a random 128-bit password printed as
					// 32 zero-padded hex digits, together with the stored role.
					if (result.equals("username_not_found")) {

						LogUitl.d("username_not_found  username_not_found");

						JSONObject jsonO = new JSONObject();
						jsonO.put("cmd", "register");
						jsonO.put("from_username", AtSipKitEnv
								.getSip(SocketServer.this));
						jsonO.put("password", String.format("%032x", new BigInteger(128, new SecureRandom()))); // the account's own, read back with get_sip_passwd
						jsonO.put("type", getRole(getApplication())); 
						mhConnectServer.send(jsonO);
						return;
					} else if (result.equals("success")) { // 如果登陆成功
						connectState();
						return;
					}
				} else if (cmd.equals("send_msg")) { // 比如主动下发命令 ,
														// 手机上点开关(手机到设备)
					if (jsonObject.has("from_username")
							&& jsonObject.getString("from_username").equals(AtSipKitEnv.getDeviceAccount(SocketServer.this))) {
						JSONObject jsonControl = new JSONObject(jsonObject
								.getString("msg"));
						up(jsonControl);
						return;
					}
				} else if (cmd.equals("dev_report")) { // 远程的状态返回,其实就是
														// 设备被动上传的状态,比如
														// 灯的状态改变,并且没有
														// 局域网,需要通过远程服务器上传
					if (jsonObject.has("ctrl_name")
							&& jsonObject.getString("ctrl_name").equals(
									AtSipKitEnv.getDeviceAccount(SocketServer.this))) {
						JSONObject jsonControl = new JSONObject(jsonObject
								.getString("data"));
						up(jsonControl);
						return;
					}

				} else if (cmd.equals("get_sip_passwd")) { // 获取sip密码
					AtSipKitEnv.setSipPasswd(SocketServer.this, jsonObject.getString("password")); 
					return;
				}
				// Every reply not consumed above, including other login_nopasswd results, reaches
				// the listener unchanged.
				up(jsonObject);
			} catch (Exception exp) {
				LogUitl.d("remote==error="
						+ exp.getMessage());
			}

		}

		@Override
		public void connectSuccess() {
			// The connection state is reported before the SIP stack call.
			isConnection_remote = true;
			connectState();
			atsipstack.ConnectPublic(1);
		}

		@Override
		public void disconnectError() {
			// Dropping the link object lets the next HttpServerConnect, from a tick or message 3,
			// create a fresh one.
			isConnection_remote = false;
			connectState();
			mhConnectServer.close();
			mhConnectServer = null;
			LogUitl.d("disconnectError");
		}

		@Override
		public void someone_login() {
			// Closes the link and runs loginOut, which stops the service, then still reports
			// login_out with someone_login and the connection state upward.
			handlerConnect.sendEmptyMessage(2);
			isConnection_remote = false;
			mhConnectServer.close();
			mhConnectServer = null;
			loginOut(SocketServer.this);
			someLogin();
			connectState();
		}

		@Override
		public void sendResultBackCall(int result) {

		}
	};

	private void HttpServerConnect() {
		// A new link is made only when none exists and a SIP account is stored; it is initialised
		// with "third" and the cached role.
		if (mhConnectServer == null && AtSipKitEnv.getSip(this) != null) {
			mhConnectServer = new HttpConnectServer(this, getVid(), getPid());
			mhConnectServer.setCallListener(mihttpConnectServer);
			mhConnectServer.init(this, AtSipKitEnv.getSip(this), "third",
					getRole(getApplication()));
		} else {
			LogUitl.d("getAccount()=-="
							+ AtSipKitEnv.getSip(this));
		}
	}
}
