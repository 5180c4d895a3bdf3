/*
 * Checks the static helpers under Robolectric. Device type codes and class names map to a device
 * class and a 0/1 controllability flag. Each class has its own adjustable parameters with min/max
 * ranges, and control values are packed per class into a JSON func_value. The Ethernet helper
 * switches the interface on and off, moves between static and DHCP addressing, and writes static
 * settings into Settings.Global. Each pair of tests gives a typical case first, then the rules and
 * edge cases.
 */
package at.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.EthernetATManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void devUpTypeGivesClassAndOperability() {
		// Code 21 is a dimmer and controllable (1), code 161 answers 0, and the overload taking a
		// class name answers 1 for light.
		assertEquals("dimmer", AT_DevUpTypeFinalManager.getDevClass(21));
		assertEquals(1, AT_DevUpTypeFinalManager.isCanControl(21));
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl(161));
		assertEquals(1, AT_DevUpTypeFinalManager.isCanControl("light"));
	}

	@Test
	public void devUpTypeRules() {
		// Codes 18, 19 and 20 all fall in the light class, so several codes can share one class.
		for (int code = 18; code <= 20; code++) {
			assertEquals("light", AT_DevUpTypeFinalManager.getDevClass(code));
		}
		assertEquals("panel", AT_DevUpTypeFinalManager.getDevClass(26));
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl(26));
		// An unknown code such as 99 yields an empty class name rather than null, and it counts as
		// not controllable.
		assertEquals("", AT_DevUpTypeFinalManager.getDevClass(99));
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl(99));
		assertEquals("smartlock_hl", AT_DevUpTypeFinalManager.getDevClass(179));
		// exact coordinator names come before the substring rules
		assertEquals(1, AT_DevUpTypeFinalManager.isCanControl("coordin_at_speaker"));
		// Unlike coordin_at_speaker above, coordin_zigbee, coordin_konnex and the
		// AT_ConnectState.SAFE_BUILTIN class all answer 0.
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl("coordin_zigbee"));
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl(AT_ConnectState.SAFE_BUILTIN));
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl("coordin_konnex"));
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl("sensor_mc"));
		// A longer name is not judged by its prefix alone: central_air_daikin answers 0 while
		// central_air answers 1.
		assertEquals(0, AT_DevUpTypeFinalManager.isCanControl("central_air_daikin"));
		assertEquals(1, AT_DevUpTypeFinalManager.isCanControl("central_air"));
		assertEquals(1, AT_DevUpTypeFinalManager.isCanControl("camera_onvif"));
	}

	@Test
	public void deviceActionHelperGivesParamsAndRanges() throws Exception {
		assertTrue(AT_DeviceActionHelper.hasParam("dimmer", "brightness"));
		assertEquals(100, AT_DeviceActionHelper.getParamRange("dimmer", "brightness").getInt("max"));
		assertEquals("30", AT_DeviceActionHelper.getParams(new JSONObject().put("brightness", 30)));
	}

	@Test
	public void deviceActionHelperRules() throws Exception {
		// Parameters belong to each class: a dimmer has brightness but no volume, a speaker has
		// volume, and aircondition has no brightness.
		assertFalse(AT_DeviceActionHelper.hasParam("dimmer", "volume"));
		assertTrue(AT_DeviceActionHelper.hasParam("speaker", "volume"));
		assertTrue(AT_DeviceActionHelper.hasParam("thermostat", "temperature"));
		assertFalse(AT_DeviceActionHelper.hasParam("aircondition", "brightness"));
		// Ranges come back as a JSON object with min and max. icool temperature spans 17 to 31,
		// thermostat temperature tops out at 100 and speaker volume at 15.
		JSONObject air = AT_DeviceActionHelper.getParamRange("icool", "temperature");
		assertEquals(17, air.getInt("min"));
		assertEquals(31, air.getInt("max"));
		assertEquals(100, AT_DeviceActionHelper.getParamRange("thermostat", "temperature").getInt("max"));
		assertEquals(15, AT_DeviceActionHelper.getParamRange("speaker", "volume").getInt("max"));
		// A class with no range for the parameter, here light brightness, gives an empty object
		// instead of null, so callers can test length().
		assertEquals(0, AT_DeviceActionHelper.getParamRange("light", "brightness").length());
		// getParams picks one key by priority: value beats volume (9 and 5 give 5), and volume
		// beats brightness (9 and 2 give 9). A non-numeric value, an empty object and null all
		// give an empty string.
		assertEquals("5", AT_DeviceActionHelper.getParams(new JSONObject().put("volume", 9).put("value", 5)));
		assertEquals("9", AT_DeviceActionHelper.getParams(new JSONObject().put("volume", 9).put("brightness", 2)));
		assertEquals("", AT_DeviceActionHelper.getParams(new JSONObject().put("value", "high")));
		assertEquals("", AT_DeviceActionHelper.getParams(new JSONObject()));
		assertEquals("", AT_DeviceActionHelper.getParams(null));
	}

	@Test
	public void funcValueByDevClass() throws Exception {
		// The two-argument form keeps the level for a dimmer (40 stays 40) but sends value 0 for a
		// light.
		assertEquals(40, AT_FuncValueByDevClass.getFuncValue("dimmer", 40).getInt("value"));
		assertEquals(0, AT_FuncValueByDevClass.getFuncValue("light", 40).getInt("value"));
		// The three-argument form also takes the func command; central_air temperature 25 is
		// carried in value.
		assertEquals(25, AT_FuncValueByDevClass.getFuncValue("central_air", "temperature", 25).getInt("value"));
	}

	@Test
	public void funcValueRules() throws Exception {
		// For rgb_light a brightness command sets both brightness and value to the level, while a
		// color command leaves brightness out.
		JSONObject rgb = AT_FuncValueByDevClass.getFuncValue("rgb_light", "brightness", 60);
		assertEquals(60, rgb.getInt("brightness"));
		assertEquals(60, rgb.getInt("value"));
		assertFalse(AT_FuncValueByDevClass.getFuncValue("rgb_light", "color", 60).has("brightness"));
		// A speaker volume command yields an object holding only volume and no value key, so its
		// length is 1.
		JSONObject volume = AT_FuncValueByDevClass.getFuncValue("speaker", "volume", 7);
		assertEquals(1, volume.length());
		assertEquals(7, volume.getInt("volume"));
		// curtain open with 7 and a null class with 7 both give value 0: the level is not passed
		// through.
		assertEquals(0, AT_FuncValueByDevClass.getFuncValue("curtain", "open", 7).getInt("value"));
		assertEquals(0, AT_FuncValueByDevClass.getFuncValue(null, 7).getInt("value"));
	}

	@Test
	public void ethernetSwitchAndMode() {
		Context context = RuntimeEnvironment.getApplication();
		// Under Robolectric the interface starts off; each switch call returns true and the state
		// read back follows it.
		assertFalse(EthernetUtil51.getEthernetState(context));
		assertTrue(EthernetUtil51.setEthernetSwitch(context, true));
		assertTrue(EthernetUtil51.getEthernetState(context));
		assertTrue(EthernetUtil51.setEthernetSwitch(context, false));
		assertFalse(EthernetUtil51.getEthernetState(context));

		// Static mode takes ip, netmask, gateway and dns in that order, and the mode reads back as
		// static until DHCP is set.
		assertTrue(EthernetUtil51.EthernetModeStatic(context, "192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53"));
		assertEquals("static", EthernetUtil51.getEthernetMode(context));
		assertTrue(EthernetUtil51.setEthernetModeDHCP(context));
		assertEquals("dhcp", EthernetUtil51.getEthernetMode(context));
	}

	@Test
	public void ethernetStaticModePassesIpGatewayDnsNetmask() {
		Context context = RuntimeEnvironment.getApplication();
		// Arguments go in as ip, netmask, gateway, dns but are read back as ip, gateway, dns1,
		// netmask, so the joined string proves each value lands under its own key rather than in
		// argument order.
		EthernetUtil51.EthernetModeStatic(context, "192.0.2.10", "255.255.255.0", "192.0.2.1", "192.0.2.53");
		String[] saved = new String[4];
		String[] names = { EthernetATManager.ETHERNET_IP, EthernetATManager.ETHERNET_GATEWAY, EthernetATManager.ETHERNET_DNS1,
				EthernetATManager.ETHERNET_NETMASK };
		for (int i = 0; i < 4; i++) {
			saved[i] = Settings.Global.getString(context.getContentResolver(), names[i]);
		}
		assertEquals("192.0.2.10 192.0.2.1 192.0.2.53 255.255.255.0", String.join(" ", saved));
	}
}
