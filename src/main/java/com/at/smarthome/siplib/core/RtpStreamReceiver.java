/*
 * Plays received voice through an AudioTrack in stream mode: audio_start creates and starts it,
 * audio_play writes PCM bytes, and audio_stop releases it.
 */
package com.at.smarthome.siplib.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 播放远端音频: 8kHz 单声道 16位 PCM
 */
public class RtpStreamReceiver {

	private static final int SAMPLERATEINHZ = 8000;
	private AudioTrack mAudioTrack;

	public void audio_start() {
		int minBuf = AudioTrack.getMinBufferSize(SAMPLERATEINHZ, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLERATEINHZ, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 1024), AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public void audio_play(byte[] data, int len) {
		// Data is dropped before audio_start and after audio_stop.
		if (mAudioTrack != null) {
			mAudioTrack.write(data, 0, len);
		}
	}

	public void audio_stop() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
