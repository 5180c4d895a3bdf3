package at.smarthome;

/**
 * 场景
 */

public class AT_Scene {

	/**
	 * 回家
	 */
	public static final String welcome = "welcome";

	/**
	 * 离家
	 */
	public static final String leave = "leave";

	/**
	 * 娱乐
	 */
	public static final String entertainment = "entertainment";
	/**
	 * 会客
	 */
	public static final String thereception = "thereception";

	/**
	 * 吃饭
	 */
	public static final String eat = "eat";

	/**
	 * 睡觉
	 */
	public static final String sleep = "sleep";
	
	
	/**
	 * 影音
	 */
	public static final String cinema = "cinema";
	
	/**
	 * 学习
	 */
	public static final String study = "study";
	
	/**
	 * 默认场景
	 */
	public static final String scene_default = "scene_default";
	
	
	
	

}
