/*
 * Links the GL render thread to native rendering and feeds it accelerometer data. Sensor callbacks
 * store the latest three axis values in fields; each frame, unless paused, passes them negated to
 * native code and then renders. Surface creation and size changes call native init and resize, and
 * setPaused updates both the Java flag and native state.
 */
package com.lannovio.racing;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AlpinaRenderer implements GLSurfaceView.Renderer, SensorEventListener {
	AlpinaRacingActivity m_activity;    
    float m_acc_x = 0;
    float m_acc_y = 0;
    float m_acc_z = 0;
    private boolean isPaused = false;
    
    SensorManager mSensorManager;
    
    AlpinaRenderer(AlpinaRacingActivity activity, SensorManager sensorManager, Sensor accelerometer) {
    	m_activity = activity;
    	
    	mSensorManager = sensorManager;
    	mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
	private static native void nativeInit();
	private static native void nativeResize(int w, int h);
	private static native void nativeRender();
	private static native void nativeSetAccelerometer(float x, float y, float z);
	private static native void nativeSetPaused(boolean paused);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {   
        nativeInit();
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        nativeResize(w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    	// While paused nothing is sent or rendered; all three axes are sign-flipped, so a reading
    	// of (2.0, -9.8, 0.5) goes to native code as (-2.0, 9.8, -0.5).
    	if (isPaused == false) {
    		nativeSetAccelerometer(-m_acc_x, -m_acc_y, -m_acc_z);
    		nativeRender();
    	}
    }
    
    void setPaused(boolean paused) {
    	// The flag is set from the surface view's pause and resume and read by onDrawFrame on the
    	// render thread.
    	isPaused = paused;
    	nativeSetPaused(paused);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {    
    }
	
	@Override
    public void onSensorChanged(SensorEvent event) {
		// Each event overwrites the values without smoothing, so the next frame sees only the
		// latest reading.
		m_acc_x = event.values[0];
		m_acc_y = event.values[1];
		m_acc_z = event.values[2];
    }
}
