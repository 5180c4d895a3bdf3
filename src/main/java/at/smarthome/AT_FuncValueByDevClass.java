/*
 * Builds a small JSON object carrying the number to send for a device function, chosen from the
 * device class string. Dimmer, aircondition, icool and central_air pass the given value through,
 * while light and unrecognised classes get 0. The three-argument overload also handles rgb_light
 * and a volume command. Any exception from a put is caught and printed, and whatever object was
 * built so far is returned.
 */
package at.smarthome;

import org.json.JSONObject;

public class AT_FuncValueByDevClass {
    public static JSONObject getFuncValue(String dev_class_type, int value) {
        JSONObject jsonO = new JSONObject();
        try {
            // A null class matches nothing here and falls to the final branch, so it gets 0.
            if ("light".equals(dev_class_type)) {
                jsonO.put("value", 0);
            } else if ("dimmer".equals(dev_class_type) || "aircondition".equals(dev_class_type) || "icool".equals(dev_class_type) || "central_air".equals(dev_class_type)) {
                jsonO.put("value", value);
            } else {
                jsonO.put("value", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonO;
    }

    public static JSONObject getFuncValue(String dev_class_type, String func_command, int value) {
        JSONObject jsonO = new JSONObject();
        try {
            if ("light".equals(dev_class_type)) {
                jsonO.put("value", 0);
            } else if ("dimmer".equals(dev_class_type) || "aircondition".equals(dev_class_type) || "icool".equals(dev_class_type) || "central_air".equals(dev_class_type)) {
                jsonO.put("value", value);
            } else {
                // For rgb_light with brightness, ("rgb_light", "brightness", 50) gives
                // {"brightness":50,"value":50}; other rgb_light commands set only value.
                if ("rgb_light".equals(dev_class_type)) {
                    if ("brightness".equals(func_command)) {
                        jsonO.put("brightness", value);
                    }
                    jsonO.put("value", value);
                } else {
                    // A volume command gives only a volume key with no value key, for example
                    // {"volume":30}.
                    if ("volume".equals(func_command)) {
                        jsonO.put("volume", value);
                    } else {
                        jsonO.put("value", 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonO;
    }
}
