/**
 * Stand-in for the home's devices, which can't be had here: one gateway and one Zigbee coordinator
 * on 127.0.0.1, started in-process by tests and examples. It answers the LAN search on UDP 9200,
 * is the gateway on TCP 9101 (DataHead frames, AT_Aes under the app key, then a dynamic key) and
 * the coordinator on HTTP 80 (POST /lua, long poll GET /lua/getall). Both serve one small device
 * list; every answer is computed from the request and that list. As a CloudServer.Device it also
 * answers control messages that reach the gateway's account through the cloud.
 */
package standin;

import at.smarthome.AT_Aes;
import at.smarthome.AT_DevUpTypeFinalManager;
import at.smarthome.AT_DeviceActionHelper;
import at.smarthome.AT_PortFinalManager;
import at.smarthome.AT_Scene;
import at.smarthome.atshared.control.DataHead;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDevices implements CloudServer.Device {

	public static final String GATEWAY_MAC = "a0:b1:c2:00:00:01";
	public static final String GATEWAY_SIP = "gw10001";
	public static final String COORDIN_MAC = "a0:b1:c2:00:00:02";
	public static final String COORDIN_SIP = "zb10002";
	public static final int COORDIN_PORT = 80;

	final String appKey;
	/** the coordinator's device password */
	public volatile String coordinPassword = "";
	/** the address the search reply gives for the gateway */
	public volatile String gatewayIp = "127.0.0.1";
	/** gateway heartbeat period */
	public volatile long heartbeatMillis = 20000;
	/** how long the coordinator holds a /lua/getall */
	public volatile long pollHoldMillis = 3000;
	/** accounts the gateway refuses with permissions_error */
	public final Set<String> refusedAccounts = ConcurrentHashMap.newKeySet();
	public final AtomicInteger gatewayLogins = new AtomicInteger();
	public final AtomicInteger heartbeatAnswers = new AtomicInteger();

	final List<JSONObject> devices = new ArrayList<JSONObject>();
	final Map<String, String> coordinSessions = new HashMap<String, String>();
	final Map<String, List<JSONObject>> coordinQueues = new HashMap<String, List<JSONObject>>();
	final List<java.io.Closeable> open = new CopyOnWriteArrayList<java.io.Closeable>();
	final ExecutorService threads = Executors.newCachedThreadPool();
	final SecureRandom random = new SecureRandom();
	HttpServer http;
	volatile boolean stopped = false;

	public HomeDevices(String appKey) {
		this.appKey = appKey;
		addDevice(1, "living room light", 18, "living room");
		addDevice(2, "bedroom dimmer", 21, "bedroom");
		addDevice(3, "bedroom curtain", 22, "bedroom");
		addDevice(4, "door sensor", 161, "hall");
	}

	private void addDevice(int id, String name, int uptype, String room) {
		try {
			devices.add(new JSONObject().put("dev_id", id).put("dev_name", name).put("dev_uptype", uptype)
					.put("room_name", room).put("dev_state", new JSONObject().put("power", "off")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public HomeDevices start() throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, AT_PortFinalManager.UDP_BROADKEST_PORT));
		final ServerSocket tcp = new ServerSocket(AT_PortFinalManager.BUSINESS_TCPCOMMAND, 10, local);
		open.add(udp);
		open.add(tcp);
		threads.execute(() -> answerSearch(udp));
		threads.execute(() -> {
			while (!stopped) {
				try {
					Socket link = tcp.accept();
					open.add(link);
					threads.execute(() -> serveGateway(link));
				} catch (IOException e) {
					return;
				}
			}
		});
		http = HttpServer.create(new InetSocketAddress(local, COORDIN_PORT), 10);
		http.setExecutor(threads);
		http.createContext("/lua", this::serveCoordin);
		http.start();
		return this;
	}

	public void stop() {
		stopped = true;
		synchronized (coordinQueues) {
			coordinQueues.notifyAll();
		}
		if (http != null) {
			http.stop(0);
		}
		for (java.io.Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
		threads.shutdownNow();
	}

	// ---- the device list, shared by gateway, coordinator and cloud ----

	/** The answer to one request and, for a device_control that changed a device, its state push. */
	public synchronized JSONObject[] onMessage(JSONObject req) throws Exception {
		String type = req.getString("msg_type");
		JSONObject answer = new JSONObject().put("msg_type", type).put("command", req.optString("command"))
				.put("result", "success");
		JSONObject push = null;
		if (type.equals("device_manager")) {
			answer.put("devices", new JSONArray(devices.toString()));
		} else if (type.equals("room_manager")) {
			Set<String> names = new LinkedHashSet<String>();
			for (JSONObject dev : devices) {
				names.add(dev.getString("room_name"));
			}
			JSONArray rooms = new JSONArray();
			for (String name : names) {
				rooms.put(new JSONObject().put("room_id", rooms.length() + 1).put("room_name", name));
			}
			answer.put("rooms", rooms);
		} else if (type.equals("combination_control_manager")) {
			JSONArray combs = new JSONArray();
			for (String scene : new String[] { AT_Scene.welcome, AT_Scene.leave }) {
				combs.put(new JSONObject().put("comb_control_id", combs.length() + 1).put("control_name", scene)
						.put("scene_image", scene));
			}
			answer.put("combs", combs);
		} else if (type.equals("device_control")) {
			push = control(req, answer);
		} else {
			answer.put("result", "unsupported");
		}
		return new JSONObject[] { answer, push };
	}

	private JSONObject control(JSONObject req, JSONObject answer) throws Exception {
		int id = req.optInt("dev_id", -1);
		String command = req.optString("func_command");
		answer.put("dev_id", id).put("func_command", command);
		JSONObject device = null;
		for (JSONObject dev : devices) {
			if (dev.getInt("dev_id") == id) {
				device = dev;
			}
		}
		String param = AT_DeviceActionHelper.getParams(req.optJSONObject("func_value"));
		if (device == null) {
			answer.put("result", "dev_not_found");
		} else if (AT_DevUpTypeFinalManager.isCanControl(device.getInt("dev_uptype")) == 0) {
			answer.put("result", "not_controllable");
		} else if (command.equals("on") || command.equals("off")) {
			device.getJSONObject("dev_state").put("power", command);
		} else if (param.isEmpty()) {
			answer.put("result", "param_error");
		} else {
			device.getJSONObject("dev_state").put(command, Integer.parseInt(param));
		}
		if (!answer.getString("result").equals("success")) {
			return null;
		}
		return new JSONObject().put("msg_type", "device_state_info").put("dev_id", id)
				.put("dev_state", new JSONObject(device.getJSONObject("dev_state").toString()));
	}

	String newKey() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder key = new StringBuilder();
		while (key.length() < 16) {
			key.append(chars.charAt(random.nextInt(chars.length())));
		}
		return key.toString();
	}

	// ---- LAN search ----

	private void answerSearch(DatagramSocket udp) {
		byte[] buf = new byte[2048];
		while (!stopped) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udp.receive(packet);
				JSONObject req = new JSONObject(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
				if (!"search_device".equals(req.optString("msg_type"))) {
					continue;
				}
				JSONObject[] replies = {
						reply("gateway", GATEWAY_MAC, gatewayIp, AT_PortFinalManager.BUSINESS_TCPCOMMAND, GATEWAY_SIP).put("data_length", 4),
						reply("coordin_zigbee", COORDIN_MAC, "127.0.0.1", COORDIN_PORT, COORDIN_SIP) };
				for (JSONObject reply : replies) {
					byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			} catch (Exception e) {
				// not a search request
			}
		}
	}

	private JSONObject reply(String type, String mac, String ip, int port, String sip) throws Exception {
		return new JSONObject().put("device_type", type).put("server_mac", mac).put("server_ip", ip)
				.put("server_port", port).put("sip_addr", sip);
	}

	// ---- gateway: TCP 9101 ----

	private void serveGateway(Socket link) {
		String[] dynamic = { null };
		Thread beat = new Thread(() -> {
			try {
				while (!stopped) {
					Thread.sleep(heartbeatMillis);
					if (dynamic[0] != null) {
						sendFrame(link, new JSONObject().put("msg_type", "heartbeat").put("command", "heart"), "dynamic", dynamic[0]);
					}
				}
			} catch (Exception e) {
				// link closed or stand-in stopped
			}
		});
		beat.setDaemon(true);
		beat.start();
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			while (!stopped) {
				JSONObject frame = new JSONObject(DataHead.readFrame(in, 4));
				boolean isPrivate = "private".equals(frame.optString("encrypt"));
				String text = AT_Aes.getDecodeByKey(frame.optString("msg"), isPrivate ? appKey : dynamic[0]);
				if (text == null) {
					continue; // not under a key of this link
				}
				JSONObject req = new JSONObject(text);
				String type = req.getString("msg_type");
				if (type.equals("gateway_manager") && "login".equals(req.optString("command"))) {
					JSONObject answer = new JSONObject().put("msg_type", type).put("command", "login");
					if (refusedAccounts.contains(req.optString("from_account"))) {
						answer.put("result", "permissions_error");
					} else {
						dynamic[0] = newKey();
						gatewayLogins.incrementAndGet();
						answer.put("result", "success").put("dynamic_key", dynamic[0]);
					}
					sendFrame(link, answer, "private", appKey);
				} else if (type.equals("heartbeat")) {
					if ("success".equals(req.optString("result"))) {
						heartbeatAnswers.incrementAndGet();
					}
				} else if (dynamic[0] != null) {
					for (JSONObject out : onMessage(req)) {
						if (out != null) {
							sendFrame(link, out, "dynamic", dynamic[0]);
						}
					}
				}
			}
		} catch (Exception e) {
			// link closed
		} finally {
			beat.interrupt();
			try {
				link.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void sendFrame(Socket link, JSONObject msg, String encrypt, String key) throws IOException {
		String frame = DataHead.recvMsgAddHeadByCommand("gateway", msg.toString(), encrypt, key, 4);
		synchronized (link) {
			OutputStream out = link.getOutputStream();
			out.write(frame.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	// ---- coordinator: HTTP 80 ----

	private void serveCoordin(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			if (exchange.getRequestURI().getPath().endsWith("/getall")) {
				answer = poll(exchange.getRequestURI().getQuery());
			} else {
				answer = post(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject post(JSONObject req) throws Exception {
		if ("private".equals(req.optString("encrypt"))) {
			JSONObject login = new JSONObject(AT_Aes.getDecodeByKey(req.getString("msg"), appKey));
			JSONObject answer = new JSONObject().put("msg_type", "gateway_manager").put("command", login.optString("command"));
			if (!"login".equals(login.optString("command")) || !coordinPassword.equals(login.optString("password"))) {
				answer.put("result", "password_error");
			} else {
				String token = newKey();
				String key = newKey();
				synchronized (coordinQueues) {
					coordinSessions.put(token, key);
					coordinQueues.put(token, new ArrayList<JSONObject>());
				}
				answer.put("result", "success").put("dynamic_key", key).put("token", token);
			}
			return encrypted("private", answer, appKey);
		}
		String token = req.optString("token");
		String key;
		synchronized (coordinQueues) {
			key = coordinSessions.get(token);
		}
		JSONObject msg = new JSONObject(AT_Aes.getDecodeByKey(req.getString("msg"), key));
		JSONObject[] out;
		if ("loginout".equals(msg.optString("command"))) {
			synchronized (coordinQueues) {
				coordinSessions.remove(token);
				coordinQueues.remove(token);
			}
			out = new JSONObject[] { new JSONObject().put("msg_type", "gateway_manager").put("command", "loginout")
					.put("result", "success"), null };
		} else {
			out = onMessage(msg);
		}
		if (out[1] != null) {
			synchronized (coordinQueues) {
				coordinQueues.get(token).add(out[1]);
				coordinQueues.notifyAll();
			}
		}
		return encrypted("dynamic", out[0], key);
	}

	private JSONObject poll(String query) throws Exception {
		String token = query.replaceAll("^.*tok=([^&]*).*$", "$1");
		JSONArray messages = new JSONArray();
		String key;
		synchronized (coordinQueues) {
			key = coordinSessions.get(token);
			if (key == null) {
				messages.put(new JSONObject().put("msg_type", "heartbeat").put("result", "faild").put("reason", "token_error"));
				return encrypted("private", messages, appKey);
			}
			long end = System.currentTimeMillis() + pollHoldMillis;
			List<JSONObject> queue = coordinQueues.get(token);
			while (!stopped && queue.isEmpty() && System.currentTimeMillis() < end) {
				coordinQueues.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			for (JSONObject msg : queue) {
				messages.put(msg);
			}
			queue.clear();
		}
		if (messages.length() == 0) {
			messages.put(new JSONObject().put("msg_type", "heartbeat").put("result", "success"));
		}
		return encrypted("dynamic", messages, key);
	}

	private JSONObject encrypted(String encrypt, Object msg, String key) throws Exception {
		return new JSONObject().put("encrypt", encrypt).put("msg", AT_Aes.setEncodeByKey(msg.toString(), key));
	}
}
