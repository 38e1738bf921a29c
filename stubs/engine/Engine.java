/*
 * Stand-in for the native game engine (libalpinaracing), which is not part of this project. It
 * draws nothing and keeps no game state: each JNI call that reaches it is recorded, in order, and
 * logged under one tag.
 */
package engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Engine {
	/** The engine's calls, each as its name and arguments separated by spaces. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** What onBeforeNavigate answers; only a test's own call sets it to false. */
	public static boolean allowNavigation = true;

	private Engine() {
	}

	static void call(String name, Object... args) {
		StringBuilder call = new StringBuilder(name);
		for (Object arg : args) {
			call.append(' ').append(arg);
		}
		calls.add(call.toString());
		Log.i("AlpinaEngine", call.toString());
	}
}
