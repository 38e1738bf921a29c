/*
 * Stand-in for the native game engine's side of AlpinaGLSurfaceView's JNI methods: each touch is
 * recorded by Engine.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(className = "com.lannovio.racing.AlpinaGLSurfaceView")
public class ShadowAlpinaGLSurfaceView extends ShadowGLSurfaceView {
	@Implementation
	protected static void onTouchBegin(int x, int y) {
		Engine.call("onTouchBegin", x, y);
	}

	@Implementation
	protected static void onTouchEnd(int x, int y) {
		Engine.call("onTouchEnd", x, y);
	}

	@Implementation
	protected static void onMove(int x, int y) {
		Engine.call("onMove", x, y);
	}
}
