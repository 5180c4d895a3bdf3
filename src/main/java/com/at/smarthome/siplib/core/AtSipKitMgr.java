/*
 * Runs one SIP audio/video call session on Android through the native atsipstack layer. sipInit
 * registers a receiver for call-state, record-state and user-message broadcasts, then dials or
 * takes an incoming call according to the intent returned by the ISipManager callback, and sets up
 * a GL surface for remote video. Once a call index exists, a CALL_PREPARE message opens three
 * local server sockets, each served by its own thread: one renders remote video frames, one plays
 * remote audio, and one reads JSON control messages that carry the remote frame size. Microphone
 * PCM and rotated YV12 camera frames are pushed into the stack from their own threads, while a
 * main-thread Handler runs the finish logic and the talk and record timers. setSipCallBack must
 * come before sipInit, and sipDeInit stops the threads and shuts down the native media.
 */
package com.at.smarthome.siplib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.sip.atsipstack;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.at.smarthome.siplib.common.AtUtils;
import com.at.smarthome.siplib.interfaces.ISipManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AtSipKitMgr{
    /**
     * Message codes handled by mHandler; timer tasks, the dialing thread and the media control
     * thread post them so that ISipManager callbacks and counter updates happen on the Handler's
     * thread.
     */
    private static final int REMOTE_PREVIEW_SIZE = 0x0001;
    private static final int SET_CAN_FINISH = 0x0002;
    private static final int TRY_FINISH = 0x0003;
    private static final int UPDATE_TALK_TIME = 0x8080;
    private static final int UPDATE_RECORD_TIME = 0x8081;
    private static final int CALL_PREPARE = 0x41000;
    
    private Thread videoStreamThread;
    private Thread audioStreamThread;
    private Thread mediaCtrlThread;
    private LocalServerSocket mVideoSockServer;
    private LocalServerSocket mAudioSockServer;
    private LocalServerSocket mCtrlSockServer;
    /**
     * Loop condition for the three socket threads; CALL_PREPARE sets it to true before starting
     * them and sipDeInit sets it to false.
     */
    private volatile boolean bMediaRunning = true;

    private Context mContext;
    private ISipManager mSipMgr;
    /**
     * Set by answerSubCall after it hangs up the main call; when the main call's end broadcast
     * arrives, the receiver promotes the sub call and answers it only if this is set.
     */
    private boolean isSubActive = false;
    /**
     * isRecording is set by a record-state broadcast of 1 and bChooseRecord by needRecord; either
     * one makes startTimer count down instead of up.
     */
    private boolean isRecording=false;
	private boolean bChooseRecord=false;
    /**
     * Call indexes returned by the stack, with -1 meaning none; the main index comes from the dial
     * result, the incoming intent or an accept broadcast.
     */
    private int mMainIndex = -1;
    private int mSubIndex = -1;
    private int mMainCallState = -1;
    private int mSubCallState = -1;
    
    /**
     * 0 during the first second after sipInit, 1 once SET_CAN_FINISH has run, and 2 while an early
     * TRY_FINISH is waiting to be retried; while it is 2, new incoming calls are hung up.
     */
    private int finishFlag;
    
    private Camera mCamera = null;
    private ViEAndroidGLES20 mViEAndroidGLES20;
    private GLSurfaceView remoteSurfaceView;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private Runnable recordTimer = null;
    /**
     * State of the most recent state broadcast, reset to -1 at the start of each one;
     * OnCameraFrame reads it to stop sending video.
     */
    private int mCallState;
    /**
     * Seconds shown to the UI: counts up from 0 for a normal talk and down from 60 for a recorded
     * one.
     */
    private int timeStamp;
    private String mSipAddr;
    private String mCallMode;
    /**
     * Set by startCall to 0, 2 or 3 according to the dial mode; OnCameraFrame also checks it.
     */
    private int dial_type = -1;

    private AtSipKitMgr(){}

    /**
     * Camera preview size; sipInit overwrites both, and startPreview may lower them to a supported
     * size.
     */
    private int WIDTH = Integer.MAX_VALUE;
    private int HEIGHT = Integer.MAX_VALUE;
    
    private AtSipKitMgr(Context context){
        mContext = context;
    }
    
    /**
     * Returns a new instance on every call; the context is kept to register and unregister the
     * broadcast receiver.
     */
    public static AtSipKitMgr getAtSipKitMgr(Context context){

        return new AtSipKitMgr(context);
    }
    
    public void setSipCallBack(ISipManager Isip){
        mSipMgr = Isip;
    }
    /**
     * Remote frame size, written by the media control thread from a video_ctrl message; while
     * either value is still 0 the video thread draws nothing.
     */
    private int remoteW;
    private int remoteH;
    
    /**
     * Uses a 320x240 preview size by default.
     */
    public void sipInit(GLSurfaceView surfaceView){
    	sipInit(surfaceView, 320, 240);
    }
    
    /**
     * Registers the receiver before starting the call so the first state broadcasts are not
     * missed; it reads mSipMgr at once, so setSipCallBack must have been called first.
     */
    public void sipInit(GLSurfaceView surfaceView,int width, int height){
    	WIDTH = width;
    	HEIGHT = height;
        remoteSurfaceView = surfaceView;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.att.siptalk.state");
        intentFilter.addAction("com.att.siptalk.recordstate");
        intentFilter.addAction("com.att.siptalk.usrmsg");
        mContext.registerReceiver(mReceiver, intentFilter);
        atsipstack.openglinit();
        
        Intent intent = mSipMgr.getSipIntent();
        String cmd = intent.getStringExtra("call_cmd");
        // A dial only has an address at this point, so the main state is set to 1 until
        // startCall's thread gets an index; an incoming call already carries its index and state
        // in the intent.
        if("dial".equals(cmd)){
            mCallMode = intent.getStringExtra("call_mode");
            mSipAddr = intent.getStringExtra("call_sip_addr");
            mMainCallState = 1;
            startCall();
        }else if("income".equals(cmd)){
            mSipAddr = intent.getStringExtra("call_sip_addr");
            mMainIndex = intent.getIntExtra("index", 0);
            mMainCallState = intent.getIntExtra("state", -1);
            incomingCall();
        }else{
            mHandler.sendEmptyMessage(TRY_FINISH);
        }
        
        // The ES 2 context must be chosen before setRenderer; in RENDERMODE_WHEN_DIRTY a frame is
        // drawn only when requestRender is called, which the video thread and the call-end branch
        // do.
        remoteSurfaceView.setEGLContextClientVersion(2);
        mViEAndroidGLES20 = new ViEAndroidGLES20();
        remoteSurfaceView.setRenderer(mViEAndroidGLES20);
        remoteSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        // Any TRY_FINISH posted during the first 1000 ms is held back and retried by the Handler
        // until SET_CAN_FINISH sets this to 1.
        finishFlag = 0;
        mHandler.sendEmptyMessageDelayed(SET_CAN_FINISH, 1000); 
    }

    /**
     * Checks incoming slot 0 and then slot 1, and answers the first one that holds a non-negative
     * index; if neither does, nothing happens.
     */
    public void answerCall(){
    	if(atsipstack.GetInIndex(0) >= 0){
			atsipstack.Answer(atsipstack.GetInIndex(0));
		}else if(atsipstack.GetInIndex(1) >= 0){
			atsipstack.Answer(atsipstack.GetInIndex(1));
		}
    }
    
    
    /**
     * Acts only while both a main and a sub call exist. It hides the remote view by shrinking it
     * to zero size and hangs up the main call; the sub call is answered later, in the receiver,
     * when the main call's end broadcast arrives.
     */
    public void answerSubCall(){
        if(mSubIndex >=0 && mMainIndex >=0){
        	
        	ViewGroup.LayoutParams lp = remoteSurfaceView.getLayoutParams();
        	lp.width = 0;
        	lp.height = 0;
        	remoteSurfaceView.setLayoutParams(lp);
        	
        	isSubActive = true;
        	atsipstack.HangUp(mMainIndex);
        }
    }
    
    /**
     * Sends to the current main index, whatever its value.
     */
    public void sendMsgPeer(String msg){
    	atsipstack.DeviceMsgSend(mMainIndex, msg);
    }
    
    /**
     * Setting bChooseRecord before the call is accepted makes startTimer run the 60-second
     * countdown.
     */
    public int needRecord(int index) {
    	
    	bChooseRecord = true;
        return atsipstack.NeedRecord(index);
    }

    public void hangUp(int index){
    	atsipstack.HangUp(index);
    }
    
    public void hangUpAll(){

    	atsipstack.HangUpAll();
    }
    
    public int getSubIndex(){
        return mSubIndex;
    }
    
    public int getMainIndex(){
        return mMainIndex;
    }
    
    /**
     * A negative index returns an empty string without asking the stack.
     */
    public String getSipByIndex(int index){
        if(index >= 0)
            return atsipstack.GetCallPeerName(index);
        else
            return "";
    }
    
    /**
     * Asks for the state of the account named "public", the same name the dial calls use.
     */
    public int getPublicRegisterState(){
        return atsipstack.GetRegisterState("public");
    }
    
    public boolean hasRecord(){
    	
    	return isRecording;
    }
    
    public String getPeerSip(){
        return mSipAddr;
    }
    
    /**
     * Clears the media flag first and sets the audio control to the stop value before
     * audioSendstop joins the capture thread. Queued Handler messages are dropped so no timer or
     * finish message runs afterwards. The sockets are closed and the native calls and media thread
     * are shut down only if a main index was ever set.
     */
    public void sipDeInit(){
        bMediaRunning = false;
        mAudioSendCtrl = 0x0002;
        setSipCallBack(null);
        stopTimer();
        releaseCamera();
        mHandler.removeCallbacksAndMessages(null);
        mContext.unregisterReceiver(mReceiver);
        audioSendstop();

        if(mMainIndex >= 0){
            
            try {
	                if (mVideoSockServer != null)
	                    mVideoSockServer.close();
	            	  if (mAudioSockServer != null)
	            	      mAudioSockServer.close();
	            	  if (mCtrlSockServer != null)
	            	      mCtrlSockServer.close();
            } catch (IOException e) {  
                e.printStackTrace();  
            }
            atsipstack.HangUpAll();
            atsipstack.MediaThreadExit();
        }
        atsipstack.openglclose();
    }
    
    /**
     * Tells the UI that a call is starting, then dials on a new thread because the native dial
     * returns a call index synchronously. Each mode stores that index in mMainIndex and records a
     * dial_type. A negative index posts TRY_FINISH, and CALL_PREPARE is posted afterwards in any
     * case, where it does nothing unless the index is valid.
     */
    private void startCall(){
        mSipMgr.onCallNow(mSipAddr);
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                if(mCallMode.equals("normal")){
                    Log.d("sipkit", " public call =================" + mSipAddr);
                    mMainIndex = atsipstack.NormalCall("public",mSipAddr);
                    if (mMainIndex < 0) 
                        mHandler.sendEmptyMessage(TRY_FINISH);
                    dial_type = 0;
                }else if(mCallMode.equals("monitor")){
                	// Monitor mode needs a password from the intent; if it is empty the thread
                	// returns without dialing and without posting CALL_PREPARE.
                	String password = mSipMgr.getSipIntent().getStringExtra("password");
                	if(TextUtils.isEmpty(password)){
                		return;
                	}
                	
                    mMainIndex = atsipstack.MonitorCall("public",mSipAddr,password,0);
                    if (mMainIndex < 0) 
                        mHandler.sendEmptyMessage(TRY_FINISH);
                    dial_type = 2;
                }else if(mCallMode.equals("phone_monitor")){
                    // Phone-monitor mode passes the door address from the intent twice; if it is
                    // empty the thread returns without dialing.
                    String doorSipAddress = mSipMgr.getSipIntent().getStringExtra("door_sip_addr");
                	if(TextUtils.isEmpty(doorSipAddress)){
                		return;
                	}               	
                	
                	mMainIndex = atsipstack.PhoneMonitorCall("public",mSipAddr,doorSipAddress,doorSipAddress, "暂未用到");
                	if (mMainIndex < 0) 
                		mHandler.sendEmptyMessage(TRY_FINISH);
                	dial_type = 3;
                }else{
                    // An unknown mode reports error code 90113 to the UI and asks to finish.
                    mSipMgr.notifyMsg(90113,"params error");
                    mHandler.sendEmptyMessage(TRY_FINISH);
                }
                
                mHandler.sendEmptyMessage(CALL_PREPARE);

            }
        }).start();
        
    }
    
    /**
     * Tells the UI about the incoming call, then schedules IsneedRecord for the main index 30
     * seconds later; an accept broadcast (state 3 or 12) removes that runnable, so it runs only if
     * nobody answers in time.
     */
    private void incomingCall(){
        Log.d("sipkit", " incoming call =================" + mSipAddr);
        mSipMgr.onCallIncoming(mSipAddr);
        if (timer == null) {
            timer = new Timer();
        }

        recordTimer = new Runnable(){
            
            @Override
            public void run() {
                atsipstack.IsneedRecord(mMainIndex);
            }
            
        };
        mHandler.postDelayed(recordTimer, 30000);
        // A negative state from the intent, or a stack state of 0 for the index, means the call
        // has already ended, so finishing is requested; CALL_PREPARE is still posted.
        if(mMainCallState < 0 || atsipstack.GetCallState(mMainIndex) == 0){
            mHandler.sendEmptyMessage(TRY_FINISH);
        }

        mHandler.sendEmptyMessage(CALL_PREPARE);
    }
    
    /**
     * Replaces any running task so only one counter ticks at a time; the first tick comes after 1
     * s and then every 1 s.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask != null) {
            timerTask.cancel();
        }
        
        // Example: if needRecord was called before the answer, timeStamp starts at 60 and each
        // RecordTask tick counts it down.
        if(!isRecording && !bChooseRecord){
	        timerTask = new UpdateTimerTask();
	        timeStamp = 0;
        }else{
	        // recorded calls count down from 60 seconds
	        timerTask = new RecordTask();
	            timeStamp = 60;
        }
        timer.schedule(timerTask, 1000, 1000);
    }
    
    /**
     * Timer tasks run on the Timer thread and only post messages, so timeStamp is changed only on
     * the Handler's thread.
     */
    class UpdateTimerTask extends TimerTask{
        public void run() {
            mHandler.sendEmptyMessage(UPDATE_TALK_TIME);
        }
    }
    
    class RecordTask extends TimerTask {
        public void run() {
        	mHandler.sendEmptyMessage(UPDATE_RECORD_TIME);
        	
        }
    }
    
    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    /**
     * Created with no Looper argument, so it handles messages on the looper of the thread that
     * builds this object.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REMOTE_PREVIEW_SIZE:
                    if(mSipMgr != null)
                        mSipMgr.onPeerPreviewSize(remoteW, remoteH);
                    break;
                case SET_CAN_FINISH:
                    finishFlag = 1;
                    break;
                // Example: a TRY_FINISH at 200 ms finds the flag at 0, sets it to 2 and retries at
                // 700 ms and 1200 ms; at 1200 ms the flag is 1 (set at 1000 ms), so the UI gets
                // code 90114.
                case TRY_FINISH:
                    
                    if(finishFlag == 1){
                        mSipMgr.notifyMsg(90114, "");
                    }else{
                        finishFlag = 2;
                        mHandler.sendEmptyMessageDelayed(TRY_FINISH, 500);
                    }
                        
                    break;
                case UPDATE_TALK_TIME:
                    // Pre-increment, so the first tick reports 1 second.
                    mSipMgr.onTimeTick(2,++timeStamp);
                    break;
                // Counting down from 60, the ticks report 59 through 0; the 61st tick finds 0,
                // hangs up all calls and reports -1.
                case UPDATE_RECORD_TIME:
                	
                	if(timeStamp<=0){
                		atsipstack.HangUpAll();
                		Log.d("sipkit","record time over === >");
                	}
                        
                    mSipMgr.onTimeTick(1,--timeStamp);
                    break;
                // Works only with a valid main index. It opens three local server sockets under
                // fixed names and starts one reader thread for each; the video and audio threads
                // get the highest Java priority.
                case CALL_PREPARE:
                    Log.d("sipkit", "call prepare===>" + mMainIndex);
                    if(mMainIndex >= 0)
                    {
                        bMediaRunning = true;
                        try {
                            mVideoSockServer = new LocalServerSocket("com.att.siptalk.videostream.localsocket");
                            mAudioSockServer = new LocalServerSocket("com.att.siptalk.audiostream.localsocket");
                            mCtrlSockServer = new LocalServerSocket("com.att.siptalk.mediactrl.localsocket");
                        } catch (IOException e) {  
                            e.printStackTrace();  
                        }
                        videoStreamThread = new Thread(new VideoStreamRunnable());
                        audioStreamThread = new Thread(new AudioStreamRunnable());
                        mediaCtrlThread = new Thread(new MediaCtrlRunnable());
                        
                        videoStreamThread.setPriority(Thread.MAX_PRIORITY);
                        audioStreamThread.setPriority(Thread.MAX_PRIORITY);
                        videoStreamThread.start();
                        audioStreamThread.start();
                        mediaCtrlThread.start();
                    }
                    break;
            }
        }
    };
    
    /**
     * Runs for each registered broadcast and routes it by its action string.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            mCallState = -1;
            
            String action = intent.getAction();
            
            if(action.equals("com.att.siptalk.state")){
                int index = intent.getIntExtra("index", -1);
                mCallState = intent.getIntExtra("state", -1);
                // The state is stored for the main call when the index matches and for the sub
                // call otherwise, before the check for missing extras below.
                if(mMainIndex == index){
                    mMainCallState = mCallState;
                }else{
                    mSubCallState = mCallState;
                }
                
                int reason = intent.getIntExtra("reason", -1);
                int allidle = intent.getIntExtra("allidle", -1);
                
                // Any broadcast missing one of its four extras (read as -1) is ignored after the
                // state has been stored.
                if(index == -1 || reason == -1 ||  mCallState == -1 || allidle == -1)
                    return;
                
                // State 0 means a call ended. A 404 while every call is idle means the peer is
                // offline. A 200 ends the call through onHangup, and the code below then fixes the
                // main and sub indexes.
                if (mCallState == 0) {
                    if(reason == 404 && allidle == 1){
                        mSipMgr.notifyMsg(90112,"peer offline");
                        mHandler.sendEmptyMessage(TRY_FINISH);
                        return;
                    }
                    if (reason == 200) {// endcall
                        mSipMgr.onHangup();
                    }
                    
                    // When the main call ends while a sub call exists, the sub call becomes the
                    // main one; if answerSubCall started this switch, the promoted call is
                    // answered now.
                    if(mMainIndex == index){
                        if(mSubIndex >= 0){
                            mMainIndex = mSubIndex;
                            mMainCallState = mSubCallState;
                            mSubIndex = -1;
                            mSubCallState = -1;
                            if(isSubActive){
                                atsipstack.Answer(mMainIndex);
                                isSubActive = false;
                            }
                        }
                    }else if(mSubIndex == index){
                        mSubIndex = -1;
                        mSubCallState = -1;
                    }
                    // If other calls are still active, the remote view is cleared by drawing no
                    // data with a -1 size and asking for a render.
                    if (allidle == 1) {// all calls idle
                        Log.d("sipkit", "=====================close activity,allidle=" + allidle);
                        mHandler.sendEmptyMessage(TRY_FINISH);
                    }else{
                    	
                    	
                      	mViEAndroidGLES20.ReDraw(null, 0, -1, -1);
                    	remoteSurfaceView.requestRender();
                    	
                    }
                } else if (mCallState == 2 || mCallState == 6 || mCallState == 5) {// incoming
                    if(finishFlag == 2){
                        atsipstack.HangUp(index);
                        return;
                    }else{
                    
                        mSubIndex = index;
                        mSipMgr.onSubCall(mSubIndex);
                    }
                } else if (mCallState == 3 || mCallState == 12) {// call accept
                    mMainIndex = index;
                    mHandler.removeCallbacks(recordTimer);
                    startTimer();
                    mSipMgr.onCallAccepted();
                    Log.d("sipkit", "22222222222222222");
                    if(!isRecording)
                    {
                    	 Log.d("sipkit", "1111111111111111111111");
                    	 audioSendstart();
                    }
                } else if (mCallState == 4) {// other call accept
                    mSipMgr.onSubCallAccepted();
                } else if (mCallState == 5) {
                    mMainIndex = index;
                    audioSendstart();
                }
            }else if(action.equals("com.att.siptalk.recordstate")){
                int index = intent.getIntExtra("index", -1);
                int recordstate = intent.getIntExtra("state", -1);
                if(recordstate == 0){
                    mSipMgr.askForRecord(index);
                }else if(recordstate == 1){
                    isRecording = true;
                    atsipstack.RecordStart(index, AtUtils.getIdString());
                    mSipMgr.onRecordReceive();
                }
                
            }else if("com.att.siptalk.usrmsg".equals(action)){
                String msg = intent.getStringExtra("msg");
                mSipMgr.notifyMsg(90115,msg);
            }
        }
        
    };

    /**
     * 8 kHz mono 16-bit PCM: each 320-byte read in the capture loop holds 160 samples, which is 20
     * ms of audio.
     */
    private static final int SAMPLERATEINHZ = 8000;
    private static final int CHANNELCONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int AUDIOENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private Thread mAudioThread;
    private AudioRecord mAudRec = null;
    /**
     * 0 means idle, 1 running and 2 stop requested; the capture thread sets it back to 0 as it
     * exits.
     */
    private volatile int mAudioSendCtrl = 0;

    /**
     * Returns -1 unless the capture is idle, so repeated accept broadcasts do not start a second
     * thread. The loop reads 320-byte blocks and sends them only while a main index is set, then
     * releases the recorder when it sees a stop request.
     */
    private int audioSendstart()
    {
        if(mAudioSendCtrl != 0)
        	return -1;
        mAudioSendCtrl =0x0001;
    	mAudioThread = new Thread(){
            public void run(){
                int mMinRecBuf = 320;
			      int len = 0;
			      byte[] encodedData = new byte[mMinRecBuf]; 
			      startRecord();
			      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			      while(mAudioSendCtrl == 0x0001)
			      {
			            len = mAudRec.read(encodedData,0,mMinRecBuf);
				    if (len > 0 && mMainIndex >= 0)
					atsipstack.RtpAudioSend(mMainIndex, encodedData, len, 240);
			      }
			      stopAudioRecord();
			      mAudioSendCtrl = 0x0000;
			      Log.d("sipkit","=============audio send thread exit============");
            }
    	};
    	mAudioThread.setPriority(Thread.MAX_PRIORITY);
  	mAudioThread.start();
  	
        return 0;
    }
    
    /**
     * Synchronized and creates the recorder only when none exists; it uses the smallest buffer the
     * platform allows for this format. If startRecording throws, the error is only logged.
     */
    private synchronized void startRecord(){
        int mMinRecBuf = AudioRecord.getMinBufferSize(SAMPLERATEINHZ, CHANNELCONFIG, AUDIOENCODING);
        
        if (mAudRec == null)
        {
            mAudRec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLERATEINHZ, CHANNELCONFIG, AUDIOENCODING, mMinRecBuf);
            try
            {
                if (mAudRec != null) {
                    mAudRec.startRecording();
                }
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The reference is set to null after release so the next startRecord builds a new recorder.
     */
    private void stopAudioRecord() {
        try {
            if (mAudRec != null) {
            	mAudRec.stop();
            	mAudRec.release();
            	mAudRec = null;
            	Log.d("sipkit","stopAudioRecord(),AudioRecord release");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Blocks the caller until the capture loop sees the stop value and its thread ends; with no
     * thread it does nothing.
     */
    private void audioSendstop()
    {
        if(mAudioThread != null){
        	mAudioSendCtrl = 0x0002;
            try { 
	            mAudioThread.join(); 
	        } catch (InterruptedException e) {  
	            e.printStackTrace();  
	        }
	        mAudioThread = null;
        }
    }
    
	/**
	 * Returns the first front-facing camera index, or -1 if there is none; FindBackCamera does the
	 * same for back-facing cameras.
	 */
	private int FindFrontCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        cameraCount = Camera.getNumberOfCameras();
        
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return camIdx;
            }
        }
        return -1;
    }

    private int FindBackCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return camIdx;
            }
        }
        return -1;
    }
    
    /**
     * The camera delivers each preview frame here on the thread that opened it.
     */
    private Camera.PreviewCallback camera_cb = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            OnCameraFrame(data);
        }
        
    };
    
    /**
     * Output row r is source column width-1-r read from top to bottom, so the result is height
     * wide and width tall. Example: width 3, height 2, rows "a b c" and "d e f" become "c f", "b
     * e" and "a d".
     */
    private void rotateRectAnticlockwiseDegree90(byte[] src,int srcOffset,int width,int height,byte[] dst,int dstOffset){
        int index = dstOffset;
        for(int i=width-1;i>=0;i--){
            for(int j=0;j<height;j++){
                dst[index]=src[srcOffset + j*width + i];
                index++;
            }
        }
    }
    
    /**
     * Output row r is source column r read from bottom to top. The same 3x2 example gives "d a",
     * "e b" and "f c".
     */
    private void rotateRectClockwiseDegree90(byte[] src,int srcOffset,int width,int height,byte[] dst,int dstOffset){
        int index=dstOffset;
        for(int i=0;i<width;i++){
            for(int j=height-1;j>=0;j--){
                dst[index]=src[srcOffset + j*width + i];
                index++;
            }
        }
    }
    
    // Rotates the Y plane, then the two quarter-size chroma planes of a YV12 frame.
    private void rotateYv12Degree90(byte[] src,int width,int height,byte[] dst,boolean clockwise){
        // YV12 puts the full Y plane first, then two chroma planes of area/4 bytes each. For
        // 320x240 that is 76800 bytes of Y, with the chroma planes at 76800 and 96000, each
        // 160x120, for 115200 bytes in all.
        int area=width*height;
        if(clockwise){
            rotateRectClockwiseDegree90(src,0,width,height,dst,0);
            rotateRectClockwiseDegree90(src,area,width/2,height/2,dst,area);
            rotateRectClockwiseDegree90(src,area*5/4,width/2,height/2,dst,area*5/4);
        }else{
            rotateRectAnticlockwiseDegree90(src,0,width,height,dst,0);
            rotateRectAnticlockwiseDegree90(src,area,width/2,height/2,dst,area);
            rotateRectAnticlockwiseDegree90(src,area*5/4,width/2,height/2,dst,area*5/4);
        }
    }
    
    /**
     * Skips frames while recording or when the last broadcast state was 6 or 4. Otherwise it
     * allocates a rotated copy of each frame and sends it to every outgoing slot 0 to 4 and
     * incoming slot 0 to 1 that holds a non-negative index; after the quarter turn the height is
     * passed as the width.
     */
    private void OnCameraFrame(byte[] data){
        if(isRecording || mCallState == 6 || mCallState == 4)
            return;
        if(mMainCallState == 3 || dial_type == 1 || mMainCallState == 5){
        	byte[] rotatedData = new byte[data.length];  
            rotateYv12Degree90(data,WIDTH,HEIGHT,rotatedData, false); 
            
	        for(int i = 0; i < 5; i++){
	            if(atsipstack.GetOutIndex(i)>=0){
	                atsipstack.RtpVideoSend(atsipstack.GetOutIndex(i),rotatedData,rotatedData.length,HEIGHT,WIDTH, 1);
	            }
	        }	
	        for(int i = 0; i < 2; i++){
	            if(atsipstack.GetInIndex(i)>=0){
	                atsipstack.RtpVideoSend(atsipstack.GetInIndex(i),rotatedData,rotatedData.length,HEIGHT,WIDTH, 1);
	            }
	        }
        }

    }
    
    /**
     * Does nothing if the device has no camera or one is already open. It prefers the front
     * camera, falls back to the back one and shows the preview turned 90 degrees.
     */
    public void startPreview(SurfaceHolder localHolder) {

        int cameraindex = -1;

        if (Camera.getNumberOfCameras() <= 0) {
            return;
        }

        if (mCamera == null) {
            cameraindex = FindFrontCamera();
            if (cameraindex < 0) {
                cameraindex = FindBackCamera();
                if (cameraindex < 0) {
                    return;
                }
            }

            try {

                mCamera = Camera.open(cameraindex);
                mCamera.setDisplayOrientation(90);
                Camera.Parameters p = mCamera.getParameters();
                
                List<Camera.Size> listSize = p.getSupportedPreviewSizes();  
                
                // Keeps the narrowest supported width between 300 and 400 that is below the
                // current WIDTH. Example: with WIDTH 640 and sizes 352x288 and 320x240, it takes
                // 352x288 and then 320x240; with WIDTH already 320, neither size is narrower, so
                // 320x240 stays.
                for( Camera.Size size : listSize){
                	if(size.width > 300 && size.width < 400){
                		if(size.width < WIDTH){
                			WIDTH = size.width;
                			HEIGHT = size.height;
                		}
                	}

                }
                
                
                // YV12 matches the plane layout that rotateYv12Degree90 expects.
                p.setPreviewFormat(ImageFormat.YV12);
                p.setPreviewSize(WIDTH, HEIGHT);
                mCamera.cancelAutoFocus();
                mCamera.setPreviewCallback(camera_cb);
                mCamera.setParameters(p);
                mCamera.setPreviewDisplay(localHolder);

                if (mCamera != null) {
                    mCamera.startPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The encoder is set up with height and width swapped to match the rotated frames sent
            // by OnCameraFrame.
            atsipstack.H264Init(HEIGHT, WIDTH, 160000);
        }
    }
    /**
     * The preview callback is cleared before stopping so no frame reaches OnCameraFrame during
     * release; exceptions are only logged.
     */
    public void releaseCamera() {
        try {

            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Static, so every instance uses the same pair: readbuff takes each 65535-byte chunk and
     * readbuff2 holds up to 512000 bytes of one frame.
     */
    private static byte[] readbuff=new byte[65535];
    private static byte[] readbuff2=new byte[512000];
    
  /**
   * Each accepted connection carries one frame and is read until end of stream. Bytes beyond the
   * 512000-byte capacity are dropped. Example: reads of 65535, 65535 and 20000 bytes leave 151070
   * bytes, which are drawn only once the remote size is known.
   */
  class VideoStreamRunnable implements Runnable {   
      public void run() {

          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
          while(bMediaRunning){            
          try
          {
              LocalSocket m_video_socket = mVideoSockServer.accept();
              if(null != m_video_socket)  
              {
                  InputStream input = m_video_socket.getInputStream();
                  int readed=0;
                  int readedpos=0;
                  while(true){
                      readed = input.read(readbuff);
                      if(readed < 0)
                          break;
                      int copyLen = Math.min(readed, readbuff2.length - readedpos);
                      if(copyLen > 0){
                          System.arraycopy(readbuff, 0, readbuff2, readedpos, copyLen);
                          readedpos += copyLen;
                      }
                  }
                  if(readedpos > 0 && remoteW > 0 && remoteH > 0){
                      mViEAndroidGLES20.ReDraw(readbuff2, readedpos, remoteW, remoteH);
                      remoteSurfaceView.requestRender();
                  }
                  m_video_socket.close();
              }  
          }
          catch(IOException e)  
          {  
              e.printStackTrace();  
          }
          }
          Log.d("sipkit","=================video thead exit===============");
      }  
  }
  
  /**
   * Uses the same one-connection-per-packet pattern with 1024-byte buffers, so anything past 1024
   * bytes in a connection is dropped. The player is started once per thread and stopped after the
   * loop ends.
   */
  class AudioStreamRunnable implements Runnable {  
      public void run() {  
          byte[] readbuff = new byte[1024];
          byte[] readbuff2 = new byte[1024];
          
          RtpStreamReceiver mRtpStreamReceiver = new RtpStreamReceiver();
          mRtpStreamReceiver.audio_start();
         
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
          while(bMediaRunning){
          try
          {
              LocalSocket m_audio_socket = mAudioSockServer.accept();  
              if(null != m_audio_socket)  
              {
                  InputStream input = m_audio_socket.getInputStream();
                  int readed=0;
                  int readedpos=0;
                  while(true){
                      readed = input.read(readbuff);
                      if(readed < 0)
                          break;
                      int copyLen = Math.min(readed, readbuff2.length - readedpos);
                      if(copyLen > 0){
                          System.arraycopy(readbuff, 0, readbuff2, readedpos, copyLen);
                          readedpos += copyLen;
                      }
                  }
                  if(readedpos > 0){
                      mRtpStreamReceiver.audio_play(readbuff2, readedpos);
                  }
                  m_audio_socket.close();
              }  
          }  
          catch(IOException e)  
          {  
              e.printStackTrace();  
          }
          }
          Log.d("sipkit","=================audio thead exit===============");
          mRtpStreamReceiver.audio_stop();
      }  
  }
  
  /**
   * Reads a single chunk of up to 1024 bytes per connection as one JSON object; a negative read
   * gives an empty string, which JSONObject rejects and the catch below logs.
   */
  class MediaCtrlRunnable implements Runnable {  
      public void run() {  
          byte[] readbuff=new byte[1024];
          while(bMediaRunning){
          LocalSocket m_ctrl_socket = null;
          try
          {
              m_ctrl_socket = mCtrlSockServer.accept();  
              if(null != m_ctrl_socket)  
              {
                  InputStream input = m_ctrl_socket.getInputStream();
                  int readed = input.read(readbuff);
                  String recvdat = new String(readbuff,0,Math.max(readed, 0));
                  try {
                      JSONObject jsonobj = new JSONObject(recvdat);
                      String cmd = jsonobj.getString("cmd");
                      // audio_ctrl messages are parsed but cause no action.
                      if(cmd.equals("audio_ctrl"))
                      {
                          String state = jsonobj.getString("state");
                          if(state.equals("open"))
                          {
                          }
                          else if(state.equals("close"))
                          {
                          }
                      }
                      else if(cmd.equals("video_ctrl"))
                      {
                          String state = jsonobj.getString("state");
                          if(state.equals("open"))
                          {
                              // The sizes arrive as strings; after storing them,
                              // REMOTE_PREVIEW_SIZE passes them to the UI on the Handler's thread.
                              remoteW = Integer.valueOf(jsonobj.getString("w"));
                              remoteH = Integer.valueOf(jsonobj.getString("h"));
                              Log.d("sipkit","remoteW---------->>" + remoteW);
                              Log.d("sipkit","remoteH---------->>" + remoteH);
                              mHandler.sendEmptyMessage(REMOTE_PREVIEW_SIZE);
                          }
                      }
                      
                  } catch (JSONException e) {    
                      e.printStackTrace();    
                  }
                  m_ctrl_socket.close();
              } 
          }  
          catch(IOException e)  
          {  
              e.printStackTrace();  
          }

          }            
          Log.d("sipkit","=================mediactrl thead exit===============");
      }  
  }
  
}
