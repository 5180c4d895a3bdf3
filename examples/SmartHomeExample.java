/*
 * Runs one ATSmarthome session against HomeDevices. The callback feeds device pushes and answers
 * into two queues, and the gateway is chosen by its MAC. The first device list is printed with
 * each device's class and whether it can be controlled. A brightness command for device 2 is then
 * sent and two replies are printed. The finally block tears down the library before stopping
 * HomeDevices.
 */
import android.content.Context;

import at.smarthome.AT_DevUpTypeFinalManager;
import at.smarthome.AT_FuncValueByDevClass;
import at.smarthome.atshared.control.ATDataUpCallBack;
import at.smarthome.atshared.control.ATSmarthome;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeDevices;

/**
 * The README's start for ATSmarthome: `mvn -B test -Dtest=SmartHomeExample`. An app binds the
 * gateway of the stand-in home (stubs/standin/HomeDevices), lists its devices and dims a light.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeExample {

	/**
	 * The same key is given to HomeDevices and initAtSmarthome; its 16 characters are 16 UTF-8
	 * bytes, a valid AES-128 key length for AT_Aes.
	 */
	static final String APP_KEY = "exampleAppKey016";

	@Test
	public void bindGatewayAndSwitchADevice() throws Exception {
		HomeDevices home = new HomeDevices(APP_KEY).start();
		BlockingQueue<JSONObject> devices = new LinkedBlockingQueue<JSONObject>();
		BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<JSONObject>();
		try {
			Context context = RuntimeEnvironment.getApplication();
			ATSmarthome.setCallBack(new ATDataUpCallBack() {
				public void changeDesHostSmart() {
					System.out.println("switching device");
				}

				public void upConnectState(String devType, String mac, boolean state, JSONObject json) {
					System.out.println("connect state " + devType + " " + mac + " " + state);
				}

				public void dataCallBackByOther(JSONObject json) {
					System.out.println("other: " + json);
				}

				public void dataCallBackByDevices(JSONObject json) {
					devices.add(json);
				}

				public void dataCallBackByScenes(JSONObject json) {
					System.out.println("scenes: " + json);
				}

				public void dataCallBackByState(JSONObject json) {
					answers.add(json);
				}

				// Control results and state pushes share the answers queue, so the two polls below
				// print them in arrival order, whatever their labels say.
				public void resultCallBackByDevicectrl(JSONObject json) {
					answers.add(json);
				}
			});
			System.out.println("init: " + ATSmarthome.initAtSmarthome(context, APP_KEY, "example-app"));
			ATSmarthome.setFromAccount("example-user");
			ATSmarthome.chanageDesDevice(context, "gateway", HomeDevices.GATEWAY_MAC, "");

			// Waits up to 15 s for the first device push; if none comes, poll returns null and
			// getJSONArray throws NullPointerException, ending the test through the finally block.
			JSONArray list = devices.poll(15, TimeUnit.SECONDS).getJSONArray("devices");
			for (int i = 0; i < list.length(); i++) {
				JSONObject dev = list.getJSONObject(i);
				int uptype = dev.getInt("dev_uptype");
				System.out.println("device " + dev.getInt("dev_id") + " " + dev.getString("dev_name") + ": class "
						+ AT_DevUpTypeFinalManager.getDevClass(uptype) + ", operable "
						+ AT_DevUpTypeFinalManager.isCanControl(uptype));
			}

			JSONObject control = new JSONObject().put("msg_type", "device_control").put("command", "control")
					.put("from_role", "shared_company").put("from_account", "example-user").put("dev_id", 2)
					.put("func_command", "brightness")
					.put("func_value", AT_FuncValueByDevClass.getFuncValue("dimmer", "brightness", 30));
			ATSmarthome.sendDataToMainControl(context, control.toString());
			System.out.println("answer: " + answers.poll(15, TimeUnit.SECONDS));
			System.out.println("state push: " + answers.poll(15, TimeUnit.SECONDS));
		} finally {
			ATSmarthome.onDestorySmartHome();
			home.stop();
		}
	}
}
