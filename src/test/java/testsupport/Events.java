/*
 * Records each callback from ATSmarthome, SocketServer and the SIP manager as a text line of a
 * short name and its arguments, queued in arrival order from any calling thread. Tests wait with
 * await, none or until, and each of these keeps idling the Robolectric main looper so posted work
 * runs while they poll. Lines taken off the queue stay in seen until an await matches and removes
 * them, so reports may arrive in any order relative to the waits. intent is handed to the SIP
 * manager through getSipIntent.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import at.smarthome.atshared.control.ATDataUpCallBack;

import com.at.smarthome.siplib.interfaces.ISipManager;
import com.at.smarthome.siplib.server.IDataUpCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** What an app or call screen gets from the library, as "name args" lines in arrival order. */
public class Events implements ATDataUpCallBack, IDataUpCallBack, ISipManager {

	/**
	 * A blocking queue, because callbacks can come from threads other than the test's.
	 */
	final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	/**
	 * Lines already polled but not yet matched; only the test thread touches this list, through
	 * take.
	 */
	final List<String> seen = new ArrayList<String>();
	public Intent intent = new Intent();

	/**
	 * Joins the name and each argument with single spaces; append uses String.valueOf, so a null
	 * argument shows as null and a JSON argument as its text.
	 */
	void add(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args) {
			line.append(' ').append(arg);
		}
		lines.add(line.toString());
	}

	/** Runs the main looper until a line of that name containing every part has come; takes and returns it. */
	public String await(String name, String... parts) throws InterruptedException {
		// Gives up after 20 seconds and fails, listing every unmatched line seen.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			String line = take(name, parts);
			if (line != null) {
				return line;
			}
		}
		throw new AssertionError("no " + name + " with " + String.join(", ", parts) + " in " + seen);
	}

	/** Runs the main looper for a second and fails on a line of that name containing every part. */
	public void none(String name, String... parts) throws InterruptedException {
		// none polls for one second only, so it proves absence only within that window.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			String line = take(name, parts);
			if (line != null) {
				throw new AssertionError("unexpected " + line);
			}
		}
	}

	String take(String name, String[] parts) throws InterruptedException {
		// Idling the main looper first runs posted callbacks, so their lines are queued before
		// polling.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes at most one new line per call, waiting up to 20 ms for it.
		String next = lines.poll(20, TimeUnit.MILLISECONDS);
		if (next != null) {
			seen.add(next);
		}
		for (String line : seen) {
			// Adding a space to both sides makes the name match whole: devices matches a devices
			// line but not a devicectrl line. The first matching line in arrival order wins and is
			// removed, so one report satisfies only one await.
			if ((line + " ").startsWith(name + " ") && containsAll(line, parts)) {
				seen.remove(line);
				return line;
			}
		}
		return null;
	}

	/**
	 * Polls the condition every 20 ms, idling the main looper between checks, and fails after 20
	 * seconds.
	 */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Plain substring checks; with no parts, any line of that name matches.
	 */
	static boolean containsAll(String line, String[] parts) {
		for (String part : parts) {
			if (!line.contains(part)) {
				return false;
			}
		}
		return true;
	}

	// ATDataUpCallBack
	public void changeDesHostSmart() {
		add("changeDesHostSmart");
	}

	public void upConnectState(String devType, String mac, boolean state, JSONObject json) {
		add("upConnectState", devType, mac, state, json);
	}

	public void dataCallBackByOther(JSONObject json) {
		add("other", json);
	}

	public void dataCallBackByDevices(JSONObject json) {
		add("devices", json);
	}

	public void dataCallBackByScenes(JSONObject json) {
		add("scenes", json);
	}

	public void dataCallBackByState(JSONObject json) {
		add("state", json);
	}

	public void resultCallBackByDevicectrl(JSONObject json) {
		add("devicectrl", json);
	}

	// IDataUpCallBack
	public void atSmarthomeBackCall(JSONObject json) {
		add("up", json);
	}

	// ISipManager
	public Intent getSipIntent() {
		return intent;
	}

	public void onCallNow(String sipAddr) {
		add("onCallNow", sipAddr);
	}

	public void onCallIncoming(String sipAddr) {
		add("onCallIncoming", sipAddr);
	}

	public void notifyMsg(int code, String msg) {
		add("notifyMsg", code, msg);
	}

	public void onPeerPreviewSize(int width, int height) {
		add("onPeerPreviewSize", width, height);
	}

	public void onTimeTick(int type, int time) {
		add("onTimeTick", type, time);
	}

	public void onHangup() {
		add("onHangup");
	}

	public void onSubCall(int index) {
		add("onSubCall", index);
	}

	public void onCallAccepted() {
		add("onCallAccepted");
	}

	public void onSubCallAccepted() {
		add("onSubCallAccepted");
	}

	public void askForRecord(int index) {
		add("askForRecord", index);
	}

	public void onRecordReceive() {
		add("onRecordReceive");
	}
}
