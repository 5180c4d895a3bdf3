/**
 * Stand-in for the phone's microphone under Robolectric, whose AudioRecord returns at once: each
 * read takes as long as the 8 kHz 16-bit mono audio it returns (silence), as a device's does.
 */
package standin;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {

	public static void install() {
		ShadowAudioRecord.setSource(new Microphone());
	}

	@Override
	public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
		try {
			Thread.sleep(size / 16);
		} catch (InterruptedException e) {
			return 0;
		}
		Arrays.fill(data, offset, offset + size, (byte) 0);
		return size;
	}
}
