/**
 * Stand-in for the cloud server, which can't be had here: plain Java on 127.0.0.1:9201, started
 * in-process by tests and examples. Each command is a POST of one JSON object answered by one JSON
 * object, computed from what it has been sent: accounts (register, login_nopasswd with a session
 * token), messages relayed between accounts (send_msg, dev_report), device ids, SIP passwords and
 * friends. A recv is held until a message for that session waits or recvHoldMillis pass; a second
 * login of an account sends someone_login to the older session. Devices served in-process (a
 * Device) answer the messages sent to their account.
 */
package standin;

import at.smarthome.AT_PortFinalManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {

	/** A device account served in-process: the answer to a message and a state report, either may be null. */
	public interface Device {
		JSONObject[] onMessage(JSONObject msg) throws Exception;
	}

	public volatile long recvHoldMillis = 20000;

	final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	final Map<String, String> sessionOf = new HashMap<String, String>();
	final Map<String, Deque<JSONObject>> sessions = new HashMap<String, Deque<JSONObject>>();
	final Map<String, JSONObject> devIds = new HashMap<String, JSONObject>();
	/** device account -> the accounts that control it */
	final Map<String, Set<String>> controllers = new HashMap<String, Set<String>>();
	final Map<String, Device> devices = new HashMap<String, Device>();
	final ExecutorService threads = Executors.newCachedThreadPool();
	HttpServer http;
	boolean stopped = false;

	public CloudServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), AT_PortFinalManager.HTTP_SERVER), 10);
		http.setExecutor(threads);
		http.createContext("/", this::serve);
		http.start();
		return this;
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		http.stop(0);
		threads.shutdownNow();
	}

	public synchronized void attachDevice(String account, Device device) throws Exception {
		devices.put(account, device);
		accounts.put(account, new JSONObject().put("type", "device"));
	}

	public synchronized JSONObject devIdOf(String account) {
		return devIds.get(account);
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body;
		int status = 200;
		try {
			body = handle(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
					.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	synchronized JSONObject handle(JSONObject req) throws Exception {
		String cmd = req.getString("cmd");
		String user = req.optString("from_username");
		JSONObject answer = new JSONObject().put("cmd", cmd).put("result", "success");
		JSONObject account = accounts.get(user);
		if (cmd.equals("register")) {
			if (account != null) {
				answer.put("result", "username_exists");
			} else {
				accounts.put(user, new JSONObject().put("password", req.optString("password")).put("type", req.optString("type")));
			}
		} else if (cmd.equals("login_nopasswd")) {
			if (account == null) {
				answer.put("result", "username_not_found");
			} else {
				String token = UUID.randomUUID().toString();
				String older = sessionOf.put(user, token);
				if (older != null && sessions.containsKey(older)) {
					sessions.get(older).add(new JSONObject().put("cmd", "login_out").put("result", "someone_login"));
					notifyAll();
				}
				sessions.put(token, new ArrayDeque<JSONObject>());
				answer.put("token", token);
			}
		} else if (cmd.equals("recv")) {
			return recv(req.optString("token"));
		} else if (cmd.equals("send_msg")) {
			String to = req.getString("to_username");
			controllers.computeIfAbsent(to, k -> new HashSet<String>()).add(user);
			deliver(to, new JSONObject().put("cmd", "send_msg").put("from_username", user)
					.put("msg", req.getString("msg")).put("subject", req.optString("subject")));
			Device device = devices.get(to);
			if (device != null) {
				JSONObject[] reply = device.onMessage(new JSONObject(req.getString("msg")));
				if (reply[0] != null) {
					deliver(user, new JSONObject().put("cmd", "send_msg").put("from_username", to)
							.put("msg", reply[0].toString()).put("subject", req.optString("subject")));
				}
				if (reply[1] != null) {
					report(to, reply[1].toString());
				}
			}
		} else if (cmd.equals("dev_report")) {
			report(user, req.getString("data"));
		} else if (cmd.equals("set_dev_id")) {
			devIds.put(user, new JSONObject().put("vid", req.optString("vid")).put("pid", req.optString("pid")));
		} else if (cmd.equals("get_sip_passwd")) {
			if (account == null) {
				answer.put("result", "username_not_found");
			} else {
				answer.put("password", account.optString("password"));
			}
		} else if (cmd.equals("get_all_friend") || cmd.equals("get_un_friend")) {
			Set<String> friends = new HashSet<String>();
			for (Map.Entry<String, Set<String>> entry : controllers.entrySet()) {
				if (entry.getKey().equals(user)) {
					friends.addAll(entry.getValue());
				} else if (entry.getValue().contains(user)) {
					friends.add(entry.getKey());
				}
			}
			Set<String> listed = friends;
			if (cmd.equals("get_un_friend")) {
				listed = new HashSet<String>(accounts.keySet());
				listed.removeAll(friends);
				listed.remove(user);
			}
			answer.put("friends", new JSONArray(listed));
		} else {
			answer.put("result", "unknown_cmd");
		}
		return answer;
	}

	private JSONObject recv(String token) throws Exception {
		Deque<JSONObject> queue = sessions.get(token);
		if (queue == null) {
			return new JSONObject().put("cmd", "recv").put("result", "token_error");
		}
		long end = System.currentTimeMillis() + recvHoldMillis;
		while (queue.isEmpty() && !stopped && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		JSONObject msg = queue.poll();
		if (msg == null) {
			return new JSONObject().put("cmd", "recv").put("result", "recv_timeout");
		}
		if ("someone_login".equals(msg.optString("result"))) {
			sessions.remove(token);
		}
		return msg;
	}

	private void deliver(String user, JSONObject msg) {
		Deque<JSONObject> queue = sessions.get(sessionOf.get(user));
		if (queue != null) {
			queue.add(msg);
			notifyAll();
		}
	}

	private void report(String device, String data) throws Exception {
		for (String user : controllers.getOrDefault(device, new HashSet<String>())) {
			deliver(user, new JSONObject().put("cmd", "dev_report").put("ctrl_name", device).put("data", data));
		}
	}
}
