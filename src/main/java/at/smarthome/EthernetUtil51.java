/*
 * Reads and changes the device's Ethernet state and addressing mode. The on/off state comes from
 * the global setting ethernet_on, while switching and mode work go through
 * android.net.EthernetATManager, which is found by name and called by reflection, with a new
 * instance made on every call so no state is shared. In the reflective methods, each failure is
 * logged and turned into false or "unknown" instead of being thrown.
 */
package at.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.xhc.sbh.tool.lists.logcats.LogUitl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**	

 * @Description 网络状态判断
 *
 */
public class EthernetUtil51 {

	/**
	 * 获取以太网络状态
	 * 
	 * @param context
	 * @return true is enable
	 */
	@SuppressLint("NewApi")
	public static boolean getEthernetState(Context context) {
		boolean enabled = false;
		// When ethernet_on is absent the default 0 applies; only 2 gives true, so 0, 1 or any
		// other value returns false.
		int currentMode = Settings.Global.getInt(
				context.getContentResolver(),
				"ethernet_on", 0);
		if (currentMode == 2) {
			enabled = true;
		} else if (currentMode == 1) {
			enabled = false;
		}
		return enabled;

	}

	/**
	 * 以太网开关
	 * 
	 * @param context
	 * @param isSwitch
	 * @return true 执行没异常
	 */
	public static boolean setEthernetSwitch(Context context, boolean isSwitch) {

		boolean rel = false;
		try {

			// The class is looked up at runtime, so on a system without it the generic catch below
			// logs the failure and false is returned.
			Class<?> ct = Class.forName("android.net.EthernetATManager");

			Object object = ct.newInstance();

			Method method = ct.getDeclaredMethod("onSwitchChanged",
					Context.class, boolean.class);

			method.setAccessible(true);

			method.invoke(object, context, isSwitch);

			// Only reached when invoke returned without throwing, so true means the call ran, not
			// that the link changed state.
			rel = true;
		} catch (InvocationTargetException ite) {
			LogUitl.d("InvocationTargetException==" + ite.getMessage());
			ite.printStackTrace();
		} catch (Exception e) {
			LogUitl.d("ClassNotFoundException==" + e.getMessage());
			e.printStackTrace();
		}

		return rel;

	}

	/**
	 * 第一步、获取以太网当前模式
	 * 
	 * @param context
	 * @return static,dhcp,unknown
	 */
	public static String getEthernetMode(Context context) {

		String result = "unknown";

		boolean isStaticMode = false;

		try {

			Class<?> ct = Class.forName("android.net.EthernetATManager");

			Object object = ct.newInstance();

			Method method = ct.getDeclaredMethod("isStaticMode", Context.class);

			method.setAccessible(true);

			// The cast unboxes the returned Boolean; a null return would throw
			// NullPointerException, which the generic catch turns into "unknown".
			isStaticMode = (Boolean) method.invoke(object, context);

			if (isStaticMode) {

				result = "static";

			} else {

				result = "dhcp";

			}

		} catch (InvocationTargetException ite) {
			LogUitl.d("InvocationTargetException==" + ite.getMessage());
			ite.printStackTrace();
		} catch (Exception e) {
			LogUitl.d("ClassNotFoundException==" + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 第二步、设置以太网模式为DHCP模式
	 * 
	 * @param context
	 * @return true 执行没异常
	 */
	public static boolean setEthernetModeDHCP(Context context) {

		boolean rel = false;

		try {

			Class<?> ct = Class.forName("android.net.EthernetATManager");

			Object object = ct.newInstance();

			// The lookup asks for a boxed Boolean first parameter, then a Context and four
			// strings, the same signature the static-mode method uses.
			Method method = ct.getDeclaredMethod("handle_saveconf",
					Boolean.class, Context.class, String.class, String.class,
					String.class, String.class);

			method.setAccessible(true);

			// Passes false with four null strings, whereas EthernetModeStatic passes true with
			// addresses; the target's Boolean return becomes the result.
			rel = (Boolean) method.invoke(object, false, context, null, null,
					null, null);

		} catch (InvocationTargetException ite) {
			LogUitl.d("InvocationTargetException==" + ite.getMessage());
			ite.printStackTrace();
		} catch (Exception e) {
			LogUitl.d("ClassNotFoundException==" + e.getMessage());
			e.printStackTrace();
		}

		return rel;
	}

	/**
	 * 第二部、设置以太网为静态模式
	 * 
	 * @param context
	 * @param mEthIpAddress
	 *            ip
	 * @param mEthNetmask
	 *            子掩码
	 * @param mEthGateway
	 *            网关
	 * @param mEthdns1
	 *            dns1
	 * @return true 执行没异常
	 */
	public static boolean EthernetModeStatic(Context context,
			String mEthIpAddress, String mEthNetmask, String mEthGateway,
			String mEthdns1) {

		boolean rel = false;

		try {

			Class<?> ct = Class.forName("android.net.EthernetATManager");

			Object object = ct.newInstance();

			Method method = ct.getDeclaredMethod("handle_saveconf",
					Boolean.class, Context.class, String.class, String.class,
					String.class, String.class);

			method.setAccessible(true);

			// Arguments go in the order ip, gateway, dns1, netmask, which differs from this
			// method's own parameter order.
			rel = (Boolean) method.invoke(object, true, context, mEthIpAddress,
					mEthGateway, mEthdns1, mEthNetmask);

		} catch (InvocationTargetException ite) {

			LogUitl.d("InvocationTargetException==" + ite.getMessage());

			ite.printStackTrace();

		} catch (Exception e) {

			LogUitl.d("ClassNotFoundException==" + e.getMessage());

			e.printStackTrace();
		}

		return rel;

	}

}
