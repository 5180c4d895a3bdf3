package com.xhc.sbh.tool.lists.utils;

public class StringUtils {

	private static final String IP_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

	/**
	 * true for a dotted IPv4 address such as 192.168.1.10, false otherwise and for null
	 */
	public static boolean checkIpFormat(String ip) {
		return ip != null && ip.matches(IP_PART + "(\\." + IP_PART + "){3}");
	}
}
