/*
 * Talks to the cloud server over HTTP. init stores the account and sends a no-password login, and
 * send queues commands on one thread so they post in order. Every reply goes to the
 * IHttpConnectServer listener. A reply with a token saves it for later requests and starts one
 * recv thread, which posts recv in a loop until the object is closed. The first good reply reports
 * connectSuccess; an IO failure or a someone_login answer closes the object for good.
 */
package com.at.smarthome.siplib.server;

import android.content.Context;

import at.smarthome.AT_PortFinalManager;
import at.smarthome.HttpUtils2;
import at.smarthome.IHttpConnectServer;

import com.at.smarthome.siplib.core.AtSipKitEnv;
import com.xhc.sbh.tool.lists.logcats.LogUitl;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 手机与云服务器的HTTP连接: 每个命令POST一个JSON, 回复一个JSON; recv 长轮询接收服务器下发的消息
 */
public class HttpConnectServer {

	Context context;
	String vid;
	String pid;
	String username;
	String loginType;
	String role;
	volatile String token;
	IHttpConnectServer mListener;
	volatile boolean connected = false;
	volatile boolean closed = false;
	boolean recvRunning = false;
	/**
	 * Only commands pass through this queue; recv posts run on their own thread, outside it.
	 */
	ExecutorService singleSendThread = Executors.newSingleThreadExecutor();

	public HttpConnectServer(Context context, String vid, String pid) {
		this.context = context;
		this.vid = vid;
		this.pid = pid;
	}

	public void setCallListener(IHttpConnectServer listener) {
		mListener = listener;
	}

	public void init(Context context, String username, String loginType, String role) {
		this.context = context;
		this.username = username;
		this.loginType = loginType;
		this.role = role;
		login();
	}

	public void login() {
		try {
			JSONObject jsonO = new JSONObject();
			jsonO.put("cmd", "login_nopasswd");
			jsonO.put("from_username", username);
			jsonO.put("login_type", loginType);
			jsonO.put("type", role);
			jsonO.put("vid", vid);
			jsonO.put("pid", pid);
			send(jsonO);
		} catch (Exception e) {
			LogUitl.d(e.getMessage());
		}
	}

	public void send(final JSONObject jsonO) {
		try {
			if (!jsonO.has("from_username")) {
				jsonO.put("from_username", username);
			}
			// After close the executor is shut down, so execute throws RejectedExecutionException,
			// which is logged and the command dropped.
			singleSendThread.execute(new Runnable() {
				@Override
				public void run() {
					post(jsonO);
				}
			});
		} catch (Exception e) {
			LogUitl.d("http send error==" + e.getMessage());
		}
	}

	public boolean isConnect() {
		return connected && !closed;
	}

	public void close() {
		closed = true;
		connected = false;
		singleSendThread.shutdown();
	}

	public void getAllFriend() {
		sendCmd("get_all_friend");
	}

	public void getUnFriend() {
		sendCmd("get_un_friend");
	}

	private void sendCmd(String cmd) {
		try {
			send(new JSONObject().put("cmd", cmd));
		} catch (Exception e) {
			LogUitl.d(e.getMessage());
		}
	}

	/** 一次请求, 回复交给监听者; IO失败时连接断开 */
	private void post(JSONObject jsonO) {
		if (closed) {
			return;
		}
		try {
			if (token != null) {
				jsonO.put("token", token);
			}
			// The URL is built anew for each request, so a changed server host takes effect on the
			// next post.
			String url = "http://" + AtSipKitEnv.getServerHost(context) + ":" + AT_PortFinalManager.HTTP_SERVER + "/";
			JSONObject result = new JSONObject(HttpUtils2.doHttpPost(url, jsonO.toString()));
			// A reply that arrives after close is dropped without reaching the listener.
			if (closed) {
				return;
			}
			if (!connected) {
				connected = true;
				mListener.connectSuccess();
			}
			if ("login_out".equals(result.optString("cmd")) && "someone_login".equals(result.optString("result"))) {
				close();
				mListener.someone_login();
				return;
			}
			if (result.has("token")) {
				token = result.getString("token");
				startRecv();
			}
			mListener.serverResult(result);
		} catch (IOException e) {
			LogUitl.d("http server error==" + e.getMessage());
			// Any IOException, including a read time-out after 40 s of silence, closes the object
			// and reports disconnectError.
			lost();
		} catch (Exception e) {
			LogUitl.d("http server answer error==" + e.getMessage());
		}
	}

	/**
	 * Synchronized with a closed check, so when the send thread and the recv thread fail together
	 * the listener hears disconnectError once.
	 */
	private synchronized void lost() {
		if (!closed) {
			close();
			mListener.disconnectError();
		}
	}

	private synchronized void startRecv() {
		// Later tokens reuse the running recv thread rather than starting another.
		if (recvRunning) {
			return;
		}
		recvRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!closed) {
						post(new JSONObject().put("cmd", "recv").put("from_username", username));
					}
				} catch (Exception e) {
					LogUitl.d(e.getMessage());
				}
			}
		}, "HttpConnectServer.recv").start();
	}
}
