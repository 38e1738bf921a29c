/*
 * Stand-in for the native game engine's side of AlpinaRacingActivity's JNI methods: each call is
 * recorded by Engine.
 */
package engine;

import com.lannovio.racing.AlpinaRacingActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AlpinaRacingActivity.class)
public class ShadowAlpinaRacingActivity extends ShadowActivity {
	@Implementation
	protected static void nativeInit(AlpinaRacingActivity activity, String apkFilePath, String storagePath) {
		Engine.call("nativeInit", apkFilePath, storagePath);
	}

	@Implementation
	protected static boolean onBeforeNavigate(String url) {
		Engine.call("onBeforeNavigate", url);
		return Engine.allowNavigation;
	}

	@Implementation
	protected static void onBrowserState(boolean state) {
		Engine.call("onBrowserState", state);
	}

	@Implementation
	protected static void onDestroyGLContext() {
		Engine.call("onDestroyGLContext");
	}

	@Implementation
	protected static void onRestoreGLContext() {
		Engine.call("onRestoreGLContext");
	}
}
