/**
 * Stand-in for the native SIP stack (JNI android.sip.atsipstack), which can't be had here: a
 * Robolectric shadow with only the members the code calls. It keeps the calls (index, peer, in or
 * out, state), answers from them, and sends the com.att.siptalk.* broadcasts that AtSipKitMgr
 * reads. The far-end calls (incomingCall, peerAnswers, peerHangsUp, ...) let a test or example play
 * the other side, and stream media into AtSipKitMgr's local sockets as the stack does.
 */
package standin;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.sip.atsipstack;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(atsipstack.class)
public class ShadowAtsipstack {

	static final int MAX_CALLS = 5;
	/** per index: peer, "in" or "out", state; null when idle */
	static final Object[][] calls = new Object[MAX_CALLS][];

	public static final List<String> dialed = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> messagesSent = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> recordings = Collections.synchronizedList(new ArrayList<String>());
	/** {index, bytes, width, height} of each RtpVideoSend */
	public static final List<Object[]> videoSent = Collections.synchronizedList(new ArrayList<Object[]>());
	/** {bytes, width, height} of each Render */
	public static final List<Object[]> rendered = Collections.synchronizedList(new ArrayList<Object[]>());
	public static volatile int audioPackets = 0;
	/** {index, bytes} of the last RtpAudioSend */
	public static volatile Object[] lastAudio = null;

	/** Robolectric resets only its own shadows: a test calls this before it starts. */
	public static synchronized void reset() {
		Arrays.fill(calls, null);
		dialed.clear();
		messagesSent.clear();
		recordings.clear();
		videoSent.clear();
		rendered.clear();
		audioPackets = 0;
		lastAudio = null;
	}

	private static synchronized int newCall(String peer, String direction, int state) {
		if (peer == null || peer.isEmpty()) {
			return -1;
		}
		for (int i = 0; i < MAX_CALLS; i++) {
			if (calls[i] == null) {
				calls[i] = new Object[] { peer, direction, state };
				return i;
			}
		}
		return -1;
	}

	private static synchronized Object[] call(int index) {
		return index >= 0 && index < MAX_CALLS ? calls[index] : null;
	}

	private static synchronized int nth(String direction, int n) {
		for (int i = 0; i < MAX_CALLS; i++) {
			if (calls[i] != null && calls[i][1].equals(direction) && n-- == 0) {
				return i;
			}
		}
		return -1;
	}

	private static void setState(int index, int state, int reason) {
		boolean allIdle;
		synchronized (ShadowAtsipstack.class) {
			if (state == 0) {
				calls[index] = null;
			} else {
				calls[index][2] = state;
			}
			allIdle = nth("in", 0) < 0 && nth("out", 0) < 0;
		}
		broadcast(new Intent("com.att.siptalk.state").putExtra("index", index).putExtra("state", state)
				.putExtra("reason", reason).putExtra("allidle", allIdle ? 1 : 0));
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	@Implementation
	protected static int NormalCall(String from, String peer) {
		dialed.add("NormalCall " + peer);
		return newCall(peer, "out", 1);
	}

	@Implementation
	protected static int MonitorCall(String from, String peer, String password, int isEncode) {
		dialed.add("MonitorCall " + peer + " " + password);
		return newCall(peer, "out", 1);
	}

	@Implementation
	protected static int PhoneMonitorCall(String from, String peer, String doorSip, String callerSip, String passwd) {
		dialed.add("PhoneMonitorCall " + peer + " " + doorSip);
		return newCall(peer, "out", 1);
	}

	@Implementation
	protected static int GetInIndex(int n) {
		return nth("in", n);
	}

	@Implementation
	protected static int GetOutIndex(int n) {
		return nth("out", n);
	}

	@Implementation
	protected static int GetCallState(int index) {
		Object[] call = call(index);
		return call == null ? 0 : (Integer) call[2];
	}

	@Implementation
	protected static String GetCallPeerName(int index) {
		Object[] call = call(index);
		return call == null ? "" : (String) call[0];
	}

	@Implementation
	protected static int Answer(int index) {
		Object[] call = call(index);
		if (call == null || !"in".equals(call[1])) {
			return -1;
		}
		setState(index, 3, 200);
		return 0;
	}

	@Implementation
	protected static int HangUp(int index) {
		if (call(index) == null) {
			return -1;
		}
		setState(index, 0, 200);
		return 0;
	}

	@Implementation
	protected static void HangUpAll() {
		for (int i = 0; i < MAX_CALLS; i++) {
			HangUp(i);
		}
	}

	@Implementation
	protected static int NeedRecord(int index) {
		broadcast(new Intent("com.att.siptalk.recordstate").putExtra("index", index).putExtra("state", 1));
		return 0;
	}

	@Implementation
	protected static int RecordStart(int index, String path) {
		recordings.add(index + " " + path);
		return 0;
	}

	@Implementation
	protected static int RtpAudioSend(int index, byte[] buf, int len, int timestamp) {
		lastAudio = new Object[] { index, Arrays.copyOf(buf, len) };
		audioPackets++;
		return len;
	}

	@Implementation
	protected static int RtpVideoSend(int index, byte[] buf, int len, int width, int height, int timestamp) {
		videoSent.add(new Object[] { index, Arrays.copyOf(buf, len), width, height });
		return len;
	}

	@Implementation
	protected static int Render(byte[] frame, int width, int height) {
		rendered.add(new Object[] { frame.clone(), width, height });
		return 0;
	}

	@Implementation
	protected static int DeviceMsgSend(int index, String msg) {
		messagesSent.add(index + " " + msg);
		return 0;
	}

	// ---- the far end ----

	/** A call comes in from peer: state 2, ringing. */
	public static int incomingCall(String peer) {
		int index = newCall(peer, "in", 2);
		setState(index, 2, 180);
		return index;
	}

	public static void peerAnswers(int index) {
		setState(index, 3, 200);
	}

	/** Another extension took the call: state 4. */
	public static void acceptedByOther(int index) {
		setState(index, 4, 200);
	}

	/** The peer ends the call; reason 200 is a hang-up, 404 an unreachable peer. */
	public static void peerHangsUp(int index, int reason) {
		setState(index, 0, reason);
	}

	public static void askRecord(int index) {
		broadcast(new Intent("com.att.siptalk.recordstate").putExtra("index", index).putExtra("state", 0));
	}

	public static void userMessage(String msg) {
		broadcast(new Intent("com.att.siptalk.usrmsg").putExtra("msg", msg));
	}

	public static void streamVideoCtrl(int width, int height) throws IOException {
		stream("com.att.siptalk.mediactrl.localsocket", ("{\"cmd\":\"video_ctrl\",\"state\":\"open\",\"w\":\"" + width
				+ "\",\"h\":\"" + height + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	public static void streamFrame(byte[] frame) throws IOException {
		stream("com.att.siptalk.videostream.localsocket", frame);
	}

	public static void streamAudio(byte[] pcm) throws IOException {
		stream("com.att.siptalk.audiostream.localsocket", pcm);
	}

	private static void stream(String name, byte[] data) throws IOException {
		LocalSocket socket = new LocalSocket();
		try {
			socket.connect(new LocalSocketAddress(name));
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		} finally {
			socket.close();
		}
	}
}
