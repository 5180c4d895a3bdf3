/*
 * Starts CloudServer and HomeDevices on this machine, with the gateway attached to the cloud under
 * its SIP account. It stores the server host, SIP account and controlled device through
 * AtSipKitEnv and fakes a connected Wi-Fi network. It then creates the SocketServer service and
 * prints every message pushed up to the callback. After switching to the gateway it sends one
 * light command, logs out and destroys the service.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import at.smarthome.AT_FuncValueByDevClass;
import at.smarthome.atshared.control.ATSmarthome;

import com.at.smarthome.siplib.core.AtSipKitEnv;
import com.at.smarthome.siplib.server.SocketServer;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CloudServer;
import standin.HomeDevices;

/**
 * The README's start for the SocketServer service: `mvn -B test -Dtest=SocketServerExample`. The
 * stand-in cloud server and home devices run on this machine; Android starts the service, which
 * logs the phone's account in to the cloud; a control command reaches the gateway through it.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketServerExample {

	static final String APP_KEY = "exampleAppKey016";

	@Test
	public void startTheServiceAndControlTheGateway() throws Exception {
		CloudServer cloud = new CloudServer().start();
		HomeDevices home = new HomeDevices(APP_KEY).start();
		cloud.attachDevice(HomeDevices.GATEWAY_SIP, home);
		BlockingQueue<JSONObject> up = new LinkedBlockingQueue<JSONObject>();
		Context context = RuntimeEnvironment.getApplication();
		try {
			ATSmarthome.initAtSmarthome(context, APP_KEY, "example-app");
			// getServerHost, which HttpConnectServer uses to build its URL, now returns the local
			// machine where CloudServer runs.
			AtSipKitEnv.setServerHost(context, "127.0.0.1");
			AtSipKitEnv.setSip(context, "example-phone");
			AtSipKitEnv.setDeviceAccount(context, HomeDevices.GATEWAY_SIP, "gateway");
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Robolectric reports this connected Wi-Fi network to anything that asks
			// ConnectivityManager for the active network.
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			SocketServer.setDataUpCallBack(json -> up.add(json));

			// Only onCreate is driven; the service is never started with an Intent.
			ServiceController<SocketServer> service = Robolectric.buildService(SocketServer.class).create();
			print(up);
			// Advances the main looper by 3 s so that tasks the service posted there run before
			// the device switch.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			SocketServer.changeDevice(HomeDevices.GATEWAY_SIP, "gateway");
			print(up);

			JSONObject control = new JSONObject().put("msg_type", "device_control").put("command", "control")
					.put("dev_id", 1).put("func_command", "on").put("func_value", AT_FuncValueByDevClass.getFuncValue("light", 1));
			System.out.println("sent: " + SocketServer.sendControlCmdToDevice(control));
			print(up);
			SocketServer.loginOut(context);
			service.destroy();
		} finally {
			ATSmarthome.onDestorySmartHome();
			cloud.stop();
			home.stop();
		}
	}

	/** prints what comes up until nothing has for two seconds */
	static void print(BlockingQueue<JSONObject> up) throws InterruptedException {
		// The first poll waits up to 10 s and later ones 2 s, so an empty queue costs 10 s and a
		// burst ends 2 s after its last message.
		for (JSONObject json = up.poll(10, TimeUnit.SECONDS); json != null; json = up.poll(2, TimeUnit.SECONDS)) {
			System.out.println("up: " + json);
		}
	}
}
