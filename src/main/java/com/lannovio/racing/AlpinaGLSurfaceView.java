/*
 * Hosts the game's OpenGL surface: it builds a renderer wired to the device's default
 * accelerometer and forwards touch positions to native code as begin, end and move calls. Pause
 * and resume first run the base surface lifecycle and then switch the renderer's paused flag.
 */
package com.lannovio.racing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class AlpinaGLSurfaceView extends GLSurfaceView {
	AlpinaRacingActivity m_activity;
	AlpinaRenderer mRenderer;
	
	public AlpinaGLSurfaceView(AlpinaRacingActivity activity) {
		super(activity);
		
		m_activity = activity;
		
		SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);         	
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
		// The renderer registers itself as the accelerometer listener, so sensor readings reach
		// the frame loop with no further setup here.
		mRenderer = new AlpinaRenderer(activity, sensorManager, accelerometer);
		setRenderer(mRenderer);			
	}

	@Override
	public void onPause() {
	    super.onPause();
	    mRenderer.setPaused(true);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mRenderer.setPaused(false);
	}

	private static native void onTouchBegin(int x, int y);
	private static native void onTouchEnd(int x, int y);
	private static native void onMove(int x, int y);
	
	@Override
	public boolean onTouchEvent(MotionEvent event){  
	    // Float coordinates are cut to int pixels, and CANCEL is handled like UP so a cancelled
	    // gesture still ends the touch in native code; returning true claims every event,
	    // including other actions, so the rest of the gesture keeps arriving.
	    if (event.getAction() == MotionEvent.ACTION_DOWN)
	    {
	    	onTouchBegin((int)event.getX(), (int)event.getY());
	    }

	    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	    {
	    	onTouchEnd((int)event.getX(), (int)event.getY());
	    }      
	    
	    if (event.getAction() == MotionEvent.ACTION_MOVE)
	    {
	    	onMove((int)event.getX(), (int)event.getY());
	    }      
	    
	    return true; 
	}      	
}
