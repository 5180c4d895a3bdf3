/*
 * Two string constants distinguishing single from combined control types.
 */
package at.smarthome;

public class AT_ControlTypeFinalManger {
	public static final String SINGLE = "single";
	public static final String COMB = "comb";
	
}
