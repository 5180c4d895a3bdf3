/*
 * Describes the adjustable numeric parameter of device commands: whether a class and command pair
 * takes a value, the allowed minimum and maximum as JSON, and extracting the set value from a
 * command's JSON. hasParam and getParamRange branch on the same classes in the same order. As a
 * result, each pair for which hasParam returns true gets a non-empty range, and each pair for
 * which it returns false gets an empty object.
 */
package at.smarthome;

import org.json.JSONException;
import org.json.JSONObject;

public class AT_DeviceActionHelper {

	public static boolean hasParam(String dev_class_type,String func_command){
		if ("dimmer".equals(dev_class_type) || "rgb_light".equals(dev_class_type)) {
			if("brightness".equals(func_command)){
				return true;
			}
		} else if ("aircondition".equals(dev_class_type) 
				|| "icool".equals(dev_class_type) ||
				"central_air".equals(dev_class_type)) {
			if ("temperature".equals(func_command)) {
				return true;
			}
		} else if ("thermostat".equals(dev_class_type)) {
			if ("temperature".equals(func_command)) {
				return true;
			}
		} else if ("volume".equals(func_command)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns an empty object when no range applies; air conditioning temperature is 17 to 31,
	 * dimmer brightness and thermostat temperature 1 to 100, volume 1 to 15.
	 */
	public static JSONObject getParamRange(String dev_class_type,String func_command){
		JSONObject object = new JSONObject();
		try {
			if ("dimmer".equals(dev_class_type) || "rgb_light".equals(dev_class_type)) {
				if("brightness".equals(func_command)){
					object.put("max", 100);
					object.put("min", 1);
				}
			} else if ("aircondition".equals(dev_class_type) || 
					"icool".equals(dev_class_type) || 
					"central_air".equals(dev_class_type)) {
				if ("temperature".equals(func_command)) {
					object.put("max", 31);
					object.put("min", 17);
				}
			} else if ("thermostat".equals(dev_class_type)) {
				if ("temperature".equals(func_command)) {
					object.put("max", 100);
					object.put("min", 1);
				}
			} else {
				if ("volume".equals(func_command)) {
					object.put("max", 15);
					object.put("min", 1);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
		
	/**
	 * Keys are checked in the order value, volume, brightness, and the first present wins, e.g.
	 * {"volume":8} gives "8". Null input, none of the keys, or a value getInt cannot convert
	 * (which throws the caught JSONException) all give "".
	 */
	public static String getParams(JSONObject func_value){
		if(func_value != null){
			try {
				if (func_value.has("value")) {
					return String.valueOf(func_value.getInt("value"));
				} else if (func_value.has("volume")) {
					return String.valueOf(func_value.getInt("volume"));
				} else if (func_value.has("brightness")) {
					return String.valueOf(func_value.getInt("brightness"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
