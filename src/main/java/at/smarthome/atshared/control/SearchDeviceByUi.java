/*
 * Searches the LAN for devices by UDP broadcast. searchServer marks a request and extends the
 * listening window. One listener thread sends each marked request and passes every JSON reply to
 * the current SearchBack until the window ends or destory is called. The object's lock guards the
 * state that callers and the thread share.
 */
package at.smarthome.atshared.control;

import at.smarthome.AT_PortFinalManager;
import at.smarthome.NetworkUtil;

import com.xhc.sbh.tool.lists.logcats.LogUitl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 局域网UDP搜索网关与协调器: 每个回复是一个设备的JSON
 */
public class SearchDeviceByUi {

	public interface SearchBack {
		void searchBack(String device_type, JSONObject json);
	}

	/** 每次搜索后监听回复的时间 */
	public static final int LISTEN_TIME = 5000;

	String fromAccount;
	String appId;
	volatile SearchBack mSearchBack;
	DatagramSocket socket;
	Thread listenThread;
	boolean sendRequest = false;
	boolean destoryed = false;
	long listenUntil = 0;

	public SearchDeviceByUi(String fromAccount, SearchBack back, String appId) {
		this.fromAccount = fromAccount;
		this.mSearchBack = back;
		this.appId = appId;
	}

	public void setCallBack(SearchBack back) {
		mSearchBack = back;
	}

	/** 发送搜索请求; 正在监听时只再发一次请求 */
	public synchronized void searchServer() {
		if (destoryed) {
			return;
		}
		sendRequest = true;
		// Each call pushes the end to 5 s past now, so a search at t=0 and another at t=3 s keep
		// one thread listening until t=8 s.
		listenUntil = System.currentTimeMillis() + LISTEN_TIME;
		if (listenThread == null) {
			listenThread = new Thread(listen, "SearchDeviceByUi");
			listenThread.start();
		}
	}

	public synchronized void destory() {
		destoryed = true;
		if (socket != null) {
			socket.close();
		}
	}

	private synchronized boolean keepListening() {
		if (destoryed || System.currentTimeMillis() >= listenUntil) {
			// Clearing listenThread under the lock that searchServer also holds lets the next
			// search start a fresh thread once this one has decided to stop.
			listenThread = null;
			return false;
		}
		return true;
	}

	private synchronized boolean takeRequest() {
		boolean send = sendRequest;
		sendRequest = false;
		return send;
	}

	static String getBroadcast() {
		String broadcast = System.getProperty("at.smarthome.broadcast");
		if (broadcast == null) {
			broadcast = NetworkUtil.getBroadcast();
		}
		// A system property takes priority over NetworkUtil; with neither, the limited broadcast
		// address is used.
		return broadcast == null ? "255.255.255.255" : broadcast;
	}

	Runnable listen = new Runnable() {
		@Override
		public void run() {
			try (DatagramSocket udp = new DatagramSocket()) {
				// destoryed is checked after socket is published, so a destory before this point
				// stops the thread here and one after it closes the socket.
				synchronized (SearchDeviceByUi.this) {
					socket = udp;
					if (destoryed) {
						return;
					}
				}
				udp.setBroadcast(true);
				// The 500 ms receive time-out lets the loop check the window and send new requests
				// at least twice a second while no replies arrive.
				udp.setSoTimeout(500);
				byte[] buf = new byte[2048];
				while (keepListening()) {
					if (takeRequest()) {
						JSONObject request = new JSONObject();
						request.put("msg_type", "search_device");
						request.put("from_account", fromAccount);
						request.put("app_id", appId);
						byte[] data = request.toString().getBytes(StandardCharsets.UTF_8);
						udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(getBroadcast()),
								AT_PortFinalManager.UDP_BROADKEST_PORT));
					}
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						udp.receive(packet);
					} catch (SocketTimeoutException e) {
						continue;
					}
					try {
						JSONObject json = new JSONObject(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
						SearchBack back = mSearchBack;
						if (back != null) {
							back.searchBack(json.optString("device_type"), json);
						}
					} catch (Exception e) {
						LogUitl.d("search reply error==" + e.getMessage());
					}
				}
			} catch (Exception e) {
				LogUitl.d("search error==" + e.getMessage());
			} finally {
				synchronized (SearchDeviceByUi.this) {
					// Clears the field only if it still names this thread, so a thread started by
					// a later search is not forgotten.
					if (listenThread == Thread.currentThread()) {
						listenThread = null;
					}
				}
			}
		}
	};
}
