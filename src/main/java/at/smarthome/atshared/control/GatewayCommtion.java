/*
 * Keeps one TCP link to a gateway. The constructor starts a thread that connects, sends a login
 * encrypted with the app key, and then reads frames until the link fails or distory runs. Commands
 * sent before login wait in waitLogin; the successful login reply supplies the dynamic key, which
 * encrypts those and all later commands and also triggers three queries. Writes go through a
 * single-thread executor, so they leave in call order.
 */
package at.smarthome.atshared.control;

import android.content.Context;

import at.smarthome.AT_Aes;
import at.smarthome.AT_RoleFinalManager;

import com.xhc.sbh.tool.lists.logcats.LogUitl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 手机与局域网网关的TCP连接: 与 ATSmarthome 同样的协议, 登录后用动态密钥
 */
public class GatewayCommtion {

	public interface AtGatewayDataBackCall {
		void dataBackCall(JSONObject json);

		void connectState(boolean state);
	}

	Context mContext;
	String appId;
	String appKey;
	String ip;
	int port;
	String fromAccount;
	AtGatewayDataBackCall mBackCall;
	int dataLength;
	Socket socket;
	OutputStream out;
	String dynamic;
	/**
	 * Cleared only in distory; send and connect check it under the same lock, so no task is handed
	 * to the executor after its shutdown.
	 */
	boolean running = true;
	List<String> waitLogin = new ArrayList<String>();
	ExecutorService singleSendThread = Executors.newSingleThreadExecutor();

	public GatewayCommtion(Context context, String appId, String appKey, String ip, int port, String fromAccount,
			AtGatewayDataBackCall back, int dataLength) {
		this.mContext = context;
		this.appId = appId;
		this.appKey = appKey;
		this.ip = ip;
		this.port = port;
		this.fromAccount = fromAccount;
		this.mBackCall = back;
		this.dataLength = dataLength;
		new Thread(connect, "GatewayCommtion").start();
	}

	/** 登录前的命令等登录成功后再发 */
	public synchronized void sendDataToMainControl(String command) {
		// onMessage takes the same lock to store the key and drain waitLogin, so a command is
		// either queued before the drain or sent with the key, never lost between.
		if (dynamic == null) {
			waitLogin.add(command);
		} else {
			send(command, "dynamic", dynamic);
		}
	}

	public void distory() {
		AtGatewayDataBackCall back;
		synchronized (this) {
			// A second call returns here, so connectState(false) is reported once; closing the
			// socket unblocks the read thread.
			if (!running) {
				return;
			}
			running = false;
			back = mBackCall;
			mBackCall = null;
			singleSendThread.shutdown();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				LogUitl.d(e.getMessage());
			}
		}
		if (back != null) {
			back.connectState(false);
		}
	}

	private synchronized void send(final String command, final String encrypt, final String key) {
		if (!running) {
			return;
		}
		singleSendThread.execute(new Runnable() {
			@Override
			public void run() {
				String msg = DataHead.recvMsgAddHeadByCommand(appId, command, encrypt, key, dataLength);
				try {
					if (msg != null) {
						out.write(msg.getBytes(StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					LogUitl.d("gateway send error==" + e.getMessage());
				}
			}
		});
	}

	private void onMessage(String frame) throws Exception {
		JSONObject body = new JSONObject(frame);
		// Frames marked private use the app key and others use the dynamic key; before login
		// dynamic is null, so such a frame fails to parse and the read loop only logs it.
		boolean isPrivate = "private".equals(body.getString("encrypt"));
		JSONObject json = new JSONObject(AT_Aes.getDecodeByKey(body.getString("msg"), isPrivate ? appKey : dynamic));
		String msg_type = json.getString("msg_type");
		if (msg_type.equals("heartbeat")) {
			// A heartbeat is echoed back with result success through sendDataToMainControl, so it
			// waits for login like any other command.
			json.put("result", "success");
			sendDataToMainControl(json.toString());
			return;
		}
		if (msg_type.equals("gateway_manager") && "login".equals(json.optString("command"))
				&& "success".equals(json.optString("result"))) {
			synchronized (this) {
				dynamic = json.getString("dynamic_key");
				for (String command : waitLogin) {
					send(command, "dynamic", dynamic);
				}
				waitLogin.clear();
			}
			for (String query : new String[] { "device_manager", "room_manager", "combination_control_manager" }) {
				JSONObject jsonO = new JSONObject();
				jsonO.put("msg_type", query);
				jsonO.put("command", "query");
				jsonO.put("from_role", AT_RoleFinalManager.PHONE);
				jsonO.put("from_account", fromAccount);
				sendDataToMainControl(jsonO.toString());
			}
			AtGatewayDataBackCall back = mBackCall;
			if (back != null) {
				back.connectState(true);
			}
			return;
		}
		AtGatewayDataBackCall back = mBackCall;
		if (back != null) {
			back.dataBackCall(json);
		}
	}

	Runnable connect = new Runnable() {
		@Override
		public void run() {
			try {
				// The socket is published under the lock before connecting, so distory during the
				// 10 s connect can close it; if distory already ran, the thread stops here.
				Socket mSocket = new Socket();
				synchronized (GatewayCommtion.this) {
					if (!running) {
						return;
					}
					socket = mSocket;
				}
				mSocket.connect(new InetSocketAddress(ip, port), 10 * 1000);
				mSocket.setKeepAlive(true);
				mSocket.setTcpNoDelay(true);
				out = mSocket.getOutputStream();
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				JSONObject login = new JSONObject();
				login.put("msg_type", "gateway_manager");
				login.put("command", "login");
				login.put("from_role", AT_RoleFinalManager.PHONE);
				login.put("from_account", fromAccount);
				login.put("app_id", appId);
				send(login.toString(), "private", appKey);
				// A readFrame failure leaves this loop through the outer catch; a bad message
				// inside a good frame is logged and reading continues.
				while (running) {
					String frame = DataHead.readFrame(in, dataLength);
					try {
						onMessage(frame);
					} catch (Exception e) {
						LogUitl.d("gateway message error==" + e.getMessage());
					}
				}
			} catch (Exception e) {
				LogUitl.d("gateway link error==" + e.getMessage());
			}
			distory();
		}
	};
}
