/*
 * Drives the ATSmarthome control entry point end to end against the home device fixture under
 * Robolectric. Each test binds an app key, an account and a target gateway or coordinator, then
 * waits on the Events recorder for the JSON reports that come back through the callback. The tests
 * cover login and the queries after it, control replies and state pushes, heartbeats, wrong
 * passwords and refused accounts, device search, the MAC-switch broadcast and its permission, and
 * the framing of raw TCP traffic. setUp starts a fresh fixture and callback, and tearDown destroys
 * the library before stopping the fixture.
 */
package at.smarthome.atshared.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import at.smarthome.AT_Aes;
import at.smarthome.AT_FuncValueByDevClass;
import at.smarthome.AT_PortFinalManager;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.HomeDevices;
import testsupport.Events;

@RunWith(RobolectricTestRunner.class)
public class ATSmarthomeTest {

	/**
	 * The same key goes to the fixture and to initAtSmarthome; the raw frame test also decrypts
	 * the login with it.
	 */
	static final String APP_KEY = "testAppKey000016";
	Context context = RuntimeEnvironment.getApplication();
	Events events = new Events();
	HomeDevices home;

	@Before
	public void setUp() throws Exception {
		home = new HomeDevices(APP_KEY).start();
		// The callback is static on ATSmarthome and is set before any bind, so reports from the
		// first login reach this recorder.
		ATSmarthome.setCallBack(events);
	}

	@After
	public void tearDown() {
		ATSmarthome.onDestorySmartHome();
		home.stop();
	}

	/**
	 * Runs the three binding steps in the order every test uses: init with the key, set the
	 * account, then choose the device by type, MAC and password. Each step must return true.
	 */
	void bind(String type, String mac, String password) {
		assertTrue(ATSmarthome.initAtSmarthome(context, APP_KEY, "test-app"));
		assertTrue(ATSmarthome.setFromAccount("user-1"));
		assertTrue(ATSmarthome.chanageDesDevice(context, type, mac, password));
	}

	/**
	 * Builds a device_control request from the shared_company role and the account set in bind,
	 * with the per-class func_value from AT_FuncValueByDevClass.
	 */
	static String control(int devId, String command, JSONObject value) throws Exception {
		return new JSONObject().put("msg_type", "device_control").put("command", "control").put("from_role", "shared_company")
				.put("from_account", "user-1").put("dev_id", devId).put("func_command", command).put("func_value", value)
				.toString();
	}

	@Test
	public void initNeedsAKey() {
		// An empty key is refused with false; the same call with a real key then succeeds.
		assertFalse(ATSmarthome.initAtSmarthome(context, "", "test-app"));
		assertTrue(ATSmarthome.initAtSmarthome(context, APP_KEY, "test-app"));
	}

	@Test
	public void gatewayLoginQueriesRoomsDevicesAndScenes() throws Exception {
		// After a gateway login the library reports the gateway itself and its rooms through the
		// other callback, then its devices and its scenes through their own callbacks.
		bind("gateway", HomeDevices.GATEWAY_MAC, "");
		events.await("other", HomeDevices.GATEWAY_MAC);
		events.await("other", "room_manager", "living room");
		events.await("devices", "door sensor");
		events.await("scenes", "welcome");

		// After a destroy, choosing the device again without calling initAtSmarthome still returns
		// true and brings the device list back.
		ATSmarthome.onDestorySmartHome();
		assertTrue(ATSmarthome.chanageDesDevice(context, "gateway", HomeDevices.GATEWAY_MAC, ""));
		events.await("devices", "door sensor");
	}

	@Test
	public void controlAnswersThenPushesStateAndHeartbeatsKeepTheLink() throws Exception {
		// Sets the fixture's heartbeatMillis to 200 so the loop below sees answered heartbeats
		// quickly.
		home.heartbeatMillis = 200;
		bind("gateway", HomeDevices.GATEWAY_MAC, "");
		events.await("devices");
		JSONObject value = AT_FuncValueByDevClass.getFuncValue("dimmer", "brightness", 30);
		ATSmarthome.sendDataToMainControl(context, control(2, "brightness", value));
		// A control first gets its devicectrl reply for dev_id 2, then a state push carrying the
		// new brightness of 30.
		events.await("devicectrl", "\"dev_id\":2", "success");
		events.await("state", "\"brightness\":30");

		// Each pass waits for one more heartbeat answer, then advances the main looper 30 seconds.
		// The login count staying the same shows that answered heartbeats keep the link without a
		// new login.
		int logins = home.gatewayLogins.get();
		for (int check = 0; check < 4; check++) {
			int answered = home.heartbeatAnswers.get();
			Events.until(() -> home.heartbeatAnswers.get() > answered);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		}
		assertEquals(logins, home.gatewayLogins.get());

		// After switching to another MAC and sending again, the wait passes only once no thread's
		// stack holds a frame from the send runnable's class, so the sender must end rather than
		// hang.
		ATSmarthome.chanageDesDevice(context, "gateway", "a0:b1:c2:00:00:09", "");
		ATSmarthome.sendDataToMainControl(context, control(2, "brightness", value));
		String sender = ATSmarthome.mAtSmarthome.sendRunnable.getClass().getName();
		Events.until(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(sender)));
	}

	@Test
	public void coordinatorLoginPollsListsAndControls() throws Exception {
		home.coordinPassword = "pw-2468";
		bind("coordin_zigbee", HomeDevices.COORDIN_MAC, "pw-2468");
		events.await("upConnectState", "coordin_zigbee", HomeDevices.COORDIN_MAC, "true");
		// No log line may contain the coordinator password.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("pw-2468")));
		events.await("devices", "door sensor");
		events.await("scenes", "welcome");
		ATSmarthome.sendDataToMainControl(context, control(1, "on", AT_FuncValueByDevClass.getFuncValue("light", 1)));
		events.await("devicectrl", "\"dev_id\":1", "success");
		events.await("state", "\"power\":\"on\"");
	}

	@Test
	public void coordinatorRefusesAWrongPassword() throws Exception {
		// The fixture wants 2468 but bind gives 1357. The login must fail with password_error,
		// report the link down and send no devices within a second.
		home.coordinPassword = "2468";
		bind("coordin_zigbee", HomeDevices.COORDIN_MAC, "1357");
		events.await("other", "gateway_manager", "password_error");
		events.await("upConnectState", "coordin_zigbee", "false");
		events.none("devices");

		// Rebinding with the right password recovers without another init.
		assertTrue(ATSmarthome.chanageDesDevice(context, "coordin_zigbee", HomeDevices.COORDIN_MAC, "2468"));
		events.await("upConnectState", "coordin_zigbee", HomeDevices.COORDIN_MAC, "true");
		events.await("devices", "door sensor");
	}

	@Test
	public void searchReportsEveryDevice() throws Exception {
		ATSmarthome.initAtSmarthome(context, APP_KEY, "test-app");
		// A search reports each fixture device, the gateway and the zigbee coordinator, through
		// the other callback with its MAC and type.
		ATSmarthome.searchATDevice();
		events.await("other", HomeDevices.GATEWAY_MAC, "gateway");
		events.await("other", HomeDevices.COORDIN_MAC, "coordin_zigbee");
	}

	@Test
	public void modeMacBroadcastSwitchesThenUnbindAndDestroy() throws Exception {
		ATSmarthome.initAtSmarthome(context, APP_KEY, "test-app");
		assertTrue(ATSmarthome.setFromAccount("user-1"));
		Intent modeMac = new Intent("action.mode_mac").putExtra("mode_mac", HomeDevices.GATEWAY_MAC)
				.putExtra("device_type", "gateway").putExtra("device_password", "");
		// Sent before the app holds the MODE_MAC permission, the broadcast must cause no switch
		// within a second. Once the permission is granted, the same broadcast switches the device
		// and the device list follows.
		context.sendBroadcast(modeMac);
		events.none("changeDesHostSmart");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageName() + ".permission.MODE_MAC");
		context.sendBroadcast(modeMac);
		events.await("changeDesHostSmart");
		events.await("devices");
		assertEquals(HomeDevices.GATEWAY_MAC, ATSmarthome.getCurrDeviceMac());

		// disconnectDevice clears the current MAC; after destroy, setting an account fails and the
		// MAC stays null.
		ATSmarthome.disconnectDevice();
		assertNull(ATSmarthome.getCurrDeviceMac());
		ATSmarthome.onDestorySmartHome();
		assertFalse(ATSmarthome.setFromAccount("user-1"));
		assertNull(ATSmarthome.getCurrDeviceMac());
	}

	@Test
	public void refusedLoginReachesUpConnectState() throws Exception {
		// With the account on the fixture's refused list, the login ends in upConnectState false
		// with permissions_error.
		home.refusedAccounts.add("user-1");
		bind("gateway", HomeDevices.GATEWAY_MAC, "");
		events.await("upConnectState", "gateway", HomeDevices.GATEWAY_MAC, "false", "permissions_error");
	}

	/** A gateway of the test's own on 127.0.0.2, to send frames as TCP may deliver them. */
	@Test
	public void framesSplitOrJoinedAreReadAndBadOnesDropped() throws Exception {
		try (ServerSocket gateway = new ServerSocket(AT_PortFinalManager.BUSINESS_TCPCOMMAND, 1, InetAddress.getByName("127.0.0.2"))) {
			home.gatewayIp = "127.0.0.2";
			// accept() below fails after 20 seconds instead of blocking the test forever.
			gateway.setSoTimeout(20000);
			bind("gateway", HomeDevices.GATEWAY_MAC, "");
			Socket link = gateway.accept();
			OutputStream out = link.getOutputStream();
			// The first frame from the library is the login: its msg field decrypts with the app
			// key to the login command.
			JSONObject login = new JSONObject(AT_Aes.getDecodeByKey(
					new JSONObject(DataHead.readFrame(new DataInputStream(link.getInputStream()), 4)).getString("msg"), APP_KEY));
			assertEquals("login", login.getString("command"));

			// The login answer is encrypted with the app key (private) and carries a dynamic key.
			// Later frames marked dynamic are encrypted with that key instead.
			String key = "dynamicKey000016";
			String answer = frame("{\"msg_type\":\"gateway_manager\",\"command\":\"login\",\"result\":\"success\",\"dynamic_key\":\""
					+ key + "\"}", "private", APP_KEY);
			// The answer goes out in two writes, split at character 30 with a 300 ms pause, so the
			// reader must join one frame across reads.
			write(out, answer.substring(0, 30));
			Thread.sleep(300);
			write(out, answer.substring(30));
			// Two frames in one write must be split into a devices report and a scenes report.
			write(out, frame("{\"msg_type\":\"device_manager\",\"devices\":[\"one\"]}", "dynamic", key)
					+ frame("{\"msg_type\":\"combination_control_manager\",\"combs\":[\"two\"]}", "dynamic", key));
			events.await("devices", "one");
			events.await("scenes", "two");

			// A frame encrypted with another key goes first. Because await returns the earliest
			// matching line and wrong key also contains key, finding right key proves the
			// wrong-key frame produced no report.
			write(out, frame("{\"msg_type\":\"device_manager\",\"devices\":[\"wrong key\"]}", "dynamic", "someOtherKey0016"));
			Thread.sleep(300);
			write(out, frame("{\"msg_type\":\"device_manager\",\"devices\":[\"right key\"]}", "dynamic", key));
			assertTrue(events.await("devices", "key").contains("right key"));

			// Overwriting the first 15 characters of an otherwise good frame must produce no
			// devices report within a second.
			write(out, "smartProtocolzz" + frame("{\"msg_type\":\"device_manager\",\"devices\":[\"after\"]}", "dynamic", key)
					.substring(15));
			events.none("devices");
		}
	}

	/**
	 * Wraps JSON as a gw frame with the given encryption mode and key through DataHead, whose
	 * readFrame decodes the login above.
	 */
	static String frame(String json, String encrypt, String key) {
		return DataHead.recvMsgAddHeadByCommand("gw", json, encrypt, key, 4);
	}

	/**
	 * Writes UTF-8 bytes and flushes, so each call is pushed to the socket at once.
	 */
	static void write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
