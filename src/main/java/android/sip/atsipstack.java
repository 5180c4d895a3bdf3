/*
 * Java binding to the native library atsipstack, whose static initializer loads it when the class
 * is first used, before any native method can run. Every member is a static native declaration, so
 * all behaviour lives in native code and this class only fixes names and signatures. The methods
 * cover SIP startup and registration, placing and answering calls, per-call state and media
 * sending addressed by an int call id, local audio and video capture into caller-supplied byte
 * arrays, recording, MP4 saving and OpenGL rendering.
 */
package android.sip;

public class atsipstack
{

	static {
		// System.loadLibrary maps the name to the platform file, libatsipstack.so on Android; if
		// it cannot be found, class initialization fails with UnsatisfiedLinkError and no method
		// here can be called.
		System.loadLibrary("atsipstack");
	}
	
	public native static int Init(int phonePort, String bindIP, String cfgPath);
	public native static int Deinit();
	
	public native static int Register(String username, String password, int expires, int secure);
	public native static void DeRegister(String args);
	public native static void ReflashRegister();
	
	public native static int DirectCall(String peer);
	public native static int DirectMonitorCall(String peer);
	
	public native static int NormalCall(String peer, String from);
	public native static int MonitorCall(String peer, String from, String name, int isEncode);
	public native static int OutdoorCall(String peer, String from);
	public native static int CenterCall(String peer, String from);
	public native static String GetRegisterIpaddr(String username);
	public native static int GetRegisterState(String username);

	/**
	 * The call-related methods below take the int call id that identifies one call in the native
	 * stack.
	 */
	public native static int Answer(int callId);
	
	public native static void HangUpAll();
	public native static int HangUp(int callId);

	public native static String GetCallPeerName(int callId);
	public native static int GetCallState(int callId);
	
	/**
	 * The buffer is passed with an explicit length and timestamp, so the array may be larger than
	 * the data it carries.
	 */
	public native static int RtpAudioSend(int callId, byte audBuf[], int audLen, int timestamp);
	public native static int RtpVideoSend(int callId, byte vidBuf[], int vidLen, int width, int height, int timestamp);
	public native static int GetOutIndex(int callId);
	public native static int GetInIndex(int callId);
	public native static int RecordStart(int callId, String sFilePath);
	public native static int NeedRecord(int callId);
	public native static int IsneedRecord(int callId);
	public native static int RecordDelete(String sFilePath);
	
	public native static int LocalVideoOpen(String param);
	public native static void LocalVideoStop();
	public native static void LocalVideoClose();
	/**
	 * Like LocalGetAudio and LocalGetFileName, this passes a caller-allocated array into native
	 * code to be filled, so the caller chooses its size.
	 */
	public native static int LocalGetVideo(byte[] Picture);
	
	public native static int LocalAudioOpen(String param);
	public native static void LocalAudioClose();
	public native static void LocalAudioStop();
	public native static int LocalGetAudio(byte[] audio);
	
	public native static int LocalGetFileNameOpen();
	public native static void LocalGetFileNameClose();
	public native static int LocalGetFileName(byte[] file );
	
	public native static int SubPhoneInit(String cfgfile,String appPath, String user, String pwd, int nAudio);
	public native static String GetVersion();
	public native static void SetDeviceType(int type);
	public native static void MediaThreadExit();
	
	public native static int DeviceMsgSend(int callId, String msg);
	public native static int SetCoordinates(int callId, float beginLeft, float endLeft, float beginTop, float endTop);
	public native static int Setup(int width, int height);
	public native static int Render(byte[] frame, int width, int height);
	public native static void openglinit();
	public native static void openglclose();	
	public native static void H264Init(int width,int height,int outwidth);
	public native static void DeviceMsgSend3(String Msg,String name,String ms);
	public native static int ChangeUsername(String OldUsername, String NewUsername);
	public native static void ConnectPublic(int flag);
	
	public native static int PhoneMonitorCall(String monitorNode, String monitorName,
													  String sip, String callerSip, String callerPasswd);
	public native static int SaveMp4(String destRecord, String destPlay);
	public native static void CloseMp4();

}
