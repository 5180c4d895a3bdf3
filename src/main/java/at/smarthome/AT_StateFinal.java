/*
 * String constants for device property states: normal, unknown, disabled and enabled.
 */
package at.smarthome;

/**
 * 底层属性状态终值，暂定
 */

public class AT_StateFinal {

	public static final String NORMAL = "normal"; //普通

	public static final String UNKNOW = "unknow";//未知

	public static final String DISNABLE = "disable"; //disable

   public static final String ENABLE = "enable"; //enable
	
}
