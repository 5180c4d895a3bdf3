/*
 * Connection kind strings; isCanControl treats SAFE_BUILTIN as not controllable.
 */
package at.smarthome;

public class AT_ConnectState {

	public static final String REMOTE = "remote";
	public static final String COMMUNITY = "community";
	public static final String ZIGBEE_BUILTIN = "zigbee_builtin";
	public static final String SAFE_BUILTIN = "safe_builtin";
}
