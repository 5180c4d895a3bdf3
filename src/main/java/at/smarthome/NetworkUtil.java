/*
 * Finds an IPv4 broadcast address for the wlan0 interface by scanning network interfaces. It
 * returns the address as dotted text, or null when none is found or the lookup throws.
 */
package at.smarthome;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtil {
	
	/**
	 * when it is no network connecting, it may return null
	 */
	public static String getBroadcast(){
	    System.setProperty("java.net.preferIPv4Stack", "true");
		try {
	    for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements();) {       
	        NetworkInterface ni = niEnum.nextElement();       
	        if (ni.getName().toLowerCase().equals("wlan0") && !ni.isLoopback()){
	            for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
	               if ( interfaceAddress.getBroadcast()!=null ) {
	            	   return interfaceAddress.getBroadcast().toString().substring(1);
	               }
	            }
	        }
	    }
		} catch (Exception e) {
			// ignored, falls through to null
		}
	    return null;


	}

}
