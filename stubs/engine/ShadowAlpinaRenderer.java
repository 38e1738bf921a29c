/*
 * Stand-in for the native game engine's side of AlpinaRenderer's JNI methods: each call is
 * recorded by Engine.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lannovio.racing.AlpinaRenderer")
public class ShadowAlpinaRenderer {
	@Implementation
	protected static void nativeInit() {
		Engine.call("nativeInit");
	}

	@Implementation
	protected static void nativeResize(int w, int h) {
		Engine.call("nativeResize", w, h);
	}

	@Implementation
	protected static void nativeRender() {
		Engine.call("nativeRender");
	}

	@Implementation
	protected static void nativeSetAccelerometer(float x, float y, float z) {
		Engine.call("nativeSetAccelerometer", x, y, z);
	}

	@Implementation
	protected static void nativeSetPaused(boolean paused) {
		Engine.call("nativeSetPaused", paused);
	}
}
