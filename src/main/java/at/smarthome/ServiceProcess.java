package at.smarthome;

/**
 * Native bindings loaded from libatsmarthome.
 */
public class ServiceProcess {

	static {
		// Runs once at class load; a missing library throws UnsatisfiedLinkError.
		System.loadLibrary("atsmarthome");
	}
	
	static native int open();

	static native void close();

}
