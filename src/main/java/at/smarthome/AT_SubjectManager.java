package at.smarthome;

/**
 * 主题终值，暂定
 */
public class AT_SubjectManager {

	/**
	 * 控制主题
	 */
	public static final String CONTROL = "control";

	/**
	 * 小区服务器--community
	 */
	public static final String COMMUNITY = "community";

	/**
	 * 呼叫-call
	 */
	public static final String CALL = "call";



}
