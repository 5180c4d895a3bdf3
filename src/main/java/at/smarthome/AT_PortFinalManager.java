/*
 * Declares fixed port numbers for the UDP, TCP command, broadcast, HTTP and lift services, in the
 * 9100 and 9200 ranges.
 */
package at.smarthome;

public class AT_PortFinalManager {
    public static final int BUSINESS_UDPWAITADD = 9100;
    public static final int BUSINESS_TCPCOMMAND = 9101;
    public static final int BUSINESS_UDPSMART = 9102;
    public static final int UDP_BROADKEST_PORT = 9200;
    public static final int HTTP_SERVER = 9201;
    public static final int LIFT_SERVER = 9203;
}
