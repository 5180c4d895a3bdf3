/**
 * Stand-in for the GL thread, which Robolectric doesn't run: a GLSurfaceView whose renderer gets
 * its surface at once and draws each requested frame, as the GL thread would.
 */
package standin;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class DrawingGLSurfaceView extends GLSurfaceView {

	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	Renderer renderer;

	public DrawingGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		this.renderer = renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
	}

	@Override
	public void requestRender() {
		super.requestRender();
		if (renderer != null) {
			renderer.onDrawFrame(null);
		}
	}
}
