/*
 * Names the comparison operators used in conditions as string constants holding their symbols.
 */
package at.smarthome;

public class AT_ConditionFinalManger {
	public static final String greater_than = ">";
	public static final String greater_than_equal = ">=";
	public static final String less_than = "<";
	public static final String less_than_equal = "<=";
	public static final String equal = "=";
}
