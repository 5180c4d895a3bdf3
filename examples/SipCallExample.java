/*
 * Drives one outgoing call through AtSipKitMgr under Robolectric. The anonymous ISipManager
 * supplies the dial Intent and prints each callback. The test then uses ShadowAtsipstack to
 * answer, send video control and one frame, and count microphone packets, before it hangs up and
 * deinitialises. Between steps the main looper is run through until and idle, and callbacks arrive
 * during those looper turns.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.at.smarthome.siplib.core.AtSipKitMgr;
import com.at.smarthome.siplib.interfaces.ISipManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DrawingGLSurfaceView;
import standin.Microphone;
import standin.ShadowAtsipstack;

/**
 * The README's start for AtSipKitMgr: `mvn -B test -Dtest=SipCallExample`. A call screen dials a
 * normal call; the stand-in SIP stack plays the peer, which answers and streams a frame; then the
 * screen hangs up. Each callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallExample {

	@Test
	public void dialTalkAndHangUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Microphone.install();
		final Intent intent = new Intent().putExtra("call_cmd", "dial").putExtra("call_mode", "normal")
				.putExtra("call_sip_addr", "door-1001");
		// A one-element array is used because the anonymous class can only capture effectively
		// final locals; onPeerPreviewSize sets it and the wait after streamVideoCtrl reads it.
		final boolean[] previewSize = { false };
		ISipManager screen = new ISipManager() {
			public Intent getSipIntent() {
				return intent;
			}

			public void onCallNow(String sipAddr) {
				System.out.println("calling " + sipAddr);
			}

			public void onCallIncoming(String sipAddr) {
				System.out.println("incoming " + sipAddr);
			}

			public void notifyMsg(int code, String msg) {
				System.out.println("notify " + code + " " + msg);
			}

			public void onPeerPreviewSize(int width, int height) {
				System.out.println("peer video " + width + "x" + height);
				previewSize[0] = true;
			}

			public void onTimeTick(int type, int time) {
				System.out.println("tick " + type + " " + time);
			}

			public void onHangup() {
				System.out.println("hung up");
			}

			public void onSubCall(int index) {
				System.out.println("second call " + index);
			}

			public void onCallAccepted() {
				System.out.println("accepted");
			}

			public void onSubCallAccepted() {
				System.out.println("second call accepted");
			}

			public void askForRecord(int index) {
				System.out.println("record? " + index);
			}

			public void onRecordReceive() {
				System.out.println("recording");
			}
		};
		AtSipKitMgr call = AtSipKitMgr.getAtSipKitMgr(context);
		// The screen is registered before sipInit, so any callback raised during initialisation
		// already has a receiver.
		call.setSipCallBack(screen);
		call.sipInit(new DrawingGLSurfaceView(context));
		// Waits for getMainIndex to become non-negative before it is used as the call index for
		// peerAnswers and hangUp.
		until(() -> call.getMainIndex() >= 0);
		idle(Duration.ofMillis(100));

		ShadowAtsipstack.peerAnswers(call.getMainIndex());
		ShadowAtsipstack.streamVideoCtrl(4, 2);
		until(() -> previewSize[0]);
		ShadowAtsipstack.streamFrame(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		until(() -> !ShadowAtsipstack.rendered.isEmpty());
		System.out.println("frame drawn: " + ShadowAtsipstack.rendered.get(0)[1] + "x" + ShadowAtsipstack.rendered.get(0)[2]);
		// This passes real time, unlike idle, which only advances the looper clock; after it the
		// test still polls until audioPackets is positive.
		Thread.sleep(1100);
		until(() -> ShadowAtsipstack.audioPackets > 0);
		System.out.println("microphone packets sent: " + ShadowAtsipstack.audioPackets);

		call.hangUp(call.getMainIndex());
		// Runs every main-looper task due in the next 2 s before sipDeInit.
		idle(Duration.ofSeconds(2));
		call.sipDeInit();
	}

	/**
	 * Moves the main looper's clock forward by duration and runs every task that falls due,
	 * without real waiting.
	 */
	static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** runs the main looper until the condition holds */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 500 rounds, about 10 s of sleeping, without throwing, so a condition that
		// never holds lets the test go on to its next step.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
