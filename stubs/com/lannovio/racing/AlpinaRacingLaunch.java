/*
 * Starts the app on Robolectric in place of a device: `mvn -q test -Dtest=AlpinaRacingLaunch`.
 * It does the device's part, builds AlpinaRacingActivity as Android does, and plays the GL thread's
 * part once. Its name keeps it out of the plain test run.
 */
package com.lannovio.racing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AlpinaRacingLaunch {
	/**
	 * The device's part: it has an accelerometer, its media player takes any asset file, and it
	 * reports an error instead of throwing when a player with no track is started.
	 */
	public static void prepareDevice() {
		SensorManager sensorManager = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
	}

	@Test
	public void launch() {
		ShadowLog.stream = System.out;
		prepareDevice();
		AlpinaRacingActivity activity = Robolectric.buildActivity(AlpinaRacingActivity.class).create().start().resume().get();

		AlpinaRenderer renderer = activity.mGLView.mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(null);
		}
	}
}
