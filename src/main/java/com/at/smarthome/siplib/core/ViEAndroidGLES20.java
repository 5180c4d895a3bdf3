/*
 * Keeps the newest remote video frame and hands it to atsipstack.Render on each GL draw; ReDraw
 * and onDrawFrame share the object's lock, so a frame and its size are read together.
 */
package com.at.smarthome.siplib.core;

import android.opengl.GLSurfaceView;
import android.sip.atsipstack;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 远端视频的渲染: 保存最新一帧, 由协议栈在GL线程上绘制
 */
public class ViEAndroidGLES20 implements GLSurfaceView.Renderer {

	private byte[] frame;
	private int frameWidth;
	private int frameHeight;

	public ViEAndroidGLES20() {
	}

	/** ReDraw(null, 0, -1, -1) 丢弃已保存的帧 */
	public synchronized void ReDraw(byte[] data, int len, int w, int h) {
		if (data == null || len <= 0) {
			frame = null;
			return;
		}
		// Copies only len bytes, so the caller may reuse its buffer once ReDraw returns.
		frame = Arrays.copyOf(data, len);
		frameWidth = w;
		frameHeight = h;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		atsipstack.Setup(width, height);
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		if (frame != null) {
			atsipstack.Render(frame, frameWidth, frameHeight);
		}
	}
}
