/*
 * Holds shared string key constants, each a lowercase literal matching its field name.
 */
package at.smarthome;

public class AT_Business {
	public static final String MODLE_ID = "modle_id";
	public static final String PRIVATE = "private";
	public static final String DYNAMIC = "dynamic";
	public static final String ENCRYPT = "encrypt";
	public static final String CONFIG = "config";
}
