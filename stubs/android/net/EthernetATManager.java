/**
 * Stand-in for the vendor's platform Ethernet manager, which EthernetUtil51 looks up by reflection
 * and which neither stock Android nor Robolectric has. It keeps its state in Settings.Global, where
 * EthernetUtil51.getEthernetState reads the switch.
 */
package android.net;

import android.content.Context;
import android.provider.Settings;

public class EthernetATManager {

	public static final String ETHERNET_ON = "ethernet_on";
	public static final String ETHERNET_STATIC = "ethernet_static";
	public static final String ETHERNET_IP = "ethernet_ip";
	public static final String ETHERNET_GATEWAY = "ethernet_gateway";
	public static final String ETHERNET_DNS1 = "ethernet_dns1";
	public static final String ETHERNET_NETMASK = "ethernet_netmask";

	public EthernetATManager() {
	}

	/** 2 is on, 1 is off */
	public void onSwitchChanged(Context context, boolean on) {
		Settings.Global.putInt(context.getContentResolver(), ETHERNET_ON, on ? 2 : 1);
	}

	public Boolean handle_saveconf(Boolean isStatic, Context context, String ip, String gateway, String dns1,
			String netmask) {
		Settings.Global.putInt(context.getContentResolver(), ETHERNET_STATIC, isStatic ? 1 : 0);
		Settings.Global.putString(context.getContentResolver(), ETHERNET_IP, ip);
		Settings.Global.putString(context.getContentResolver(), ETHERNET_GATEWAY, gateway);
		Settings.Global.putString(context.getContentResolver(), ETHERNET_DNS1, dns1);
		Settings.Global.putString(context.getContentResolver(), ETHERNET_NETMASK, netmask);
		return Boolean.TRUE;
	}

	public boolean isStaticMode(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), ETHERNET_STATIC, 0) == 1;
	}
}
