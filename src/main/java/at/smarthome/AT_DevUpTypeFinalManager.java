/*
 * Maps numeric device upload type codes to device class names and decides whether a device may be
 * controlled, either from its numeric code or from its class string. getDevClass gives the class
 * name for a code, while the two isCanControl overloads return 1 for controllable and 0 otherwise.
 * The int overload lists codes explicitly and rejects anything unlisted; the string overload
 * instead accepts anything it does not explicitly reject.
 */
package at.smarthome;

public class AT_DevUpTypeFinalManager {
	/**
	 * Codes not listed fall through to the empty string, e.g. 25 gives ""; codes 18, 19 and 20 all
	 * give "light".
	 */
	public static String getDevClass(int uptype) {
		String result = "";
		switch (uptype) {
		case 18:
		case 19:
		case 20:
			result = "light";
			break;
		case 21:
			result = "dimmer";
			break;

		case 22:
			result = "curtain";
			break;

		case 24:
			result = "thermostat";
			break;
		case 29:
			result = "fresh_air_system";
			break;

		case 26:
			result = "panel";
			break;
		case 23:
			result = "socket";
			break;

		case 160:
			result = "sensor_hw";
			break;
		case 161:
			result = "sensor_mc";
			break;
		case 162:
			result = "sensor_yw";
			break;
		case 163:
			result = "sensor_rq";
			break;
		case 164:
			result = "sensor_co";
			break;
		case 165:
			result = "sensor_ws";
			break;
		case 166:
			result = "sensor_sj";
			break;
		case 167:
			result = "sensor_sos";
			break;

		case 27:
			result = "repeater";
			break;
		case 28:
			result = "rgb_light";
			break;
		case 176:
			result = "smartlock";
			break;
			
		case 177:
			result = "dryingracks";
			break;
			
			
		case 179:
			result = "smartlock_hl";
			
		}
		return result;
	}

	/**
	 * Branches are tested in order, and any string matching none of them keeps the result of 1,
	 * e.g. "light" gives 1. A null argument passes the equals checks, which compare against
	 * literals, but then throws NullPointerException at the first indexOf call.
	 */
	public static int isCanControl(String dev_class_type) {
		int result = 1;
		if (AT_ConnectState.SAFE_BUILTIN.equals(dev_class_type) ||
			"coordin_zigbee".equals(dev_class_type)){
			// zigbee、safe
			return 0;
		}
		else if ("icool".equals(dev_class_type) || 
				"coordin_at_speaker".equals(dev_class_type) || 
				"coordin_air_haier".equals(dev_class_type)){
			result = 1;
		} else if ("coordin_konnex".equals(dev_class_type) || 
				"coordin_xb_robot".equals(dev_class_type) ){
			return 0;
		} else if (dev_class_type.indexOf("sensor_") > -1) {
			// sensor
			return 0;
		} else if (dev_class_type.indexOf("central_air_") > -1 
				|| dev_class_type.equals("coordin_bsp_speaker") ||
				dev_class_type.equals("curtain_keco_k")) {
			// 中央空调、红外学习
			return 0;
		} else if (dev_class_type.equals("camera_onvif")){
			// 摄像头
			return 1;
		}
		
		return result;
	}
	/**
	 * 判断是否能操作的设备
	 * @param dev_uptype
	 * @return 1 可操作，0 不可操作
	 */
	public static int isCanControl(int dev_uptype) {
		int result = 1;
		// Sensor codes 160 to 167 and panel code 26 give 0, and every unlisted code, e.g. 25, also
		// gives 0 through default, so the initial 1 is always overwritten.
		switch (dev_uptype) {
		case 160:
		case 161:
		case 162:
		case 163:
		case 164:
		case 166:
		case 167:
		case 165:
		case 26:

			result = 0;
			break;
		case 18:
		case 19:
		case 20:
		case 176:
		case 177:
		case 179:
		case 24:

		case 21:
		case 22:
		case 27:
		case 23:
		case 28:
		case 29:
			result = 1;
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}
}
