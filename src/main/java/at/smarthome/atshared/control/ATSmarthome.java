/*
 * Keeps one shared link from the app to a smart-home controller, either a gateway reached over TCP
 * or a Zigbee coordinator run by ZigbeeCoordinCommunication, and relays JSON commands and replies
 * between it and the static ATDataUpCallBack. The static methods create or reuse the single
 * instance in mAtSmarthome; chanageDesDevice stores the chosen device, SearchDeviceByUi looks for
 * it and answers through searchBack, which opens the socket or the Zigbee link. Outgoing JSON goes
 * through sendMsg into the commands queue, drained on one executor, while a second executor runs
 * the connect-and-read loop that feeds strBuffer to exeCommand. A Handler tick every 30 seconds
 * flushes the queue and counts missed heartbeats. Device identity, keys and account persist in the
 * "at" SharedPreferences and are cached lazily in fields.
 */
package at.smarthome.atshared.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import at.smarthome.AT_Aes;
import at.smarthome.AT_GetLanguage;
import at.smarthome.AT_PortFinalManager;
import at.smarthome.NetworkUtil;

import com.xhc.sbh.tool.lists.logcats.LogUitl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Discovery replies arrive in searchBack because this class is the SearchDeviceByUi.SearchBack
 * passed to the searcher in restartSearch.
 */
public class ATSmarthome  implements SearchDeviceByUi.SearchBack {
		Socket socket;
		int serverPort;
		/**
		 * Keeps the read loop in connect running; cleared on a read error, a heartbeat timeout or
		 * a failed connect.
		 */
		boolean getDataBool = false;
		OutputStream out;
		InputStream in;
		String serverIp ;
		/**
		 * Set once the socket is open; while it is false, sendMsg starts a new search instead of
		 * dispatching the queue.
		 */
		boolean isConnection = false;
		/**
		 * Outgoing JSON strings, sent head first; loginToBusiness inserts its login at index 0 so
		 * it goes ahead of anything already queued.
		 */
		Vector<String> commands = new Vector<String>();
		/**
		 * Holds received text until exeCommand can cut whole frames from its front.
		 */
		StringBuffer strBuffer = new StringBuffer();
		/**
		 * Replaced by getBroadcast with the current network's broadcast address when connectivity
		 * returns.
		 */
		String UDP_BROADCAST = "255.255.255.255";
		String device_type;
		String device_mac;
		String device_password;
		String app_key;
		String app_id;
		String from_account;
		/**
		 * Session key taken from a successful login reply; it encrypts and decrypts every message
		 * that is not gateway_manager.
		 */
		String dynamic;
		ZigbeeCoordinCommunication mZigbeeCoordinCommunication;
		Context mContext = null;
		boolean init = false;
		SearchDeviceByUi mSearchDeviceByUi;
		/**
		 * Static, so the one callback is shared by every instance and survives onDestorySmartHome;
		 * every use checks it for null and skips the callback when unset.
		 */
		static ATDataUpCallBack mAtDataUpCallBack = null;
		/**
		 * The single instance used by all static entry points.
		 */
		static ATSmarthome mAtSmarthome;
		public ATSmarthome(Context context) {
			mContext = context;
			
			// Field initializers run before this body, so mhandler already exists; handleMessage
			// reschedules itself, so this first message starts a repeating tick.
			mhandler.sendEmptyMessageDelayed(0, 1000*30);//30 second heartbeat check
			LogUitl.d("ATSmarthome(Context context)");
		}
		/**
		 * Loads the session key from the "config" preferences only while the field is null; a
		 * stored null makes every call read the preferences again.
		 */
		private String getDynamic() {
			if(this.dynamic==null&&mContext!=null){
				this.dynamic = mContext.getSharedPreferences("config", Context.MODE_PRIVATE).getString("dynamic", null);
			}
			return this.dynamic;
		}
		/**
		 * Only a 16-character key replaces the field; null, any other length or a missing context
		 * leave the previous key, which is returned either way.
		 */
		private String setDynamic(String mdynamic) {
			if(mdynamic!=null&&mContext!=null&&mdynamic.length()==16){
				this.dynamic = mdynamic;
			
				mContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("dynamic", null).commit();
				
			}
			return this.dynamic;
		}
		/**
		 * Returns false for a null id or a null or empty key; otherwise it persists both and
		 * registers the receiver once, guarded by init, and returns init, so a repeat call with
		 * valid arguments also returns true.
		 */
		public boolean init(String appKey,String appId) {
			boolean ret = false;
			if(appId==null||appKey==null||appKey.length()==0){
				return ret;
			}else{
				this.app_key = appKey;
				this.app_id = appId;
				LogUitl.d("appid===="+appId);
				mContext.getSharedPreferences("at", Context.MODE_PRIVATE).edit().putString("app_id", this.app_id).putString("app_key",this.app_key).commit();
				if(!init) {
					IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
					intentFilter.addAction("action.mode_mac");
					// The permission argument limits delivery to senders holding package name plus
					// ".permission.MODE_MAC"; with a null scheduler, onReceive runs on the main
					// thread.
					mContext.registerReceiver(networkChange, intentFilter, mContext.getPackageName()+".permission.MODE_MAC", null);
					init = true;
				}
			}

			return init;
		}
		/**
		 * Tears down the searcher, the Zigbee link, the heartbeat tick and the socket, in that
		 * order.
		 */
		public void disconnect() {
			if(mSearchDeviceByUi != null ){
				synchronized(mSearchDeviceByUi) {
					mSearchDeviceByUi.destory();
					mSearchDeviceByUi = null;
				}
			}
			if(mZigbeeCoordinCommunication!=null) {
				mZigbeeCoordinCommunication.onDestroy();
				mZigbeeCoordinCommunication = null;
			}
			// Removing every message stops the heartbeat tick until chanageConnectDevice schedules
			// it again.
			mhandler.removeCallbacksAndMessages(null);
			LogUitl.d("SocketServer.onDestroy");
			// closeTCPConnect starts a new search while init is true, so disconnect on its own
			// leaves discovery running.
			closeTCPConnect();
		}
		public void onDestory() {
			try {
				if(init)
				mContext.unregisterReceiver(networkChange);
			}catch(Exception e) {
				LogUitl.d(e.getMessage());
			}
			// Cleared before disconnect so that closeTCPConnect inside it does not start another
			// search.
			init = false;
			disconnect();
			dataExeSingleThread.shutdownNow();// a connection still queued would log in again
			singleSendDataThread.shutdown();
		}
		public void unBindDevice() {
			disconnect();
			mContext.getSharedPreferences("at", Context.MODE_PRIVATE).edit().putString("device_mac", null).putString("device_type", null).commit();// before the fields: a search reply reloads them
			device_mac = null;
			device_type =null;
		}
		
	/**
	 * Acts only after init and with a non-empty type and mac. Example: the same type and mac with
	 * a live socket only re-queries devices, rooms and scenes; a different mac drops the Zigbee
	 * link and the socket and searches again.
	 */
	public void chanageConnectDevice(String mdeviceType,String mdeviceMac,String password) {
			
		LogUitl.d("init======="+init);
			if(init&&mdeviceMac!=null&&mdeviceMac.length()>0&&mdeviceType!=null&&mdeviceType.length()>0){
				if(mAtDataUpCallBack!=null)
					mAtDataUpCallBack.changeDesHostSmart();
				boolean sameDevice = mdeviceType.equals(getDeviceType())&&mdeviceMac.equals(getDeviceMac());
				setCurrDevMac(mdeviceType,mdeviceMac,password);// before the search: its replies read the device
				if(sameDevice){
					// Same device but no live link of either kind, so it has to be found again.
					if(mZigbeeCoordinCommunication==null&&!isConnection)
						restartSearch();
					else{
						initDeviceInfo();
						initRoomInfo();
						initScene();
					}
				}else{
					if(mZigbeeCoordinCommunication!=null){
						mZigbeeCoordinCommunication.onDestroy();
						mZigbeeCoordinCommunication = null;
					}
					closeTCPConnect();
					restartSearch();
				}
				// Restarts the heartbeat timer from now, dropping any tick already pending.
				mhandler.removeCallbacksAndMessages(null);
				mhandler.sendEmptyMessageDelayed(0, 1000*30);//30 second heartbeat check
			}
		}
		/**
		 * Same lookup as getDeviceMac: cached field first, then the "at" preferences.
		 */
		private String getCurrDevMac() {
			if((this.device_mac == null)&&(mContext!=null))
				this.device_mac = mContext.getSharedPreferences("at", Context.MODE_PRIVATE).getString("device_mac", null);
			return device_mac;
		
		}
		/**
		 * The fields are always overwritten, even with null; the preferences are written only when
		 * mac, type and context are all present.
		 */
		private void setCurrDevMac(String mType,String mMac,String password) {
			this.device_mac = mMac;
			this.device_type = mType;
			this.device_password = password;
			if(device_mac!=null&&mContext!=null&&device_type!=null)
				mContext.getSharedPreferences("at", Context.MODE_PRIVATE).edit().putString("device_mac", device_mac).putString("device_type", device_type)
				.putString("device_password", password).commit();
			
		
		}
		private String getFromAccount() {
			if((this.from_account == null)&&(mContext!=null))
				this.from_account = mContext.getSharedPreferences("at", Context.MODE_PRIVATE).getString("from_account", null);
			return from_account;
		}
		/**
		 * A null account is ignored; the preference is committed before the field is updated.
		 */
		private void setmFromAccount(String mFromAccount) {
			if((mFromAccount != null)&&(mContext!=null)){
				mContext.getSharedPreferences("at", Context.MODE_PRIVATE).edit().putString("from_account", mFromAccount).commit();
				from_account = mFromAccount;
			}
		}
		private String getAppId() {
			if((this.app_id == null)&&(mContext!=null))
				this.app_id = mContext.getSharedPreferences("at", Context.MODE_PRIVATE).getString("app_id", null);
			return app_id;
		}
		private String getAppkey() {
			if((this.app_key == null)&&(mContext!=null))
				this.app_key = mContext.getSharedPreferences("at", Context.MODE_PRIVATE).getString("app_key", null);
			return app_key;
		}
		/**
		 * Builds a room query and hands it to sendMsg, which routes it by the stored device type;
		 * any JSON error is only printed.
		 */
		public void initRoomInfo() {
			JSONObject jsonO;
			try {
				jsonO = new JSONObject();
				jsonO.put("msg_type","room_manager");
				jsonO.put("command","query");
				jsonO.put("from_role","shared_company");
				jsonO.put("from_account",from_account);
				jsonO.put("room_id",-1);
				jsonO.put("language",AT_GetLanguage.getCurrSystemLanguage());
				sendMsg(jsonO.toString());
			}catch(Exception e ) {
				e.printStackTrace();
			}
		}
		/**
		 * Scene query, sent the same way as initRoomInfo.
		 */
		private void initScene() {
			JSONObject jsonO;
			try {
				jsonO = new JSONObject();
				jsonO.put("msg_type","combination_control_manager");
				jsonO.put("command","query");
				jsonO.put("from_role","shared_company");
				jsonO.put("from_account",from_account);
				jsonO.put("comb_control_id",-1);
				jsonO.put("language",AT_GetLanguage.getCurrSystemLanguage());
				sendMsg(jsonO.toString());
			}catch(Exception e ) {
				e.printStackTrace();
			}
		}
		/**
		 * Asks for every device with query_all; on a gateway it is sent after login succeeds, or
		 * on request from chanageConnectDevice.
		 */
		private void initDeviceInfo() {
			
			JSONObject jsonO;
			try {
				jsonO = new JSONObject();
				jsonO.put("msg_type","device_manager");
				jsonO.put("command","query");
				jsonO.put("from_role","shared_company");
				jsonO.put("from_account",from_account);
				jsonO.put("query_all","yes");
				sendMsg(jsonO.toString());
			}catch(Exception e ) {
				e.printStackTrace();
			}
		}
		/**
		 * These getters share one pattern: read the field, and fall back to the "at" preferences
		 * only while it is null.
		 */
		private String getDeviceType() {
			if((this.device_type == null)&&(mContext!=null))
				this.device_type = mContext.getSharedPreferences("at", Context.MODE_PRIVATE).getString("device_type", null);
			return device_type;
		}
		private String getDeviceMac() {
			if((this.device_mac== null)&&(mContext!=null))
				this.device_mac = mContext.getSharedPreferences("at", Context.MODE_PRIVATE).getString("device_mac", null);
			return device_mac;
		}
		private String getDevicePasswd() {
			if((this.device_password== null)&&(mContext!=null))
				this.device_password = mContext.getSharedPreferences("at", Context.MODE_PRIVATE).getString("device_password", null);
			return device_password;
		}
	/**
	 * Reacts to two actions: connectivity changes, and "action.mode_mac" requests to switch
	 * device.
	 */
	BroadcastReceiver networkChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent ) {
			String action = intent.getAction();
			LogUitl.d("action===="+"d======="+action);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean isBreak = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				LogUitl.d("HttpConnectServer isBreak======="+isBreak);
				// Connectivity is back: the old searcher is destroyed, the broadcast address is
				// refreshed and a new search starts.
				if (!isBreak){
					if(mSearchDeviceByUi!=null) {
						synchronized(mSearchDeviceByUi) {
							mSearchDeviceByUi.destory();
							mSearchDeviceByUi = null;
						}
					}
					getBroadcast();
					restartSearch();
				}
			}else if(action.equals("action.mode_mac")) {
				String device_mac = intent.getStringExtra("mode_mac");
				String device_type = intent.getStringExtra("device_type");
				String device_password= intent.getStringExtra("device_password");
				// Goes through the static entry point, which creates an instance from the stored
				// key and id if none exists.
				chanageDesDevice(context,device_type,device_mac,device_password);
			}
		}

	};	
	/**
	 * Set by sendMsg before it submits sendRunnable, so a second sendMsg while a drain is pending
	 * does not submit another.
	 */
	boolean isSendRunnableruning = false;
	/**
	 * Drains commands head first. gateway_manager messages are wrapped by DataHead with the app
	 * key and "private"; all others use the session key and "dynamic"; data_length goes along. If
	 * the socket is null the loop stops and the queue is kept.
	 */
	Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {
			isSendRunnableruning = true;
			while(commands.size()>0){
				try {
					if(socket!=null)
					{
							
						JSONObject json = new JSONObject(commands.get(0));
						String msg_type = json.getString("msg_type");
						if(msg_type.equals("gateway_manager")){
							LogUitl.d("getAppkey========"+(getAppkey()!=null));
							String msg = DataHead.recvMsgAddHeadByCommand(getAppId()
										,commands.get(0),"private"
										,getAppkey(),data_length);
									 LogUitl.d("send =="+msg);
									if(msg!=null){
										out.write(msg.getBytes());
									}
						}else{
							String msg = DataHead.recvMsgAddHeadByCommand(getAppId()
									,commands.get(0),"dynamic"
									,getDynamic(),data_length);
							 LogUitl.d("send =="+msg);
							if(msg!=null){
								out.write(msg.getBytes());
							}
						}
						
							
						LogUitl.d("send to business=="+commands.get(0));
						// Removed only after the write, so a break leaves the command for the next
						// drain.
						commands.remove(0);
					}else
						break;
				}catch(Exception e) {
					// A command that fails is dropped, so one bad entry cannot stall the queue.
					commands.remove(0);
					LogUitl.d("sendRunnable error=="+e.getMessage());
					e.printStackTrace();
				} 	
			}
			// After this, the next sendMsg or heartbeat tick submits a new drain.
			isSendRunnableruning = false;
		}
		
	};
	/**
	 * Routes by stored device type. For a gateway, the command is queued (null only flushes the
	 * queue) and is sent if connected; otherwise a search starts. For a Zigbee coordinator it goes
	 * straight to the link, or a search starts if there is none. Any other type and every
	 * exception are ignored.
	 */
	private void sendMsg(String command) {
		try {
			if("gateway".equals(getDeviceType())){
				if(command!=null)
					commands.add(command);
				if(isConnection&&commands.size()>0){
					if(!isSendRunnableruning){
						isSendRunnableruning = true;
						singleSendDataThread.execute(sendRunnable);
					}
				}else if(!isConnection){
					LogUitl.d("restart connect tcp "+isConnection);
					restartSearch();
				}
				
			}else if("coordin_zigbee".equals(getDeviceType())){
				LogUitl.d("mZigbeeCoordinCommunication is null  "+(mZigbeeCoordinCommunication == null));
				if(mZigbeeCoordinCommunication!=null)
					mZigbeeCoordinCommunication.sendToRiu(new JSONObject(command));
				else{
					restartSearch();
				}
			}
		}catch(Exception e) {
		
		}
	}
	/**
	 * One thread, so writes to the socket keep the queue order.
	 */
	ExecutorService singleSendDataThread = Executors.newSingleThreadExecutor();
	
	/**
	 * Points serverPort at the business command port and reuses the current searcher, creating one
	 * only when none exists.
	 */
	private void restartSearch() {
		serverPort = AT_PortFinalManager.BUSINESS_TCPCOMMAND;
		LogUitl.d("UDP_BROADCAST===="+UDP_BROADCAST);
		if(mSearchDeviceByUi==null)
			mSearchDeviceByUi = new SearchDeviceByUi(from_account,this,getAppId());
		mSearchDeviceByUi.searchServer();
		
		
	}
	private void getBroadcast() {
		String broad = NetworkUtil.getBroadcast();
		if(broad!=null&&broad.length()>=7)
			UDP_BROADCAST = broad;
		else
			UDP_BROADCAST = "255.255.255.255";
	}
	/**
	 * A single thread: the read loop stays inside connect, so a connect queued later waits until
	 * the current loop ends.
	 */
	ExecutorService dataExeSingleThread = Executors.newSingleThreadExecutor();
	Runnable connect = new Runnable() {
		public void run() {
			
			try {
					LogUitl.d(serverPort+" serverIp==============================================================="+serverIp);
					// A null local address and local port 0 let the system choose the interface
					// and an ephemeral port.
					socket = new Socket(
							InetAddress.getByName(serverIp), serverPort,null,0);
					// Read timeout of 100 seconds; a timeout is only logged and the loop reads
					// again, so the heartbeat tick is what notices a silent peer.
					socket.setSoTimeout(100000);
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
					out = socket.getOutputStream();
					in = socket.getInputStream();
					// Set before loginToBusiness, so its sendMsg dispatches the login instead of
					// starting a search.
					isConnection = true;
					getDataBool = true;
					loginToBusiness();
					LogUitl.d("tcp  connect success");
				} catch (UnknownHostException e) {
					LogUitl.d("unk==========================================="+e.getMessage());
					getDataBool = false;
					isConnection = false;
					try {
						Thread.sleep(2000);
					}catch(Exception e1) {
					
					}
					// restart closes the socket and, while init is true, searches again; the next
					// matching searchBack can queue another connect.
					restart();
					e.printStackTrace();
				} catch (IOException e) {
					LogUitl.d("IOException================================="+e.getMessage());
					try {
						getDataBool = false;
						isConnection = false;
						Thread.sleep(2000);
						restart();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			
			if(getDataBool)
				while (getDataBool) {
					
					int length = 0;
					try {
						byte[] rec = new byte[4096];
						LogUitl.d("wait read");
	
						// At end of stream read returns -1; building a String with length -1
						// throws, so a closed peer lands in the generic catch below and restarts.
						length = in.read(rec);
						
						String command = new String(rec, 0, length);
						
						strBuffer.append(command);
						// Frames are parsed only once more than 10 characters are buffered; a
						// partial frame waits for later reads.
						if(strBuffer.length()>10){
							exeCommand();
						}
					}catch (SocketTimeoutException e) {
						LogUitl.d("read time out");
	
					}catch (Exception e) {
						LogUitl.d("read=====================================  error="+e.getMessage());
						try {  
							Thread.sleep(2000);
							getDataBool = false;
							isConnection = false;
							restart();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			
			getDataBool = false;
		}

	
	};
	
	/**
	 * Closes the socket and, while init is true, searches again; callers clear getDataBool and
	 * isConnection first.
	 */
	private void restart() {
		if(socket!=null){
			try {
				socket.close();
				socket = null;
				System.gc();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if(init)
			restartSearch();
	}
	/**
	 * Same close-then-search as restart, used when the link is dropped on purpose.
	 */
	private void closeTCPConnect() {

		LogUitl.d("client  close currConnect");
		try {
			if(socket!=null){
				socket.close();
				socket = null;
			}
			System.gc();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(init)
			restartSearch();
			
	}
	/**
	 * The login goes ahead of any queued command; its reply is handled in the gateway_manager
	 * branch of exeCommand.
	 */
	private void loginToBusiness(){
		try {
		JSONObject jsonO = new JSONObject(); 
		jsonO.put("msg_type","gateway_manager");
		jsonO.put("command","login");
		jsonO.put("from_role","shared_company");
		jsonO.put("from_account",getFromAccount());
		jsonO.put("app_id",app_id);
		commands.add(0,jsonO.toString());
		sendMsg(null);
		}catch(Exception e) {
			
		}
	}
	/**
	 * Created on the thread that builds the instance, so ticks run on that thread's looper.
	 */
	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Each tick flushes the queue, or starts a search while not connected.
			sendMsg(null);
			if(isConnection){
				// tcpHer counts ticks since the last heartbeat frame; with none arriving it
				// reaches 3 on the third tick, about 90 seconds, and the link is torn down.
				tcpHer++;
				// too many missed heartbeats: drop the connection and search again
				if(tcpHer>2){
					getDataBool = false;
					isConnection = false;
					restart();
				}
			}
			mhandler.sendEmptyMessageDelayed(0, 1000*30);//30 second heartbeat check
		};
	};
	/**
	 * Missed-heartbeat counter, reset to 0 by each heartbeat frame in exeCommand.
	 */
	int tcpHer = 0;
	/**
	 * Width in hex digits of the frame length field; 4 unless a search reply or a login reply
	 * gives data_length.
	 */
	int data_length = 4;
	/**
	 * Frame layout: "smartProtocol" (13 characters), then data_length hex digits of payload
	 * length, then a JSON payload with "encrypt" and "msg". Example with width 4:
	 * "smartProtocol001A" declares 26 characters, so parsing waits until at least 13 + 4 + 26 = 43
	 * are buffered.
	 */
	private void exeCommand() {
		int index = strBuffer.indexOf("smartProtocol");
		try {
			if(index==0 ){
				if (strBuffer.length() > "smartProtocol".length() + data_length) {
					
					LogUitl.d("strBuffer.length()=========="+strBuffer.length());
					String strLength = strBuffer.substring(
							"smartProtocol".length(),
							"smartProtocol".length() + data_length);
					LogUitl.d("strLength======"+strLength);
					if (DataHead.isHexNumeric(strLength)) {
						// Hex parse, e.g. "001A" gives 26.
						int dataLength = Integer.valueOf(strLength, 16);
						if (strBuffer.toString().getBytes().length >= "smartProtocol"
								.length() + data_length + dataLength) {
								try {
									int tempLen = "smartProtocol".length() + data_length;
									String src = strBuffer.substring(tempLen, tempLen + dataLength);
									LogUitl.d(strBuffer.length()+"tempLen========"+tempLen);
									LogUitl.d(strBuffer.length()+"dataLength========"+dataLength);
									// The frame is removed before it is parsed, so a bad payload
									// is skipped and the recursion below moves on to the next
									// frame.
									strBuffer.delete(0,tempLen+dataLength);

									JSONObject jsonOut = new JSONObject(src);
									String encrypt = 	jsonOut.getString("encrypt");

									String command = null;
										// "private" frames are decrypted with the app key; any
										// other value uses the session key.
										if (encrypt.equals("private")) {
											command = AT_Aes.getDecodeByKey(jsonOut.getString("msg"), getAppkey());
										}else{
											command = AT_Aes.getDecodeByKey(jsonOut.getString("msg"), getDynamic());
									}
									LogUitl.d("command======="+command);
									JSONObject json = new JSONObject(command);
									String msg_type = json.getString("msg_type");
									if(msg_type.equals("gateway_manager")){
										String cmd = json.getString("command");
										// The peer logged out: the socket is closed and any frames
										// still buffered are not parsed.
										if(cmd.equals("loginout")) {
											closeTCPConnect();
											return;
										}else if(cmd.equals("login")) {
											if(json.getString("result").equals("success")){
												// Login succeeded: store the session key and any new
												// length width, then query rooms, devices and
												// scenes.
												setDynamic(json.getString("dynamic_key"));	
												if(json.has("data_length")){
													data_length = json.getInt("data_length");
												}
												isConnection = true;
												initRoomInfo();					
												initDeviceInfo();
												initScene();
											}else if(json.getString("result").equals("forced_exit")){
												if(mAtDataUpCallBack!=null){
													mAtDataUpCallBack.upConnectState("gateway",device_mac,false,json);
												}
											}else if(json.getString("result").equals("permissions_error")){
												if(mAtDataUpCallBack!=null){
													mAtDataUpCallBack.upConnectState("gateway",device_mac,false,json);
												}
											}
										}
									}else if(msg_type.equals("heartbeat")){
										// The heartbeat is echoed back with result success and
										// queued like any command.
										json.put("result","success");
										tcpHer = 0;
										sendMsg(json.toString());
									}else{//sdk callback
										upCall("gateway",msg_type,json);
									}
									// Parses the next frame already in the buffer, if there is
									// one.
									exeCommand();
									return;
								}catch(Exception e){
									LogUitl.d("frame error=="+e.getMessage());
									exeCommand();
								}
						}else{
							LogUitl.d("string length error");
						}
					}
				}else{
					LogUitl.d("length======error"+strBuffer.length());
				}
			}else{
				// Text before the marker is discarded, and the frame after it waits for the next
				// read; with no marker (index -1) nothing is removed.
				if(index>0){
					strBuffer.delete(0,index);
				}
			}
		}catch(Exception e) {
			LogUitl.d("connectToClient read json==="+e.getMessage());
			e.printStackTrace();
		} 
	}
	@Override
	public void searchBack(String device_type,JSONObject json) {
		try{
			if(mAtDataUpCallBack!=null)
				mAtDataUpCallBack.dataCallBackByOther(json);
			
			LogUitl.d("getDeviceType()======="+getDeviceType());
			LogUitl.d("getDeviceMac()======="+getDeviceMac());
			LogUitl.d("isConnection======="+isConnection);
			LogUitl.d("AT_RoleFinalManager.GATEWAY.equals(getDeviceType())=========="+"gateway".equals(getDeviceType()));
			if("gateway".equals(getDeviceType())){
				LogUitl.d("isConnection======="+isConnection);
				LogUitl.d("server_mac======="+json.getString("server_mac"));
				// Connects only when not already connected and the reply's server_mac equals the
				// stored mac.
				if(!isConnection&&json.getString("server_mac").equals(getDeviceMac())){
					serverIp = json.getString("server_ip");
					// Reset so a reply without data_length cannot inherit the width of an earlier
					// device.
					data_length = 4;
					if(json.has("data_length")){
						data_length = json.getInt("data_length");
					}
					LogUitl.d("serverIp======="+serverIp);
					dataExeSingleThread.execute(connect);
				}
			}else if("coordin_zigbee".equals(getDeviceType())) {
				if(mZigbeeCoordinCommunication==null){
					// The Zigbee link is built only for the stored mac and when app id, account
					// and app key are all known.
					if(json.getString("server_mac").equals(getDeviceMac())&&(getAppId()!=null)&&getFromAccount()!=null&&getAppkey()!=null)
						mZigbeeCoordinCommunication = new ZigbeeCoordinCommunication(0,getFromAccount(),getDevicePasswd(),getAppId(),getAppkey(),json.getString("server_ip"),getDeviceMac(),getDeviceType(),mCallBack);
				}
			}
		}catch(Exception e){
			LogUitl.d("searchback error=="+e.getMessage());
		}
		
	}
	/**
	 * Receives messages and link state from ZigbeeCoordinCommunication.
	 */
	ZigbeeCoordinCommunication.CallBack mCallBack = new ZigbeeCoordinCommunication.CallBack() {
		@Override
		public void upMsg(String devType, JSONObject json) {
			try{
				
				upCall(devType,json.getString("msg_type"),json);
			}catch(Exception e) {
				
			}
		}
		@Override
		public void upConnectState(int model, String mac,String dev_class_b_type, boolean state) {
			if(mAtDataUpCallBack!=null){
				mAtDataUpCallBack.upConnectState(dev_class_b_type,mac,state,null);
			}
			if(dev_class_b_type.equals("coordin_zigbee")) {
				if(!state&&mAtSmarthome!=null){
					// Clears the link on the static instance, so the next matching searchBack can
					// build a new one.
					mAtSmarthome.mZigbeeCoordinCommunication = null;
				}
			}
			// Each time the link comes up, and on every sync request, the device lists are queried
			// again.
			if(state)
				initDevice();
		}
		@Override
		public void syncData(String mac, String dev_class_b_type) {
			initDevice();
		}
		
	};
	/**
	 * Sends two queries through sendMsg, one for devices and one for more_control_device, both as
	 * role "business".
	 */
	private void initDevice(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("msg_type", "device_manager");
			jsonObject.put("from_role", "business");
			jsonObject.put("from_account", getFromAccount());
			jsonObject.put("command", "query");
			sendMsg(jsonObject.toString());
			jsonObject = new JSONObject();
			jsonObject.put("msg_type", "more_control_device");
			jsonObject.put("from_role", "business");
			jsonObject.put("from_account", getFromAccount());
			jsonObject.put("command", "query");
			sendMsg(jsonObject.toString());
		}catch(Exception e) {
			
		}
	}
	/**
	 * Dispatches by msg_type to the matching callback; unknown types go to dataCallBackByOther,
	 * and exceptions are swallowed.
	 */
	private void upCall(String devType, String msg_type, JSONObject json) {
		try{
			if(msg_type.equals("device_manager")){
				if(mAtDataUpCallBack!=null)
						mAtDataUpCallBack.dataCallBackByDevices(json);
			}else if(msg_type.equals("combination_control_manager")){
				if(mAtDataUpCallBack!=null)
						mAtDataUpCallBack.dataCallBackByScenes(json);
			}else if(msg_type.equals("device_state_info")){
				if(mAtDataUpCallBack!=null)
						mAtDataUpCallBack.dataCallBackByState(json);
			}else if(msg_type.equals("device_control")) {
				if(mAtDataUpCallBack!=null)
					mAtDataUpCallBack.resultCallBackByDevicectrl(json);
			}else{
				if(mAtDataUpCallBack!=null)
					mAtDataUpCallBack.dataCallBackByOther(json);
			}
		}catch(Exception e) {
		
		}
	}
	/**
	 * Does nothing until an instance exists.
	 */
	public synchronized static void searchATDevice() {
		if(mAtSmarthome!=null) {
			mAtSmarthome.restartSearch();
		}
	}
	/**
	 * With no instance, the command is not sent; the call only tries to rebuild the instance from
	 * the stored key and id.
	 */
	public synchronized static void sendDataToMainControl(Context context,String command) {
		LogUitl.d("commands========"+command);
		try{
		if(mAtSmarthome!=null){
			mAtSmarthome.sendMsg(command);
		}else{
			if(context!=null){
				String appKey = context.getSharedPreferences("at", Context.MODE_PRIVATE).getString("app_key", null);
				String appId = context.getSharedPreferences("at", Context.MODE_PRIVATE).getString("app_id", null);
				if(appKey!=null&&appId!=null){
					initAtSmarthome(context,appKey,appId);
				}
			}
		}
		}catch(Exception e) {
			
		}
	}
	public static void setLocalDeviceNickName(String nickName) {
	}
	public static void setCallBack(ATDataUpCallBack mmAtDataUpCallBack) {
		mAtDataUpCallBack = mmAtDataUpCallBack;
	}
	
	/**
	 * An existing instance is disconnected and reused, so the context given at first creation
	 * stays; only init runs again.
	 */
	public synchronized static boolean initAtSmarthome(Context context,String appKey,String appId) {
		boolean ret = false;
		if(mAtSmarthome!=null){
			mAtSmarthome.disconnect();
		}
		if(mAtSmarthome==null)
			mAtSmarthome = new ATSmarthome(context); 
		ret = mAtSmarthome.init(appKey,appId);
		return ret;
	}
	public static String getCurrDeviceMac() {
		if(mAtSmarthome!=null){
			return mAtSmarthome.getCurrDevMac();
		}else{
			return null;
		}
	}
	/**
	 * Returns false for an empty type or mac. Without an instance, one is built from the stored
	 * key and id; if none are stored, init fails and the device is not applied.
	 */
	public static boolean chanageDesDevice(Context context,String mdeviceType,String mdeviceMac,String password) {
		LogUitl.d(mdeviceMac+" mdeviceType======="+mdeviceType);
		LogUitl.d("mAtSmarthome is null ====="+(mAtSmarthome==null));
		boolean ret = false;
		if(mdeviceMac!=null&&mdeviceMac.length()>0&&mdeviceType!=null&&mdeviceType.length()>0){
			if(mAtSmarthome!=null){
				mAtSmarthome.chanageConnectDevice(mdeviceType,mdeviceMac,password);
				ret = true;
			}else{
				mAtSmarthome = new ATSmarthome(context);
				ret = mAtSmarthome.init(mAtSmarthome.getAppkey(),mAtSmarthome.getAppId());
				if(ret)
					mAtSmarthome.chanageConnectDevice(mdeviceType,mdeviceMac,password);
			}
		}
		return ret;
	}
	public static void disconnectDevice() {
		if(mAtSmarthome!=null) {
			mAtSmarthome.unBindDevice();
		}
	}
	
	/**
	 * Unregisters the receiver, stops both executors and drops the instance; a later call to a
	 * static method creates a fresh one.
	 */
	public static void onDestorySmartHome() {
		if(mAtSmarthome!=null){
			mAtSmarthome.onDestory();
			mAtSmarthome = null;
		}
	}
	/**
	 * The account must be non-null, because length() is called before the instance check; an empty
	 * account, or no instance, returns false.
	 */
	public static boolean setFromAccount(String from_account){
		boolean ret = false;
		if(from_account.length()>0&&mAtSmarthome!=null){
			mAtSmarthome.setmFromAccount(from_account);
			ret = true;
		}
		return ret;
	}
	/**
	 * Same effect as setCallBack.
	 */
	public static void setATDataUpCallBack(ATDataUpCallBack mmAtDataUpCallBack) {
		mAtDataUpCallBack = mmAtDataUpCallBack;
	}
	public static ATDataUpCallBack getATDataUpCallBack() {
		return mAtDataUpCallBack;
	}
}
