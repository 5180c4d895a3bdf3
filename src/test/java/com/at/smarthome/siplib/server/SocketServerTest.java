/*
 * Tests the SocketServer service. It links the phone account to the cloud, or on Wi-Fi without a
 * cloud to the LAN gateway or coordinator, and passes each report up through IDataUpCallBack.
 * setUp starts the home fixture, initialises ATSmarthome and stores the phone SIP account and the
 * bound device. Each test then creates the service with Robolectric and waits for up lines on the
 * Events recorder. tearDown logs out before destroying the service, because a destroy with an
 * account still set starts it again.
 */
package com.at.smarthome.siplib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import at.smarthome.HttpUtils2;
import at.smarthome.atshared.control.ATSmarthome;

import com.at.smarthome.siplib.core.AtSipKitEnv;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CloudServer;
import standin.HomeDevices;
import testsupport.Events;

@RunWith(RobolectricTestRunner.class)
public class SocketServerTest {

	static final String APP_KEY = "testAppKey000016";
	Application context = RuntimeEnvironment.getApplication();
	Events events = new Events();
	HomeDevices home;
	CloudServer cloud;
	ServiceController<SocketServer> service;

	@Before
	public void setUp() throws Exception {
		home = new HomeDevices(APP_KEY).start();
		ATSmarthome.initAtSmarthome(context, APP_KEY, "test-app");
		// The phone account phone-1 and the gateway's SIP account, bound as type gateway, are
		// stored through AtSipKitEnv before the service is created.
		AtSipKitEnv.setSip(context, "phone-1");
		AtSipKitEnv.setDeviceAccount(context, HomeDevices.GATEWAY_SIP, "gateway");
		SocketServer.setDataUpCallBack(events);
	}

	@After
	public void tearDown() {
		// Logging out first clears the accounts, so the destroy below does not restart the
		// service.
		SocketServer.loginOut(context);
		if (service != null) {
			service.destroy(); // as Android does on stopService
		}
		ATSmarthome.onDestorySmartHome();
		home.stop();
		if (cloud != null) {
			cloud.stop();
		}
	}

	void start() {
		// Only create() is called; the tests rely on onCreate alone to begin connecting.
		service = Robolectric.buildService(SocketServer.class).create();
	}

	void startLoggedIn() throws Exception {
		// The cloud fixture is given the gateway's SIP account, and the service must both register
		// and report a live connection before the test goes on.
		cloud = new CloudServer().start();
		cloud.attachDevice(HomeDevices.GATEWAY_SIP, home);
		start();
		events.await("up", "register", "success");
		events.await("up", "connect_state", "true");
	}

	void wifi() {
		// Makes a connected Wi-Fi network the active one; the LAN tests need it to reach the
		// gateway without a cloud.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * A device_control for dev_id 1 with func_value value 0, passed as a JSONObject rather than a
	 * string.
	 */
	static JSONObject control(String command) throws Exception {
		return new JSONObject().put("msg_type", "device_control").put("command", "control").put("dev_id", 1)
				.put("func_command", command).put("func_value", new JSONObject().put("value", 0));
	}

	@Test
	public void startRegistersAnUnknownAccountAndLogsIn() throws Exception {
		cloud = new CloudServer().start();
		start();
		// With an empty cloud, two connect_state reports with remote true and one register success
		// must come. Since await takes each line it matches, the second connect_state wait needs a
		// second report.
		events.await("up", "connect_state", "\"remote\":true");
		events.await("up", "register", "success");
		events.await("up", "connect_state", "\"remote\":true");
	}

	@Test
	public void changeDeviceSetsVidAndPidOnTheCloud() throws Exception {
		startLoggedIn();
		// Changing to the zigbee coordinator sets a vid and pid for phone-1 on the cloud and
		// reports set_dev_id success.
		SocketServer.changeDevice(HomeDevices.COORDIN_MAC, "coordin_zigbee");
		events.await("up", "set_dev_id", "success");
		assertEquals("{\"vid\":\"0000\",\"pid\":\"0003\"}", cloud.devIdOf("phone-1").toString());
	}

	@Test
	public void controlThroughTheCloudBringsTheAnswerAndTheReport() throws Exception {
		startLoggedIn();
		// A control sent through the cloud brings both the device_control reply and a
		// device_state_info report with power on.
		SocketServer.sendControlCmdToDevice(control("on"));
		events.await("up", "device_control", "success");
		events.await("up", "device_state_info", "\"power\":\"on\"");
	}

	@Test
	public void wifiWithoutCloudLinksTheLanGatewayAndControlsIt() throws Exception {
		wifi();
		start();
		// Without a cloud the service reports remote false and drops mhConnectServer, and a
		// control sent then returns false.
		events.await("up", "connect_state", "\"remote\":false");
		Events.until(() -> SocketServer.mhConnectServer == null);
		assertFalse(SocketServer.sendControlCmdToDevice(control("on")));
		// Advancing the main looper two seconds runs its delayed work. After that the gateway's
		// devices and rooms are reported and controls succeed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		events.await("up", "device_manager", "door sensor");
		events.await("up", "room_manager", "living room");
		SocketServer.sendControlCmdToDevice(control("on"));
		events.await("up", "device_control", "success");
		events.await("up", "device_state_info", "\"power\":\"on\"");
	}

	@Test
	public void wifiWithoutCloudLinksTheLanCoordinator() throws Exception {
		// Rebinding the device account to the coordinator MAC makes the same LAN path report its
		// devices and combinations instead.
		AtSipKitEnv.setDeviceAccount(context, HomeDevices.COORDIN_MAC, "coordin_zigbee");
		wifi();
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		events.await("up", "device_manager", "door sensor");
		events.await("up", "combination_control_manager", "welcome");
	}

	@Test
	public void searchDeviceReportsEachDevice() throws Exception {
		// Search needs no created service: each fixture device is reported by its MAC.
		SocketServer.searchDevice(context);
		events.await("up", HomeDevices.GATEWAY_MAC);
		events.await("up", HomeDevices.COORDIN_MAC);
	}

	@Test
	public void cloudCommandsAnswerAndTheSipPasswordIsStored() throws Exception {
		startLoggedIn();
		// The friend list comes back empty, and get_un_friend answers with the gateway's SIP
		// account.
		SocketServer.getAllFriend();
		events.await("up", "get_all_friend", "\"friends\":[]");
		SocketServer.getUnFriend();
		events.await("up", "get_un_friend", HomeDevices.GATEWAY_SIP);
		// get_sip_passwd stores the answer as sip_passwd in the atsipkit preferences. The test
		// polls until the value appears, then checks it differs from the literal it compares
		// against.
		SocketServer.sendCmdToServer(new JSONObject().put("cmd", "get_sip_passwd"));
		Events.until(() -> context.getSharedPreferences("atsipkit", Context.MODE_PRIVATE).getString("sip_passwd", null) != null);
		assertNotEquals("123456", context.getSharedPreferences("atsipkit", Context.MODE_PRIVATE).getString("sip_passwd", null));
	}

	@Test
	public void someoneElseLoggingInEndsTheService() throws Exception {
		startLoggedIn();
		// A login_nopasswd for phone-1 posted over HTTP counts as another login: the service
		// reports login_out with someone_login, clears the SIP account and stops itself.
		HttpUtils2.doHttpPost("http://127.0.0.1:9201/", "{\"cmd\":\"login_nopasswd\",\"from_username\":\"phone-1\"}");
		events.await("up", "login_out", "someone_login");
		assertNull(AtSipKitEnv.getSip(context));
		assertEquals(SocketServer.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void destroyRestartsWhileAnAccountIsSetAndLoginOutEndsIt() {
		start();
		// Destroying while an account is set starts the service again.
		service.destroy();
		assertEquals(SocketServer.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		start();
		// loginOut clears both stored accounts and stops the service, so a destroy after that
		// starts nothing.
		SocketServer.loginOut(context);
		assertNull(AtSipKitEnv.getSip(context));
		assertNull(AtSipKitEnv.getDeviceAccount(context));
		assertNotNull(shadowOf(context).getNextStoppedService());
		service.destroy();
		service = null;
		assertNull(shadowOf(context).getNextStartedService());
	}
}
