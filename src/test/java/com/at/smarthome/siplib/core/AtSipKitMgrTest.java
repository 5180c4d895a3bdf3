/*
 * Exercises the SIP call manager under Robolectric with the atsipstack shadow. Each test opens a
 * call screen from an intent, drives the peer side through ShadowAtsipstack and waits on the
 * Events recorder for the ISipManager callbacks. The tests cover dialing in each mode, answering
 * incoming calls, a second call taking over, hang-ups and their notify codes, recording, remote
 * video and audio, camera frames sent rotated, peer messages and de-init. setUp installs the
 * microphone and resets the shadow's records; tearDown de-inits any open manager.
 */
package com.at.smarthome.siplib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.sip.atsipstack;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

import standin.DrawingGLSurfaceView;
import standin.Microphone;
import standin.ShadowAtsipstack;
import testsupport.Events;

@RunWith(RobolectricTestRunner.class)
public class AtSipKitMgrTest {

	Context context = RuntimeEnvironment.getApplication();
	Events events;
	AtSipKitMgr call;
	DrawingGLSurfaceView surface;

	@Before
	public void setUp() {
		Microphone.install();
		ShadowAtsipstack.reset();
	}

	@After
	public void tearDown() {
		if (call != null) {
			call.sipDeInit();
		}
	}

	/** a call screen opened with this intent */
	void open(Intent intent, int width, int height) {
		// Only one manager is live at a time. A previous screen is de-inited before a fresh
		// recorder carries the new intent, which the manager reads back through getSipIntent.
		if (call != null) {
			call.sipDeInit();
		}
		events = new Events();
		events.intent = intent;
		surface = new DrawingGLSurfaceView(context);
		// The surface always gets a 320x240 layout, but the width and height given to sipInit are
		// separate: 4x2 in the camera test, to match its frame.
		surface.setLayoutParams(new ViewGroup.LayoutParams(320, 240));
		call = AtSipKitMgr.getAtSipKitMgr(context);
		call.setSipCallBack(events);
		call.sipInit(surface, width, height);
	}

	/**
	 * Builds a dial intent for door-1 in the given call_mode; the caller adds any extras that mode
	 * needs.
	 */
	static Intent dial(String mode) {
		return new Intent().putExtra("call_cmd", "dial").putExtra("call_mode", mode).putExtra("call_sip_addr", "door-1");
	}

	/** dials a normal call that the peer answers; returns its index */
	int talking() throws Exception {
		open(dial("normal"), 320, 240);
		events.await("onCallNow", "door-1");
		// The main index is only polled for after onCallNow, and the peer answers on that index
		// once it is set.
		Events.until(() -> call.getMainIndex() >= 0);
		ShadowAtsipstack.peerAnswers(call.getMainIndex());
		events.await("onCallAccepted");
		return call.getMainIndex();
	}

	/** lets the call screen's one-second guard against closing at once pass */
	static void idleASecond() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	Intent incoming(String peer) {
		// The shadow registers the incoming call and returns its index, which the intent passes
		// along with state 2.
		int index = ShadowAtsipstack.incomingCall(peer);
		return new Intent().putExtra("call_cmd", "income").putExtra("call_sip_addr", peer).putExtra("index", index)
				.putExtra("state", 2);
	}

	@Test
	public void dialedCallAnsweredTicksAndSendsTheMicrophone() throws Exception {
		int index = talking();
		assertEquals("[NormalCall door-1]", ShadowAtsipstack.dialed.toString());
		// Once talking, a tick of type 2 and time 1 must arrive, and microphone audio must be sent
		// on the call's index in 320-byte packets.
		events.await("onTimeTick", "2 1");
		Events.until(() -> ShadowAtsipstack.audioPackets > 0);
		assertEquals(index, ShadowAtsipstack.lastAudio[0]);
		assertEquals(320, ((byte[]) ShadowAtsipstack.lastAudio[1]).length);
	}

	@Test
	public void dialModesNeedTheirExtraAndAnUnknownModeIsAParamsError() throws Exception {
		// Monitor mode dials with its password. Without one nothing is dialed, which the 300 ms
		// wait and the final two-entry list show. phone_monitor needs door_sip_addr, and an
		// unknown mode such as video is reported as 90113 params error.
		open(dial("monitor").putExtra("password", "1234"), 320, 240);
		Events.until(() -> ShadowAtsipstack.dialed.size() == 1);
		open(dial("monitor"), 320, 240);
		Thread.sleep(300);
		open(dial("phone_monitor").putExtra("door_sip_addr", "gate-7"), 320, 240);
		Events.until(() -> ShadowAtsipstack.dialed.size() == 2);
		assertEquals("[MonitorCall door-1 1234, PhoneMonitorCall door-1 gate-7]", ShadowAtsipstack.dialed.toString());
		open(dial("video"), 320, 240);
		events.await("notifyMsg", "90113 params error");
	}

	@Test
	public void incomingCallIsAnswered() throws Exception {
		open(incoming("door-2"), 320, 240);
		events.await("onCallIncoming", "door-2");
		call.answerCall();
		events.await("onCallAccepted");
		// Answering an incoming call moves it to call state 3 in the stack.
		assertEquals(3, atsipstack.GetCallState(call.getMainIndex()));
	}

	@Test
	public void subCallTakesOverWhenAnsweredThenPeerHangsUp() throws Exception {
		int first = talking();
		// A second incoming call while talking is offered as a sub call with its own index.
		int second = ShadowAtsipstack.incomingCall("door-3");
		events.await("onSubCall", String.valueOf(second));
		assertEquals(second, call.getSubIndex());
		// Answering the sub call hangs up the first call (state 0) and makes the second the main
		// call, leaving the sub index at -1.
		call.answerSubCall();
		events.await("onHangup");
		events.await("onCallAccepted");
		assertEquals(0, atsipstack.GetCallState(first));
		assertEquals(second, call.getMainIndex());
		assertEquals(-1, call.getSubIndex());
		// acceptedByOther on the now-main call still reports onSubCallAccepted.
		ShadowAtsipstack.acceptedByOther(second);
		events.await("onSubCallAccepted");
		// When the peer hangs up with 200, onHangup comes at once, but notifyMsg 90114 comes only
		// after the screen's one-second guard.
		ShadowAtsipstack.peerHangsUp(second, 200);
		events.await("onHangup");
		idleASecond();
		events.await("notifyMsg", "90114");
	}

	@Test
	public void hangUpAllEndsEveryCallAndAnOfflinePeerIsReported() throws Exception {
		int index = talking();
		// hangUpAll ends the call in the stack (state 0) and reports onHangup, then 90114 after
		// the guard second.
		call.hangUpAll();
		events.await("onHangup");
		idleASecond();
		events.await("notifyMsg", "90114");
		assertEquals(0, atsipstack.GetCallState(index));

		open(dial("normal"), 320, 240);
		Events.until(() -> call.getMainIndex() >= 0);
		// A peer hanging up with 404 before answering is reported as 90112 peer offline.
		ShadowAtsipstack.peerHangsUp(call.getMainIndex(), 404);
		events.await("notifyMsg", "90112 peer offline");
	}

	@Test
	public void recordingAskedAcceptedAndCountedDown() throws Exception {
		Intent intent = incoming("door-4");
		int index = intent.getIntExtra("index", -1);
		open(intent, 320, 240);
		// The peer asks to record before the call is answered. needRecord accepts, and the shadow
		// logs a recording of the call index followed by 17 digits.
		ShadowAtsipstack.askRecord(index);
		events.await("askForRecord", String.valueOf(index));
		call.needRecord(index);
		events.await("onRecordReceive");
		assertTrue(call.hasRecord());
		assertTrue(ShadowAtsipstack.recordings.get(0).matches(index + " \\d{17}"));
		// After answering, the tick reports type 1 and time 59, unlike the type 2 tick of a plain
		// dialed call.
		call.answerCall();
		events.await("onTimeTick", "1 59");
	}

	@Test
	public void remoteVideoIsDrawnAndAudioPlayed() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		// Collects every buffer the AudioTrack shadow is given, so played audio can be compared
		// byte for byte.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		talking();
		// The peer announces a 4x2 video size. A 12-byte frame must then be rendered with that
		// size, and 4 PCM bytes must be played unchanged.
		ShadowAtsipstack.streamVideoCtrl(4, 2);
		events.await("onPeerPreviewSize", "4 2");
		byte[] frame = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		ShadowAtsipstack.streamFrame(frame);
		Events.until(() -> !ShadowAtsipstack.rendered.isEmpty());
		assertArrayEquals(new Object[] { frame, 4, 2 }, ShadowAtsipstack.rendered.get(0));
		byte[] pcm = { 9, 8, 7, 6 };
		ShadowAtsipstack.streamAudio(pcm);
		Events.until(() -> !played.isEmpty());
		assertArrayEquals(pcm, played.get(0));
	}

	@Test
	public void cameraFramesAreRotatedAndSentDuringACall() throws Exception {
		// Registers a front-facing camera as id 0 for the manager to open.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		open(dial("normal"), 4, 2);
		Events.until(() -> call.getMainIndex() >= 0);
		int index = call.getMainIndex();
		ShadowAtsipstack.peerAnswers(index);
		events.await("onCallAccepted");
		call.startPreview(surface.getHolder());
		// The camera is private, so it is read by reflection to feed a preview frame and later
		// check its release.
		Field field = AtSipKitMgr.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(call);

		// a 4x2 YV12 frame: Y plane 0..7, then the 2x1 V and U planes
		shadowOf(camera).invokePreviewCallback(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
		// The sent frame is rotated to 2x4. Y rows 0 1 2 3 over 4 5 6 7 become rows 3 7, 2 6, 1 5,
		// 0 4, and each 2x1 chroma plane is reversed (8 9 to 9 8, 10 11 to 11 10). The sent width
		// and height are 2 and 4.
		Object[] sent = ShadowAtsipstack.videoSent.get(0);
		assertEquals(index, sent[0]);
		assertArrayEquals(new byte[] { 3, 7, 2, 6, 1, 5, 0, 4, 9, 8, 11, 10 }, (byte[]) sent[1]);
		assertEquals(2, sent[2]);
		assertEquals(4, sent[3]);
		call.releaseCamera();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void peerMessagesGettersAndDeInit() throws Exception {
		int index = talking();
		// A peer message goes out on the main call's index, and an incoming user message comes
		// back as notifyMsg 90115 with its text.
		call.sendMsgPeer("open the door");
		assertEquals("[" + index + " open the door]", ShadowAtsipstack.messagesSent.toString());
		ShadowAtsipstack.userMessage("door opened");
		events.await("notifyMsg", "90115 door opened");
		assertEquals("door-1", call.getPeerSip());
		assertEquals("door-1", call.getSipByIndex(index));
		// Index -1 gives an empty SIP address, not null; the register state reads 0, and this call
		// has no recording.
		assertEquals("", call.getSipByIndex(-1));
		assertEquals(0, call.getPublicRegisterState());
		assertFalse(call.hasRecord());
		// Clearing call after de-init keeps tearDown from de-initing twice; afterwards the call's
		// state is 0.
		call.sipDeInit();
		call = null;
		assertEquals(0, atsipstack.GetCallState(index));
	}
}
