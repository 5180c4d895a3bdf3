package at.smarthome;

/**
 * 底层角色终值，暂定
 */
public class AT_RoleFinalManager {

	/**
	 * 小区主机--hcomm
	 */
	public static final String HCOMM = "hcomm";

	/**
	 * 室内平板-- pad
	 */
	public static final String PAD = "pad";

	/**
	 * 小区网关--gateway
	 */
	public static final String GATEWAY = "gateway";

	/**
	 * 遥控开关--remote
	 */
	public static final String REMOTE = "remote";
	
	/**
	 * 智能商家APP--business
	 */
	public static final String BUSINESS = "business";

	/**
	 * 手机--phone
	 */
	public static final String PHONE = "phone";

	/**
	 * 电话能控器--telecontroller
	 */
	public static final String TELECONTROLLER = "telecontroller";

	/**
	 * 单位协调器--coordin
	 */
	public static final String COORDIN = "coordin";

	/**
	 * 冰箱---icool
	 */
	public static final String ICOOL = "icool";
	/**
	 * 4键平板--village
	 */
	public static final String VILLAGE = "village";
	/**
	 * 智能控制-物业服务器--shared_company
	 */
	public static final String SHARED_COMPANY = "shared_company";

	/**
	 * 协调器Zigbee
	 */
	public static final String COORDIN_ZIGBEE = "coordin_zigbee";


	/**
	 * 机器人服务器
	 */
	public static final String SERVER_ROBOT = "server_robot";



	
}
